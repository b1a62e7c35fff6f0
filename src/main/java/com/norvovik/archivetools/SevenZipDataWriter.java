/*
 * Writes 7z header primitives in the layouts SevenZipDataReader expects: single bytes, section
 * IDs, variable-length numbers, little-endian ints and longs, zero-terminated UTF-16 strings and
 * bit vectors. Every fixed-size write fills and flips one shared 8-byte little-endian buffer and
 * hands it to the channel in one write call.
 */
package com.norvovik.archivetools;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;

class SevenZipDataWriter {

  /**
   * Eight bytes covers the largest fixed-size value written, a long.
   */
  private final ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
  private final WritableByteChannel channel;

  SevenZipDataWriter(WritableByteChannel channel) {
    this.channel = channel;
  }

  public void writeByte(int b) throws IOException {
    ((Buffer) buffer).clear().limit(1);
    buffer.put((byte) b);
    ((Buffer) buffer).flip();
    channel.write(buffer);
  }

  public void writeId(SevenZipId id) throws IOException {
    writeByte(id.getValue());
  }

  /**
   * Example: 0x11234 has 17 significant bits, so (17 + 6) / 7 - 1 = 2 bytes follow; the lead byte
   * is 0x11234 >>> 16 = 0x01 with the top two bits set, 0xC1, then 0x34 and 0x12, which
   * readVarLong decodes back to 0x11234.
   */
  public void writeNumber(long l) throws IOException {
    // 7z variable-length number
    // the count of leading 1 bits in the first byte is the count of following bytes

    // minimum number of bits needed to represent this value, starting from most significant bit
    int numberOfBits = 64;
    // Counts down from 64 until the highest set bit is found; for l equal to 0 it stops at
    // numberOfBits 0.
    for (long bit = Long.MIN_VALUE; ; numberOfBits--, bit >>>= 1) {
      if ((l & bit) != 0 || numberOfBits <= 0) {
        break;
      }
    }

    int bytesInFollow;
    if (l == 0) {
      bytesInFollow = 0;
    } else if (numberOfBits >= 56) {
      // At 56 or more bits no value bits fit in the lead byte, so all eight lead bits are set, the
      // byte written is 0xFF and all eight value bytes follow.
      bytesInFollow = 8;
    } else {
      // Each following byte adds 8 bits while the lead byte loses one, so every 7 bits need one
      // more byte; 0x80 has 8 bits and is written as 0x80 0x80.
      bytesInFollow = (numberOfBits + 6) / 7 - 1;
    }

    // the top bits of the number
    int diffByte = (int) (l >>> (bytesInFollow * 8));
    // the lead byte bits, begin with 1 bits
    for (int i = 7; i > 7 - bytesInFollow; --i) {
      diffByte |= (1 << i);
    }
    writeByte(diffByte);

    // offset bytes
    ((Buffer) buffer).clear().limit(bytesInFollow);
    for (int i = 0; i < bytesInFollow; i++) {
      buffer.put((byte) (l >>> (i * 8)));
    }
    ((Buffer) buffer).flip();
    channel.write(buffer);
  }

  public void writeInt(int i) throws IOException {
    ((Buffer) buffer).clear().limit(4);
    buffer.putInt(i);
    ((Buffer) buffer).flip();
    channel.write(buffer);
  }

  public void writeBytes(byte [] bytes) throws IOException {
    writeNumber(bytes.length);
    channel.write(ByteBuffer.wrap(bytes));
  }

  public void writeBooleanVector(List<Boolean> vector, boolean allowAllDefined) throws IOException {
    // With allowAllDefined a 1 byte replaces the bitmap when no entry is false, otherwise a 0 byte
    // precedes it, matching the reader's missingMeansEmpty handling.
    if (allowAllDefined) {
      if (!vector.contains(false)) {
        // all defined
        writeByte(1);
        return;
      }
      writeByte(0);
    }

    // write out bitmap
    int currentByte = 0;
    int bitPos = 7;
    for (boolean b : vector) {
      if (b) {
        currentByte |= (1 << bitPos);
      }
      bitPos--;
      if (bitPos < 0) {
        writeByte(currentByte);
        currentByte = 0;
        bitPos = 7;
      }
    }
    // A final partial byte is written with its unused low bits left zero.
    if (bitPos < 7) {
      writeByte(currentByte);
    }
  }

  /**
   * Zero values are marked undefined and not written, and the reader restores undefined entries as
   * 0, so a stored zero round-trips.
   */
  public void writeUInt64Vector(List<Long> longVector) throws IOException {
    List<Boolean> booleans = new ArrayList<Boolean>(longVector.size());
    for (Long i : longVector) {
      booleans.add(i != 0);
    }
    writeBooleanVector(booleans, true);

    // The 0 byte matches readAdditionalStream's inline choice, so the longs follow directly in
    // this stream.
    writeBoolean(false); // no external stream

    for (long l : longVector) {
      if (l != 0) {
        writeLong(l);
      }
    }
  }

  public void writeLong(long l) throws IOException {
    ((Buffer) buffer).clear().limit(8);
    buffer.putLong(l);
    ((Buffer) buffer).flip();
    channel.write(buffer);
  }

  /**
   * Each char is written as one little-endian 16-bit unit, then a zero unit terminates the string.
   */
  public void writeString(String string) throws IOException {
    for (char c : string.toCharArray()) {
      ((Buffer) buffer).clear().limit(2);
      buffer.putShort((short) c);
      ((Buffer) buffer).flip();
      channel.write(buffer);
    }
    ((Buffer) buffer).clear().limit(2);
    buffer.putShort((short) 0);
    ((Buffer) buffer).flip();
    channel.write(buffer);
  }

  public void writeBoolean(boolean value) throws IOException {
    writeByte(value ? 1 : 0);
  }

  public WritableByteChannel getChannel() {
    return channel;
  }
}
