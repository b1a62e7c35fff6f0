package com.norvovik.archivetools.rar;

import java.io.EOFException;
import java.nio.channels.ReadableByteChannel;

/**
 * Shared Huffman decoding and match state; subclasses read headers and blocks.
 */
abstract class RarInputStream {

  /**
   * Block types.
   */
  enum BlockType {
    /** Regular LZ-encoded data. */
    LZ,

    PPM
  }

  /** Stream for reading data from channel. */
  RarBitInputStream bitReader;

  /** Primary decode table used when decoding data. */
  DecodeTable mainTable;

  /** Distance decode table. */
  DecodeTable distTable;

  /** Low distance ("aligned") decode table. */
  DecodeTable lowDistTable;

  /** Length decode table. */
  DecodeTable lengthTable;

  /** Number of bytes of data that have been unpacked. */
  long bytesUnpacked;

  /** Unpacked size of the file. */
  long unpackedSize;

  /** Most recent match length. */
  int lastLength;

  /** Most recent distance. */
  int lastDistance;

  int unusedCounter;

  /** Tables booleans indicate whether there are tables to use when decoding the next block */
  boolean tablesLoaded = false;

  /** Type of blocks being decoded. */
  BlockType blockType = BlockType.LZ;

  /** Code unpacker. */
  final UnpackerCode unpacker = new UnpackerCode();

  /** Most recently-used distances. */
  int[] recentDistances = new int[4];

  void open(ReadableByteChannel channel, long length, long unpackedSize) {
    bitReader = RarBitInputStream.create(channel, length);
    this.unpackedSize = unpackedSize;
    bytesUnpacked = 0;
    // Tables left loaded by the previous file are reused; otherwise a header is read at once.
    if (!tablesLoaded) {
      readBlockHeader();
    }
  }

  /**
   * @return the decoded symbol
   */
  int decodeSymbol(DecodeTable table) {
    // Bit 0 is dropped because codes are at most 15 bits long.
    int bits = bitReader.peek16() & 0xfffe;
    // Codes no longer than quickBits resolve through the quick tables; longer ones search
    // codeLimits.
    if (bits >= table.codeLimits[table.quickBits]) {
      int bitCount = table.quickBits + 1;
      while (bitCount < 15 && bits >= table.codeLimits[bitCount]) {
        ++bitCount;
      }
      if (bitCount >= 15) {
        bitCount = 15;
      }
      bitReader.advanceBits(bitCount);
      int symbol = (bits - table.codeLimits[bitCount - 1]) >> (16 - bitCount);
      symbol += table.lengthOffsets[bitCount];
      // An out-of-range index maps to symbols[0] instead of throwing.
      if (symbol >= table.symbols.length) {
        symbol = 0; // bad data
      }
      return table.symbols[symbol];
    } else {
      int symbol = bits >> (16 - table.quickBits);
      int bitLength = table.quickLengths[symbol];
      bitReader.advanceBits(bitLength);
      return table.quickSymbols[symbol];
    }
  }

  /**
   * Reads the block headers at the start of this block.
   */
  abstract void readBlockHeader();

  /**
   * Unpacks the next block.
   * 
   * @throws RarDecodingException if the data cannot be decoded
   */
  abstract boolean unpackBlock() throws RarException, EOFException;

  /**
   * Returns a new decode table (for use with huffman codes).
   * 
   * @param lengths encoded as one of 16 potential lengths in each byte, with the least significant
   *        4 bits being used
   * @param offset offset of table's first entry
   * @param count number of entries in the table
   * @param wideBits is 10 bits are used for quick lookup width, else 7 bits are used
   * @return the decode table
   */
  DecodeTable buildDecodeTable(int[] lengths, int offset, int count, boolean wideBits) {
    final int quickBits = wideBits ? 10 : 7;
    DecodeTable table = new DecodeTable(count, quickBits);
    int[] lengthCounts = new int[16];
    for (int i = 0; i < count; ++i) {
      ++lengthCounts[lengths[offset + i] & 15];
    }
    int codeLength = 0;
    for (int i = 1; i < 16; ++i) {
      codeLength += lengthCounts[i];
      // codeLimits[i] is the exclusive 16-bit left-aligned upper bound of codes up to length i.
      // For example, lengths {1,2,2} give 0x8000 for length 1 and 0x10000 for length 2.
      table.codeLimits[i] = codeLength << (16 - i);
      codeLength <<= 1;
      // Symbols are grouped by code length, shortest first. The first lengthCounts[0] slots are
      // never filled.
      table.lengthOffsets[i] = table.lengthOffsets[i - 1] + lengthCounts[i - 1];
    }
    int[] currentOffsets = new int[table.lengthOffsets.length];
    System.arraycopy(table.lengthOffsets, 0,
        currentOffsets, 0, table.lengthOffsets.length);
    for (int i = 0; i < count; ++i) {
      // Zero-length symbols get no code.
      if ((lengths[offset + i] & 0xf) != 0) {
        table.symbols[currentOffsets[lengths[offset + i] & 0xf]++] = i;
      }
    }
    // For each quickBits-bit prefix, records the code length and symbol it starts. Entries for
    // longer codes go unused because decodeSymbol checks codeLimits[quickBits] first.
    for (int currentLength = 1, i = 0; i < table.quickLengths.length; ++i) {
      final int code = i << (16 - table.quickBits);
      while (currentLength < table.codeLimits.length
          && code >= table.codeLimits[currentLength]) {
        ++currentLength;
      }
      table.quickLengths[i] = currentLength;
      int offs = code - table.codeLimits[currentLength - 1] >> (16 - currentLength);
      offs += currentLength == table.lengthOffsets.length ? table.quickBits
          : table.lengthOffsets[currentLength];
      // An out-of-range offset leaves the quick symbol at 0.
      if (offs < count) {
        table.quickSymbols[i] = table.symbols[offs];
      }
    }
    return table;
  }

  static class DecodeTable {
    /** Code limits */
    final int[] codeLimits = new int[16];

    /** Length offsets */
    final int[] lengthOffsets = new int[16];

    /** Symbols */
    final int[] symbols;

    final int quickBits;

    /** Quick lengths */
    final int[] quickLengths;

    /** Quick symbols */
    final int[] quickSymbols;

    DecodeTable(int symbolCount, int quickBits) {
      symbols = new int[symbolCount];
      this.quickBits = quickBits;
      quickLengths = new int[1 << quickBits];
      quickSymbols = new int[1 << quickBits];
    }

  }

}
