package com.norvovik.archivetools;

/**
 * Immutable parameters for operations on 7-Zip archives.
 * The Builder creates an instance.
 */
public class SevenZipOperationParameters extends PackingParameters {

    /**
     * The dictionary size to use, in bytes.
     */
    final int dictionarySize;

    /**
     * Whether to compress in 'solid mode'. Default is false.
     */
    final boolean solid;

    /**
     * Both values are read once here, so later builder changes leave this instance unchanged.
     */
    SevenZipOperationParameters(SevenZipOperationParameters$Builder builder) {
        super(builder);
        this.dictionarySize = builder.dictionarySize;
        this.solid = builder.solid;
    }
}
