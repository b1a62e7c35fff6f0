/*
 * Signals an unsupported coder feature by passing one CoderFeature constant to the superclass,
 * which also receives its readable description.
 */
package com.norvovik.archivetools;

public class UnsupportedCoderFormatException extends
		UnsupportedFormatException {

	public UnsupportedCoderFormatException(CoderFeature feature) {
		super(feature);
	}

	/**
	 * Coder-specific features.
	 */
	public enum CoderFeature implements Feature {
		LARGE_WINDOW("Large window");

		private String description;

		private CoderFeature(String description) {
			this.description = description;
		}

		@Override
		public String getDescription() {
			return description;
		}
	}

}
