package com.norvovik.archivetools.rar.ppm;

/**
 * Counts of the symbol being decoded, each held as an unsigned 32-bit value.
 */
class RangeCoder$SubRange {
    private long lowCount;

    private long highCount;

    private long scale;

    public long getHighCount() {
        return highCount;
    }

    public void setHighCount(long value) {
        this.highCount = 0xFFFFFFFFL & value;
    }

    public long getLowCount() {
        return lowCount & 0xFFFFFFFFL;
    }

    public void setLowCount(long value) {
        this.lowCount = 0xFFFFFFFFL & value;
    }

    public long getScale() {
        return scale;
    }

    public void setScale(long value) {
        this.scale = 0xFFFFFFFFL & value;
    }

    /**
     * A negative delta is allowed, and the result wraps modulo 2^32.
     */
    public void addToScale(int delta) {
        this.setScale(this.scale + delta);
    }
}
