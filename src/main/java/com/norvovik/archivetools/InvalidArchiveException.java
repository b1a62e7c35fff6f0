/*
 * Signals that a file isn't an archive of the expected kind, such as gzip data lacking its magic
 * bytes.
 */
package com.norvovik.archivetools;

public class InvalidArchiveException extends ArchiveException {

	public InvalidArchiveException() {
		super();
	}

	public InvalidArchiveException(String message) {
		super(message);
	}

	public InvalidArchiveException(String message, Exception parent) {
		super(message, parent);
	}
}
