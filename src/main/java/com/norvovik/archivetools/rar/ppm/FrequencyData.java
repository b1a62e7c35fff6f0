/*
 * Keeps per-slot PPM data in parallel arrays indexed by slot id: a 16-bit frequency, a summed
 * frequency, a sub-allocator address and a list of state pointers. allocate hands out ids, taking
 * the last released one from freeList before appending a new one, and extractFirstState releases
 * an id. State pointers are obtained from and returned to the shared State, which also resolves
 * their symbol and frequency. Out-of-range ids are reported as the nested pointer exceptions.
 */
package com.norvovik.archivetools.rar.ppm;

class FrequencyData {

    /**
     * getFrequency reads entries as unsigned 0..65535; writes keep only the low 16 bits, so
     * setFrequency(fr, 70000) stores 4464 and adding 1 to 65535 wraps to 0.
     */
    private short[] frequencies = new short[65536];
    private IntArray[] stats = new IntArray[65536];
    private int[] summaries = new int[65536];
    private int[] addresses = new int[65536];
    private final IntegerStack freeList = new IntegerStack();
    private int allocated = 0;

    private final State state;

    FrequencyData(final State state) {
        this.state = state;
    }

    /**
     * Reuses the most recently released slot before growing. Only the sub-allocator address and
     * the stats count are set; the frequency keeps whatever the slot last held. New slots are handed out in order 0,
     * 1, 2.
     */
    public int allocate(int address, int size) {

        final int ret;
        if (!freeList.isEmpty()) {
            // there are free slots on the stack! borrow one.
            ret = freeList.removeFirst();
        } else {
            // allocate a new item

            // expand the arrays
            frequencies = ArrayUtils.expandShorts(frequencies, allocated);
            // The four arrays are doubled once allocated reaches their last index, so index
            // allocated fits; e.g. with length 65536, new id 65535 doubles them to 131072.
            stats = ArrayUtils.expandIntArrays(stats, allocated);
            summaries = ArrayUtils.expandInts(summaries, allocated);
            addresses = ArrayUtils.expandInts(addresses, allocated);
            // Only a brand-new id gets a fresh IntArray; a reused id keeps its old pointers, which
            // resizeStats below trims or extends.
            stats[allocated] = new IntArray();
            ret = allocated;
            allocated++;
        }
        addresses[ret] = address;
        // E.g. a reused slot holding 6 pointers with size 2 frees the last 2 and keeps 4; size 0
        // frees them all.
        resizeStats(ret, size);

        return ret;

    }

    /**
     * Returns the slot to the free list, frees all but the first stat and
     * returns the first stat.
     */
    public int extractFirstState(int fr) {

        freeList.addFirst(fr);

        final IntArray s;
        try {
            s = stats[fr];
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalFrequencyDataPointerException(fr, allocated);
        }

        // Frees and pops from the last entry down to index 1, leaving one pointer at index 0; pop
        // may swap in a new backing array, so data is read through s again on each pass.
        for (int i = s.getSize() - 1; i > 0; i--) {
            state.free(s.data[i]);
            s.pop();
        }

        return s.data[0];

    }

    /**
     * Helper method: reset the list of free memory chunks and the next
     * available chunk, but maintain the arrays.
     */
    void reset() {
        // Only the counters are cleared; the arrays keep their contents, and each later new id
        // gets a fresh IntArray in place of the old one.
        freeList.clear();
        allocated = 0;
    }

    /**
     * Resizes the stats of the given slot to two entries for each symbol.
     */
    public void resizeStats(final int fr, final int size) {

        final IntArray s;
        final int s2;
        try {
            s = stats[fr];
            s2 = size * 2;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalFrequencyDataPointerException(fr, allocated);
        }

        // Tops up with new states until there are size*2 entries, or frees from the end until none
        // are extra; at most one of the two loops runs.
        while (s.getSize() < s2) {
            s.push(state.allocate());
        }

        while (s.getSize() > s2) {
            state.free(s.data[s.getSize() - 1]);
            s.pop();
        }

    }

    /**
     * Adds two new states at the end, keeping the entry count even like the size*2 layout
     * resizeStats sets.
     */
    public void appendPair(final int fr) {
        final IntArray s;
        try {
            s = stats[fr];
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalFrequencyDataPointerException(fr, allocated);
        }

        s.push(state.allocate());
        s.push(state.allocate());
    }

    public int getFrequency(final int fr) {
        try {
            return frequencies[fr] & 0xFFFF;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalFrequencyDataPointerException(fr, allocated);
        }
    }

    public void addFrequency(final int fr, final int value) {
        try {
            frequencies[fr] += value;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalFrequencyDataPointerException(fr, allocated);
        }
    }

    public void setFrequency(final int fr, final int value) {
        try {
            frequencies[fr] = (short) value;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalFrequencyDataPointerException(fr, allocated);
        }
    }

    /**
     * Looks up the state pointers at positions p1 and p2 of slot id and hands both to
     * state.copyState; the slot's pointer list itself is not reordered.
     */
    public void swapStats(int id, int p1, int p2) {

        int fr1 = getStat(id, p1);
        int fr2 = getStat(id, p2);

        state.copyState(fr1, fr2);

    }

    public void setStateValues(int id, int p, State.Values newValues) {

        state.setValues(getStat(id, p),
                newValues.symbol,
                newValues.freq,
                newValues.successor);

    }

    /**
     * Shifts entries 0..s-1 up by one and puts entry s first, e.g. [a, b, c, d] with s = 2 becomes
     * [c, a, b, d]; s = 0 changes nothing, and System.arraycopy copes with the overlapping ranges.
     */
    public void moveStatToFront(final int contextId, int s) {
        if (s != 0) {
            try {
                final IntArray a = stats[contextId];
                int pnt0 = a.data[s];
                System.arraycopy(a.data, 0, a.data, 1, s);
                a.data[0] = pnt0;
            } catch (final ArrayIndexOutOfBoundsException e) {
                // checkPointer throws the more specific exception if an index is out of range;
                // otherwise the original exception is rethrown.
                this.checkPointer(contextId, s);
                throw e;
            }
        }

    }

    /**
     * Returns the live backing array, which may be longer than the entry count and is replaced
     * when IntArray grows or drops to four or fewer entries, so a kept reference can go stale.
     */
    public int[] getStats(final int contextId) {
        try {
            return stats[contextId].data;
        } catch (final ArrayIndexOutOfBoundsException e) {
            throw new IllegalFrequencyDataPointerException(contextId, allocated);
        }
    }

    public int getStat(final int contextId, int statsId) {
        try {
            return stats[contextId].data[statsId];
        } catch (final ArrayIndexOutOfBoundsException e) {
            checkPointer(contextId, statsId);
            throw e;
        }
    }

    public void setStat(int contextId, int pointer, int value) {
        try {
            stats[contextId].data[pointer] = value;
        } catch (final ArrayIndexOutOfBoundsException e) {
            checkPointer(contextId, pointer);
            throw e;
        }
    }

    public int getStatSymbol(int contextId, int pointer) {
        try {
            return state.getSymbol(stats[contextId].data[pointer]);
        } catch (final ArrayIndexOutOfBoundsException e) {
            checkPointer(contextId, pointer);
            throw e;
        }
    }

    public int getStatFreq(int contextId, int pointer) {
        try {
            return state.getFreq(stats[contextId].data[pointer]);
        } catch (final ArrayIndexOutOfBoundsException e) {
            checkPointer(contextId, pointer);
            throw e;
        }
    }

    public int getSumFreq(int contextId) {
        try {
            return summaries[contextId];
        } catch (final ArrayIndexOutOfBoundsException e) {
            throw new IllegalFrequencyDataPointerException(contextId, allocated);
        }
    }

    public void setSumFreq(int contextId, int value) {
        try {
            summaries[contextId] = value;
        } catch (final ArrayIndexOutOfBoundsException e) {
            throw new IllegalFrequencyDataPointerException(contextId, allocated);
        }
    }

    public void addSumFreq(int contextId, int value) {
        setSumFreq(contextId, getSumFreq(contextId) + value);
    }

    /**
     * Sub-allocator address of the slot's stats block, kept so the model runs out of memory where
     * the packer did.
     */
    public int getAddress(int contextId) {
        try {
            return addresses[contextId];
        } catch (final ArrayIndexOutOfBoundsException e) {
            throw new IllegalFrequencyDataPointerException(contextId, allocated);
        }
    }

    public void setAddress(int contextId, int address) {
        addresses[contextId] = address;
    }

    /**
     * The slot id is checked against allocated, not the array length, so ids past the last one
     * handed out fail; the position is checked against the slot's backing array length, and if
     * both pass nothing is thrown.
     */
    private void checkPointer(int contextId, int pointer) {
        // check both the contextId and the statsId pointer
        if (contextId < 0 || contextId >= allocated) {
            throw new IllegalFrequencyDataPointerException(contextId, allocated);
        } else if (pointer < 0 || pointer >= stats[contextId].data.length) {
            throw new IllegalStatsPointerException(pointer, stats[contextId].data.length);
        }
    }

    static class IllegalFrequencyDataPointerException extends IllegalPointerException {

        IllegalFrequencyDataPointerException(int ptr, int maxOffset) {
            super(ptr, maxOffset);
        }

    }

    static class IllegalStatsPointerException extends IllegalPointerException {

        IllegalStatsPointerException(int ptr, int maxOffset) {
            super(ptr, maxOffset);
        }

    }

} // end class
