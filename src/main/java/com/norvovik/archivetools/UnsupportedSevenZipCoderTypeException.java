/*
 * Signals an unsupported 7z coder type, reporting CODER_TYPE with the coder type's text as the
 * detail.
 */
package com.norvovik.archivetools;

public class UnsupportedSevenZipCoderTypeException
	extends UnsupportedSevenZipFormatException
{

	private final SevenZipCoderType coderType;
	
	public UnsupportedSevenZipCoderTypeException(SevenZipCoderType coderType)
	{
		super(SevenZipFeature.CODER_TYPE, coderType.toString());
		this.coderType = coderType;
	}

}
