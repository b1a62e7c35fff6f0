/*
 * Reports malformed archive structure along with the byte offset where it was found; the message
 * gets the offset in hex, so 26 reads "(offset: 0x1a)".
 */
package com.norvovik.archivetools;

public class InvalidArchiveStructureDataException extends ArchiveException {

	private final long offset;

	public InvalidArchiveStructureDataException(String message, long offset) {
		this(message, offset, null);
	}

	public InvalidArchiveStructureDataException(String message, long offset, Throwable parent) {
		super(message + " (offset: 0x" + Long.toHexString(offset) + ")", parent);
		this.offset = offset;
	}

	public long getOffset() {
		return offset;
	}

}
