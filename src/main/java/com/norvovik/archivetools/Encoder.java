/*
 * Callers set a coder's properties with setProperties and then call encode2, which reads
 * unpackSize bytes from in and writes the packed result across outChannels, reporting progress
 * through the callback.
 */
package com.norvovik.archivetools;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.List;

/**
 * A 7z coder that packs: from one input channel to one or more packed output channels.
 */
public interface Encoder {

	void setProperties(byte[] properties, long unpackSize) throws IOException;

	void encode2(ReadableByteChannel in, long unpackSize, List<? extends WritableByteChannel> outChannels,
			ArchiveFile.DataTransferCallback dataTransferCallback) throws IOException;
}
