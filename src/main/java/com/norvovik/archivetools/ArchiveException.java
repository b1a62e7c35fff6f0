/*
 * Lets the archive engine's errors travel through code that declares IOException, such as channels
 * and streams, while callers can still catch them by this type.
 */
package com.norvovik.archivetools;

import java.io.IOException;

/**
 * Base of the engine's own exceptions about archive contents and operations.
 */
public class ArchiveException extends IOException {

	public ArchiveException() {
		super();
	}

	public ArchiveException(String message) {
		super(message);
	}

	public ArchiveException(String message, Throwable parent) {
		super(message, parent);
	}
}
