/*
 * Decodes a range-coded stream using longs masked to unsigned 32 bits. The caller puts a scale
 * into subRange and calls getScaledCount to find where code falls. It then sets the chosen
 * symbol's low and high counts and calls decode to narrow low and range, then normalize to pull in
 * further bytes. subRange is state shared by these steps, so its counts must be set before each
 * call that reads them.
 */
package com.norvovik.archivetools.rar.ppm;

import com.norvovik.archivetools.rar.Rar29InputStream;

class RangeCoder {

    private long low;

    private long range = 0xFFFFFFFFL;

    private long code;

    private Rar29InputStream input;

    RangeCoder(Rar29InputStream input) {
        this.input = input;

        // Loads the first four input bytes big-endian into code; low starts at 0 and range at the
        // full 32 bits.
        for (int i = 0; i < 4; i++) {
            code <<= 8;
            code |= (long) input.readByte();
        }
    }

    public int getScaledCount() {
        range = (range / subRange.getScale()) & 0xFFFFFFFFL;
        return (int) ((code - low) / range);
    }

    public long getScaledCount(int shift) {
        range >>>= shift;
        return ((code - low) / range) & 0xFFFFFFFFL;
    }

    public void decode() {
        low = (low + range * subRange.getLowCount()) & 0xFFFFFFFFL;
        range = (range * (subRange.getHighCount() - subRange.getLowCount())) & 0xFFFFFFFFL;
    }

    public void normalize() {
        boolean smallRange = false;
        // Shift in bytes until the top byte of low and low + range agree,
        // shrinking the range first when it has become too small.
        while (true) {
            if ((low ^ (low + range)) >= 0x1000000L) {
                smallRange = range < 0x8000L;
                if (!smallRange) {
                    return;
                }
            }
            if (smallRange) {
                // Cuts range so that low + range ends at the next 0x8000 boundary without carrying
                // into the top byte; for example, low 0x12347000 gives range 0x1000.
                range = ((-low) & 0x7FFF) & 0xFFFFFFFFL;
                smallRange = false;
            }

            code = ((code << 8) | input.readByte()) & 0xFFFFFFFFL;
            range = (range << 8) & 0xFFFFFFFFL;
            low = (low << 8) & 0xFFFFFFFFL;
        }
    }

    final SubRange subRange = new SubRange();

    static class SubRange {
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

        public void incScale(int delta) {
            this.setScale(this.scale + delta);
        }
    }
}
