package com.norvovik.archivetools;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Builder for {@link TarHeader}.
 */
class TarHeader$Builder extends ItemHeader.Builder {

	final TarHeader$Format format;
	final String name;
	final String prefix;
	UnixAttributes attributes = TarHeader.defaultAttributes;
	final TarHeader$Type type;
	String linkName = null;
	String userName = "nouser";
	String groupName = "nogroup";

	/**
	 * Creates a builder of a TarHeader for a file or a directory.
	 * 
	 * @param format the tar header format
	 * @param item the item to describe
	 * @param offset the absolute offset of the contents of this header in an archive
	 * @param size the size of this file
	 * @param modificationTime the most recent modification time for this file
	 */
	TarHeader$Builder(TarHeader$Format format, FileItemStub item, long offset, long size, Time modificationTime) {
		// Packed size and size are both given the same value.
		super(item.path, item.directory, offset, size, size, 0, modificationTime);
		this.format = format;
		String fullPath = this.path.format(this.directory, false);
		// Throws IllegalArgumentException when the path cannot fit the name and prefix fields of
		// this format.
		String[] split = splitPath(format, fullPath);
		this.name = split[0];
		this.prefix = split[1];
		this.type = this.directory ? TarHeader$Type.DIRECTORY
				: TarHeader$Type.REGULAR_FILE;
	}

	/**
	 * Creates a builder of a TarHeader. The permissions default to -rw-r--r--,
	 * the user name to nouser and the group name to nogroup.
	 * 
	 * @param format the tar header format
	 * @param name the name field of the header
	 * @param prefix the prefix field of the header, or null
	 * @param type the tar entry type
	 * @param offset the absolute offset of the contents of this header in an archive
	 * @param size the size of this file
	 * @param modificationTime the most recent modification time for this file
	 */
	TarHeader$Builder(TarHeader$Format format, String name, String prefix, TarHeader$Type type, long offset, long size, Time modificationTime) {
		// Rebuilds the item path by joining prefix and name with the '/' that splitPath removed.
		// Whether the item is a directory comes from the type alone.
		super(new ItemPath(prefix == null ? name : prefix + "/" + name), type == TarHeader$Type.DIRECTORY, offset, size, size, 0, modificationTime);

		this.format = format;
		this.name = name;
		this.prefix = prefix;

		this.type = type;
	}

	/*
	 * Splits a path into the name and the prefix fields of a ustar header. A
	 * path longer than 100 bytes needs a separator within its last 100 bytes,
	 * at most 155 bytes from the start.
	 */
	static String[] splitPath(TarHeader$Format format, String wholePath) {
		// The limits are in UTF-8 bytes, not chars. For example, 60 two-byte characters make 120
		// bytes and need a split.
		ByteBuffer buffer = ArchiveFile.utf8Charset.encode(wholePath);
		String name;
		String prefix;
		if (buffer.limit() <= 100) {
			name = wholePath;
			prefix = null;
		} else {
			int splitIndex = findSplitIndex(buffer);
			// The REGULAR format never splits, so any path over 100 bytes is rejected. The prefix
			// is bytes 0 to splitIndex - 1, so splitIndex is also its length.
			if (splitIndex != -1 && splitIndex <= 155 && format != TarHeader$Format.REGULAR) {
				((Buffer) buffer).position(splitIndex + 1);
				// The separator itself is dropped from both fields. Example: a 150-byte path with
				// '/' at index 80 gives a name of bytes 81-149 (69 bytes) and a prefix of bytes
				// 0-79 (80 bytes).
				name = ArchiveFile.utf8Charset.decode(buffer.slice()).toString();
				((Buffer) buffer).position(0).limit(splitIndex);
				prefix = ArchiveFile.utf8Charset.decode(buffer).toString();
			} else {
				throw new IllegalArgumentException("Too long path");
			}
		}

		return new String[]{name, prefix};
	}

	/**
	 * Determines whether a path can be stored in the name and prefix fields
	 * of a ustar header.
	 * 
	 * @param path the input path
	 * @return whether it fits
	 */
	static boolean fitsInHeader(ItemPath path) {
		// Unlike splitPath, this does not take a format, so it answers for ustar rules only.
		ByteBuffer buffer = ArchiveFile.utf8Charset.encode(path.getPath());
		boolean fits;
		if (buffer.limit() <= 100) {
			fits = true;
		} else {
			int splitIndex = findSplitIndex(buffer);
			if (splitIndex != -1 && splitIndex <= 155) {
				fits = true;
			} else {
				fits = false;
			}
		}
		return fits;
	}

	/**
	 * Only called on buffers longer than 100 bytes, so the start position is never negative. It
	 * leaves the buffer position moved.
	 */
	private static int findSplitIndex(ByteBuffer buffer) {
		/*
		 * From the end: the last component must fit in the name field, so it
		 * can take at most 100 bytes.
		 */
		((Buffer) buffer).position(buffer.limit() - 100);
		while (buffer.hasRemaining())
			if (buffer.get() == '/') {
				// This is the first '/' in the window, so the name is as long as possible (at most
				// 99 bytes) and the prefix as short as possible.
				return buffer.position() - 1;
			}
		return -1;
	}

	TarHeader build() {
		return new TarHeader(this);
	}
}
