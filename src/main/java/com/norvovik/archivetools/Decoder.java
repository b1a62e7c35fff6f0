/*
 * Callers set a coder's properties with setProperties2 and then call decode2, which reads the
 * packed channels and writes the unpacked bytes to out, reporting progress through the callback.
 */
package com.norvovik.archivetools;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.List;

/**
 * A 7z coder that unpacks: from one or more packed input channels to one output channel.
 */
public interface Decoder {

	void setProperties2(byte[] properties, long unpackSize) throws IOException;

	void decode2(List<? extends ReadableByteChannel> inChannels, List<Long> packedSizes,
			WritableByteChannel out, long unpackSize,
			ArchiveFile.DataTransferCallback dataTransferCallback) throws IOException;
}
