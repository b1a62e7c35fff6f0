/*
 * Represents a RAR block header of type UNKNOWN_HEADER: the CRC goes to the base class, and the
 * raw flag value is read against UniversalFlag, whose only flag is bit 15.
 */
package com.norvovik.archivetools;

import java.util.EnumSet;

/**
 * RAR block header of a type that is not otherwise recognized.
 */
class RarUnknownBlockHeader extends RarBlockHeader
{
    final EnumSet flags5;

    RarUnknownBlockHeader(int crc32, int flagValue)
    {
        super(RarBlockHeader.Type.UNKNOWN_HEADER, crc32);
        this.flags5 = parseFlags(flagValue, UniversalFlag.values());
    }

    enum UniversalFlag implements RarBlockHeader.Flag
    {
        LONG_BLOCK(15);

        private int mask;

        private UniversalFlag(int bitNum)
        {
            // Bit 15 gives a mask of 32768, so isSet(0x8001) is true and isSet(0x7FFF) is false.
            mask = 1 << bitNum;
        }

        @Override
        public boolean isSet(int flags)
        {
            return (mask & flags) != 0;
        }
    }
}
