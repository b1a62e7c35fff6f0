/*
 * Reports a RAR archive feature that cannot be handled. Each RarFeature constant carries readable
 * text, and the exception hands the chosen constant to UnsupportedFormatException.
 */
package com.norvovik.archivetools;

public class UnsupportedRarFormatException extends UnsupportedFormatException
{

	public static enum RarFeature implements Feature
	{

		OLD_ARCHIVE("Old RAR format"),
		OLD_COMPRESSION("Old compression method"),
		UNKNOWN_COMPRESSION("Unknown compression method"),
		SPANNED("Spanned archives"),
		LONG_PASSWORDS_IN_HEADERS("Long password in headers"),
		LONG_PASSWORDS_IN_NON_NATIVE_UNPACKER("Long password in Dalvik unpacker");

		private String description;

		private RarFeature(String description)
		{
			this.description = description;
		}

		@Override
		public String getDescription()
		{
			return description;
		}
	}


	/**
	 * Uses the parent's single-argument form, so no detail string accompanies the feature.
	 */
	public UnsupportedRarFormatException(RarFeature feature)
	{
		super(feature);
	}

}
