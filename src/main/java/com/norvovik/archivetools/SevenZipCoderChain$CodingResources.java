package com.norvovik.archivetools;

import java.io.File;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-run channels and sizes keyed by data processor, by identity. A pipe stored under a processor
 * holds that processor's data: written by its producer, read by its consumer.
 */
class SevenZipCoderChain$CodingResources {

    private final Map<SevenZipCoderChain$DataProcessor, BufferedPipe> pipes = new HashMap<SevenZipCoderChain$DataProcessor, BufferedPipe>();
    
    private final Map<Object, Long> sizes = new HashMap<Object, Long>();

    private final Map<SevenZipCoderChain$DataProcessor, ReadableByteChannel> inputs = new HashMap<SevenZipCoderChain$DataProcessor, ReadableByteChannel>();

    private final Map<SevenZipCoderChain$DataProcessor, WritableByteChannel> outputs = new HashMap<SevenZipCoderChain$DataProcessor, WritableByteChannel>();

	private final File tempDir;

    SevenZipCoderChain$CodingResources(final File tempDir, final Map<Object, Long> sizes) {
        this.tempDir = tempDir;
        if (sizes != null) {
            this.sizes.putAll(sizes);
        }
    }

    public void setInput(final SevenZipCoderChain$DataProcessor stream, final ReadableByteChannel input) {
        inputs.put(stream, input);
    }

    public void setOutput(final SevenZipCoderChain$DataProcessor stream,
            final WritableByteChannel output) {
        outputs.put(stream, output);
    }

    public WritableByteChannel openOutput(final SevenZipCoderChain$DataProcessor stream, final long byteCountHint) {
        // A preset output is handed out once; later calls for the same key get a temporary pipe.
        WritableByteChannel result = outputs.remove(stream);
        if (result == null) {
            final File tempFile = ArchiveFile.createTempFile(tempDir);
            final BufferedPipe pipe = new BufferedPipe(byteCountHint, tempFile);
            pipes.put(stream, pipe);
            result = pipe.getSink();
        }
        return result;
    }

    public void recordSize(final SevenZipCoderChain$DataProcessor stream) {
        final BufferedPipe pipe = pipes.get(stream);
        if (pipe != null) {
            sizes.put(stream, pipe.getBytesWritten());
        }
    }

    /**
     * A pipe takes precedence over a preset input.
     */
    public ReadableByteChannel openInput(final SevenZipCoderChain$DataProcessor stream) {
        final BufferedPipe pipe = pipes.get(stream);
        if (pipe != null) {
            return pipe.getSource();
        }
        return inputs.get(stream);
    }

    public void closePipe(final SevenZipCoderChain$DataProcessor stream) {
        final BufferedPipe pipe = pipes.get(stream);
        // Unread pipes stay open for closeAll or for a later read.
        if (pipe != null && pipe.isReadStarted()) {
            pipe.close();
            pipes.remove(stream);
        }
    }

    public void closeAll() {
        for (final BufferedPipe pipe : pipes.values()) {
            pipe.close();
        }
    }

    public long getSize(final SevenZipCoderChain$DataProcessor stream) {
        // Unboxing throws NullPointerException for a stream whose size was never given or
        // recorded.
        return sizes.get(stream);
    }

}
