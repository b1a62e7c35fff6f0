/*
 * Buffers a channel and passes bit encoding on to xz's RangeEncoderToStream, which adapts the
 * caller's probability array for every bit it encodes. finish must be called once at the end;
 * until then, pending and buffered bytes do not reach the channel.
 */
package com.norvovik.archivetools.lzma;

import org.tukaani.xz.rangecoder.RangeEncoderToStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

/**
 * LZMA range encoder writing to a channel; the coding itself is xz's.
 */
public class RangeEncoder {

	private final OutputStream output;
	private final RangeEncoderToStream encoder;

	public RangeEncoder(final WritableByteChannel channel) {
		this.output = new BufferedOutputStream(Channels.newOutputStream(channel));
		this.encoder = new RangeEncoderToStream(this.output);
	}

	public void encodeBit(final short[] probs, final int index, final int bit) throws IOException {
		this.encoder.encodeBit(probs, index, bit);
	}

	/**
	 * Writes the pending bytes; the channel stays open.
	 */
	public void finish() throws IOException {
		this.encoder.finish();
		this.output.flush();
	}
}
