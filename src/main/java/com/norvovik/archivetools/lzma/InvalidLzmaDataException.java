package com.norvovik.archivetools.lzma;

import com.norvovik.archivetools.InvalidCompressedDataException;

/**
 * Malformed LZMA data, with the number of bytes unpacked before it was found.
 */
public class InvalidLzmaDataException extends InvalidCompressedDataException {

	public InvalidLzmaDataException(String message, long bytesUnpacked) {
		super(message, bytesUnpacked);
	}
}
