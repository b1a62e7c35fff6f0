package com.norvovik.archivetools;

import java.util.EnumSet;
import java.util.Set;

/**
 * Header of an item in a tar archive, in the regular or the ustar format.
 * Instances are created through a {@link TarHeader$Builder}.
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

	final TarHeader$Format format;
	final String name;
	final String prefix;
	final UnixAttributes attributes;
	final TarHeader$Type type;
	final String linkName;
	final String userName;
	final String groupName;

	@Override
	ItemHeader toItemHeader() {
		return self();
	}

	TarHeader(TarHeader$Builder builder) {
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
		String[] splitPath = TarHeader$Builder.splitPath(old.format, newPathString);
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
}
