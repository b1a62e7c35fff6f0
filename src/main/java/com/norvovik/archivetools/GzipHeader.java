/*
 * Describes the one member of a gzip file; the data offset also serves as the item offset, so gzip
 * items sort by where their data starts.
 */
package com.norvovik.archivetools;

/**
 * The single member of a gzip file; dataOffset is where its deflate data starts.
 */
class GzipHeader extends ItemHeader {

	final long dataOffset;
	final Os os;

	GzipHeader(ItemPath path, long dataOffset, long packedSize, long size, long crc, Time time,
			Os os) {
		super(path, false, dataOffset, packedSize, size, crc, time);
		this.dataOffset = dataOffset;
		this.os = os;
	}

	/**
	 * The OS byte of the header (RFC 1952).
	 */
	enum Os {

		FAT(0), AMIGA(1), VMS(2), UNIX(3), VM_CMS(4), ATARI_TOS(5), HPFS(6), MACINTOSH(7),
		Z_SYSTEM(8), CP_M(9), TOPS_20(10), NTFS(11), QDOS(12), ACORN_RISCOS(13), UNKNOWN(255);

		private final int value;

		Os(int value) {
			this.value = value;
		}

		int getValue() {
			return value;
		}

		/**
		 * Codes RFC 1952 does not list read as UNKNOWN.
		 */
		static Os fromByte(int value) {
			// Searches the listed codes; an unlisted code reads as UNKNOWN, and getValue then
			// gives 255, not the byte that was read.
			for (Os os : values()) {
				if (os.value == value) {
					return os;
				}
			}
			return UNKNOWN;
		}
	}
}
