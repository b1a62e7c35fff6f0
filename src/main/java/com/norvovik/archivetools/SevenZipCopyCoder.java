/*
 * Passes bytes through unchanged in either direction, which is why one class implements both
 * Decoder and Encoder for the COPY type.
 */
package com.norvovik.archivetools;

import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.List;

class SevenZipCopyCoder implements Decoder, Encoder {

  @Override
  public void decode2(List<? extends ReadableByteChannel> inputs, List<Long> inCounts, WritableByteChannel output, long outCount, ArchiveFile.DataTransferCallback callback) {
    // Only the first input is read, for exactly inCounts.get(0) bytes; outCount is ignored.
    copy(inputs.get(0), output, inCounts.get(0), callback);
  }

  @Override
  public void encode2(ReadableByteChannel input, long inCount, List<? extends WritableByteChannel> outputs, ArchiveFile.DataTransferCallback callback) {
    // Copies exactly inCount bytes to the first output; any further outputs are ignored.
    copy(input, outputs.get(0), inCount, callback);
  }

  @Override
  public void setProperties2(byte[] properties, long unpackedSize) {
    // nothing needs to be done
  }

  private void copy(ReadableByteChannel source, WritableByteChannel target, long amount, ArchiveFile.DataTransferCallback callback) {
    // ArchiveFile.transfer moves the bytes and reports progress through the callback.
    ArchiveFile.transfer(source, target, amount, callback);
  }

  @Override
  public void setProperties(byte[] properties, long unpackedSize) {
    // nothing needs to be done
  }

}
