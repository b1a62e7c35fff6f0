/*
 * An unchecked exception, since it extends IllegalStateException, carrying a fixed message.
 */
package com.norvovik.archivetools.lzma;

/**
 * Thrown when a coder is used before its properties were set.
 */
public class ParametersNotSetException extends IllegalStateException {

	public ParametersNotSetException() {
		super("The coder properties haven't been set");
	}
}
