/*
 * Base for parsed RAR block headers that holds a block type and the raw flag word. Type maps block
 * codes to a fixed base size. For file, sub-block and end-of-archive blocks, getTotalSize adds the
 * optional fields that the flags switch on. parseFlags turns a raw flag word into an EnumSet,
 * using any enum whose constants implement Flag, and the subclasses rely on it.
 */
package com.norvovik.archivetools;

import com.norvovik.archivetools.rar.InvalidRarDataException;

import java.util.EnumSet;

abstract class RarBlockHeader {

    enum Type {

        MAIN_HEADER(0x73, 6),
        FILE_HEADER(0x74, 25) {
            @Override
            public int getTotalSize(int flags) {
                return withDataBlockFields(getSize(), flags);
            }
        },
        COMMENT_HEADER(0x75, 6),
        NEW_SUBBLOCK_HEADER(0x7a, 7 + 18) {
            @Override
            public int getTotalSize(int flags) {
                return withDataBlockFields(getSize(), flags);
            }
        },
        /**
         * The base size is 0, so both DATA_CRC and VOLUME_NUMBER set gives 0 + 4 + 2 = 6, and
         * neither set gives 0.
         */
        END_OF_ARCHIVE_HEADER(0x7b, 0) {
            @Override
            public int getTotalSize(int flags) {
                int total = getSize();
                if (RarEndOfArchiveBlockHeader.Flag.DATA_CRC.isSet(flags)) {
                    total += 4;
                }
                if (RarEndOfArchiveBlockHeader.Flag.VOLUME_NUMBER.isSet(flags)) {
                    total += 2;
                }
                return total;
            }
        },
        /**
         * fromCode falls back to this constant for any code not listed above, so callers get a
         * type instead of null.
         */
        UNKNOWN_HEADER(-1, 0);

        private final int code;
        private final int size;

        private Type(int code, int size) {
            this.code = code;
            this.size = size;
        }

        public int getSize() {
            return size;
        }

        /**
         * Types without an override report only their base size and ignore the flags.
         */
        public int getTotalSize(int flags) {
            return getSize();
        }

        /**
         * Adds 8 bytes for each of LARGE and SALT, as file and sub-block headers have them, e.g.
         * both set gives 25 + 8 + 8 = 41.
         */
        private static int withDataBlockFields(int size, int flags) {
            if (RarDataBlockHeader.Flag.LARGE.isSet(flags)) {
                size += 8;
            }
            if (RarDataBlockHeader.Flag.SALT.isSet(flags)) {
                size += 8;
            }
            return size;
        }

        /**
         * Linear scan over all constants; the first one whose code matches wins.
         */
        public static Type fromCode(int code) {
            for (Type h : values()) {
                if (code == h.code) {
                    return h;
                }
            }

            return UNKNOWN_HEADER;
        }

    }

    interface Flag {

        boolean isSet(int flags);

    }

    interface RarCommentContainer {

        String getComment() throws InvalidRarDataException;

    }

    final Type type;
    final int flags;

    RarBlockHeader(Type type, int flags) {
        this.type = type;
        this.flags = flags;
    }

    /**
     * values must be non-empty, because values[0] supplies the element class, and every constant
     * must implement Flag or the cast throws ClassCastException. For example, a raw 0 yields an
     * empty set.
     */
    static EnumSet parseFlags(int rawFlags, Enum[] values) {
        EnumSet flags = EnumSet.noneOf(
                values[0].getDeclaringClass());
        for (Enum flag : values) {
            if (((Flag) flag).isSet(rawFlags)) {
                flags.add(flag);
            }
        }
        return flags;
    }

}
