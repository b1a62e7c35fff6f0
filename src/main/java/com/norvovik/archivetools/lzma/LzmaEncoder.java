/*
 * Compresses exactly unpackSize bytes from the input channel into the first channel of
 * outChannels, using xz's LZMA stream writer. The writer's lc, lp, pb and dictionary size come
 * from 7z property bytes. setProperties must run before encode2, because encode2 builds the stream
 * from the shared options object as it stands at that moment. Input is pulled in pieces of up to 8
 * KiB, and each piece is reported to the optional progress callback.
 */
package com.norvovik.archivetools.lzma;

import com.norvovik.archivetools.ArchiveFile;
import com.norvovik.archivetools.ArchiveFile.DataTransferCallback;
import com.norvovik.archivetools.Encoder;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.List;

/**
 * LZMA encoder for 7z (xz's): raw data without a header and without an end marker, since the
 * unpacked size is stored in the archive and LzmaDecoder refuses an end marker then.
 */
public class LzmaEncoder implements Encoder {

	private final LZMA2Options options = new LZMA2Options();

	@Override
	public void setProperties(final byte[] properties, final long unpackSize) throws IOException {
		final LzmaParameters parameters = new LzmaParameters(properties, unpackSize);
		this.options.setLcLp(parameters.lc, parameters.lp);
		this.options.setPb(parameters.pb);
		// Dictionary sizes below xz's minimum are raised to DICT_SIZE_MIN.
		this.options.setDictSize(Math.max(parameters.dictSize, LZMA2Options.DICT_SIZE_MIN));
	}

	@Override
	public void encode2(
			final ReadableByteChannel in,
			final long unpackSize,
			final List outChannels,
			final DataTransferCallback dataTransferCallback)
			throws IOException {
		final OutputStream output = new BufferedOutputStream(
				Channels.newOutputStream((WritableByteChannel) outChannels.get(0)));
		final LZMAOutputStream encoder = new LZMAOutputStream(output, this.options, false);
		final ByteBuffer buffer = ByteBuffer.allocate(8192);
		long remaining = unpackSize;
		while (remaining > 0) {
			if (Thread.currentThread().isInterrupted()) {
				// An interrupt returns at once, without calling finish or flush.
				return;
			}
			buffer.clear();
			if (remaining < buffer.capacity()) {
				// The last piece shrinks to what is left, so nothing past unpackSize is read; for
				// example, 20000 bytes go as 8192, 8192 and 3616.
				buffer.limit((int) remaining);
			}
			ArchiveFile.readFully(in, buffer);
			encoder.write(buffer.array(), 0, buffer.limit());
			remaining -= buffer.limit();
			if (dataTransferCallback != null) {
				dataTransferCallback.onBytesTransferred(buffer.limit());
			}
		}
		// finish writes the encoder's pending bytes into the buffered stream, and flush then
		// pushes them to the channel, which is left open.
		encoder.finish();
		output.flush();
	}
}
