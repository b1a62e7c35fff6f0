/*
 * Pool of PPM states stored as parallel arrays holding one symbol byte, one frequency byte and one
 * successor int per index. allocate hands out an index, reusing freed ones from freeList before
 * growing at count; free returns an index, and reset empties both. Every accessor turns an
 * out-of-range index into IllegalStatePointerException carrying the index and the current count.
 */
package com.norvovik.archivetools.rar.ppm;

class State {
    /**
     * Initial length of each array: 262144 entries.
     */
    private final int capacity = 256 * 1024;
    private byte[] symbols = new byte[this.capacity];
    private byte[] freqs = new byte[this.capacity];
    private int[] successors = new int[this.capacity];

    private IntegerStack freeList = new IntegerStack();
    private int count = 0;

    int allocate() {
        int index;
        // Freed indices are reused first; only when none remain are the arrays passed with count
        // to ArrayUtils for expansion and count advanced.
        if (false == this.freeList.isEmpty()) {
            index = this.freeList.removeFirst();
        } else {
            this.symbols = ArrayUtils.expandBytes(this.symbols, count);
            this.freqs = ArrayUtils.expandBytes(this.freqs, count);
            this.successors = ArrayUtils.expandInts(this.successors, count);

            index = this.count++;
        }
        return index;
    }

    void free(int index) {
        this.freeList.addFirst(index);
    }

    /**
     * Leaves array contents in place, so an index handed out after a reset may still hold earlier
     * values.
     */
    void reset() {
        this.freeList.clear();
        this.count = 0;
    }

    void copyState(int toIndex, int fromIndex) {
        setValues(toIndex, getSymbol(fromIndex), getFreq(fromIndex),
                getSuccessor(fromIndex));
    }

    void setValues(int index, int symbol, int freq, int successor) {
        setSymbol(index, symbol);
        setFreq(index, freq);
        setSuccessor(index, successor);
    }

    public int getSymbol(int index) {
        try {
            // Masking reads the stored byte as a value from 0 to 255.
            return this.symbols[index] & 0xFF;
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new IllegalStatePointerException(index, this.count);
        }
    }

    public void setSymbol(int index, int value) {
        try {
            this.symbols[index] = (byte) value;
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new IllegalStatePointerException(index, this.count);
        }
    }

    public int getFreq(int index) {
        try {
            return this.freqs[index] & 0xFF;
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new IllegalStatePointerException(index, this.count);
        }
    }

    public void setFreq(int index, int value) {
        try {
            this.freqs[index] = (byte) value;
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new IllegalStatePointerException(index, this.count);
        }
    }

    public void addFreq(int index, int value) {
        try {
            // The compound assignment narrows back to a byte, so sums wrap modulo 256; for
            // example, 250 plus 10 is stored and read back as 4.
            this.freqs[index] += value;
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new IllegalStatePointerException(index, this.count);
        }
    }

    public void subtractFreq(int index, int value) {
        try {
            this.freqs[index] -= value;
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new IllegalStatePointerException(index, this.count);
        }
    }

    public int getSuccessor(int index) {
        try {
            return this.successors[index];
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new IllegalStatePointerException(index, this.count);
        }
    }

    public void setSuccessor(int index, int value) {
        try {
            this.successors[index] = value;
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new IllegalStatePointerException(index, this.count);
        }
    }

    /**
     * Holds one state's three fields by value; the index constructor copies them from the
     * enclosing pool, so later writes to that index do not change it.
     */
    class Values {

        Values(int index) {
            this.symbol = getSymbol(index);
            this.freq = getFreq(index);
            this.successor = getSuccessor(index);
        }

        Values(int symbol, int freq, int successor) {
            this.symbol = symbol;
            this.freq = freq;
            this.successor = successor;
        }

        int symbol;

        int freq;

        int successor;

    }

    /**
     * Reports the bad index together with count, the number of indices issued since the last
     * reset.
     */
    static class IllegalStatePointerException extends IllegalPointerException {

        public IllegalStatePointerException(int ptr, int maxState) {
            super(ptr, maxState);
        }
    }
}
