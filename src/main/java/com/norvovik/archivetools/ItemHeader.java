/*
 * Holds the fields every format's header shares, fixed at construction either directly or from a
 * Builder that a reader fills field by field. A header is its own header and never a stub. Headers
 * sort through compareFolderIndex, which a format can override with its own notion of data order.
 */
package com.norvovik.archivetools;

/**
 * An item as it is stored in an archive file. Headers are ordered as their data lies in the
 * archive.
 */
public abstract class ItemHeader extends ArchiveItem implements Comparable<ItemHeader> {

	/**
	 * Where the item starts in the archive; the format decides whether that is its header or data.
	 */
	final long offset;
	final long packedSize;
	final long size;
	final long crc;
	final Time time;

	/**
	 * Any Builder field left unset gives 0, false or null.
	 */
	ItemHeader(Builder builder) {
		this(builder.path, builder.directory, builder.offset, builder.packedSize, builder.size,
				builder.crc, builder.time);
	}

	ItemHeader(ItemPath path, boolean directory, long offset, long packedSize, long size,
			long crc, Time time) {
		super(path, directory);
		this.offset = offset;
		this.packedSize = packedSize;
		this.size = size;
		this.crc = crc;
		this.time = time;
	}

	/**
	 * Returns the header as the format's own header class.
	 */
	ItemHeader toItemHeader() {
		return this;
	}

	/**
	 * Compares the positions of the items' data in the archive.
	 */
	int compareFolderIndex(ItemHeader header) {
		// Long.compare avoids the overflow that subtracting two offsets could cause.
		return Long.compare(offset, header.offset);
	}

	@Override
	public int compareTo(ItemHeader other) {
		return compareFolderIndex(other);
	}

	@Override
	public boolean isStub() {
		return false;
	}

	@Override
	public ItemHeader getHeader() {
		return this;
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public Time getTime() {
		return time;
	}

	/**
	 * Lets a reader collect fields one at a time before a header is constructed; the no-argument
	 * form starts with every field unset.
	 */
	static class Builder {
		ItemPath path;
		boolean directory;
		long offset;
		long packedSize;
		long size;
		long crc;
		Time time;

		Builder() {
		}

		Builder(ItemPath path, boolean directory, long offset, long packedSize, long size,
				long crc, Time time) {
			this.path = path;
			this.directory = directory;
			this.offset = offset;
			this.packedSize = packedSize;
			this.size = size;
			this.crc = crc;
			this.time = time;
		}
	}
}
