/*
 * Unpacks a 7z LZMA2 stream by wrapping the first input channel in the xz library's
 * LZMA2InputStream and copying its output to the target in 8 KiB chunks. setProperties2 must run
 * first to set the dictionary size from the property byte. decode2 then reads until unpackSize
 * bytes have come out, or to the end of the data when the size is negative.
 */
package com.norvovik.archivetools.lzma;

import com.norvovik.archivetools.ArchiveFile.DataTransferCallback;
import com.norvovik.archivetools.Decoder;
import com.norvovik.archivetools.InvalidArchiveException;

import org.tukaani.xz.CorruptedInputException;
import org.tukaani.xz.LZMA2InputStream;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.List;

/**
 * LZMA2 decoder for 7z (xz's). Its one property byte gives the dictionary size.
 */
public class Lzma2Decoder implements Decoder {

	private int dictionarySize = -1;

	@Override
	public void setProperties2(final byte[] properties, final long unpackSize)
			throws InvalidArchiveException {
		if (properties == null || properties.length < 1 || (properties[0] & 0xFF) > 40) {
			throw new InvalidArchiveException("Invalid LZMA2 properties");
		}
		final int bits = properties[0] & 0xFF;
		// Byte 40 means the library's maximum; otherwise 0 gives 2 << 11 = 4096 bytes, 1 gives 3
		// << 11 = 6144, and 22 gives 2 << 22, which is 8 MiB.
		long dictSize = bits == 40 ? LZMA2InputStream.DICT_SIZE_MAX : (2L | (bits & 1)) << (bits / 2 + 11);
		// a smaller output needs no larger window
		if (unpackSize > 0 && unpackSize < dictSize) {
			dictSize = unpackSize;
		}
		// Clamping to the library's bounds keeps the int cast in range and never asks for less
		// than the minimum, even for a tiny unpack size.
		this.dictionarySize = (int) Math.max(LZMA2InputStream.DICT_SIZE_MIN,
				Math.min(dictSize, LZMA2InputStream.DICT_SIZE_MAX));
	}

	@Override
	public void decode2(
			final List inChannels,
			final List packedSizes,
			final WritableByteChannel out,
			final long unpackSize,
			final DataTransferCallback dataTransferCallback)
			throws IOException {
		if (this.dictionarySize < 0) {
			// dictionarySize stays -1 until setProperties2 succeeds.
			throw new ParametersNotSetException();
		}
		// Only the first input channel is used; packedSizes is not read.
		final InputStream input = new LZMA2InputStream(new BufferedInputStream(
				Channels.newInputStream((ReadableByteChannel) inChannels.get(0))), this.dictionarySize);
		final byte[] buffer = new byte[8192];
		long unpacked = 0;
		try {
			while (unpackSize < 0 || unpacked < unpackSize) {
				// An interrupt ends decoding without an exception and leaves the output short; the
				// interrupt flag stays set for the caller.
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				// Each read is capped at the bytes still owed, so nothing beyond unpackSize is
				// ever written.
				final int count = input.read(buffer, 0,
						(int) (unpackSize < 0 ? buffer.length : Math.min(buffer.length, unpackSize - unpacked)));
				if (count == -1) {
					if (unpackSize < 0) {
						break;
					}
					// With a known size, an early end of the LZMA2 data is an error that reports
					// how much was unpacked.
					throw new EOFException("LZMA2 data ended after " + unpacked + " bytes");
				}
				final ByteBuffer data = ByteBuffer.wrap(buffer, 0, count);
				while (data.hasRemaining()) {
					out.write(data);
				}
				unpacked += count;
				if (dataTransferCallback != null) {
					dataTransferCallback.onBytesTransferred(count);
				}
			}
		} catch (final CorruptedInputException e) {
			// Corrupted input becomes an InvalidLzmaDataException carrying the byte count so far;
			// other I/O errors pass through unchanged.
			throw new InvalidLzmaDataException(e.getMessage(), unpacked);
		}
	}
}
