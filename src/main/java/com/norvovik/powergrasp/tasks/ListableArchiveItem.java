/*
 * Presents one entry of an ArchiveFile through the ListableItem interface that FileItem also
 * implements, so listing and containment checks treat archive contents and disk files alike.
 * Metadata comes from the wrapped ArchiveItem. Listing asks the archive for a folder's entries and
 * wraps each one with the same archive. toPath and toArchivePaths turn items back into
 * ArchiveItemPath values.
 */
package com.norvovik.powergrasp.tasks;

import com.norvovik.archivetools.ArchiveFile;
import com.norvovik.archivetools.ArchiveItem;
import com.norvovik.powergrasp.file.ArchiveItemInfo;
import com.norvovik.powergrasp.file.ArchiveItemPath;
import com.norvovik.powergrasp.file.ItemPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class ListableArchiveItem implements ArchiveItemInfo, ListableItem {
	
	@Override
	public ItemPath getItemPath() {
		return toPath();
	}
	
	public static List fromNames(final ArchiveFile archive, final List<String> paths) {
		// The items keep the order of the given paths.
		final List items = new ArrayList(paths.size());
		for (String path : paths) {
			items.add(new ListableArchiveItem(archive, path));
		}
		return items;
	}
	
	public static List toArchivePaths(final List<ListableArchiveItem> listableArchiveItems) {
		final List archivePaths = new ArrayList(listableArchiveItems.size());
		for (ListableArchiveItem listableArchiveItem : listableArchiveItems) {
			archivePaths.add(listableArchiveItem.toPath());
		}
		return archivePaths;
	}

	private final ArchiveFile archive;
	
	private final ArchiveItem item;

	ListableArchiveItem(final ArchiveFile archive, final String path) {
		this.archive = archive;
		this.item = archive.getItem(path);
	}

	ListableArchiveItem(final ArchiveFile archive, final ArchiveItem item) {
		this.archive = archive;
		this.item = item;
	}

	@Override
	public List listChildren() {
		// A null listing is passed through, matching the ListableItem rule that null means the
		// item can't be read.
		final Collection<ArchiveItem> items = archive.listFolder(getPath());
		if (items == null) {
			return null;
		}

		final List listableChildren = new ArrayList(items.size());

		for (ArchiveItem item : items) {
			listableChildren.add(new ListableArchiveItem(archive, item));
		}
		
		return listableChildren;
	}

	/**
	 * Returns true if this item is a folder in the same archive as the
	 * given item and the given item's path lies within this item's path.
	 */
	@Override
	public boolean isParentOf(final ListableItem nested) {
		// Archives are compared by their file, so two ArchiveFile objects opened on the same file
		// count as one archive. A nested item in a different archive or a non-archive item is
		// never contained.
		return (nested instanceof ListableArchiveItem && 
				archive.getFile().equals(((ListableArchiveItem) nested).archive.getFile()) &&
				item.isDirectory()) ? 
				ArchiveFile.getRelativePath(nested.getPath(), item.getPath()) != null : false;
	}

	@Override
	public String getPath() {
		return item.getPath();
	}
	
	@Override
	public String getName() {
		return item.getName();
	}
	
	@Override
	public boolean isDirectory() {
		return item.isDirectory();

	}
	
	@Override
	public boolean isRegularFile() {
		return item.isFile();

	}

	@Override
	public boolean isSymbolicLink() {
		// Archive entries are never reported as links.
		return false;
	}
	
	@Override
	public long getSize() {
		return item.getSize();
	}

	@Override
	public long getCompressedSize() {
		return item.getPackedSize();

	}

	@Override
	public long getModifiedTime() {
		return item.getTime().toMillis();
	}

	public ArchiveItemPath toPath() {
		return new ArchiveItemPath(archive, item.getPath());
	}
	
	@Override
	public String toString() {
		// The archive file's string form comes first, then a colon and the entry path, such as
		// "x.zip: docs/a.txt".
		return archive.getFile().toString() + ": " + getPath();
	}
}
