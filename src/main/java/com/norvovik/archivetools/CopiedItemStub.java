/*
 * Reuses the original header for data, size, time and folder flag, so a copied folder stays a
 * folder and only the path changes.
 */
package com.norvovik.archivetools;

/**
 * An item of the archive copied or renamed to another path; its data is taken from the original.
 */
class CopiedItemStub extends ArchiveItemStub {

	final ItemHeader original;

	CopiedItemStub(ItemPath path, ItemHeader original) {
		super(path, original.directory);
		this.original = original;
	}

	@Override
	public ItemHeader getHeader() {
		return original;
	}

	@Override
	public long getSize() {
		return original.size;
	}

	@Override
	public Time getTime() {
		return original.time;
	}
}
