package com.norvovik.archivetools;

import java.util.Comparator;

/**
 * Orders folders before files. Within each group, headers come before stubs. Stubs are ordered by
 * name and headers by their own compareTo.
 */
class ArchiveFile$FolderContentsComparator
		implements Comparator<ArchiveItem> {

	@Override
	public int compare(ArchiveItem o1, ArchiveItem o2) {
		if (o1.directory != o2.directory) {
			// folders first
			return o1.directory ? -1 : 1;
		} else if ((o1 instanceof ArchiveItemStub)
				!= (o2 instanceof ArchiveItemStub)) {
			return (o1 instanceof ArchiveItemStub) ? 1 : -1;
		} else if (o1 instanceof ArchiveItemStub) {
			assert o2 instanceof ArchiveItemStub;
			return o1.path.getName().compareTo(o2.path.getName());
		} else {
			// header
			assert o1 instanceof ItemHeader;
			assert o2 instanceof ItemHeader;
			return o1.getHeader().compareTo(o2.getHeader());
		}
	}
}
