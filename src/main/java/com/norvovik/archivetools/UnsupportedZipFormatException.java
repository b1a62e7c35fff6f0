/*
 * Base exception for zip content that cannot be handled. Each ZipFeature constant names a feature
 * such as encryption, ZIP64 or spanning, and its description and any detail go to
 * UnsupportedFormatException.
 */
package com.norvovik.archivetools;

public class UnsupportedZipFormatException
	extends UnsupportedFormatException
{

	public static enum ZipFeature implements Feature
	{
		ENCRYPTION("Encryption"),
		
		PATCH("Patches"),
		
		COMPRESSION("Compression"),
		
		ZIP64("ZIP64 archives"),
		
		SPANNED("Spanned archives"),
		
		FILES_FROM_STDIN("Files from stdin (w/o name)");
		
		private final String description;
		
		private ZipFeature(String description)
		{
			this.description = description;
		}
		
		@Override
		public String getDescription()
		{
			return description;
		}
	}

	
	public UnsupportedZipFormatException(ZipFeature feature)
	{
		super(feature);
	}

	/**
	 * Detail narrows the feature, as with the compression label added by
	 * UnsupportedZipCompressionTypeException.
	 */
	public UnsupportedZipFormatException(ZipFeature feature, String detail)
	{
		super(feature, detail);
	}
		
}
