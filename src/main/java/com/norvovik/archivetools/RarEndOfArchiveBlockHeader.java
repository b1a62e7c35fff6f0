/*
 * End-of-archive block that parses its extra flag word into Flag values. archiveSize and
 * volumeNumber stay -1 until set.
 */
package com.norvovik.archivetools;

import java.util.EnumSet;

public class RarEndOfArchiveBlockHeader extends RarBlockHeader {

    enum Flag implements RarBlockHeader.Flag {

        NEXT_VOLUME(0),
        DATA_CRC(1),
        RESERVE_SPACE(2),
        VOLUME_NUMBER(3);

        private int mask;

        private Flag(int bit) {
            mask = 1 << bit;
        }

        @Override
        public boolean isSet(int flags) {
            // Any-bit test on single-bit masks; for example, VOLUME_NUMBER is 0x8.
            return (mask & flags) != 0;
        }

    }

    final EnumSet flags3;
    long archiveSize;
    int volumeNumber;

    public RarEndOfArchiveBlockHeader(int flags, int flags3) {
        super(RarBlockHeader.Type.END_OF_ARCHIVE_HEADER, flags);
        this.flags3 = parseFlags(flags3,
                RarEndOfArchiveBlockHeader.Flag.values());
        archiveSize = -1;
        volumeNumber = -1;
    }

}
