/*
 * Main archive header that parses its extra flag word into Flag values, each a single bit from
 * VOLUME at bit 0 to ENCRYPTVER at bit 9. It also holds a volume marker and an attached old-style
 * comment block.
 */
package com.norvovik.archivetools;

import java.util.EnumSet;

class RarMainBlockHeader extends RarBlockHeader {

    enum Flag implements RarBlockHeader.Flag {

        VOLUME(0),
        COMMENT(1),
        LOCK(2),
        SOLID(3),
        NEW_NUMBERING(4),
        AV(5),
        PROTECT_RECORD(6),
        ENCRYPTED(7),
        FIRST_VOLUME(8),
        ENCRYPTVER(9);

        private int mask;

        private Flag(int bit) {
            mask = 1 << bit;
        }

        @Override
        public boolean isSet(int flags) {
            // Any-bit test; for example, raw 0x81 yields VOLUME and ENCRYPTED.
            return (mask & flags) != 0;
        }

    }

    boolean volume;
    RarCommentBlockHeader comment;
    final EnumSet flags4;

    RarMainBlockHeader(int flags, int flags4) {
        super(RarBlockHeader.Type.MAIN_HEADER, flags);
        this.flags4 = parseFlags(flags4, RarMainBlockHeader.Flag.values());
    }

}
