/*
 * Base exception for 7z content that cannot be handled. A SevenZipFeature names what is
 * unsupported, its description gives readable text, and an optional detail string is added through
 * UnsupportedFormatException.
 */
package com.norvovik.archivetools;

public class UnsupportedSevenZipFormatException
	extends UnsupportedFormatException
{

	public static enum SevenZipFeature implements Feature
	{
		NEW_VERSION("New version"),

		MULTIPLE_UNPACKED_STREAMS("Multiple unpacked streams in a coder"),

		CODER_TYPE("Coder type"),

		CODER_FORMAT("Coder format");
		
		private final String description;
		
		private SevenZipFeature(String description)
		{
			this.description = description;
		}
		
		@Override
		public String getDescription()
		{
			return description;
		}
	}

	
	public UnsupportedSevenZipFormatException(SevenZipFeature feature)
	{
		super(feature);
	}

	/**
	 * Subclasses use this form to add specifics, such as a coder type's text.
	 */
	public UnsupportedSevenZipFormatException(SevenZipFeature feature, String detail)
	{
		super(feature, detail);
	}

}
