/*
 * Gives every tree entry one view, whether it was read from an archive or is waiting for a save.
 * The path and folder flag are fixed at construction, while subclasses decide the header, size and
 * time. Names and paths both come from the ItemPath, and toString returns the full path.
 */
package com.norvovik.archivetools;

/**
 * An item in the tree of an archive: a header read from the archive or a stub of a pending change.
 */
public abstract class ArchiveItem {

	final ItemPath path;
	final boolean directory;

	ArchiveItem(ItemPath path, boolean directory) {
		this.path = path;
		this.directory = directory;
	}

	public String getPath() {
		return path.getPath();
	}

	public String getName() {
		return path.getName();
	}

	public boolean isDirectory() {
		return directory;
	}

	public boolean isFile() {
		return !directory;
	}

	public abstract boolean isStub();

	/**
	 * Returns the header the item's data is read from, or {@code null} for a new item.
	 */
	public abstract ItemHeader getHeader();

	public abstract long getSize();

	/**
	 * Returns the size of the item's data in the archive, -1 if it isn't known yet.
	 */
	public long getPackedSize() {
		// A stub of a disk file has no header, so this gives -1 until it is packed; a copied stub
		// reports the packed size of its original.
		ItemHeader header = getHeader();
		return header == null ? -1 : header.packedSize;
	}

	public abstract Time getTime();

	@Override
	public String toString() {
		return getPath();
	}
}
