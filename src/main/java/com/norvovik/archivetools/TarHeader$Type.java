package com.norvovik.archivetools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tar entry type. The type flag is a single byte from '0' to '7'
 * (0x30-0x37), in a field usually converted to an integer 48 to 55.
 */
public enum TarHeader$Type {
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

	private TarHeader$Type(int typeFlag) {
		// Boxed to Integer so that contains() in fromFlag matches the autoboxed argument.
		this.typeFlags = Collections.unmodifiableList(Arrays
				.asList((Integer) typeFlag));
	}

	/**
	 * Only REGULAR_FILE uses this constructor, adding 0x00 as an extra accepted flag.
	 */
	private TarHeader$Type(int typeFlag, int... extraFlags) {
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
	static TarHeader$Type fromFlag(int i) {
		for (TarHeader$Type t : TarHeader$Type.values())
			if (t.typeFlags.contains(i))
				return t;
		return REGULAR_FILE;
	}
}
