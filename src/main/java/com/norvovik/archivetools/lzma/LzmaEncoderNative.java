/*
 * Adapts a native LZMA encoder to the Encoder interface. setProperties parses the property bytes
 * and hands lc, lp, pb and the dictionary size to the native setters. encode2 then streams the
 * input to the first output channel and checks for a recorded error. setProperties must therefore
 * be called before encode2.
 */
package com.norvovik.archivetools.lzma;

import com.norvovik.archivetools.ArchiveFile.DataTransferCallback;
import com.norvovik.archivetools.Encoder;
import com.norvovik.archivetools.InvalidArchiveException;
import com.norvovik.archivetools.OutOfNativeMemoryException;
import com.norvovik.archivetools.UnsupportedSevenZipCoderFormatException;
import com.norvovik.archivetools.UsedByNativeCode;

import java.io.EOFException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.List;

/**
 * Wrapper around a natively-implemented LZMA encoder.
 */
public class LzmaEncoderNative extends NativeCoder implements Encoder {

	/** Kept here by setParameters and setWindowSize, read by encode. */
	@UsedByNativeCode
	private int lc, lp, pb, dictSize;

	@Override
	public void setProperties(
			final byte[] properties,
			final long unpackSize)
			throws InvalidArchiveException,
			UnsupportedSevenZipCoderFormatException {

		final LzmaParameters parameters =
				new LzmaParameters(properties, unpackSize);
		setParameters(parameters.lc, parameters.lp, parameters.pb);
		setWindowSize(parameters.dictSize);
	}

	@Override
	public void encode2(
			final ReadableByteChannel in,
			final long unpackSize,
			final List outChannels,
			final DataTransferCallback dataTransferCallback)
			throws InvalidArchiveException,
			OutOfNativeMemoryException,
			InvalidLzmaDataException, EOFException {

		// The callback is set before encode so it is in place for the whole native call.
		setDataTransferCallback(dataTransferCallback);

		encode(in, (WritableByteChannel) outChannels.get(0), unpackSize);

		checkError();
	}

	@Override
	void checkError()
			throws InvalidArchiveException,
			OutOfNativeMemoryException,
			InvalidLzmaDataException,
			EOFException {
		// A code of 0 means no error was recorded. Any other value must map to a known ErrorType,
		// and an unknown value is treated as an AssertionError.
		if (this.sevenZipErrorCode != 0) {

			final NativeCoder.ErrorType error =
					ErrorType.fromCode(this.sevenZipErrorCode);

			if (error == null) {
				throw new AssertionError("Unknown error: " + this.sevenZipErrorCode);
			}

			switch (error) {
				// For the encoder these codes mean the caller's lc, lp, pb or window size were
				// rejected, so they surface as IllegalArgumentException. All other codes are
				// handled by NativeCoder.
				case ERROR_UNSUPPORTED:
				case ERROR_PARAM:
					throw new IllegalArgumentException(
							"Invalid LZMA encoding parameters");
				default:
					super.checkError();
					break;
			}
		}
	}

	private native void encode(
			final ReadableByteChannel in,
			final WritableByteChannel out,
			final long unpackSize);

	private native void setParameters(
			final int lc,
			final int lp,
			final int pb);

	private native void setWindowSize(final int dictSize);

}
