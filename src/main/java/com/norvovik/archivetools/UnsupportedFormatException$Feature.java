package com.norvovik.archivetools;

public interface UnsupportedFormatException$Feature {

	/**
	 * Used as the start of the exception message, with " not supported" appended after it.
	 */
	public abstract String getDescription();
}
