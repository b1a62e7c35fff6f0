/*
 * Shared state for blocks followed by data, namely file and sub-block headers. It holds the second
 * flag word parsed into Flag values, sizes, CRC, times, compression and salt. The constructor also
 * derives the dictionary size from bits 5 to 7 of that flag word, except for directories.
 */
package com.norvovik.archivetools;

import java.util.EnumSet;

abstract class RarDataBlockHeader extends RarBlockHeader {

    enum Flag implements RarBlockHeader.Flag {

        SPLIT_BEFORE(0),
        SPLIT_AFTER(1),
        PASSWORD(2),
        COMMENT(3),
        SOLID(4),
        /**
         * A 3-bit field at bits 5 to 7 with mask 0xE0; it counts as set only when all three bits
         * are 1, so 0xE0 matches and 0x60 does not.
         */
        DIRECTORY(5, 3),
        LARGE(8),
        UNICODE(9),
        SALT(10),
        OLD_VERSION(11),
        EXTTIME(12),
        EXTAREA(13);

        private int mask;

        private Flag(int bit) {
            this(bit, 1);
        }

        private Flag(int bit, int length) {
            // For example, bit 5 with length 3 gives ((1 << 3) - 1) << 5 = 0xE0.
            mask = ((1 << length) - 1) << bit;
        }

        @Override
        public boolean isSet(int flags) {
            // Requires every bit in the mask, so multi-bit fields need an exact all-ones value;
            // single-bit flags behave as a plain bit test.
            return (mask & flags) == mask;
        }

    }

    enum SubBlockType {

        COMMENT("CMT");

        private String marker;

        private SubBlockType(String marker) {
            this.marker = marker;
        }

        /**
         * Gives null for unknown markers, and throws NullPointerException if marker is null.
         */
        static SubBlockType fromMarker(String marker) {
            for (SubBlockType h : values()) {
                if (marker.equals(h.marker)) {
                    return h;
                }
            }

            return null;
        }

    }

    long unpackedSize;
    long packedSize;
    RarHeader.Os hostOs;
    long crc;
    Time modificationTime;
    Time creationTime;
    Time archiveTime;
    Time accessTime;
    int version;
    RarHeader.Compression compression;
    final int dictionarySize;
    final EnumSet flags2;
    final long dataStart;
    final long position;
    byte[] salt;

    RarDataBlockHeader(
            Type type, int flags, int flags2, long dataStart, long position) {
        super(type, flags);
        modificationTime = null;
        creationTime = null;
        accessTime = null;
        archiveTime = null;

        this.flags2 = parseFlags(flags2, RarDataBlockHeader.Flag.values());
        this.dataStart = dataStart;
        this.position = position;

        if (!this.flags2.contains(RarDataBlockHeader.Flag.DIRECTORY)) {
            // Bits 5 to 7 select a power of two from 64 up to 8192; for example, a field value of
            // 2 gives 1 << (2 + 6) = 256. Directories get -1.
            dictionarySize = 1 << (((flags2 >>> 5) & 0x7) + 6);
        } else {
            dictionarySize = -1;
        }
    }

}
