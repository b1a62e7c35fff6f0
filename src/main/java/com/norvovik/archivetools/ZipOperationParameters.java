package com.norvovik.archivetools;

/**
 * Immutable parameters for operations on Zip archives.
 * The Builder creates an instance.
 */
public class ZipOperationParameters extends PackingParameters {

    /**
     * The compression level to use when compressing.
     */
    final int compressionLevel;

    /**
     * The level is read once, so later builder changes leave this instance unchanged.
     */
    ZipOperationParameters(ZipOperationParameters$Builder builder) {
        super(builder);
        this.compressionLevel = builder.compressionLevel;
    }
}
