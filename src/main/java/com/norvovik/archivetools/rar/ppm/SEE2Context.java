/*
 * Adaptive mean kept as summ scaled by 2^shift in 16 bits. getMean returns summ >>> shift, at
 * least 1, and subtracts that amount from summ. update doubles summ and raises shift each time
 * count runs out.
 */
package com.norvovik.archivetools.rar.ppm;

public class SEE2Context {

    private int summ;

    private int shift;

    private int count;

    public void init(int initialValue) {
        this.shift = 3;
        this.summ = (initialValue << this.shift) & 0xFFFF;
        this.count = 4;
    }

    public int getMean() {
        int value = this.summ >>> this.shift;
        this.summ -= value;
        this.summ &= 0xFFFF;
        return ((value == 0) ? 1 : value);
    }

    public void update() {
        if (this.shift < 7 && --this.count == 0) {
            this.summ += this.summ;
            this.summ &= 0xFFFF;
            // The next period is 3 << old shift, for example 24 after shift 3, until shift reaches
            // 7.
            this.count = (3 << (this.shift++)) & 0xFF;
            this.shift &= 0xFF;
        }
    }

    public void setShift(int value) {
        this.shift = value & 0xFF;
    }

    public void addSum(int delta) {
        this.summ = (this.summ + delta) & 0xFFFF;
    }
}
