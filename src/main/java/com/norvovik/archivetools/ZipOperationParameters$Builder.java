package com.norvovik.archivetools;

import java.io.File;

/**
 * Builder for ZipOperationParameters.
 */
public class ZipOperationParameters$Builder
        extends PackingParameters.Builder {

    /**
     * The compression level to use when compressing. The default is 9.
     */
    int compressionLevel = 9;

    /**
     * Routes the base-typed build through buildParameters, which returns the concrete Zip type.
     */
    @Override
    public PackingParameters build() {
        return buildParameters();
    }

    /**
     * Creates a new builder with the existing settings.
     *
     * @param parameters the parameters to copy
     */
    ZipOperationParameters$Builder(PackingParameters parameters) {
        // compressionLevel is not taken from the given parameters, so it starts at 9.
        super(parameters);
    }

    /**
     * Creates a new builder with default settings.
     *
     * @param directory the file passed on to the base builder
     * @param maxMem    the maximum amount of memory to use, in bytes
     */
    public ZipOperationParameters$Builder(File directory, long maxMem) {
        super(directory, maxMem);
    }

    /**
     * Sets the compression level to use.
     *
     * @param compressionLevel the compression level
     * @return this for chaining
     */
    public ZipOperationParameters$Builder setCompressionLevel(int compressionLevel) {
        // The level is stored as given, with no range check here.
        this.compressionLevel = compressionLevel;
        return this;
    }

    public ZipOperationParameters buildParameters() {
        return new ZipOperationParameters(this);
    }
}
