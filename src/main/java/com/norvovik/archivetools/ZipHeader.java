/*
 * Holds one zip entry's metadata: compression method, version fields, encryption and
 * data-descriptor flags, general-purpose flag bits, comment and central-directory offset. Builder
 * collects values for build, and the copy constructors relocate an existing header by replacing
 * offsets or path. Flag decodes single general-purpose bits, while Compression maps a numeric
 * method code to a constant and label.
 */
package com.norvovik.archivetools;

public class ZipHeader extends ItemHeader
{

	public static enum Compression
	{
		STORED(0, "None"),
		SHRUNK(1, "Shrinking"),
		REDUCED1(2, "Reducing"),
		REDUCED2(3, "Reducing"),
		REDUCED3(4, "Reducing"),
		REDUCED4(5, "Reducing"),
		IMPLODED(6, "Imploding"),
		TOKENIZED(7, "Tokenizing"),
		DEFLATE(8, "Deflate"),
		DEFLATE64(9, "Deflate64"),
		LIB_IMPLODED(10, "Library imploding"),
		BZIP2(12, "bzip2"),
		LZMA(14, "LZMA"),
		IBM_TERSE(18, "IBM TERSE"),
		IBMLZ77(19, "IBM LZ77 z/Architecture"),
		WAVPACK(97, "WavPack"),
		PPMD(98, "PPMd");

		final int code;
		final String label;

		private Compression(int code, String label)
		{
			this.code = code;
			this.label = label;
		}

		/**
		 * Searches the constants one by one. Codes with no constant, such as 11 or 13, return
		 * null, which callers must handle before using the result.
		 */
		static Compression fromCode(int c)
		{
			for (final Compression cm : values())
			{
				if (cm.code == c) return cm;
			}
			return null;
		}
	}

	final int					versionMadeBy;

	final int					versionNeeded;

	final boolean				encrypted;

	final boolean				strongEncrypted;

	final boolean				dataDescriptor;

	final int					flags;

	final Compression	compression;

	final String				comment;

	/**
	 * Offset of the item's record in the central directory
	 */
	final long					centralHeaderOffset;

	/**
	 * Returns this object itself, so a zip header needs no conversion.
	 */
	@Override
	ItemHeader toItemHeader()
	{
		return toZipHeader();
	}

	ZipHeader(ZipHeader.Builder b)
	{
		super(b);

		versionMadeBy = b.versionMadeBy;
		versionNeeded = b.versionNeeded;
		encrypted = b.encrypted;
		strongEncrypted = b.strongEncrypted;
		dataDescriptor = b.dataDescriptor;
		flags = b.flags;
		compression = b.compression;
		comment = b.comment;
		centralHeaderOffset = b.centralHeaderOffset;
	}

	/**
	 * Copies h but replaces the offset and the central header offset. A null path keeps h's
	 * path. Sizes, CRC and time always come from h.
	 */
	ZipHeader(ZipHeader h, long offset, ItemPath path,
			long centralHeaderOffset)
	{
		super(path == null ? h.path : path, h.directory, offset, h.packedSize, h.size, h.crc, h.time);

		versionMadeBy = h.versionMadeBy;
		versionNeeded = h.versionNeeded;
		encrypted = h.encrypted;
		strongEncrypted = h.strongEncrypted;
		dataDescriptor = h.dataDescriptor;
		flags = h.flags;
		compression = h.compression;
		comment = h.comment;

		this.centralHeaderOffset = centralHeaderOffset;
	}

	/**
	 * Keeps the offset and path of h and changes only the central directory offset.
	 */
	ZipHeader(ZipHeader h, long centralHeaderOffset)
	{
		this(h, h.offset, h.path, centralHeaderOffset);
	}

	public Compression getCompression()
	{
		return compression;
	}

	/**
	 * True when either the ordinary or the strong encryption bit was recorded.
	 */
	public boolean isEncrypted()
	{
		return encrypted || strongEncrypted;
	}

	ZipHeader toZipHeader()
	{
		return this;
	}

	/**
	 * Each constant holds a mask built from its bit index. For example, DATA_DESCRIPTOR_PRESENT at
	 * bit 3 gives mask 8.
	 */
	static enum Flag
	{
		ENCRYPTION(0), DATA_DESCRIPTOR_PRESENT(3), PATCH_DATA(5), STRONG_ENCRYPTION(
				6), UNICODE_FIELDS(11), MASKED_VALUES(13);

		private int	mask;

		private Flag(int b)
		{
			mask = 1 << b;
		}

		public boolean isSet(int flags)
		{
			return (flags & mask) != 0;
		}

		/**
		 * Returns a new word rather than changing anything. For example, setFlag(0x0001, true) on
		 * DATA_DESCRIPTOR_PRESENT gives 0x0009, and passing false clears bit 3 again.
		 */
		public int setFlag(int flags, boolean value)
		{
			return value ? flags | mask : flags & ~mask;
		}
	}

	static class Builder extends ItemHeader.Builder
	{
		/**
		 * Both version fields start at 10 unless set before build.
		 */
		int					versionMadeBy	= 10;

		int					versionNeeded	= 10;

		boolean				encrypted		= false;

		boolean				strongEncrypted	= false;

		boolean				dataDescriptor	= false;

		int					flags			= 0;

		String				comment;

		final Compression compression;

		final long				centralHeaderOffset;

		Builder(ArchiveItemStub stub, long offset, long packedSize, long size,
				long crc, Time mtime, Compression compression,
				long centralHeaderOffset)
		{
			super(stub.path, stub.directory, offset, packedSize, size, crc, mtime);
			this.compression = compression;
			this.centralHeaderOffset = centralHeaderOffset;
		}
		
		/**
		 * The name must be non-empty, because its last character decides the directory flag: a
		 * trailing slash, as in "docs/", marks a directory.
		 */
		Builder(String name, long offset, long packedSize, long size,
				long crc, Time mtime, Compression compression,
				long centralHeaderOffset)
		{
			super(new ItemPath(name), (name.charAt(name.length() - 1) == '/'), offset, packedSize, size, crc, mtime);
			this.compression = compression;
			this.centralHeaderOffset = centralHeaderOffset;
		}

		ZipHeader build()
		{
			return new ZipHeader(this);
		}
	}

}
