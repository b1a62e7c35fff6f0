/*
 * Stands for a disk file or folder waiting to be added, or for a folder created in the archive
 * when there is no file. Size and time are read from the disk at each call, so they follow changes
 * until the archive is saved.
 */
package com.norvovik.archivetools;

import java.io.File;

/**
 * A file from the disk to be added, or a new folder when there is no file.
 */
class FileItemStub extends ArchiveItemStub {

	final File file;
	private final Time creationTime;

	FileItemStub(ItemPath path) {
		super(path, true);
		file = null;
		// A new folder has no time on disk, so it is dated when the stub is made.
		creationTime = Time.ofMillis(System.currentTimeMillis());
	}

	FileItemStub(ItemPath path, File file) {
		// The folder flag is read from the disk once, when the stub is built.
		super(path, file.isDirectory());
		this.file = file;
		creationTime = null;
	}

	@Override
	public ItemHeader getHeader() {
		return null;
	}

	@Override
	public long getSize() {
		return file == null || directory ? 0 : file.length();
	}

	@Override
	public Time getTime() {
		return file == null ? creationTime : Time.ofMillis(file.lastModified());
	}
}
