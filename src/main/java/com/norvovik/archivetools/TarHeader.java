package com.norvovik.archivetools;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Header of an item in a tar archive, in the regular or the ustar format.
 * Instances are created through a {@link Builder}.
 */
public class TarHeader extends ItemHeader {

	/**
	 * Default attributes for tar files: readable and writeable by owner,
	 * readable by group and by others.
	 */
	static final UnixAttributes defaultAttributes = new UnixAttributes(EnumSet
			.of(UnixAttributes.Flag.READ_OWNER, UnixAttributes.Flag.WRITE_OWNER, UnixAttributes.Flag.READ_GROUP,
					UnixAttributes.Flag.READ_GENERAL), null);

	/**
	 * Contains the POSIX tar magic field: "ustar\0".
	 */
	static final byte[] magic = { 0x75, 0x73, 0x74, 0x61, 0x72, /* u, s, t, a, r, */0x00 };

	/**
	 * Contains the POSIX tar version field: "00".
	 */
	static final byte[] version = { '0', '0' };

	final Format format;
	final String name;
	final String prefix;
	final UnixAttributes attributes;
	final Type type;
	final String linkName;
	final String userName;
	final String groupName;

	@Override
	ItemHeader toItemHeader() {
		return self();
	}

	TarHeader(Builder builder) {
		super(builder);
		format = builder.format;
		name = builder.name;
		prefix = builder.prefix;
		attributes = builder.attributes;
		type = builder.type;
		linkName = builder.linkName;
		userName = builder.userName;
		groupName = builder.groupName;
	}
	
	/**
	 * Copies a header to a new position, optionally under a new path. Name and prefix are split
	 * again from that path so they stay consistent with it. Every other field is copied from the
	 * old header.
	 */
	TarHeader(TarHeader old, long position, ItemPath newPath) {
		super(newPath == null ? old.path : newPath, old.directory, position,
				old.packedSize, old.size, 0, old.time);
		format = old.format;
		String newPathString = this.path.format(directory, false);
		// Throws IllegalArgumentException when the new path cannot fit the old header's format.
		String[] splitPath = Builder.splitPath(old.format, newPathString);
		name = splitPath[0];
		prefix = splitPath[1];
		attributes = old.attributes;
		type = old.type;
		linkName = old.linkName;
		userName = old.userName;
		groupName = old.groupName;
	}
	
	/**
	 * The sticky bit and the file type are left out, so they never reach a tar header.
	 */
	private static final Set permittedFlags = EnumSet.of(
			UnixAttributes.Flag.SET_GID,
			UnixAttributes.Flag.SET_UID,
			UnixAttributes.Flag.READ_OWNER, UnixAttributes.Flag.READ_GROUP, UnixAttributes.Flag.READ_GENERAL,
			UnixAttributes.Flag.WRITE_OWNER, UnixAttributes.Flag.WRITE_GROUP, UnixAttributes.Flag.WRITE_GENERAL,
			UnixAttributes.Flag.EXECUTE_OWNER, UnixAttributes.Flag.EXECUTE_GROUP, UnixAttributes.Flag.EXECUTE_GENERAL);

	/**
	 * Returns the attributes that can be represented in a tar header (setuid,
	 * setgid, and permissions).
	 * 
	 * @return the permitted attributes
	 */
	public UnixAttributes permittedAttributes() {
		Set flags = attributes.getFlags();
		// Returns the same instance when nothing has to be removed, so no new object is created.
		if (permittedFlags.containsAll(flags) && attributes.getFileType() == null)
			return attributes;
		// Example: mode 041755 keeps rwxr-xr-x, and loses the sticky bit and the directory type.
		EnumSet set = EnumSet.copyOf(flags);
		set.retainAll(permittedFlags);
		return new UnixAttributes(set, null);
	}

	TarHeader self() {
		return this;
	}

	/**
	 * The tar header format.
	 */
	public enum Format {

		/**
		 * The regular tar format. It supports paths up to 100 bytes long.
		 */
		REGULAR,

		/**
		 * The ustar tar format, an extension of the regular format. Longer paths
		 * are split into a prefix of up to 155 bytes and a name of up to 100
		 * bytes.
		 */
		USTAR
	}

	/**
	 * The tar entry type. The type flag is a single byte from '0' to '7'
	 * (0x30-0x37), in a field usually converted to an integer 48 to 55.
	 */
	public enum Type {
		/**
		 * A regular file. The type flag 0 is accepted as an alternative.
		 */
		REGULAR_FILE(0x30, 0x00),
		/**
		 * A hard link to a previous file.
		 */
		LINKED_FILE(0x31),
		/**
		 * A symbolic link.
		 */
		SYMBOLIC_LINK(0x32),
		/**
		 * A character special file.
		 */
		CHARACTER_SPECIAL_FILE(0x33),
		/**
		 * A block special file.
		 */
		BLOCK_SPECIAL_FILE(0x34),
		/**
		 * A directory.
		 */
		DIRECTORY(0x35),
		/**
		 * A FIFO special file.
		 */
		FIFO_SPECIAL_FILE(0x36),
		/**
		 * A high-performance file.
		 */
		HIGH_PERFORMANCE_FILE(0x37);

		/**
		 * The first entry is the flag that is written; any later entries are only recognised when
		 * reading.
		 */
		private List typeFlags;

		private Type(int typeFlag) {
			// Boxed to Integer so that contains() in fromFlag matches the autoboxed argument.
			this.typeFlags = Collections.unmodifiableList(Arrays
					.asList((Integer) typeFlag));
		}

		/**
		 * Only REGULAR_FILE uses this constructor, adding 0x00 as an extra accepted flag.
		 */
		private Type(int typeFlag, int... extraFlags) {
			List list = new ArrayList();
			list.add(typeFlag);
			if (extraFlags != null)
				for (int flag : extraFlags)
					list.add(flag);
			this.typeFlags = Collections.unmodifiableList(list);
		}

		/**
		 * The integer type flag.
		 * 
		 * @return the type flag
		 */
		public int typeFlag() {
			return (Integer) this.typeFlags.get(0);
		}

		/**
		 * Any flag not listed here, outside 0x30-0x37 and 0x00, reads as REGULAR_FILE instead of
		 * failing.
		 */
		static Type fromFlag(int i) {
			for (Type t : Type.values())
				if (t.typeFlags.contains(i))
					return t;
			return REGULAR_FILE;
		}
	}

	/**
	 * Builder for {@link TarHeader}.
	 */
	static class Builder extends ItemHeader.Builder {

		final Format format;
		final String name;
		final String prefix;
		UnixAttributes attributes = TarHeader.defaultAttributes;
		final Type type;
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
		Builder(Format format, FileItemStub item, long offset, long size, Time modificationTime) {
			// Packed size and size are both given the same value.
			super(item.path, item.directory, offset, size, size, 0, modificationTime);
			this.format = format;
			String fullPath = this.path.format(this.directory, false);
			// Throws IllegalArgumentException when the path cannot fit the name and prefix fields of
			// this format.
			String[] split = splitPath(format, fullPath);
			this.name = split[0];
			this.prefix = split[1];
			this.type = this.directory ? Type.DIRECTORY
					: Type.REGULAR_FILE;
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
		Builder(Format format, String name, String prefix, Type type, long offset, long size, Time modificationTime) {
			// Rebuilds the item path by joining prefix and name with the '/' that splitPath removed.
			// Whether the item is a directory comes from the type alone.
			super(new ItemPath(prefix == null ? name : prefix + "/" + name), type == Type.DIRECTORY, offset, size, size, 0, modificationTime);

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
		static String[] splitPath(Format format, String wholePath) {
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
				if (splitIndex != -1 && splitIndex <= 155 && format != Format.REGULAR) {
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
}
