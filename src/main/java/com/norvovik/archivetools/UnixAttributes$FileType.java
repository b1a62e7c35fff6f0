package com.norvovik.archivetools;

/**
 * Unix file types, as stored in the type bits of a file mode.
 */
public enum UnixAttributes$FileType implements ItemAttributes$BitFlag {

	/**
	 * Defines a socket.
	 */
	SOCKET(0140000, 's'),

	/**
	 * Defines a symbolic link.
	 */
	SYMBOLIC_LINK(0120000, 'l'),

	/**
	 * Defines a regular file.
	 */
	REGULAR_FILE(0100000, '-'),

	/**
	 * Defines a block device.
	 */
	BLOCK_DEVICE(0060000, 'b'),

	/**
	 * Defines a directory.
	 */
	DIRECTORY(0040000, 'd'),

	/**
	 * Defines a character device.
	 */
	CHARACTER_DEVICE(0020000, 'c'),

	/**
	 * Defines a FIFO (a named pipe).
	 */
	FIFO(0010000, 'p');

	/**
	 * These are values of the whole 0170000 field, not single bits. SOCKET (0140000) contains the
	 * bits of both REGULAR_FILE and DIRECTORY.
	 */
	private final int typeBits;
	private final char symbol;

	private UnixAttributes$FileType(int typeBits, char symbol) {
		this.typeBits = typeBits;
		this.symbol = symbol;
	}

	/**
	 * Gets the bit mask of this type.
	 * 
	 * @return the bit mask
	 */
	@Override
	public int getBit() {
		return typeBits;
	}

	/**
	 * Gets the symbol for this file type, as used in listing directory
	 * permissions.
	 * 
	 * @return the symbol
	 */
	public char getSymbol() {
		return symbol;
	}

	/**
	 * Gets a file type from a mode.
	 * 
	 * @param mode the input mode
	 * @return the type from the mode, or null if none matches
	 */
	public static UnixAttributes$FileType typeFromMode(int mode) {
		// Compares the whole masked field for equality, since testing single bits would match a
		// socket as a regular file. Zero or an unknown value gives null.
		int type = mode & 0170000;
		for (UnixAttributes$FileType flag : UnixAttributes$FileType.values())
			if (flag.typeBits == type)
				return flag;
		return null;
	}
}
