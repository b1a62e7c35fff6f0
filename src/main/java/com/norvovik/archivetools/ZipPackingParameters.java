/*
 * Packing parameters for zip output, adding a Deflater compression level to the common settings.
 * The Builder collects the level and creates the parameters.
 */
package com.norvovik.archivetools;

import java.io.File;
import java.util.zip.Deflater;

public class ZipPackingParameters extends PackingParameters
{
	final int compressionLevel;
	
	ZipPackingParameters(ZipPackingParameters.Builder builder) 
	{
		super(builder);
		compressionLevel = builder.compressionLevel;
	}

	public static class Builder
		extends PackingParameters.Builder
	{
		/**
		 * Defaults to Deflater.BEST_COMPRESSION (9) unless setCompressionLevel changes it.
		 */
		int compressionLevel = Deflater.BEST_COMPRESSION;
		
		public Builder(File root, long size)
		{
			super(root, size);
		}
		
		/**
		 * Copies only the common settings, so compressionLevel keeps its default.
		 */
		Builder(PackingParameters params)
		{
			super(params);
		}
		
		public Builder setCompressionLevel(int compressionLevel)
		{
			this.compressionLevel = compressionLevel;
			return this;
		}
		
		public ZipPackingParameters create()
		{
			return new ZipPackingParameters(this);
		}
		
		@Override
		public PackingParameters build() 
		{
			return create();
		}
		
	}
	
}
