/*
 * Reports tar content that cannot be handled, where symbolic links are the one listed feature.
 * fromHeaderType maps a parsed header type to that feature.
 */
package com.norvovik.archivetools;

public class UnsupportedTarFormatException extends UnsupportedFormatException
{

	public static enum TarFeature implements Feature
	{

		SYMBOLIC_LINK("Symbolic link");

		private String description;

		private TarFeature(String description)
		{
			this.description = description;
		}

		@Override
		public String getDescription()
		{
			return description;
		}
		
		/**
		 * Returns null for every header type other than SYMBOLIC_LINK, so callers must check the
		 * result before constructing the exception.
		 */
		public static TarFeature fromHeaderType(TarHeader.Type type)
		{
			switch(type)
			{
			case SYMBOLIC_LINK:
				return TarFeature.SYMBOLIC_LINK;
			default: return null;
			}
		}
		
	}


	public UnsupportedTarFormatException(TarFeature feature)
	{
		this(feature, null);
	}

	public UnsupportedTarFormatException(TarFeature feature, String detail)
	{
		super(feature, detail);
	}
	
}
