package com.norvovik.archivetools;

import java.util.Set;

/**
 * Class defining attributes using Unix file flags.
 */
public class UnixAttributes extends ItemAttributes {

	/**
	 * Null when the mode has no type bits or they match no known type.
	 */
	private final UnixAttributes$FileType fileType;

	/**
	 * Create attributes from all the set flags and a set for the file type.
	 * 
	 * @param flags the flags present
	 * @param fileType the file type, or null if not present
	 */
	public UnixAttributes(Set flags, UnixAttributes$FileType fileType) {
		super(flags);
		this.fileType = fileType;
	}

	/**
	 * Create attributes from the Unix file mode.
	 * 
	 * @param mode the input mode
	 */
	public UnixAttributes(int mode) {
		// Flags and type come from separate bits of the same mode. Example: 0100644 gives
		// REGULAR_FILE with rw-r--r--.
		super(UnixAttributes$Flag.flagsFromMode(mode));
		this.fileType = UnixAttributes$FileType.typeFromMode(mode);
	}

	/**
	 * The file type represented by these attributes.
	 * 
	 * @return the file type, or null if not defined
	 */
	public UnixAttributes$FileType getFileType() {
		return fileType;
	}

	/**
	 * Gets these attributes as a Unix mode bit mask, including the file type
	 * bits if the type is defined.
	 * 
	 * @return the bit mask
	 */
	@Override
	public int getBits() {
		int bits = super.getBits();
		// Type bits (within 0170000) never overlap the flag bits (within 07777), so OR loses
		// nothing. Example: DIRECTORY with 0755 gives 040755.
		if (fileType != null)
			bits |= fileType.getBit();
		return bits;
	}

	/**
	 * Gets a String of the Unix attributes as listed by ls: the file type
	 * symbol, if the type is defined, followed by the permissions. Setuid and
	 * setgid are shown as s or S and the sticky bit as t or T.
	 * 
	 * @return The associated attributes, e.g. "drws--Sr-t"
	 */
	@Override
	public String toString() {
		// Capacity 10 holds one type symbol plus nine permission characters.
		StringBuilder s = new StringBuilder(10);
		if (fileType != null)
			s.append(fileType.getSymbol());

		s.append(getFlags().contains(UnixAttributes$Flag.READ_OWNER) ? 'r' : '-');
		s.append(getFlags().contains(UnixAttributes$Flag.WRITE_OWNER) ? 'w' : '-');
		boolean x = getFlags().contains(UnixAttributes$Flag.EXECUTE_OWNER);
		// Lowercase s means setuid with owner execute; uppercase S means setuid without it.
		s.append(getFlags().contains(UnixAttributes$Flag.SET_UID) ? x ? 's' : 'S' : x ? 'x'
				: '-');

		s.append(getFlags().contains(UnixAttributes$Flag.READ_GROUP) ? 'r' : '-');
		s.append(getFlags().contains(UnixAttributes$Flag.WRITE_GROUP) ? 'w' : '-');
		x = getFlags().contains(UnixAttributes$Flag.EXECUTE_GROUP);
		s.append(getFlags().contains(UnixAttributes$Flag.SET_GID) ? x ? 's' : 'S' : x ? 'x'
				: '-');

		s.append(getFlags().contains(UnixAttributes$Flag.READ_GENERAL) ? 'r' : '-');
		s.append(getFlags().contains(UnixAttributes$Flag.WRITE_GENERAL) ? 'w' : '-');
		x = getFlags().contains(UnixAttributes$Flag.EXECUTE_GENERAL);
		// The sticky bit takes the others' execute position: t with execute, T without.
		s.append(getFlags().contains(UnixAttributes$Flag.STICKY) ? x ? 't' : 'T' : x ? 'x'
				: '-');

		return s.toString();
	}
}
