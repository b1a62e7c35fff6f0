package com.norvovik.archivetools;

/**
 * Carries the inflater's output count at the failure as bytesUnpacked.
 */
public class InvalidDefalteDataException extends InvalidCompressedDataException {
	public InvalidDefalteDataException(String message, long bytesUnpacked, Exception parent) {
		super(message, bytesUnpacked, parent);
	}
}
