package com.norvovik.archivetools;

import java.util.EnumSet;
import java.util.Set;

/**
 * Permission flags of a Unix file mode.
 */
public enum UnixAttributes$Flag implements ItemAttributes$BitFlag {

	/**
	 * Set UID on execute.
	 */
	SET_UID(0004000),

	/**
	 * Set GID on execute.
	 */
	SET_GID(0002000),

	/**
	 * Sticky.
	 */
	STICKY(0001000),

	/**
	 * Read by owner.
	 */
	READ_OWNER(0000400),

	/**
	 * Write by owner.
	 */
	WRITE_OWNER(0000200),

	/**
	 * Execute by owner, or search in directory.
	 */
	EXECUTE_OWNER(0000100),

	/**
	 * Read by group.
	 */
	READ_GROUP(0000040),

	/**
	 * Write by group.
	 */
	WRITE_GROUP(0000020),

	/**
	 * Execute by group, or search in directory.
	 */
	EXECUTE_GROUP(0000010),

	/**
	 * Read by general.
	 */
	READ_GENERAL(0000004),

	/**
	 * Write by general.
	 */
	WRITE_GENERAL(0000002),

	/**
	 * Execute by general, or search in directory.
	 */
	EXECUTE_GENERAL(0000001);

	/**
	 * Each flag is a single bit within 07777, apart from the file type field.
	 */
	private final int bit;

	private UnixAttributes$Flag(int bit) {
		this.bit = bit;
	}

	@Override
	public int getBit() {
		return bit;
	}

	/**
	 * Gets all the flags defined in a mode, as a Set.
	 * 
	 * @param mode the input mode
	 * @return the present flags
	 */
	public static Set flagsFromMode(int mode) {
		// Type bits above 07777 are ignored. Example: 04755 gives SET_UID, owner rwx, group r-x
		// and general r-x. A mode of 0 gives an empty set.
		EnumSet set = EnumSet.noneOf(UnixAttributes$Flag.class);
		for (UnixAttributes$Flag flag : UnixAttributes$Flag.values())
			if ((flag.bit & mode) != 0)
				set.add(flag);
		return set;
	}
}
