/*
 * Holds the pending-change side of the tree: every add, copy, rename or move becomes a stub built
 * through createStub. Disk-file stubs are re-created pointing at the same file, while anything
 * else becomes a CopiedItemStub that keeps the header its data will be read from. The overloads
 * differ only in how the new ItemPath is formed from the parent path and name.
 */
package com.norvovik.archivetools;

import java.io.File;

/**
 * An item added, copied or renamed since the archive was read; save() writes it.
 */
abstract class ArchiveItemStub extends ArchiveItem {

	ArchiveItemStub(ItemPath path, boolean directory) {
		super(path, directory);
	}

	@Override
	public boolean isStub() {
		return true;
	}

	/**
	 * Returns a stub of the item under the same path.
	 */
	static ArchiveItemStub createStub(ArchiveItem item) {
		return createStub(item, item.path);
	}

	/**
	 * Returns a stub of the item renamed within its folder.
	 */
	static ArchiveItemStub createStub(ArchiveItem item, String newName) {
		return createStub(item, new ItemPath(item.path.getParentPath(), newName));
	}

	/**
	 * Returns a stub of the item placed in another folder, under its own name if newName is null.
	 */
	static ArchiveItemStub createStub(ArchiveItem item, String newParentPath, String newName) {
		return createStub(item, new ItemPath(newParentPath,
				newName == null ? item.getName() : newName));
	}

	private static ArchiveItemStub createStub(ArchiveItem item, ItemPath path) {
		// A FileItemStub without a file is a new folder, so it is re-created as a fresh folder
		// stamped with the current time. For a CopiedItemStub, getHeader returns its original, so
		// copies of copies still point straight at the archive header.
		if (item instanceof FileItemStub) {
			File file = ((FileItemStub) item).file;
			return file == null ? new FileItemStub(path) : new FileItemStub(path, file);
		}
		return new CopiedItemStub(path, item.getHeader());
	}
}
