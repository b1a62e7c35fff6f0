package com.norvovik.archivetools;

/**
 * Routes progress: the root's data goes to the data callback, the other coders' progress to the
 * stream callback.
 */
class SevenZipCoderChain$CallbackManager {
    private final ArchiveFile.DataTransferCallback dataCallback;

    private final ArchiveFile.StreamOperationsCallback streamCallback;

    // Number of non-root coders that have started so far
    private int started = 0;

    private final SevenZipCoderChain$Coder rootCoder;

    private final int totalCount;

    SevenZipCoderChain$CallbackManager(final ArchiveFile.DataTransferCallback dataCallback,
            final ArchiveFile.StreamOperationsCallback streamCallback,
            final SevenZipCoderChain$Coder rootCoder) {
        this.dataCallback = dataCallback;
        this.streamCallback = streamCallback;
        this.rootCoder = rootCoder;
        // Counts coders under the root, excluding the root itself.
        this.totalCount = countStreams(this.rootCoder) - 1;
    }

    private static int countStreams(final SevenZipCoderChain$Coder coder) {
        int result = 1;
        final int inputCount = coder.getProcessorCount();
        for (int index = 0; index < inputCount; index++) {
            final SevenZipCoderChain$DataProcessor input = coder.processors.get(index);
            if (input instanceof SevenZipCoderChain$Coder) {
                result += countStreams((SevenZipCoderChain$Coder) input);
            }
        }
        return result;
    }

    /**
     * Before the first non-root coder starts, onCount reports how many there are; each then
     * reports its size.
     */
    void onStart(final SevenZipCoderChain$Coder coder, final long size) {
        if (this.streamCallback != null && coder != this.rootCoder) {
            if (started == 0) {
                this.streamCallback.onCount(totalCount);
            }
            started++;
            this.streamCallback.onSize(size);
        }
    }

    void onEnd(final SevenZipCoderChain$Coder coder) {
        if (this.streamCallback != null
                && coder != this.rootCoder) {
            // Each non-root coder ends before the next one starts, so this fires once, after the
            // last.
            if (started == totalCount) {
                this.streamCallback.onStreamStart();
            }
        }
    }

    ArchiveFile.DataTransferCallback callbackFor(final SevenZipCoderChain$Coder coder) {
        return coder == this.rootCoder ? dataCallback : streamCallback;
    }

}
