package com.norvovik.archivetools.rar;

import com.norvovik.archivetools.rar.ppm.ModelPPM;
import com.norvovik.archivetools.rar.vm.VmBitInputStream.Builder;

import lombok.SneakyThrows;

public class Rar29InputStream extends RarInputStream {

  /** Length base values */
  static final int[] lengthBases = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 14, 16,
      20, 24, 28, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224 };

  /** Length extra bit counts */
  static final int[] lengthExtraBits = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5 };

  /** Distance symbol (0-59) base values */
  static final int[] distanceBases = new int[60];

  /** Distance symbol (0-59) extra bit counts */
  static final int[] distanceExtraBits = new int[60];

  /** Number of distance symbols for each extra bit count */
  static final int[] distanceBitCounts = new int[] { 4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 14, 0, 12 };

  /** Short distance symbol (263-270) base values */
  static final int[] shortDistanceBases = new int[] { 0, 4, 8, 16, 32, 64, 128, 192 };

  /** Short distance symbol (263-270) extra bit counts */
  static final int[] shortDistanceExtraBits = new int[] { 2, 2, 3, 4, 5, 6, 6, 6 };

  static {
    // Symbols get consecutive bases, each group widening by its bit count. With counts
    // {4,2,2,...}: symbols 0-3 get bases 0-3 with no extra bits, 4-5 get 4 and 6 with one bit, and
    // 6-7 get 8 and 12 with two bits. The counts sum to 60, so both arrays are filled exactly.
    int base = 0;
    int index = 0;
    for (int bitCount = 0; bitCount < distanceBitCounts.length; ++bitCount) {
      for (int i = 0; i < distanceBitCounts[bitCount]; ++i) {
        distanceBases[index] = base;
        distanceExtraBits[index++] = bitCount;
        base += 1 << bitCount;
      }
    }
  }

  /** Lengths of decode tables for the previous block. */
  private int[] prevLengthTable;

  /** Last low distance (for use with {@code aligned} decode table). */
  private int lastLowDistance;

  /** Remaining number of times to use {@code lastLowDistance}. */
  private int repeatRemaining;

  /** PPM model. */
  private ModelPPM ppmModel;

  /**
   * Receives the VM code read from LZ and PPM blocks.
   */
  private RarOutputStream output;

  /**
   * Prepares a new input stream.
   * 
   * @param output
   */
  Rar29InputStream(RarOutputStream output) {
    this.output = output;
  }

  /**
   * Any partly read byte is skipped before the byte is read.
   */
  public int readByte() {
    return bitReader.readByte();
  }

  @Override
  final void readBlockHeader() {
    // Block headers start on a byte boundary.
    bitReader.alignToByte();
    // Only peeked: the PPM branch leaves these bits for the model's initialize, which is given
    // this stream, while the LZ branch skips its two flag bits itself.
    int header = bitReader.peek16();
    if ((header & 0x8000) != 0) {
      // PPM block
      blockType = BlockType.PPM;
      // One model is kept and reused, but it is reinitialized for every PPM block.
      if (ppmModel == null) {
        ppmModel = new ModelPPM();
      }
      ppmModel.initialize(this);
    } else {
      blockType = BlockType.LZ;
      lastLowDistance = 0;
      repeatRemaining = 0;
      // Bit 0x4000 clear means the lengths are absolute, so the deltas below are added to an
      // all-zero table.
      if ((header & 0x4000) == 0) {
        prevLengthTable = null;
      }
      if (prevLengthTable == null) {
        prevLengthTable = new int[0x194];
      }
      bitReader.advanceBits(2);
      int[] levelLengths = new int[20];
      // Nibble 15 is an escape. If the next nibble is 0 it means a literal 15; otherwise count+2
      // entries stay zero, clamped at the end. For example, 15 then 3 skips 5 entries.
      for (int i = 0; i < levelLengths.length;) {
        int len = bitReader.readBits(4);
        if (len == 15) {
          int count = bitReader.readBits(4);
          if (count == 0) {
            levelLengths[i++] = 15;
          } else {
            i += Math.min(count + 2, levelLengths.length - i);
          }
        } else {
          levelLengths[i++] = len;
        }
      }
      // build level (temp) decode table
      DecodeTable levelTable = buildDecodeTable(levelLengths, 0, levelLengths.length, false);
      int len;
      // read the lengths of the various tables
      int[] tableLengths = new int[0x194];
      for (int i = 0; i < tableLengths.length;) {
        int code = decodeSymbol(levelTable);
        if (code < 16) {
          // Codes 0-15 are deltas added modulo 16 to the previous block's length at the same
          // index.
          tableLengths[i] = (prevLengthTable[i] + code) & 0x0f;
          ++i;
        } else {
          // Codes 16/17 repeat the previous length 3-10 or 11-138 times, and 18/19 give the same
          // counts of zeros. Counts are clamped so the loop ends exactly at the table size.
          if (code < 18) {
            // repeat
            if (code == 16) {
              len = 3 + bitReader.readBits(3);
            } else {
              len = 11 + bitReader.readBits(7);
            }
            len = Math.min(len, tableLengths.length - i);
            while (len > 0) {
              tableLengths[i] = tableLengths[i - 1];
              --len;
              ++i;
            }
          } else {
            // repeat zeros
            if (code == 18) {
              len = 3 + bitReader.readBits(3);
            } else {
              len = 11 + bitReader.readBits(7);
            }
            // Zero entries are skipped rather than written, since the array starts zeroed.
            i += Math.min(len, tableLengths.length - i);
          }
        }
      }
      tablesLoaded = true;
      // build decode tables
      mainTable = buildDecodeTable(tableLengths, 0, 0x12b, true);
      distTable = buildDecodeTable(tableLengths, 0x12b, 0x3c, false);
      lowDistTable = buildDecodeTable(tableLengths, 0x167, 0x11, false);
      lengthTable = buildDecodeTable(tableLengths, 0x178, 0x1c, false);
      // hold on to table in case it can be re-used
      prevLengthTable = tableLengths;
    }
  }

  /**
   * Unpacks the next block.
   * 
   * @throws RarDecodingException if the data cannot be decoded
   */
  @Override
  boolean unpackBlock() {
    boolean blockComplete;
    // Past the expected size nothing more is decoded; the unpacker is only finished.
    if (bytesUnpacked > unpackedSize) {
      unpacker.finish();
      blockComplete = true;
    } else {
      switch (blockType) {
      case PPM:
        blockComplete = decodePpm();
        break;
      case LZ:
        blockComplete = decodeLz();
        break;
      default:
        throw new AssertionError("Unknown block type: " + blockType);
      }
      if (blockComplete) {
        // The count grows only when the decoder returns true.
        bytesUnpacked += unpacker.getUnpackedCount();
      }
    }
    return blockComplete;
  }

  /**
   * Decodes PPM-encoded data.
   * 
   * @return {@code false} if a block header or VM code was read
   */
  private boolean decodePpm() {
    boolean blockComplete = false;
    int fc = ppmModel.decodeChar();
    // A char equal to getMemorySize() is an escape, and the next char selects the action.
    if (fc == ppmModel.getMemorySize()) {
      switch (ppmModel.decodeChar()) {
      case 0:
        readBlockHeader();
        blockComplete = true;
        break;
      case 2:
        unpacker.finish();
        break;
      case 3:
        readPpmVmCode();
        blockComplete = true;
        break;
      case 4:
        // Three chars form a 24-bit value, high byte first; for example, 0x01 0x02 0x03 gives
        // 0x010203.
        int len = 0;
        for (int i = 0; i < 3; ++i) {
          len = len << 8 | (ppmModel.decodeChar()) & 0xff;
        }
        int dist = (ppmModel.decodeChar()) & 0xff;
        unpacker.copyMatch(dist + 32, len + 2);
        break;
      case 5:
        int last_len = ppmModel.decodeChar();
        unpacker.copyMatch(last_len + 4, 1);
        break;
      default:
        // Any other selector outputs the escape char itself, and the selector is consumed.
        unpacker.putByte(fc);
        break;
      }
    } else {
      unpacker.putByte(fc);
    }
    return !blockComplete;
  }

  /**
   * Decodes LZ-encoded data.
   * 
   * @return {@code true} if more data can be read
   */
  @SneakyThrows
  private boolean decodeLz() {
    boolean canReadMore = true;
    int sym = decodeSymbol(mainTable);
    // Main symbols: 0-255 are literals, 256 block flags, 257 VM code, 258 repeat last match,
    // 259-262 recent distances, 263-270 short matches, and 271-298 long matches.
    if (sym < 256) {
      unpacker.putByte(sym);
    } else if (sym >= 271) {
      // large distance match
      int len = lengthBases[sym -= 271] + 3;
      int count = lengthExtraBits[sym];
      if (count > 0) {
        len += bitReader.readBits(count);
      }
      // decode distance
      sym = decodeSymbol(distTable);
      // The +1 makes distance symbol 0 give distance 1.
      int dist = distanceBases[sym] + 1;
      count = distanceExtraBits[sym];
      if (count > 0) {
        // Symbols above 9 have at least 4 extra bits. Their low 4 bits come from lowDistTable, so
        // only count-4 raw bits are read, shifted above them.
        if (sym > 9) {
          if (count > 4) {
            dist += bitReader.readBits(count - 4) << 4;
          }
          if (repeatRemaining > 0) {
            --repeatRemaining;
            dist += lastLowDistance;
          } else {
            sym = decodeSymbol(lowDistTable);
            // Symbol 16 reuses lastLowDistance for this match and the next 15; symbols 0-15 are
            // added and remembered.
            if (sym == 16) {
              repeatRemaining = 15;
              dist += lastLowDistance;
            } else {
              dist += sym;
              lastLowDistance = sym;
            }
          }
        } else {
          dist += bitReader.readBits(count);
        }
      }
      // update info
      if (dist >= 0x2000) {
        ++len;
        if (dist >= 0x40000L) {
          ++len;
        }
      }
      // Long and short matches push their distance. Symbols 259-262 rotate the list instead, and
      // 258 touches neither.
      pushDistance(dist);
      setLastMatch(len, dist);
      unpacker.copyMatch(len, dist);
    } else if (sym == 256) {
      /* Reference to special flags */
      if (readBlockFlags()) {
        // New tables were read, so false is returned. Otherwise a new file starts and the unpacker
        // is finished.
        canReadMore = false;
      } else {
        unpacker.finish();
      }
    } else if (sym == 257) {
      readVmCode();
      canReadMore = false;
    } else if (sym == 258) {
      /* Repeat last match */
      unpacker.copyMatch(lastLength, lastDistance);
    } else if (sym < 263) {
      /* Repeat one of 4 most-recent distances */
      sym -= 259;
      // The chosen entry moves to the front and the ones ahead of it shift back; for example,
      // [a,b,c,d] with 261 becomes [c,a,b,d].
      int dist = recentDistances[sym];
      while (sym > 0) {
        recentDistances[sym] = recentDistances[sym - 1];
        --sym;
      }
      recentDistances[0] = dist;
      // decode length
      sym = decodeSymbol(lengthTable);
      // Here length is base+2, one less than for long matches, so symbol 0 gives length 2.
      int len = lengthBases[sym] + 2;
      int count = lengthExtraBits[sym];
      if (count > 0) {
        len += bitReader.readBits(count);
      }
      setLastMatch(len, dist);
      unpacker.copyMatch(len, dist);
    } else if (sym < 272) {
      /* Short distance match */
      sym -= 263;
      // For example, sym 265 is index 2, with base 8+1 and 3 bits, giving distances 9-16.
      int dist = shortDistanceBases[sym] + 1;
      int count = shortDistanceExtraBits[sym];
      if (count > 0) {
        dist += bitReader.readBits(count);
      }
      pushDistance(dist);
      setLastMatch(2, dist);
      unpacker.copyMatch(2, dist);
    } else {
      throw new RarDecodingException("Invalid code encountered (" + sym + ")");
    }
    return canReadMore;
  }

  /**
   * Reads LZ-encoded VM data.
   */
  private void readVmCode() {
    int firstByte = bitReader.readBits(8);
    // Low 3 bits give lengths 1-6 directly; 7 means the next byte plus 7, and 8 means a 16-bit
    // length that follows.
    int length = (firstByte & 7) + 1;
    if (length == 7) {
      length = bitReader.readBits(8) + 7;
    } else if (length == 8) {
      length = bitReader.readBits(16);
    }
    Builder builder = new Builder(length);
    while (!builder.isFull()) {
      builder.writeByte(bitReader.readBits(8));
    }
    output.addVmCode(firstByte, builder.build());
  }

  /**
   * Reads PPM-encoded VM data.
   */
  private void readPpmVmCode() {
    int firstByte = ppmModel.decodeChar();
    int length = (firstByte & 7) + 1;
    if (length == 7) {
      length = ppmModel.decodeChar() + 7;
    } else if (length == 8) {
      // Java evaluates operands left to right, so the first char is the high byte.
      length = ppmModel.decodeChar() << 8 | ppmModel.decodeChar();
    }
    Builder builder = new Builder(length);
    while (!builder.isFull()) {
      builder.writeByte(ppmModel.decodeChar());
    }
    output.addVmCode(firstByte, builder.build());
  }

  /**
   * Reads block flags, and the next block header if new tables follow.
   * 
   * @return {@code false} if a new file starts here
   */
  private boolean readBlockFlags() {
    // The high bit set means new tables follow and only that bit is consumed. Otherwise both bits
    // are consumed and the low bit says whether the next file brings tables.
    int nextbits = bitReader.peekBits(2);
    boolean stopReading;
    boolean readNextHeader;
    if ((nextbits & 2) != 0) {
      // new code length tables follow
      bitReader.advanceBits(1);
      stopReading = false;
      readNextHeader = true;
    } else {
      // new file, with code length tables?
      readNextHeader = (nextbits & 1) != 0;
      bitReader.advanceBits(2);
      stopReading = true;
    }
    // Clearing this makes the next open() read a header before decoding.
    tablesLoaded = !readNextHeader;
    if (!stopReading && readNextHeader) {
      // continue reading block
      readBlockHeader();
    }
    return !stopReading;
  }

  /**
   * Adds a distance to the list of recent distances, moving all of the distances down the list
   * if necessary.
   * 
   * @param distance
   */
  private void pushDistance(int distance) {
    // arraycopy copes with the overlap, so entries shift down by one and the oldest is dropped.
    System.arraycopy(recentDistances, 0, // from
        recentDistances, 1, // to
        3); // length
    recentDistances[0] = distance;
  }

  /**
   * Sets the most recent match length and distance.
   */
  private void setLastMatch(int length, int distance) {
    lastDistance = distance;
    lastLength = length;
  }

}
