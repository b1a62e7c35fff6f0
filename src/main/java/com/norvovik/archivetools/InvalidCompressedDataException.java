/*
 * Reports corrupt compressed data along with how many bytes were unpacked before it; the count is
 * appended to the message, and a null message leaves just " after unpacking N bytes".
 */
package com.norvovik.archivetools;

public class InvalidCompressedDataException extends ArchiveException {

	private final long bytesUnpacked;

	public InvalidCompressedDataException(String message, long bytesUnpacked, Exception parent) {
		super((message == null ? "" : message) +
				" after unpacking " + bytesUnpacked + " bytes", parent);
		this.bytesUnpacked = bytesUnpacked;
	}

	public InvalidCompressedDataException(String message, long bytesUnpacked) {
		this(message, bytesUnpacked, null);
	}

	public long getBytesUnpacked() {
		return bytesUnpacked;
	}
}
