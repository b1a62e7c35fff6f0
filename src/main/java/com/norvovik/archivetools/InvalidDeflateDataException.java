/*
 * Reports broken deflate data as an InvalidCompressedDataException and keeps the underlying
 * exception as its cause.
 */
package com.norvovik.archivetools;

/**
 * Carries the inflater's output count at the failure as bytesUnpacked.
 */
public class InvalidDeflateDataException extends InvalidCompressedDataException {
	public InvalidDeflateDataException(String message, long bytesUnpacked, Exception parent) {
		super(message, bytesUnpacked, parent);
	}
}
