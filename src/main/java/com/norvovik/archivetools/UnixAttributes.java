package com.norvovik.archivetools;

import java.util.EnumSet;
import java.util.Set;

/**
 * Class defining attributes using Unix file flags.
 */
public class UnixAttributes extends ItemAttributes {

	/**
	 * Null when the mode has no type bits or they match no known type.
	 */
	private final FileType fileType;

	/**
	 * Create attributes from all the set flags and a set for the file type.
	 * 
	 * @param flags the flags present
	 * @param fileType the file type, or null if not present
	 */
	public UnixAttributes(Set flags, FileType fileType) {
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
		super(Flag.flagsFromMode(mode));
		this.fileType = FileType.typeFromMode(mode);
	}

	/**
	 * The file type represented by these attributes.
	 * 
	 * @return the file type, or null if not defined
	 */
	public FileType getFileType() {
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

		s.append(getFlags().contains(Flag.READ_OWNER) ? 'r' : '-');
		s.append(getFlags().contains(Flag.WRITE_OWNER) ? 'w' : '-');
		boolean x = getFlags().contains(Flag.EXECUTE_OWNER);
		// Lowercase s means setuid with owner execute; uppercase S means setuid without it.
		s.append(getFlags().contains(Flag.SET_UID) ? x ? 's' : 'S' : x ? 'x'
				: '-');

		s.append(getFlags().contains(Flag.READ_GROUP) ? 'r' : '-');
		s.append(getFlags().contains(Flag.WRITE_GROUP) ? 'w' : '-');
		x = getFlags().contains(Flag.EXECUTE_GROUP);
		s.append(getFlags().contains(Flag.SET_GID) ? x ? 's' : 'S' : x ? 'x'
				: '-');

		s.append(getFlags().contains(Flag.READ_GENERAL) ? 'r' : '-');
		s.append(getFlags().contains(Flag.WRITE_GENERAL) ? 'w' : '-');
		x = getFlags().contains(Flag.EXECUTE_GENERAL);
		// The sticky bit takes the others' execute position: t with execute, T without.
		s.append(getFlags().contains(Flag.STICKY) ? x ? 't' : 'T' : x ? 'x'
				: '-');

		return s.toString();
	}

	/**
	 * Permission flags of a Unix file mode.
	 */
	public enum Flag implements BitFlag {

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

		private Flag(int bit) {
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
			EnumSet set = EnumSet.noneOf(Flag.class);
			for (Flag flag : Flag.values())
				if ((flag.bit & mode) != 0)
					set.add(flag);
			return set;
		}
	}

	/**
	 * Unix file types, as stored in the type bits of a file mode.
	 */
	public enum FileType implements BitFlag {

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

		private FileType(int typeBits, char symbol) {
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
		public static FileType typeFromMode(int mode) {
			// Compares the whole masked field for equality, since testing single bits would match a
			// socket as a regular file. Zero or an unknown value gives null.
			int type = mode & 0170000;
			for (FileType flag : FileType.values())
				if (flag.typeBits == type)
					return flag;
			return null;
		}
	}
}
