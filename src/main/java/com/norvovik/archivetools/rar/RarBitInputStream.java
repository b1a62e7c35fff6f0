/*
 * Serves bits most-significant first from a channel, reading no more than a given byte count
 * through a buffer of up to 32 KiB. Peek methods look ahead without consuming. advanceBits
 * consumes bits by moving the buffer position and a 0–7 bit offset. refill keeps at least three
 * unread bytes ahead of each peek.
 */
package com.norvovik.archivetools.rar;

import java.io.EOFException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import lombok.SneakyThrows;

class RarBitInputStream {

  private final ReadableByteChannel channel;

  private long bytesLeft;

  /** Maximum size of buffer */
  private final int maxBufferSize;

  private boolean endOfInput = false;

  private final ByteBuffer buffer;

  /** Number of bits into the current byte */
  private int bitOffset = 0;

  private RarBitInputStream(ReadableByteChannel channel, long length, int maxBufferSize) {

    this.channel = channel;
    this.bytesLeft = length;
    this.maxBufferSize = maxBufferSize;
    // The two spare bytes let refill expose padding past the last real byte at end of input.
    this.buffer = ByteBuffer.allocate(maxBufferSize + 2);
    ((Buffer) this.buffer).flip(); // buffer will be filled when needed

  }

  static RarBitInputStream create(final ReadableByteChannel channel, long length) {
    return new RarBitInputStream(channel, length, (int) Math.min(32 * 1024L, length));
  }

  void advanceBits(int bits) {
    bitOffset += bits;
    ((Buffer) buffer).position(buffer.position() + (bitOffset >>> 3));
    bitOffset &= 7;
  }

  int peek16() {
    refill();
    int pos = buffer.position();
    int value = buffer.get(pos) << 16 | (buffer.get(pos + 1) & 0xff) << 8
        | (buffer.get(pos + 2) & 0xff);
    // With bitOffset 3, for example, the 24 bits shift right by 5. This leaves the 16 bits that
    // start three bits into the current byte, and the mask drops sign-extended bits.
    value >>= 8 - bitOffset;
    return value & 0xffff;
  }

  int peekBits(int count) {
    refill();
    int bitsLeft = 8 - bitOffset;
    int pos = buffer.position();
    int value = buffer.get(pos);
    // read any remaining bytes
    for (int i = 1; bitsLeft < count; ++i, bitsLeft += 8) {
      value = value << 8 | (buffer.get(pos + i) & 0xff);
    }
    // discard initial bits
    value >>>= bitsLeft - count;
    return value & ((1 << count) - 1);
  }

  int readBits(int count) {
    // Count must be at most 16, because the value comes from a single 16-bit peek.
    int value = peek16() >>> (16 - count);
    advanceBits(count);
    return value;
  }

  int readByte() {
    alignToByte();
    return readBits(8);
  }

  @SneakyThrows
  private void refill() {
    if (buffer.remaining() > 2) {
      return;
    }
    if (endOfInput) {
      throw new EOFException();
    }
    // compact
    int bytesRemaining = buffer.remaining();
    int i = 0;
    while (buffer.hasRemaining()) {
      buffer.put(i++, buffer.get());
    }
    ((Buffer) buffer).position(bytesRemaining).limit(
        (int) Math.min(maxBufferSize, bytesLeft + bytesRemaining));
    // refill
    while (buffer.hasRemaining()) {
      int bytesRead = channel.read(buffer);
      bytesLeft -= bytesRead;
      if (bytesRead == -1 || bytesLeft <= 0) {
        ((Buffer) buffer).limit(buffer.capacity()).position(buffer.position() + 2);
        endOfInput = true;
        break;
      }
    }
    ((Buffer) buffer).flip();
  }

  void alignToByte() {
    if (bitOffset > 0) {
      advanceBits(8 - bitOffset);
    }
  }

}
