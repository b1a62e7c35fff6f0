package com.norvovik.archivetools;

import java.io.File;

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
    ZipOperationParameters(Builder builder) {
        super(builder);
        this.compressionLevel = builder.compressionLevel;
    }

    /**
     * Builder for ZipOperationParameters.
     */
    public static class Builder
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
        Builder(PackingParameters parameters) {
            // compressionLevel is not taken from the given parameters, so it starts at 9.
            super(parameters);
        }

        /**
         * Creates a new builder with default settings.
         *
         * @param directory the file passed on to the base builder
         * @param maxMem    the maximum amount of memory to use, in bytes
         */
        public Builder(File directory, long maxMem) {
            super(directory, maxMem);
        }

        /**
         * Sets the compression level to use.
         *
         * @param compressionLevel the compression level
         * @return this for chaining
         */
        public Builder setCompressionLevel(int compressionLevel) {
            // The level is stored as given, with no range check here.
            this.compressionLevel = compressionLevel;
            return this;
        }

        public ZipOperationParameters buildParameters() {
            return new ZipOperationParameters(this);
        }
    }
}
