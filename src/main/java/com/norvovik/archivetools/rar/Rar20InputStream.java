/*
 * Decodes RAR 2.0 compressed data into the shared unpacker, one symbol per unpackBlock call.
 * readBlockHeader reads new Huffman code lengths and builds either the three LZ tables or one
 * audio table per channel. unpackBlock then decodes literals, matches or audio samples until a
 * table-switch symbol sends it back to readBlockHeader. Match lengths and distances use the base
 * and extra-bit tables of Rar29InputStream. The last four match distances are kept in
 * recentDistances, where later symbols can reuse them.
 */
package com.norvovik.archivetools.rar;

import java.util.Arrays;

import lombok.SneakyThrows;

/**
 * Decoder for the RAR 2.0 method (unpack versions 20 and 26): LZ blocks with three Huffman tables,
 * or audio blocks with one table per channel and a predicting delta decoder.
 */
class Rar20InputStream extends RarInputStream {

  /**
   * An LZ block has 298 + 48 + 28 = 374 lengths, and an audio block has 257 per channel, up to 4 *
   * 257 = 1028, which is the size of prevLengths.
   */
  private static final int MAIN_SIZE = 298;
  private static final int DIST_SIZE = 48;
  private static final int LENGTH_SIZE = 28;
  private static final int AUDIO_SIZE = 257;

  /** Table lengths of the previous block, which new lengths are added to. */
  private final int[] prevLengths = new int[AUDIO_SIZE * 4];

  private boolean audio;
  private int channels = 1;
  /**
   * Index of the audio channel whose table decodes the next symbol; it cycles through 0 to
   * channels - 1.
   */
  private int channel;
  /**
   * Last sample delta of whichever channel decoded before; it feeds into the next channel's
   * prediction.
   */
  private int channelDelta;
  private final DecodeTable[] audioTables = new DecodeTable[4];
  private final AudioChannel[] audioChannels = new AudioChannel[4];

  /** Next slot of recentDistances to write, as a ring of four. */
  private int distancePos;

  Rar20InputStream() {
    for (int i = 0; i < audioChannels.length; i++) {
      audioChannels[i] = new AudioChannel();
    }
  }

  @Override
  @SneakyThrows
  void readBlockHeader() {
    // All header bits are taken from one peeked word; advanceBits then consumes the two flag bits
    // and, for audio, the two channel bits.
    int header = bitReader.peek16();
    audio = (header & 0x8000) != 0;
    // Bit 0x4000 clear means the lengths are absolute.
    if ((header & 0x4000) == 0) {
      Arrays.fill(prevLengths, 0);
    }
    bitReader.advanceBits(2);
    int tableSize;
    if (audio) {
      // Two bits hold the channel count minus one; for example, binary 10 gives three channels.
      channels = ((header >> 12) & 3) + 1;
      // A channel index left over from a block with more channels is reset, so
      // audioTables[channel] was built for this block.
      if (channel >= channels) {
        channel = 0;
      }
      bitReader.advanceBits(2);
      tableSize = AUDIO_SIZE * channels;
    } else {
      tableSize = MAIN_SIZE + DIST_SIZE + LENGTH_SIZE;
    }
    // Nineteen four-bit lengths define the table that decodes all the other lengths.
    int[] levelLengths = new int[19];
    for (int i = 0; i < levelLengths.length; i++) {
      levelLengths[i] = bitReader.readBits(4);
    }
    DecodeTable levelTable = buildDecodeTable(levelLengths, 0, levelLengths.length, false);
    // Codes 0-15 are deltas to the previous lengths, 16 repeats the last length 3-6 times, and 17
    // and 18 give 3-10 or 11-138 zeros.
    int[] lengths = new int[prevLengths.length];
    for (int i = 0; i < tableSize;) {
      int code = decodeSymbol(levelTable);
      if (code < 16) {
        // Deltas wrap modulo 16; for example, a previous length of 14 plus code 5 gives 3.
        lengths[i] = (prevLengths[i] + code) & 0xf;
        i++;
      } else if (code == 16) {
        if (i == 0) {
          throw new RarDecodingException("Repeated length without a previous one");
        }
        // Repeats stop at tableSize, so a run never writes past the table.
        for (int n = bitReader.readBits(2) + 3; n > 0 && i < tableSize; n--, i++) {
          lengths[i] = lengths[i - 1];
        }
      } else {
        int n = code == 17 ? bitReader.readBits(3) + 3 : bitReader.readBits(7) + 11;
        // A zero run only skips entries, since lengths starts zeroed; an overlong run is clamped
        // to the end of the table.
        i += Math.min(n, tableSize - i);
      }
    }
    if (audio) {
      for (int i = 0; i < channels; i++) {
        audioTables[i] = buildDecodeTable(lengths, i * AUDIO_SIZE, AUDIO_SIZE, true);
      }
    } else {
      mainTable = buildDecodeTable(lengths, 0, MAIN_SIZE, true);
      distTable = buildDecodeTable(lengths, MAIN_SIZE, DIST_SIZE, false);
      lengthTable = buildDecodeTable(lengths, MAIN_SIZE + DIST_SIZE, LENGTH_SIZE, false);
    }
    // Entries past tableSize are still zero here, so copying them also clears those previous
    // lengths.
    System.arraycopy(lengths, 0, prevLengths, 0, lengths.length);
    tablesLoaded = true;
  }

  /**
   * Main symbols: 0-255 literals, 256 repeats the last match, 257-260 reuse a recent distance,
   * 261-268 are short matches, 269 brings new tables and 270-297 are long matches.
   */
  @Override
  boolean unpackBlock() {
    // Once unpackedSize is reached, the unpacker is finished instead of more symbols being
    // decoded.
    if (bytesUnpacked >= unpackedSize) {
      unpacker.finish();
      return true;
    }
    if (audio) {
      int sym = decodeSymbol(audioTables[channel]);
      if (sym == 256) {
        readBlockHeader();
        // false after a table switch: this call produced no byte and bytesUnpacked is unchanged.
        return false;
      }
      unpacker.putByte(decodeAudio(sym));
      // Samples interleave across channels; for example, with two channels the tables alternate 0,
      // 1, 0, 1.
      if (++channel == channels) {
        channel = 0;
      }
    } else {
      int sym = decodeSymbol(mainTable);
      if (sym < 256) {
        unpacker.putByte(sym);
      } else if (sym > 269) {
        sym -= 270;
        // Symbol 270 maps to length index 0; long-match lengths start at 3 plus the base value and
        // the extra bits.
        int len = Rar29InputStream.lengthBases[sym] + 3 + readExtra(Rar29InputStream.lengthExtraBits[sym]);
        sym = decodeSymbol(distTable);
        int dist = Rar29InputStream.distanceBases[sym] + 1
            + readExtra(Rar29InputStream.distanceExtraBits[sym]);
        // Far distances lengthen the match: by one from 0x2000 and by two from 0x40000.
        if (dist >= 0x2000) {
          len++;
          if (dist >= 0x40000) {
            len++;
          }
        }
        copyMatch(len, dist);
      } else if (sym == 269) {
        readBlockHeader();
        return false;
      } else if (sym == 256) {
        // Repeats both the length and the distance of the last match, and records the distance in
        // the ring again.
        copyMatch(lastLength, lastDistance);
      } else if (sym < 261) {
        // Symbol 257 reads the newest distance and 260 the oldest of the four; for example, with
        // distancePos 5, symbol 257 gives slot (5 - 1) & 3 = 0, the one just written, and 260
        // gives slot 1.
        int dist = recentDistances[(distancePos - (sym - 256)) & 3];
        sym = decodeSymbol(lengthTable);
        int len = Rar29InputStream.lengthBases[sym] + 2 + readExtra(Rar29InputStream.lengthExtraBits[sym]);
        // Each of the three thresholds passed adds one to the length, so up to three in total.
        if (dist >= 0x101) {
          len++;
          if (dist >= 0x2000) {
            len++;
            if (dist >= 0x40000) {
              len++;
            }
          }
        }
        copyMatch(len, dist);
      } else {
        sym -= 261;
        int dist = Rar29InputStream.shortDistanceBases[sym] + 1
            + readExtra(Rar29InputStream.shortDistanceExtraBits[sym]);
        // Short matches are always two bytes long.
        copyMatch(2, dist);
      }
    }
    bytesUnpacked += unpacker.getUnpackedCount();
    return true;
  }

  /**
   * Zero extra bits reads nothing from the stream.
   */
  private int readExtra(int bits) {
    return bits > 0 ? bitReader.readBits(bits) : 0;
  }

  private void copyMatch(int length, int distance) {
    // Every match, repeats included, enters the four-slot ring and becomes the last match.
    recentDistances[distancePos++ & 3] = distance;
    lastDistance = distance;
    lastLength = length;
    unpacker.copyMatch(length, distance);
  }

  /**
   * Predicts the next sample from the channel's recent deltas and the previous channel's delta,
   * and adapts the weights every 32 samples towards the smallest error.
   */
  private int decodeAudio(int delta) {
    AudioChannel v = audioChannels[channel];
    // The history shifts: d1 becomes the last delta, d2 its change from the delta before it, and
    // d3 and d4 hold older changes.
    v.byteCount++;
    v.d4 = v.d3;
    v.d3 = v.d2;
    v.d2 = v.lastDelta - v.d1;
    v.d1 = v.lastDelta;
    // The prediction is worked out in eighths; for example, lastChar 100 with every weight at 0
    // predicts 800 >> 3 = 100.
    int predicted = ((8 * v.lastChar + v.k[0] * v.d1 + v.k[1] * v.d2 + v.k[2] * v.d3 + v.k[3] * v.d4
        + v.k[4] * channelDelta) >> 3) & 0xff;
    // The coded symbol is subtracted from the prediction; for example, prediction 100 and symbol 3
    // give the byte 97.
    int ch = (predicted - delta) & 0xff;
    // Each error sum compares the signed symbol times 8 with one history term subtracted or added;
    // dif[0] uses no term at all.
    int d = ((byte) delta) << 3;
    int[] terms = {0, v.d1, v.d2, v.d3, v.d4, channelDelta};
    v.dif[0] += Math.abs(d);
    for (int i = 1; i < terms.length; i++) {
      v.dif[2 * i - 1] += Math.abs(d - terms[i]);
      v.dif[2 * i] += Math.abs(d + terms[i]);
    }
    // This channel's new delta also becomes channelDelta for the next channel's prediction.
    channelDelta = v.lastDelta = (byte) (ch - v.lastChar);
    v.lastChar = ch;
    // On every 32nd sample of a channel, the smallest error sum chooses one weight to adjust, and
    // all sums restart from zero.
    if ((v.byteCount & 0x1f) == 0) {
      int min = v.dif[0];
      int minIndex = 0;
      v.dif[0] = 0;
      for (int i = 1; i < v.dif.length; i++) {
        if (v.dif[i] < min) {
          min = v.dif[i];
          minIndex = i;
        }
        v.dif[i] = 0;
      }
      // Odd indexes lower a weight, even ones raise it, within -17..16.
      if (minIndex > 0) {
        // Index pair 1, 2 adjusts k[0], pair 3, 4 adjusts k[1], and so on up to pair 9, 10 for
        // k[4].
        int k = (minIndex - 1) / 2;
        if ((minIndex & 1) != 0) {
          if (v.k[k] >= -16) {
            v.k[k]--;
          }
        } else if (v.k[k] < 16) {
          v.k[k]++;
        }
      }
    }
    return ch;
  }

  /**
   * Prediction state for each of up to four channels; it is created once and carries over from
   * block to block.
   */
  private static class AudioChannel {
    final int[] k = new int[5];
    final int[] dif = new int[11];
    int d1, d2, d3, d4;
    int lastDelta;
    int lastChar;
    int byteCount;
  }

}
