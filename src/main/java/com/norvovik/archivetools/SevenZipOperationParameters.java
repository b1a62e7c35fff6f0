package com.norvovik.archivetools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
    SevenZipOperationParameters(Builder builder) {
        super(builder);
        this.dictionarySize = builder.dictionarySize;
        this.solid = builder.solid;
    }

    /**
     * Builder for SevenZipOperationParameters.
     */
    public static class Builder
            extends PackingParameters.Builder {

        /**
         * Whether to compress in 'solid mode'. Default is false.
         */
        boolean solid = false;
        /**
         * The possible dictionary sizes (powers of 2, starting at 4096 bytes)
         * for the memory available.
         */
        private final List<Integer> bufferSizes;
        /**
         * The dictionary size, in bytes. By default the largest of the
         * possible sizes.
         */
        int dictionarySize;

        /**
         * Routes the base-typed build through buildParameters, which returns the concrete 7-Zip type.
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
            super(parameters);
            // Sizes come from the base builder's maxMemory, and the dictionary resets to the largest
            // size whatever the copied parameters held.
            this.bufferSizes = computeBufferSizes(availableMemory);
            this.dictionarySize = bufferSizes.get(bufferSizes.size() - 1);
        }

        /**
         * Creates a new builder with default settings.
         *
         * @param directory the file passed on to the base builder
         * @param maxMem    the maximum amount of memory to use, in bytes
         */
        public Builder(File directory, long maxMem) {
            super(directory, maxMem);
            this.bufferSizes = computeBufferSizes(maxMem);
            this.dictionarySize = bufferSizes.get(bufferSizes.size() - 1);
        }

        /**
         * Computes the buffer sizes for the given total memory amount.
         *
         * @param maxMem the maximum memory available to use
         * @return the buffer sizes to use, in bytes
         */
        private static List<Integer> computeBufferSizes(long maxMem) {
            // the available memory in MB, rounded down
            long mb = maxMem / 1024 / 1024;

            // largest multiple of 8 MB below the available memory
            int blocks8Mb = 0;
            // Stops at the largest multiple of 8 strictly below mb, or 0 when mb is 8 or less; 64 MB
            // gives 56, 65 gives 64.
            while (blocks8Mb + 8 < mb) {
                blocks8Mb += 8;
            }

            // three quarters of that memory, in bytes, divided by 14
            long max = (long) blocks8Mb * 3 / 4 * 1024 * 1024 / 14L;

            // With 64 MB: 56 * 3 / 4 = 42 MB, divided by 14 gives a 3 MiB max, so the list runs from
            // 4096 to 2 MiB (ten entries).
            List<Integer> sizes = new ArrayList<Integer>();
            int size = 4096;
            // add the minimum size to get started
            sizes.add(size);
            // keep doubling while the next size still fits
            for (int bit = 12; bit < 27; bit++) {
                // At most 15 doublings, so the largest size is 128 MiB (2^27) and the shift stays
                // within int.
                if ((size << 1) <= max) {
                    size = (size << 1);
                    sizes.add(size);
                } else {
                    break;
                }
            }

            // Never empty, since 4096 is present even when max is below it, so get(size - 1) in the
            // constructors always finds an element.
            return sizes;
        }

        /**
         * Sets the dictionary size to use.
         *
         * @param size the dictionary size in bytes
         * @return this for chaining
         */
        public Builder setDictionarySize(int size) {
            this.dictionarySize = size;
            return this;
        }

        /**
         * Sets whether to compress in 'solid mode'. The default is false.
         *
         * @param solid true to compress in 'solid mode'; false not to
         * @return this for chaining
         */
        public Builder setSolid(boolean solid) {
            this.solid = solid;
            return this;
        }

        public SevenZipOperationParameters buildParameters() {
            return new SevenZipOperationParameters(this);
        }

        /**
         * Returns the dictionary sizes that fit the memory limit.
         *
         * @return the selectable sizes
         */
        public List<Integer> getBufferSizes() {
            // Returns the builder's own list, in ascending order.
            return bufferSizes;
        }
    }
}
