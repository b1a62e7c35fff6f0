/*
 * Signals a zip entry compressed with an unsupported method, reporting COMPRESSION with the
 * method's label as detail and keeping the method for getCompression.
 */
package com.norvovik.archivetools;

public class UnsupportedZipCompressionTypeException
	extends UnsupportedZipFormatException
{
	private final ZipHeader.Compression compression;
	
	public UnsupportedZipCompressionTypeException(ZipHeader.Compression compression)
	{
		super(ZipFeature.COMPRESSION, compression.label);
		this.compression = compression;
	}

	public ZipHeader.Compression getCompression()
	{
		return compression;
	}

}
