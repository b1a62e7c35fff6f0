/*
 * Keeps PPM contexts as parallel arrays indexed by an int handle: numStats as an unsigned 16-bit
 * count, a stats reference, the suffix handle (-1 at the root) and the allocator address passed to
 * allocateContext. When numStats is 1 the stats entry is a State handle; otherwise it names a
 * FrequencyData block, and the sum-frequency methods and rescale work through that block. A bad
 * handle surfaces as IllegalPPMContextPointerException, which ModelPPM.decodeChar turns into a
 * PPMDecodingException.
 */
package com.norvovik.archivetools.rar.ppm;

class PPMContext {

  private short[] numStats;
  private int[] stats;
  private int[] suffixes;
  private int[] successors;

  /**
   * Initial length of each array.
   */
  private final int capacity = 1 << 18;

  private IntegerStack freeContexts = new IntegerStack();

  /**
   * Next unused handle; reset sets it back to 0.
   */
  private int nextIndex = 0;

  private final FrequencyData frequencies;
  private final State states;

  PPMContext(FrequencyData frequencies, State states) {
    numStats = new short[capacity];
    stats = new int[capacity];
    suffixes = new int[capacity];
    successors = new int[capacity];
    this.frequencies = frequencies;
    this.states = states;
  }

  /**
   * Takes a freed handle first; otherwise it grows the arrays through ArrayUtils to cover
   * nextIndex and hands out the next handle. The address is stored in the successors slot.
   */
  int allocateContext(int address) {

    int result;
    if (freeContexts.isEmpty()) {
      numStats = ArrayUtils.expandShorts(numStats, nextIndex);
      stats = ArrayUtils.expandInts(stats, nextIndex);
      suffixes = ArrayUtils.expandInts(suffixes, nextIndex);
      successors = ArrayUtils.expandInts(successors, nextIndex);
      result = nextIndex;
      nextIndex++;
    } else {
      result = freeContexts.removeFirst();
    }
    setSuccessor(result, address);
    return result;
  }

  void reset() {
    freeContexts.clear();
    nextIndex = 0;
  }

  public int getNumStats(int pointer) {
    try {
      // Read as unsigned so that the root's 256 survives the short cast.
      return Short.toUnsignedInt(numStats[pointer]);
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new IllegalPPMContextPointerException(pointer, nextIndex);
    }
  }

  public void setNumStats(int pointer, int newValue) {
    try {
      numStats[pointer] = (short) newValue;
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new IllegalPPMContextPointerException(pointer, nextIndex);
    }
  }

  public int getStats(int pointer) {
    try {
      return stats[pointer];
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new IllegalPPMContextPointerException(pointer, nextIndex);
    }
  }

  public void setStats(int pointer, int pointerValue) {
    try {
      stats[pointer] = pointerValue;
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new IllegalPPMContextPointerException(pointer, nextIndex);
    }
  }

  public int getSumFreq(int pointer) {
    // Meaningful only when numStats is above 1, since the stats entry must name a FrequencyData
    // block.
    return frequencies.getSumFreq(getStats(pointer));
  }

  public void addSumFreq(int pointer, int value) {
    frequencies.addSumFreq(getStats(pointer), value);
  }

  public void setSumFreq(int pointer, int newValue) {
    frequencies.setSumFreq(getStats(pointer), newValue);
  }

  public int getSuffix(int pointer) {
    try {
      return suffixes[pointer];
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new IllegalPPMContextPointerException(pointer, nextIndex);
    }
  }

  public void setSuffix(int pointer, int newSuffix) {
    try {
      suffixes[pointer] = newSuffix;
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new IllegalPPMContextPointerException(pointer, nextIndex);
    }
  }

  public int getSuccessor(int pointer) {
    try {
      return successors[pointer];
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new IllegalPPMContextPointerException(pointer, nextIndex);
    }
  }

  public void setSuccessor(int pointer, int newSuccessor) {
    try {
      successors[pointer] = newSuccessor;
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new IllegalPPMContextPointerException(pointer, nextIndex);
    }
  }

  /**
   * Returns -1 when the allocator yields 0. Otherwise the child holds one state pointing to the
   * given text position as a leaf, and the parent state's successor is set to the child.
   */
  public int createChild(SubAllocator subAllocator, int suffix, int state, int symbol, int freq, int successor) {
    int child = subAllocator.allocContext();
    if (child == 0) {
      return -1;
    }
    child = allocateContext(child);
    setNumStats(child, 1);
    setSuffix(child, suffix);
    int newStats = states.allocate();
    states.setValues(newStats, symbol, freq, toLeafRef(successor));
    setStats(child, newStats);

    states.setSuccessor(state, child);
    return child;
  }

  public int rescale(int pointer, int extra, int index0, SubAllocator subAllocator) {
    int numStats = getNumStats(pointer);
    int oldStats = getStats(pointer);

    frequencies.moveStatToFront(oldStats, extra);

    int oldState = frequencies.getStat(oldStats, 0);
    states.addFreq(oldState, 4);
    frequencies.addSumFreq(oldStats, 4);
    // Subtracting every old frequency below leaves sum equal to the escape share.
    int sum = frequencies.getSumFreq(oldStats) - states.getFreq(oldState);
    // With escFreq 1, (f+1)>>>1 is at least 1, so no state drops; with 0 a frequency of 1 falls to
    // 0. For example, 7 becomes 4 or 3.
    int escFreq = index0 != 0 ? 1 : 0;

    frequencies.setSumFreq(oldStats, 0);

    adjustStateFreq(oldStats, oldState, escFreq);

    int stats = 0;
    for (int numStatsCounter = getNumStats(pointer) - 1; numStatsCounter > 0; numStatsCounter--) {
      stats++;
      oldState = frequencies.getStat(oldStats, stats);
      sum -= states.getFreq(oldState);
      adjustStateFreq(oldStats, oldState, escFreq);
      int prevFrequency = frequencies.getStatFreq(oldStats, stats - 1);
      // Insertion step that keeps the block in descending order.
      if (states.getFreq(oldState) > prevFrequency) {
        // Keep the states sorted by frequency.
        State.Values values = states.new Values(oldState);
        int i = stats;

        do {
          frequencies.swapStats(oldStats, i, i - 1);
          i--;
        } while (i > 0 && values.freq > frequencies.getStatFreq(oldStats, i - 1));
        frequencies.setStateValues(oldStats, i, values);
      }
    }
    // After sorting, zero frequencies can only trail the block.
    if (frequencies.getStatFreq(oldStats, stats) == 0) {
      // Drop the trailing states whose frequency fell to zero.
      int zeroFreqs = 0;
      do {
        zeroFreqs++;
        stats--;
      } while (frequencies.getStatFreq(oldStats, stats) == 0);
      sum += zeroFreqs;
      setNumStats(pointer, getNumStats(pointer) - zeroFreqs);
      if (getNumStats(pointer) == 1) {
        // Only one state is left
        subAllocator.freeUnits(frequencies.getAddress(oldStats), (numStats + 1) >>> 1);

        oldState = frequencies.extractFirstState(oldStats);
        // Halves the frequency until the escape share is 1 or less; the context then holds the
        // bare state.
        do {
          states.subtractFreq(oldState, states.getFreq(oldState) >>> 1);
          sum = sum >>> 1;
        } while (sum > 1);
        setStats(pointer, oldState);
        return oldState;
      }
    }
    // Keeps the upper half of the escape share, so 9 gives 5.
    sum = sum - (sum >>> 1);
    frequencies.addSumFreq(oldStats, sum);
    // Unit counts at two states per unit: 5 states need 3 units and 3 states need 2.
    int n0 = (numStats + 1) >>> 1;
    int n1 = (getNumStats(pointer) + 1) >>> 1;
    if (n0 != n1) {
      int newAddress = subAllocator.shrinkUnits(frequencies.getAddress(oldStats), n0, n1);
      frequencies.resizeStats(oldStats, n1);
      frequencies.setAddress(oldStats, newAddress);
    }
    oldState = frequencies.getStat(oldStats, 0);
    return oldState;
  }

  private void adjustStateFreq(int oldStats, int oldState, int escFreq) {
    int freq = (states.getFreq(oldState) + escFreq) >>> 1;
    states.setFreq(oldState, freq);
    frequencies.addSumFreq(oldStats, freq);
  }

  public static boolean isLeaf(int stateValue) {
    // The sign bit marks a text reference; -1 counts as a leaf too.
    return (stateValue & 0x80000000) != 0;
  }

  public static int toLeafRef(int stateValue) {
    return stateValue | 0x80000000;
  }

  public static int clearLeafFlag(int stateValue) {
    return stateValue & 0x7fffffff;
  }

  static class IllegalPPMContextPointerException extends IllegalPointerException {

    IllegalPPMContextPointerException(int pointer, int size) {
      super(pointer, size);
    }
  }

}
