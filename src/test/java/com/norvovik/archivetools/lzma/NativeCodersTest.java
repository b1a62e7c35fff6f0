/*
 * Checks that the JNI-backed LZMA and LZMA2 coders turn broken input into Java exceptions instead
 * of wrong output. Each case builds sound data first (text, then encode), damages it in one way
 * (overwritten bytes, a cut stream, too little input to encode), and expects
 * InvalidLzmaDataException for damaged data and EOFException for data that ends early.
 */
package com.norvovik.archivetools.lzma;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.norvovik.archivetools.Decoder;

/**
 * The native coders (library "coders": liblzma behind JNI) on broken data made in the test; their
 * work on sound data: SevenZipFileTest.nativeCodersWhenPreferred.
 */
public class NativeCodersTest {

	/** lc=3, lp=0, pb=2, 1 MiB dictionary */
	private static final byte[] LZMA_PROPS = { 0x5D, 0, 0, 0x10, 0 };

	/**
	 * Gives 2000 lines of about 55 bytes each, 110890 bytes in all (52 fixed characters per line
	 * plus 6890 digits), repetitive enough to compress well.
	 */
	private static byte[] text() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 2000; i++) {
			s.append("Line ").append(i).append(": the quick brown fox jumps over the lazy dog.\n");
		}
		return s.toString().getBytes(StandardCharsets.US_ASCII);
	}

	private static ReadableByteChannel in(byte[] data, int length) {
		// Exposes only the first length bytes, which lets a test cut a stream short without
		// copying it.
		return Channels.newChannel(new ByteArrayInputStream(data, 0, length));
	}

	private static byte[] encode(byte[] data, int available) throws IOException {
		LzmaEncoderNative encoder = new LzmaEncoderNative();
		// The declared size is always the whole data, even when fewer bytes are available, so a
		// short input is a premature end for the encoder.
		encoder.setProperties(LZMA_PROPS, data.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encoder.encode2(in(data, available), data.length,
				Collections.singletonList(Channels.newChannel(out)), null);
		return out.toByteArray();
	}

	private static void decode(Decoder decoder, byte[] props, byte[] packed, int length, long unpackSize)
			throws IOException {
		decoder.setProperties2(props, unpackSize);
		// The packed length is passed as the only input size, and the output is discarded because
		// only the exceptions matter.
		decoder.decode2(Collections.singletonList(in(packed, length)), Collections.singletonList((long) length),
				Channels.newChannel(new ByteArrayOutputStream()), unpackSize, null);
	}

	/** LZMA2 stream of one LZMA chunk (state and dictionary reset, props byte) holding raw LZMA data */
	private static byte[] lzma2(byte[] lzma, int unpackSize) {
		// Header fields hold size minus one: the top bits of unpackSize-1 are ORed into the 0xE0
		// control byte, and the packed size is kept in two bytes. copyOf adds one byte past the
		// data, left zero, as the stream's end marker.
		byte[] chunk = Arrays.copyOf(new byte[] { (byte) (0xE0 | (unpackSize - 1) >> 16), (byte) ((unpackSize - 1) >> 8),
				(byte) (unpackSize - 1), (byte) ((lzma.length - 1) >> 8), (byte) (lzma.length - 1), LZMA_PROPS[0] },
				6 + lzma.length + 1);
		System.arraycopy(lzma, 0, chunk, 6, lzma.length);
		return chunk;
	}

	@Test
	public void brokenInputEndsInTheEngineException() throws IOException {
		byte[] data = text();
		byte[] packed = encode(data, data.length);
		byte[] corrupt = packed.clone();
		// Overwriting bytes 100 to 199 with 0xFF damages the range-coded stream partway through.
		Arrays.fill(corrupt, 100, 200, (byte) 0xFF);
		try {
			decode(new LzmaDecoderNative(), LZMA_PROPS, corrupt, corrupt.length, data.length);
			fail();
		} catch (InvalidLzmaDataException expected) {
		}
		try {
			// Only the first 1000 packed bytes reach the decoder while it still expects
			// data.length output bytes.
			decode(new LzmaDecoderNative(), LZMA_PROPS, packed, 1000, data.length);
			fail();
		} catch (EOFException expected) {
		}
		byte[] lzma2 = lzma2(corrupt, data.length);
		try {
			// The same damaged bytes wrapped as one LZMA2 chunk must fail in the LZMA2 decoder as
			// well.
			decode(new Lzma2DecoderNative(), new byte[] { 16 }, lzma2, lzma2.length, data.length);
			fail();
		} catch (InvalidLzmaDataException expected) {
		}
		try {
			// The encoder is promised data.length bytes but can read only 1000.
			encode(data, 1000);
			fail();
		} catch (EOFException expected) {
		}
	}
}
