/*
 * Base for coders whose work runs in the native library, which is loaded when the class is first
 * initialised. During a call, the native side reports progress through onBytesTransferred and
 * leaves a status in sevenZipErrorCode. onBytesTransferred keeps a running total and forwards each
 * amount to the callback, if one is set. checkError, called after a native call, turns a nonzero
 * status into the matching Java exception and gives the running total as the position of bad data.
 */
package com.norvovik.archivetools.lzma;

import com.norvovik.archivetools.ArchiveFile.DataTransferCallback;
import com.norvovik.archivetools.InvalidArchiveException;
import com.norvovik.archivetools.OutOfNativeMemoryException;
import com.norvovik.archivetools.UsedByNativeCode;

import java.io.EOFException;

/**
 * Base of the coders implemented in the native library "coders".
 */
abstract class NativeCoder {

	static {
		// If the library cannot be found on java.library.path, this throws UnsatisfiedLinkError
		// and the class cannot be used.
		System.loadLibrary("coders");
	}

	/**
	 * Written by the native side during each native call: 0, or a 7-Zip SDK error code (see ErrorType).
	 */
	@UsedByNativeCode
	int sevenZipErrorCode = 0;

	private DataTransferCallback dataTransferCallback;
	/**
	 * Only ever increased, so it counts bytes across all native calls made on this coder.
	 */
	private long bytesTransferred = 0;

	void setDataTransferCallback(final DataTransferCallback dataTransferCallback) {
		this.dataTransferCallback = dataTransferCallback;
	}

	/**
	 * Called from native code through JNI, which is why being private does not stop it.
	 */
	@UsedByNativeCode
	private void onBytesTransferred(final long bytes) {
		this.bytesTransferred += bytes;
		if (this.dataTransferCallback != null) {
			this.dataTransferCallback.onBytesTransferred(bytes);
		}
	}

	void checkError()
			throws InvalidArchiveException,
			OutOfNativeMemoryException,
			InvalidLzmaDataException,
			EOFException {
		if (this.sevenZipErrorCode != 0) {

			final ErrorType error = ErrorType.fromCode(this.sevenZipErrorCode);

			// A code outside ErrorType is treated as an internal failure and raises AssertionError
			// rather than a checked exception.
			if (error == null) {
				throw new AssertionError("Unknown error: " + this.sevenZipErrorCode);
			}

			switch (error) {
				case ERROR_DATA:
					throw new InvalidLzmaDataException("Invalid LZMA data", this.bytesTransferred);
				case ERROR_MEM:
					throw new OutOfNativeMemoryException("Not sufficient native memory");
				case ERROR_INPUT_EOF:
					throw new EOFException("Unexpected end of LZMA data");
				default:
					// ERROR_UNSUPPORTED and ERROR_PARAM both end up here.
					throw new InvalidArchiveException("Invalid LZMA parameters");
			}
		}
	}

	/**
	 * The 7-Zip SDK's SZ_ERROR_* codes the native side writes.
	 */
	enum ErrorType {
		ERROR_DATA(1),
		ERROR_MEM(2),
		ERROR_UNSUPPORTED(4),
		ERROR_PARAM(5),
		ERROR_INPUT_EOF(6);

		private final int code;

		ErrorType(final int code) {
			this.code = code;
		}

		static ErrorType fromCode(final int code) {
			for (final ErrorType value : values()) {
				if (value.code == code) {
					return value;
				}
			}
			// null for an unknown code; checkError turns that into an AssertionError.
			return null;
		}
	}

}
