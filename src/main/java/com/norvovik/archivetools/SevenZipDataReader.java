/*
 * Reads 7z header primitives from a channel: single bytes, section IDs, variable-length numbers,
 * fixed little-endian ints and longs, zero-terminated UTF-16 strings and bit vectors. Every
 * fixed-size read clears and refills one shared 8-byte little-endian buffer, so a value must be
 * taken out before the next read. Malformed data is reported as
 * InvalidArchiveStructureDataException carrying the channel position from SevenZipFile.positionOf.
 */
package com.norvovik.archivetools;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SevenZipDataReader {

  /**
   * Caps readBytes' first allocation, so a large declared length is not allocated until that many
   * bytes have been read.
   */
  private static final int READ_CHUNK_SIZE = 8192;

  /**
   * Eight bytes covers the largest fixed-size value read, a long.
   */
  private final ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
  private final ReadableByteChannel channel;

  SevenZipDataReader(ReadableByteChannel channel) {
    this.channel = channel;
  }

  public int readByte() throws IOException {
    ((Buffer) buffer).clear().limit(1);
    ArchiveFile.readFully(channel, buffer);
    return buffer.get() & 0xFF;
  }

  public SevenZipId readId() throws IOException {
    return readId(false);
  }

  /**
   * When allowEnd is true an unknown byte yields null instead of an error; the reported position
   * is one less because the byte was already consumed.
   */
  public SevenZipId readId(boolean allowEnd) throws IOException {
    int id = readByte();
    SevenZipId sevenZipId = SevenZipId.fromValue(id);
    if (sevenZipId == null && !allowEnd) {
      throw new InvalidArchiveStructureDataException("Unknown id " + id + " found", getPosition() - 1);
    }
    return sevenZipId;
  }

  /**
   * Example: first byte 0xC1 (binary 11000001) has two leading 1 bits, so two bytes follow, say
   * 0x34 0x12; the low bits are 0x1234, the high bits are 0xC1 & 0x3F = 0x01, shifted 16, giving
   * 0x11234.
   */
  public long readVarLong() throws IOException {
    long startPosition = getPosition();
    try {
      int b = readByte();
      // 7z variable-length number
      // the count of leading 1 bits in the first byte is the count of following bytes

      // find number leading 1 bits
      int leadingBitCount;
      for (leadingBitCount = 0; leadingBitCount < 8; leadingBitCount++) {
        if (((b >>> 7 - leadingBitCount) & 1) == 0) {
          break;
        }
      }

      ((Buffer) buffer).clear().limit(leadingBitCount);
      ArchiveFile.readFully(channel, buffer);

      long valueLowerBits = 0;
      for (int i = 0; i < leadingBitCount; i++) {
        valueLowerBits |= ((long) buffer.get() & 0xFF) << (8 * i);
      }

      // also gets the bit from terminating 0-bit, not an issue
      long valueHigherBits = ((1 << (8 - leadingBitCount)) - 1) & b;

      return valueLowerBits | (valueHigherBits << (8 * leadingBitCount));
    } catch (EOFException e) {
      // A short read anywhere in the number is reported at the position where the number began.
      throw new InvalidArchiveStructureDataException("Unable to read variable-length long value", startPosition, e);
    }
  }

  public int readVarInt() throws IOException {
    long startPosition = getPosition();
    long l = readVarLong();
    if (l > Integer.MAX_VALUE) {
      throw new InvalidArchiveStructureDataException("Value 0x" + Long.toHexString(l) + " is larger than 32-bit integer max value", startPosition);
    }
    return (int) l;
  }

  public int readInt() throws IOException {
    ((Buffer) buffer).clear().limit(4);
    ArchiveFile.readFully(channel, buffer);
    return buffer.getInt();
  }

  public byte [] readBytes() throws IOException {
    // Reads the first chunk, then doubles the buffer up to length, copying the filled prefix
    // before reading the rest; for length 20000 it reads 8192, then 8192 more into 16384, then
    // 3616 more into 20000.
    int length = readVarInt();
    ByteBuffer buffer = ByteBuffer.allocate(Math.min(length, READ_CHUNK_SIZE));
    ArchiveFile.readFully(channel, buffer);
    while (buffer.capacity() < length) {
      ByteBuffer larger = ByteBuffer.allocate((int) Math.min((long) buffer.capacity() * 2, length));
      larger.put(buffer.array());
      ArchiveFile.readFully(channel, larger);
      buffer = larger;
    }
    return buffer.array();
  }

  public List<Boolean> readBooleanVector(int count, boolean missingMeansEmpty) throws IOException {
    List<Boolean> vector;
    // With missingMeansEmpty true a leading byte is read first, and a nonzero value means every
    // entry is true with no bitmap following.
    if (missingMeansEmpty && readByte() != 0) {
      // all defined
      vector = Collections.nCopies(count, true);
    } else {
      vector = new ArrayList<>();
      int currentByte = 0;
      int bitMask = 0;
      // Bits are taken most significant first; bitMask starts at 0 so the first decrement forces a
      // byte read, and count 10 reads two bytes, using bits 7 to 0 of the first and 7 to 6 of the
      // second.
      for (int i = 0; i < count; i++) {
        bitMask--;
        if (bitMask < 0) {
          currentByte = readByte();
          bitMask = 7;
        }
        vector.add((currentByte & (1 << bitMask)) != 0);
      }
    }
    return vector;
  }

  public List<Long> readUInt64Vector(int count, List<? extends SevenZipDataReader> additionalStreams) throws IOException {
    List<Boolean> values = readBooleanVector(count, true);
    SevenZipDataReader reader = readAdditionalStream(additionalStreams);
    List<Long> longs = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      // Undefined entries become 0; defined ones are 8-byte longs read from this reader or from
      // the additional stream chosen above.
      Long value = values.get(i) ? reader.readLong() : 0L;
      longs.add(value);
    }
    return longs;
  }

  public long readLong() throws IOException {
    ((Buffer) buffer).clear().limit(8);
    ArchiveFile.readFully(channel, buffer);
    return buffer.getLong();
  }

  public String readString() throws IOException {
    StringBuilder nameBuilder = new StringBuilder();
    while (true) {
      ((Buffer) buffer).clear().limit(2);
      ArchiveFile.readFully(channel, buffer);

      // Each character is one little-endian 16-bit unit, so surrogate pairs are appended unit by
      // unit until a zero unit ends the string.
      char c = (char) buffer.getShort();
      if (c == 0) {
        break;
      }
      nameBuilder.append(c);
    }
    return nameBuilder.toString();
  }

  public SevenZipDataReader readAdditionalStream(List<? extends SevenZipDataReader> additionalStreams) throws IOException {
    SevenZipDataReader reader;
    // A zero byte means the data follows inline in this same reader.
    boolean external = readByte() != 0;
    if (external) {
      if (additionalStreams == null) {
        throw new InvalidArchiveStructureDataException("Additional streams don't exist, so they can't be used", getPosition());
      }

      // external
      int index = readVarInt();
      // An index past the end of the list is rejected before lookup.
      if (index >= additionalStreams.size()) {
        throw new InvalidArchiveStructureDataException("Additional stream with index " + index + " doesn't exist", getPosition());
      }
      reader = additionalStreams.get(index);
    } else {
      reader = this;
    }
    return reader;
  }

  public long getPosition() {
    return SevenZipFile.positionOf(channel);
  }

  /**
   * A FileChannel is repositioned without reading; other channels are read and discarded in chunks
   * of at most 8 bytes, and end of stream before the count is reached throws EOFException.
   */
  public void skip(long bytes) throws IOException {
    if (channel instanceof FileChannel) {
      FileChannel fileChannel = (FileChannel) channel;
      fileChannel.position(fileChannel.position() + bytes);
    } else {
      while (bytes > 0) {
        ((Buffer) buffer).clear();
        if (bytes < buffer.capacity()) {
          ((Buffer) buffer).limit((int) bytes);
        }
        int read = channel.read(buffer);
        if (read < 0) {
          throw new EOFException();
        }
        bytes -= read;
      }
    }
  }
}
