/*
 * Represents Windows file attribute bits as a set of Flag constants held by ItemAttributes. The
 * set is built either from a raw attribute word or from a File's observable properties.
 */
package com.norvovik.archivetools;

import java.io.File;
import java.util.EnumSet;
import java.util.Set;

public class WindowsAttributes extends ItemAttributes
{

	public static enum Flag implements BitFlag
	{
		READONLY(0x01),
		HIDDEN(0x02),
		SYSTEM(0x04),
		VOLUME_LABEL(0x08),
		DIRECTORY(0x10),
		ARCHIVE(0x20),
		TEMPORARY(0x100),
		SPARSE_FILE(0x200),
		REPARSE_POINT(0x400),
		COMPRESSED(0x800),
		OFFLINE(0x1000),
		NOT_CONTENT_INDEXED(0x2000),
		ENCRYPTED(0x4000);

		private final int bitValue;

		private Flag(int bitValue)
		{
			this.bitValue = bitValue;
		}

		@Override
		public int getBit()
		{
			return bitValue;
		}

		/**
		 * Tests every constant's bit against the word. For example, 0x11 yields READONLY and
		 * DIRECTORY, while bits with no constant, such as 0x40, are dropped.
		 */
		public static Set<Flag> fromBits(int bits)
		{
			final Set<Flag> flags = EnumSet.noneOf(Flag.class);
			for (final Flag f : values())
			{
				if ((f.getBit() & bits) != 0)
				{
					flags.add(f);
				}
			}
			return flags;
		}

	}
	
	public WindowsAttributes(int bits)
	{
		super(Flag.fromBits(bits));
	}
	
	public WindowsAttributes(Set<? extends Flag> flags)
	{
		super(flags);
	}
	
	/**
	 * Returns null for a null or missing file, and derives only READONLY, HIDDEN and DIRECTORY.
	 */
	public static WindowsAttributes fromFile(File file)
	{
		if (file == null || !file.exists()) return null;
		
		final Set<Flag> flags = EnumSet.noneOf(Flag.class);
		
		// Readonly means readable but not writable, so a file with neither permission gets no
		// READONLY flag.
		if (file.canRead() && !file.canWrite()) flags.add(Flag.READONLY);
		
		if (file.isHidden()) flags.add(Flag.HIDDEN);
		
		if (file.isDirectory()) flags.add(Flag.DIRECTORY);
		
		return new WindowsAttributes(flags);
	}
}
