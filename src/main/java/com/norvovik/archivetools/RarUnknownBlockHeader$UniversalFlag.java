package com.norvovik.archivetools;

enum RarUnknownBlockHeader$UniversalFlag implements RarBlockHeader$Flag
{
    LONG_BLOCK(15);

    private int mask;

    private RarUnknownBlockHeader$UniversalFlag(int bitNum)
    {
        // Bit 15 gives mask 0x8000, so isSet tests that single bit.
        mask = 1 << bitNum;
    }

    @Override
    public boolean isSet(int flags)
    {
        return (mask & flags) != 0;
    }
}
