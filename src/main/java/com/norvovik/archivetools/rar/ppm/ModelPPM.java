/*
 * Decodes bytes from a RAR PPMd stream by pairing a range coder with an adaptive context model
 * kept in PPMContext, FrequencyData, State and SubAllocator. initialize must run first: it reads
 * the header bytes, builds the RangeCoder and, on reset, rebuilds the model through initWithOrder
 * and restartModel. Each decodeChar call first decodes in the current context, using
 * decodeBinSymbol for a single state and decodeSymbol2 otherwise. On an escape it climbs suffix
 * contexts with decodeSymbol1, masking symbols already tried through charMasks and maskEpoch.
 * updateModel, or a direct jump to a successor, then picks the next context, and the model
 * rebuilds itself in place through resetModel when memory runs out.
 */
package com.norvovik.archivetools.rar.ppm;

import com.norvovik.archivetools.rar.Rar29InputStream;
import lombok.SneakyThrows;

import java.util.Arrays;

/**
 * PPM model for the PPMd method of RAR archives.
 *
 * Adaptive, order-n arithmetic decoding of symbols.
 */
public class ModelPPM
{

  // Initialization

  private int memorySize = 2;
  /**
   * Highest context order, from 2 to 64 after initialize extends it; it also bounds initRunCount.
   */
  private int maxOrder;
  /**
   * Starts at maxOrder in the root context; decodeChar adds one per suffix step taken on an
   * escape, and updateModel subtracts one per step into a successor.
   */
  private int remainingOrder;

  // Low-level modeller

  private final SubAllocator subAllocator;

  /**
   * stateStore, frequencyData and contexts are addressed by int handles, where -1 means none.
   */
  private final State stateStore;
  private final PPMContext contexts;
  private final FrequencyData frequencyData;

  private int maskEpoch; // Masking epoch, for charMasks below.

  /**
   * Starts at the negative initRunCount and grows on confident hits; while it is negative its sign
   * bit adds 32 to the binProbs column in decodeBinSymbol.
   */
  private int runCount;
  private boolean prevSuccess;
  /**
   * Set from probStepTable on each binary escape; updateModel adds it to the sum when a
   * single-state context gains a second state.
   */
  private int lastStep;
  /**
   * Negative reset value for runCount, computed in restartModel from maxOrder.
   */
  private int initRunCount;

  // Mask marker of each symbol; a symbol is masked out while its marker equals maskEpoch.
  private final int[] charMasks;

  private int foundState = -1; // State of the last decoded symbol, or -1 after an escape

  /**
   * Number of symbols of the current context already masked; decodeChar skips any suffix context
   * whose numStats equals it.
   */
  private int numMasked;

  /**
   * 25 rows by 16 columns, matching the largest contextIndexMap value (24) and the largest column
   * that selectSee2Context builds (15).
   */
  private final SEE2Context[][] see2Contexts = new SEE2Context[25][16];
  /**
   * maxContext is the context where decoding of the current symbol began, minContext the one where
   * it was found; updateModel adds the symbol to every context from maxContext down to minContext.
   */
  private int maxContext = -1;
  private int minContext = -1;
  private final SEE2Context rootSee2Context = new SEE2Context();
  private RangeCoder rc;
  /**
   * 0 or 8, taken from symbolGroup of the previous symbol, and used as a column offset both in
   * binProbs and in see2Contexts.
   */
  private int symbolBias;
  /**
   * Rows are state frequency minus 1, which stays at or below 127 because decodeBinSymbol caps the
   * frequency at 128; columns are built in decodeBinSymbol.
   */
  private final int[][] binProbs;

  // Escape estimates, indexed by the upper bits of an updated binary probability.
  public static final int[] probStepTable = {25, 14, 9, 7, 5, 5, 4, 4, 4, 3, 3, 3, 2, 2, 2, 2};


  // ============================================================================

  public ModelPPM()
  {
    // All three stores share one State instance, so a state handle means the same thing in each of
    // them.
    stateStore = new State();
    frequencyData = new FrequencyData(stateStore);
    contexts = new PPMContext(frequencyData, stateStore);
    subAllocator = new SubAllocator();

    // One marker per byte value.
    charMasks = new int[256];
    binProbs = new int[128][64];

    // Initialise each SEE2 instance.
    for (SEE2Context[] row : see2Contexts) {
      for (int i = 0; i < row.length; i++) {
        row[i] = new SEE2Context();
      }
    }
  }

  /**
   * Decodes a symbol in a context that holds a single state.
   */
  private void decodeBinSymbol()
  {
    // In a single-state context the stats field holds the state handle itself, not a stats block.
    int rs = contexts.getStats(minContext);
    // foundState still holds the previous call's state here, so the bias describes the preceding
    // symbol.
    symbolBias = symbolGroup[stateStore.getSymbol(foundState)];

    int i = stateStore.getFreq(rs) - 1;
    // The column adds the flags, at most 1+6+8+16+32 = 63. The expression runCount >>> 26 & 0x20
    // moves bit 31 to bit 5, so it adds 32 only while runCount is negative.
    final int freqValue = (prevSuccess ? 1 : 0)
        + stepIndexMap[contexts.getNumStats(contexts.getSuffix(minContext)) - 1]
        + symbolBias
        + symbolGroup[stateStore.getSymbol(rs)] * 2
        + (runCount >>> 26 & 0x20);
    final int k = binProbs[i][freqValue];

    // binProbs lives on the 2^14 scale of BIN_SCALE; a count below k selects the single state's
    // symbol.
    if (rc.getScaledCount(14) < k) {
      // The symbol of the single state was decoded.
      foundState = rs;
      // The cap keeps freq-1 a valid row of binProbs.
      if (stateStore.getFreq(rs) < 128) {
        stateStore.addFreq(rs, 1);
      }

      // A hit takes the range [0, k), and the probability then moves toward 2^14. For example,
      // k=8192 gives (8192+32)>>>7 = 64, so it becomes 8192+128-64 = 8256.
      rc.subRange.setLowCount(0);
      rc.subRange.setHighCount(k);

      // Update probability statistics.
      binProbs[i][freqValue] = (k + 128 - shiftWithRounding(k, 7, 2)) & 0xffff;
      prevSuccess = true;
      runCount++;
    } else {
      // Escape.
      rc.subRange.setLowCount(k);
      // An escape takes the range [k, 2^14) and lowers the probability. For example, k=8192 gives
      // p2 = 8128 and lastStep = probStepTable[8128>>>10 = 7] = 4.
      final int p2 = (k - shiftWithRounding(k, 7, 2)) & 0xffff;
      binProbs[i][freqValue] = p2;
      rc.subRange.setHighCount(1 << 14);

      lastStep = probStepTable[p2 >>> 10];
      // Only this one symbol is masked, so decodeSymbol1 in the suffix context leaves it out.
      numMasked = 1;
      charMasks[stateStore.getSymbol(rs)] = maskEpoch;

      prevSuccess = false;

      // -1 makes decodeChar enter its escape loop.
      foundState = -1;
    }
  }

  // ============================================================================

  private static int shiftWithRounding(int value, int shift, int round) {
    // Adds 2^(shift-round) before shifting; with 7 and 2 this is (value+32)>>>7, so value/128 is
    // rounded with a bias of a quarter of the divisor.
    return (value + (1 << (shift - round))) >>> shift;
  }

  // ============================================================================

  private void decodeSymbol2() throws PPMDecodingException
  {
    // The sum frequency includes an escape share beyond the states' own frequencies; the root
    // starts at 257 for 256 states of frequency 1.
    rc.subRange.setScale(frequencyData.getSumFreq(contexts.getStats(minContext)));

    int stats = contexts.getStats(minContext);
    long count = rc.getScaledCount();

    if (count >= rc.subRange.getScale()) {
      throw new PPMDecodingException("Count must be less than coder scale", subAllocator.getPosition());
    }

    // The first state, the most frequent one, is tested alone because only it affects prevSuccess
    // and runCount.
    int highCount = frequencyData.getStatFreq(stats, 0);

    if (count >= highCount) {
      // The escape path below reads foundState, still the previous symbol's state, to set
      // symbolBias.
      if (foundState == -1) {
        throw new PPMDecodingException("Found state is null", subAllocator.getPosition());
      }

      prevSuccess = false;
      int numStats = contexts.getNumStats(minContext);
      int i = numStats - 1;
      int index = 0;

      // Cumulative walk over states 1 to numStats-1; it needs numStats of at least 2, which
      // decodeChar ensures before calling.
      do {
        index++;
        highCount += frequencyData.getStatFreq(stats, index);
        if (highCount > count) {
          rc.subRange.setLowCount(highCount - frequencyData.getStatFreq(stats, index));
          rc.subRange.setHighCount(highCount);
          promoteSymbol(stats, index);
          return;
        }
      } while (--i != 0);

      // Escape: mask out all symbols of this context.
      symbolBias = symbolGroup[stateStore.getSymbol(foundState)];
      rc.subRange.setLowCount(highCount);
      // After the walk index is numStats-1; this marks the last state and the loop below steps
      // down to index 0, so all numStats symbols end up masked, in line with numMasked.
      charMasks[frequencyData.getStatSymbol(stats, index)] = maskEpoch;
      numMasked = contexts.getNumStats(minContext);
      foundState = -1;
      int j = numStats - 1;
      do {
        index--;
        charMasks[frequencyData.getStatSymbol(stats, index)] = maskEpoch;
      } while (--j > 0);
      // The escape range is [sum of all state frequencies, scale).
      rc.subRange.setHighCount(rc.subRange.getScale());
      return;
    }

    rc.subRange.setHighCount(highCount);
    // prevSuccess is set when the first symbol holds more than half the scale, for example a
    // frequency of 60 out of 100.
    prevSuccess = 2 * highCount > rc.subRange.getScale();
    if (prevSuccess) {
      runCount++;
    }
    // Every found symbol is credited 4, here and in promoteSymbol and recordFoundSymbol.
    highCount += 4;

    foundState = frequencyData.getStat(stats, 0);
    stateStore.setFreq(foundState, highCount);

    contexts.addSumFreq(minContext, 4);

    // Above MAX_FREQ the context is rescaled; extra is 0 because the state is already in front.
    if (highCount > 124) {
      contexts.rescale(minContext, 0, remainingOrder, subAllocator);
    }

    rc.subRange.setLowCount(0);
  }

  /**
   * Credits the state at index with 4 and, if it now exceeds its predecessor, swaps the two,
   * keeping the order descending one step at a time. rescale receives index-1, the state's place
   * after the swap, and returns the state it leaves in front.
   */
  private void promoteSymbol(int stats, int index) {
    foundState = frequencyData.getStat(stats, index);
    stateStore.addFreq(foundState, 4);
    contexts.addSumFreq(minContext, 4);

    if (frequencyData.getStatFreq(stats, index) > frequencyData.getStatFreq(stats, index - 1)) {
      int temp = frequencyData.getStat(stats, index);

      frequencyData.setStat(stats, index, frequencyData.getStat(stats, index - 1));
      frequencyData.setStat(stats, index - 1, temp);

      if (stateStore.getFreq(foundState) > 124) {
        foundState = contexts.rescale(minContext, index - 1, remainingOrder, subAllocator);
      }
    }
  }

  /**
   * Decodes a symbol in a context where some symbols are masked out by a
   * previous escape.
   */
  public void decodeSymbol1() throws PPMDecodingException
  {
    int i = 0;
    // The SEE2 mean sets the initial scale as the escape estimate; the unmasked frequencies are
    // added below.
    SEE2Context p1 = selectSee2Context(contexts.getNumStats(minContext) - numMasked);
    int[] stats = frequencyData.getStats(contexts.getStats(minContext));
    int remaining = contexts.getNumStats(minContext) - numMasked;
    int j = 0;
    int freqSum = 0;
    int k = -1;

    // Sum the frequencies of the symbols that are not masked out.
    for (; remaining > 0; remaining--) {
      // Skips masked entries and records the index of each unmasked state in state_ppmd_stats_arr.
      do {
        k++;
      } while (charMasks[stateStore.getSymbol(stats[k])] == maskEpoch);

      freqSum += stateStore.getFreq(stats[k]);
      state_ppmd_stats_arr[j] = k;
      j++;
    }

    // The scale becomes SEE2 mean plus freqSum; with a mean of 12 and freqSum 30, counts 30 to 41
    // decode as an escape.
    rc.subRange.incScale(freqSum);

    long count = rc.getScaledCount();

    if (count >= rc.subRange.getScale()) {
      throw new PPMDecodingException("Count must be less than coder scale", subAllocator.getPosition());
    }

    int hi_cnt;

    // The cumulative search runs over the unmasked states only.
    if (count < freqSum) {
      hi_cnt = stateStore.getFreq(stats[state_ppmd_stats_arr[0]]);
      while (hi_cnt <= count) {
        i++;
        hi_cnt += stateStore.getFreq(stats[state_ppmd_stats_arr[i]]);
      }

      final int state = stats[state_ppmd_stats_arr[i]];

      rc.subRange.setHighCount(hi_cnt);
      rc.subRange.setLowCount(hi_cnt - stateStore.getFreq(state));

      // A hit calls p1.update, while an escape calls addSum with the scale below; both feed the
      // chosen SEE2 context.
      p1.update();

      // Passes the state's index within the full stats block, which rescale uses to move it to the
      // front.
      recordFoundSymbol(state, state_ppmd_stats_arr[i]);

    } else {
      // Escape: mask out the remaining symbols.
      rc.subRange.setLowCount(freqSum);
      rc.subRange.setHighCount(rc.subRange.getScale());

      // i is still 0 here, so every recorded unmasked state gets masked.
      for (remaining = contexts.getNumStats(minContext) - numMasked; remaining > 0; remaining--) {
        charMasks[stateStore.getSymbol(stats[state_ppmd_stats_arr[i]])] = maskEpoch;
        i++;
      }
      p1.addSum((int) rc.subRange.getScale());
      // Every symbol of this context is now masked.
      numMasked = contexts.getNumStats(minContext);
    }
  }

  /**
   * Scratch list of unmasked state indexes, rebuilt on each decodeSymbol1 call; 256 entries cover
   * any context.
   */
  private final int[] state_ppmd_stats_arr = new int[256];

  /**
   * i0 is the number of unmasked symbols. The full 256-state context has no SEE2 row and uses
   * rootSee2Context with a scale of 1. Otherwise contextIndexMap picks the row, and the column
   * adds flag bits 1, 2 and 4 plus symbolBias, at most 15.
   */
  private SEE2Context selectSee2Context(int i0)
  {
    SEE2Context psee = null;

    int n0 = contexts.getNumStats(minContext);
    if (n0 != 256) {
      // For example, i0=6 reads contextIndexMap[5] = 4.
      final int row = contextIndexMap[i0 - 1];
      final int i2 = (i0 < contexts.getNumStats(contexts.getSuffix(minContext)) - n0 ? 1 : 0)
          + (2 * (contexts.getSumFreq(minContext) < 11 * n0 ? 1 : 0))
          + (4 * (numMasked > i0 ? 1 : 0))
          + symbolBias;

      psee = see2Contexts[row][i2];
      rc.subRange.setScale(psee.getMean());
    } else {
      psee = rootSee2Context;
      rc.subRange.setScale(1);
    }

    return psee;
  }

  private void recordFoundSymbol(int p, int extra)
  {
    foundState = p;
    stateStore.addFreq(p, 4);
    contexts.addSumFreq(minContext, 4);
    if (stateStore.getFreq(p) > 124) {
      contexts.rescale(minContext, extra, remainingOrder, subAllocator);
    }
    // Advancing the epoch unmasks everything at once, without clearing the array. It wraps to 0 at
    // 256, and decodeChar then calls resetMask so that old markers cannot match again.
    maskEpoch++;
    if (maskEpoch >= 256) {
      maskEpoch = 0;
    }
    // A success after escapes puts runCount back to its negative start.
    runCount = initRunCount;
  }

  // ============================================================================

  // Reset model.

  private void restartModel()
  {
    // Clear the symbol masks.
    Arrays.fill(charMasks, 0);

    subAllocator.init();

    stateStore.reset();
    frequencyData.reset();
    contexts.reset();

    // maxOrder 6 gives -7; any maxOrder of 12 or more gives -13.
    initRunCount = -(maxOrder < 12 ? maxOrder : 12) - 1;

    int newStats = subAllocator.allocContext();
    minContext = contexts.allocateContext(newStats);
    contexts.setNumStats(minContext, 256);
    // Suffix -1 marks the root; findSuccessor and updateModel stop their suffix walks there.
    contexts.setSuffix(minContext, -1);
    maxContext = minContext;
    remainingOrder = maxOrder;

    // 128 units for 256 states, at two states per unit, as the (n+1)>>>1 unit counts in rescale
    // assume.
    newStats = subAllocator.allocUnits(128);
    newStats = frequencyData.allocate(newStats, 128);

    contexts.setStats(minContext, newStats);

    // 257 is the 256 frequencies of 1 plus an escape share of 1.
    frequencyData.setSumFreq(newStats, contexts.getNumStats(minContext) + 1);
    // Gives the first decode call a valid previous state for symbolBias.
    foundState = frequencyData.getStat(newStats, 0);

    runCount = initRunCount;
    prevSuccess = false;

    for (int i = 0; i < 256; i++) {
      // Each byte value gets frequency 1 and no successor.
      frequencyData.setStateValues(newStats, i, stateStore.new Values(i, 1, -1));
    }

    // Initial probabilities of the binary contexts.
    for (int i = 0; i < 128; i++) {
      // The column's low three bits choose the INITIAL_BIN_ESCAPE entry; the divisor i+2 grows
      // with the frequency row, so rows for frequent states start closer to BIN_SCALE.
      for (int k = 0; k < 8; k++) {
        for (int idx = 0; idx < 64; idx += 8) {
          binProbs[i][k + idx] = BIN_SCALE - INITIAL_BIN_ESCAPE[k] / (i + 2);
        }
      }
    }

    // Initialise the SEE2 contexts.
    for (int i = 0; i < 25; i++) {
      for (int k = 0; k < 16; k++) {
        // SEE2 initial values run from 10 in row 0 to 130 in row 24.
        see2Contexts[i][k].init(5 * i + 10);
      }
    }
  }

  private final static int[] INITIAL_BIN_ESCAPE = {0x3CDD, 0x1F3F, 0x59BF, 0x48F3, 0x64A1, 0x5ABC, 0x6632, 0x6051};
  private final static int BIN_SCALE = 1 << 14;

  private void resetMask()
  {
    // Epoch 1 with all markers at 0 means that nothing is masked.
    maskEpoch = 1;
    Arrays.fill(charMasks, 0);
  }

  @SneakyThrows
  public void initialize(Rar29InputStream in) {
    // The low 5 bits give order minus 1, 0x20 requests a reset with a size byte, and 0x40 means a
    // memorySize byte follows. These reads must come before the RangeCoder takes over the stream.
    final int flags = in.readByte();
    final boolean reset = (flags & 0x20) != 0;
    final int maxMB;
    if (reset) {
      maxMB = in.readByte();
    } else if (subAllocator.getSize() == 0) {
      throw new PPMDecodingException("Initialization requires no resetting, but suballocator is not running", 0);
    } else {
      maxMB = 0;
    }

    if ((flags & 0x40) != 0) {
      memorySize = in.readByte();
    }

    // The range coder is rebuilt on every call, with or without a reset.
    rc = new RangeCoder(in);

    if (reset) {
      // The order from the flags is 1 to 32; values above 16 are stretched, so 17 becomes 19 and
      // 32 becomes 64, the length of suffixStack.
      int maxOrder = (flags & 0x1f) + 1;
      if (maxOrder > 16) {
        // Extend maxOrder.
        maxOrder = 16 + (maxOrder - 16) * 3;
      }
      if (maxOrder == 1) {
        subAllocator.release();
        throw new PPMDecodingException("Maximum order was 1", 0);
      }

      subAllocator.setSize((maxMB + 1));
      initWithOrder(maxOrder);
    }
  }


  // ============================================================================


  @SneakyThrows
  public int decodeChar()
  {
    // Both stay -1 until an initialize call with reset has built the model.
    if (minContext == -1 || maxContext == -1) {
      throw new PPMDecodingException("PPM model hasn't been initialized", subAllocator.getPosition());
    }

    checkMinContext();

    try {
      if (contexts.getNumStats(minContext) != 1) {
        final int pos = frequencyData.getAddress(contexts.getStats(minContext));
        if (subAllocator.isInvalidPointer(pos)) {
          throw new PPMDecodingException("Stats position is invalid, was " + contexts.getStats(minContext), subAllocator.getPosition());
        }
        decodeSymbol2();
      } else {
        decodeBinSymbol();
      }

      // Consumes the sub-range that the chosen decode method set.
      rc.decode();

      while (foundState == -1) {
        rc.normalize();

        // Each suffix step lowers the order by one, so remainingOrder grows. Contexts whose
        // symbols are all masked are skipped because they cannot yield a new symbol.
        do {
          remainingOrder++;
          minContext = contexts.getSuffix(minContext);
          checkMinContext();
        } while (contexts.getNumStats(minContext) == numMasked);

        decodeSymbol1();
        rc.decode();
      }

      int symbol = stateStore.getSymbol(foundState);

      // isLeaf(-1) is also true, so a state without a successor goes through updateModel.
      // Otherwise the state already has a real context at full order, which is entered directly.
      if (remainingOrder != 0 || PPMContext.isLeaf(stateStore.getSuccessor(foundState))) {
        updateModel();
        // maskEpoch is 0 after it wraps in recordFoundSymbol or after resetModel.
        if (maskEpoch == 0) {
          resetMask();
        }
      } else {
        minContext = stateStore.getSuccessor(foundState);
        this.maxContext = minContext;
      }
      rc.normalize();

      return symbol;
    } catch (IllegalPointerException e) {
      throw new PPMDecodingException("Illegal pointer was dereferenced", subAllocator.getPosition(), e);
    }
  }

  private void checkMinContext() throws PPMDecodingException {
    // A context's successors entry holds the allocator address passed to allocateContext.
    final int pos = contexts.getSuccessor(minContext);
    if (subAllocator.isInvalidPointer(pos)) {
      throw new PPMDecodingException("minContext position is invalid, was " + contexts.getSuccessor(minContext), subAllocator.getPosition());
    }
  }

  /**
   * Holds at most one state per suffix step, the same count as the largest extended order.
   */
  private final int[] suffixStack = new int[64];

  /**
   * Creates the successor contexts of the found state, returning the new
   * context, or -1 if no memory is left.
   */
  private int findSuccessor(boolean skip, int forcedFound) throws PPMDecodingException
  {
    int nbStack;
    int tempContext = minContext;
    // A leaf reference to a text position; suffix states that carry the same reference have no
    // context of their own yet.
    int upBranch = stateStore.getSuccessor(foundState);

    boolean flag;
    // With skip false, foundState is pushed as well so that it gets a child; if minContext is the
    // root there is no suffix to walk.
    if (!skip) {
      suffixStack[0] = foundState;
      nbStack = 1;
      flag = contexts.getSuffix(tempContext) == -1;
    } else {
      nbStack = 0;
      flag = false;
    }

    if (!flag) {
      int ps;
      boolean flag2;
      // forcedFound is the matching suffix state that updateModel already located, so the search
      // in the first suffix is skipped.
      if (forcedFound != -1) {
        tempContext = contexts.getSuffix(tempContext);
        flag2 = true;
        ps = forcedFound;
      } else {
        flag2 = false;
        ps = 0;
      }
      while (true) {
        if (!flag2) {
          tempContext = contexts.getSuffix(tempContext);
          if (contexts.getNumStats(tempContext) != 1) {
            frequencyData.getStat(contexts.getStats(tempContext), 0);
            int stats = 0;
            while (true) {
              // Linear search for the state with the same symbol as foundState.
              ps = frequencyData.getStat(contexts.getStats(tempContext), stats);
              if (stateStore.getSymbol(ps) == stateStore.getSymbol(foundState)) {
                break;
              }
              stats++;
            }
          } else {
            ps = contexts.getStats(tempContext);
          }
        }

        // A state with its own successor context ends the walk.
        if (stateStore.getSuccessor(ps) != upBranch) {
          tempContext = stateStore.getSuccessor(ps);
          if (contexts.getSuccessor(tempContext) <= subAllocator.getNextPosition()) {
            throw new PPMDecodingException("Successor was not a normal contexts", subAllocator.getPosition());
          }
          break;
        }

        // States that share upBranch are collected to receive new child contexts.
        suffixStack[nbStack++] = ps;

        if (contexts.getSuffix(tempContext) == -1) {
          break;
        }
        flag2 = false;
      }
    }

    if (nbStack != 0) {
      // The text byte at this position is the symbol that followed last time, and the new children
      // point one byte further.
      final int textPosition = PPMContext.clearLeafFlag(upBranch);
      final int symbol = subAllocator.readByteAt(textPosition);
      final int successor = textPosition + 1;
      int cf;
      if (contexts.getNumStats(tempContext) != 1) {
        if (contexts.getSuccessor(tempContext) <= subAllocator.getNextPosition()) {
          return -1;
        }

        frequencyData.getStat(contexts.getStats(tempContext), 0);
        int ne = contexts.getStats(tempContext);
        int i = 0;
        while (true) {
          final int state = frequencyData.getStat(ne, i);
          if (stateStore.getSymbol(state) == symbol) {
            // Initial frequency from the matching state. For example, freq 11, sumFreq 30 and
            // numStats 4 give freq0 10 and temp2 16; since 20 > 16, temp = 67/32 = 2 and cf = 3.
            final int freq0 = stateStore.getFreq(state) - 1;
            final int temp2 = (contexts.getSumFreq(tempContext) - contexts.getNumStats(tempContext)) - freq0;
            final int temp;
            if (2 * freq0 <= temp2) {
              temp = (5 * freq0 > temp2 ? 1 : 0);
            } else {
              temp = (2 * freq0 + 3 * temp2 - 1) / (2 * temp2);
            }
            cf = 1 + temp;
            break;
          }
          i++;
        }
      } else {
        cf = stateStore.getFreq(contexts.getStats(tempContext));
      }
      // Popping creates the lowest-order child first; each later child takes the previous one as
      // its suffix, and the last, longest one is returned.
      do {
        nbStack--;
        tempContext = contexts.createChild(subAllocator, tempContext, suffixStack[nbStack], symbol, cf, successor);
        if (tempContext == -1) {
          return -1;
        }
      } while (nbStack != 0);
    }

    return tempContext;
  }

  private void resetModel() {
    restartModel();
    // Epoch 0 makes decodeChar call resetMask.
    this.maskEpoch = 0;
  }

  private void updateModel() throws PPMDecodingException
  {
    int lse = -1;
    int ne;

    // A snapshot of foundState; its successor is changed locally below, while the stored state is
    // updated separately.
    State.Values values = stateStore.new Values(foundState);

    // Only states below 31 (MAX_FREQ/4) also credit the same symbol in the suffix context.
    if (values.freq < MAX_FREQ / 4 && contexts.getSuffix(minContext) != -1) {
      // Update the symbol's statistics in the suffix context.
      final int ps = contexts.getSuffix(minContext);
      if (contexts.getNumStats(ps) != 1) {
        final int fstats = contexts.getStats(ps);
        int stats = 0;
        if (frequencyData.getStatSymbol(fstats, 0) != values.symbol) {
          do {
            stats += 1;
          } while (frequencyData.getStatSymbol(fstats, stats) != values.symbol);

          // The suffix state moves up one place if it is at least as frequent as its predecessor.
          if (frequencyData.getStatFreq(fstats, stats) >= frequencyData.getStatFreq(fstats, stats - 1)) {
            int temp = frequencyData.getStat(fstats, stats);
            frequencyData.setStat(fstats, stats, frequencyData.getStat(fstats, stats - 1));
            frequencyData.setStat(fstats, stats - 1, temp);
            stats -= 1;
          }
        }
        lse = frequencyData.getStat(fstats, stats);

        // Adds 2 while the frequency is below 115.
        if (stateStore.getFreq(lse) < MAX_FREQ - 9) {
          stateStore.addFreq(lse, 2);
          contexts.addSumFreq(ps, 2);
        }
      } else {
        lse = contexts.getStats(ps);
        if (stateStore.getFreq(lse) < 32) {
          stateStore.addFreq(lse, 1);
        }
      }
    }

    // At full order foundState gets a real successor built from its suffix states.
    if (remainingOrder == 0) {
      final int ps = findSuccessor(true, lse);
      if (ps == -1) {
        resetModel();
        return;
      }
      if (PPMContext.isLeaf(ps)) {
        throw new PPMDecodingException("Successor isn't a PPMContext", subAllocator.getPosition());
      }
      stateStore.setSuccessor(foundState, ps);
      minContext = ps;
      maxContext = ps;
    } else {
      // The symbol is appended to the text area; when the text reaches the units area, memory is
      // exhausted and the model is reset.
      subAllocator.writeByte(values.symbol);
      if (subAllocator.getNextPosition() >= subAllocator.getUnitsStart()) {
        resetModel();
      } else {
        int newSuccessor = PPMContext.toLeafRef(subAllocator.getNextPosition());
        if (values.successor != -1) {
          // A successor that points into the text is turned into real contexts.
          if (PPMContext.isLeaf(values.successor)) {
            int ps = findSuccessor(false, lse);

            if (ps == -1) {
              resetModel();
              return;
            }
            values.successor = ps;
          }
          remainingOrder--;
          // At full order the new states point to the real context, and the written byte is taken
          // back when higher contexts get states.
          if (remainingOrder == 0) {
            newSuccessor = values.successor;
            if (maxContext != minContext) {
              subAllocator.unreadByte();
            }
          }
        } else {
          // Points foundState at the text and keeps minContext as the next context.
          stateStore.setSuccessor(foundState, newSuccessor);
          values.successor = minContext;
        }

        if (maxContext != minContext) {
          ne = contexts.getNumStats(minContext);
          // s0 is the excess frequency of the other states in minContext: sumFreq minus ne minus
          // (freq-1).
          int s0 = contexts.getSumFreq(minContext) - ne - (values.freq - 1);
          for (int tempContext = maxContext; tempContext != minContext; tempContext = contexts.getSuffix(tempContext)) {
            final int oldNumStats = contexts.getNumStats(tempContext);
            if (oldNumStats != 1) {
              // An even count means its units are full at two states each, so the block grows by
              // one unit.
              if ((oldNumStats & 1) == 0) {
                int oldStats = contexts.getStats(tempContext);
                int newStats = subAllocator.expandUnits(frequencyData.getAddress(oldStats), oldNumStats >>> 1);
                frequencyData.setAddress(oldStats, newStats);
                frequencyData.appendPair(oldStats);
                if (newStats == 0) {
                  resetModel();
                  return;
                }
              }
              // Adds up to 3 to the escape share of contexts that are small relative to
              // minContext.
              int cf = (2 * oldNumStats < ne ? 1 : 0)
                  + 2 * (4 * oldNumStats <= ne && contexts.getSumFreq(tempContext) <= 8 * oldNumStats ? 1 : 0);
              contexts.addSumFreq(tempContext, cf);
            } else {
              // Move the single state into a new stats block.
              int newStats = subAllocator.allocUnits(1);
              // A zero handle from the allocator means no memory is left.
              if (newStats == 0) {
                resetModel();
                return;
              }
              newStats = frequencyData.allocate(newStats, 1);
              int state = contexts.getStats(tempContext);
              frequencyData.setStat(newStats, 0, state);
              contexts.setStats(tempContext, newStats);

              // Doubles the frequency below 30; at 30 or more it is set to 120.
              if (stateStore.getFreq(state) < MAX_FREQ / 4 - 1) {
                stateStore.addFreq(state, stateStore.getFreq(state));
              } else {
                stateStore.setFreq(state, 120);
              }
              contexts.setSumFreq(tempContext, (ne > 3 ? 1 : 0) + (lastStep + stateStore.getFreq(state)));
            }

            // For example, freq 5, a local sum of 10, and s0 = 40-5-4 = 31 give cf 160 and sf 41;
            // 160 < 246, so newFreq = 1+1+0 = 2 and the sum grows by 3.
            int cf = (contexts.getSumFreq(tempContext) + 6) * (values.freq * 2);
            int sf = s0 + contexts.getSumFreq(tempContext);
            final int newFreq;
            if (cf < 6 * sf) {
              newFreq = (cf >= 4 * sf ? 1 : 0) + ((cf > sf ? 1 : 0) + 1);
              contexts.addSumFreq(tempContext, 3);
            } else {
              newFreq = (cf >= 15 * sf ? 1 : 0) + ((cf >= 9 * sf ? 1 : 0) + 4 + (cf >= 12 * sf ? 1 : 0));
              contexts.addSumFreq(tempContext, newFreq);
            }

            // Add new state.
            State.Values values2 = stateStore.new Values(values.symbol, newFreq, newSuccessor);
            // The new state is appended after the existing ones.
            frequencyData.setStateValues(contexts.getStats(tempContext), oldNumStats, values2);
            contexts.setNumStats(tempContext, oldNumStats + 1);

          }

        }

        if (PPMContext.isLeaf(values.successor)) {
          throw new PPMDecodingException("MinContext isn't a PPMContext", subAllocator.getPosition());
        }
        minContext = values.successor;
        maxContext = minContext;
      }
    }
  }

  /**
   * The frequency above which rescale runs; a quarter of it, 31, gates the suffix update in
   * updateModel.
   */
  private final static int MAX_FREQ = 124;


  private void initWithOrder(int maxOrder)
  {
    // Epoch 1 is set before restartModel clears the masks.
    this.maskEpoch = 1;
    this.maxOrder = maxOrder;
    restartModel();

    // Indexed by the suffix's numStats-1: 0, then 2, then 4 up to 11 states, and 6 beyond.
    stepIndexMap[0] = 0;
    stepIndexMap[1] = 2;
    Arrays.fill(stepIndexMap, 2, 11, 4);
    Arrays.fill(stepIndexMap, 11, stepIndexMap.length, 6);

    int i, k;
    // Values 0, 1 and 2, then each value v repeated v-2 times (3 once, 4 twice, 5 three times),
    // reaching 24 at index 255.
    for (i = 0; i < 3; i++) {
      contextIndexMap[i] = i;
    }
    int step = 1;
    int countdown = 1;
    for (k = i; i < contextIndexMap.length; i++) {
      contextIndexMap[i] = k;
      if (--countdown == 0) {
        step++;
        k++;
        countdown = step;
      }
    }

    // Byte values below 64 get bias 0, all others 8.
    Arrays.fill(symbolGroup, 0, 64, 0);
    Arrays.fill(symbolGroup, 64, 256, 8);
    rootSee2Context.setShift(PERIOD_BITS);
  }

  private final static int PERIOD_BITS = 7;
  private final int[] contextIndexMap = new int[256];
  private final int[] stepIndexMap = new int[256];
  private final int[] symbolGroup = new int[256];

  public int getMemorySize()
  {
    // The last byte read under flag 0x40, or 2 if none was read.
    return memorySize;
  }


}
