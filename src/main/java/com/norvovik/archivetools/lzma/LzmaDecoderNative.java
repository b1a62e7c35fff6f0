/*
 * Adapts a native LZMA decoder to the Decoder interface. setProperties2 parses and re-encodes the
 * five property bytes. decode2 passes them to the native decode together with the first input
 * channel, its packed size and the output channel. checkError then turns any recorded failure into
 * an exception. setProperties2 must run first, since properties is set nowhere else.
 */
package com.norvovik.archivetools.lzma;

import com.norvovik.archivetools.ArchiveFile.DataTransferCallback;
import com.norvovik.archivetools.Decoder;
import com.norvovik.archivetools.InvalidArchiveException;
import com.norvovik.archivetools.OutOfNativeMemoryException;
import com.norvovik.archivetools.UnsupportedSevenZipCoderFormatException;

import java.io.EOFException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.List;

/**
 * Wrapper around a natively-implemented LZMA decoder.
 */
public class LzmaDecoderNative extends NativeCoder implements Decoder {

	byte[] properties;

	@Override
	public void decode2(
	        final List inChannels,
			final List packedSizes,
			final WritableByteChannel out,
			final long unpackSize,
            final DataTransferCallback dataTransferCallback)
			throws InvalidArchiveException,
			OutOfNativeMemoryException,
			InvalidLzmaDataException, EOFException {

		setDataTransferCallback(dataTransferCallback);

		decode(
				this.properties,
				(ReadableByteChannel) inChannels.get(0),
				(Long) packedSizes.get(0),
				out,
				unpackSize);

		checkError();
	}

	@Override
	public void setProperties2(
			final byte[] properties,
			final long unpackSize)
			throws InvalidArchiveException,
			UnsupportedSevenZipCoderFormatException {

		// The re-encoded bytes carry the dictionary size already limited to the unpack size by
		// LzmaParameters.
		this.properties =
				(new LzmaParameters(properties, unpackSize)).encodeProperties().array();
	}

	private native void decode(
			final byte[] properties,
			final ReadableByteChannel in,
			final long packedSize,
			final WritableByteChannel out,
			final long unpackSize);

}
