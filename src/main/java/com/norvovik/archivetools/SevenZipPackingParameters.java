/*
 * Adds a dictionary size and a solid flag to the general packing parameters. The Builder derives
 * the allowed dictionary sizes from the available memory and defaults to the largest. Setters can
 * override either value, and build returns this subtype.
 */
package com.norvovik.archivetools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 7-Zip specific packing parameters.
 */
public class SevenZipPackingParameters extends PackingParameters {

    final int dictionarySize;

    final boolean solid;

    SevenZipPackingParameters(SevenZipPackingParameters.Builder builder) {
        super(builder);

        this.dictionarySize = builder.dictionarySize;
        this.solid = builder.solid;
    }

    /**
     * Builder for 7-Zip specific archive packing parameters, with a dictionary size and optional
     * solid property.
     */
    public static class Builder extends PackingParameters.Builder {

        final private List dictionarySizes;

        int dictionarySize;

        boolean solid = false;

        @Override
        public PackingParameters build() {
            // Delegates so that callers holding the general builder type still receive a
            // SevenZipPackingParameters.
            return buildSevenZip();
        }

        Builder(PackingParameters params) {
            super(params);

            // availableMemory is the inherited value set by super(params), so the size list
            // matches the copied parameters.
            this.dictionarySizes = computeDictionarySizes(availableMemory);
            this.dictionarySize = ((Integer) dictionarySizes.get(dictionarySizes.size() - 1)).intValue();
        }

        /**
         * Creates a builder whose dictionary size defaults to the largest size allowed by the
         * available memory.
         */
        public Builder(File file, long availableMemory) {
            super(file, availableMemory);

            this.dictionarySizes = computeDictionarySizes(availableMemory);
            this.dictionarySize = ((Integer) dictionarySizes.get(dictionarySizes.size() - 1)).intValue();
        }

        private static List computeDictionarySizes(long availableMemory) {
            // Target 3/4 of available memory at most, but only in blocks of 8 MB.
            long memory = availableMemory / 1024 / 1024;

            long blocks = 0;
            // Rounds the megabyte count down to a multiple of 8 strictly below it: 100 MB gives
            // 96, 16 MB gives 8, and 8 MB or less gives 0.
            while (blocks + 8 < memory) {
                blocks += 8;
            }
            // Example for 96: 72 MB is 75497472 bytes, and dividing by 14 gives 5392676, so the
            // largest listed size becomes 4194304.
            long dictSizeMax = (blocks * 3 / 4) * 1024 * 1024 / 14;

            List dictSizes = new ArrayList();
            int dictSize = 4096;
            // 4096 is always added, even when dictSizeMax is smaller, so the list is never empty
            // and the constructors' last-element lookup always succeeds.
            dictSizes.add(Integer.valueOf(dictSize));
            // There are at most 15 doublings, which caps the list at 4096 << 15, that is 128 MiB.
            for (int i = 12; i < 16 + 11; i++) {
                if ((dictSize << 1) > dictSizeMax) {
                    break;
                }

                dictSize <<= 1;
                dictSizes.add(Integer.valueOf(dictSize));
            }

            return dictSizes;
        }

        /**
         * Sets the dictionary size.
         */
        public Builder setDictionarySize(int dictionarySize) {
            // The value is not checked against getDictionarySizes.
            this.dictionarySize = dictionarySize;

            return this;
        }

        /**
         * Sets whether to create a solid archive or not. Defaults to false.
         */
        public Builder setSolid(boolean solid) {
            this.solid = solid;

            return this;
        }

        /**
         * Creates a {@link SevenZipPackingParameters} object with the specified parameters.
         */
        public SevenZipPackingParameters buildSevenZip() {
            return new SevenZipPackingParameters(this);
        }

        public List getDictionarySizes() {
            return dictionarySizes;
        }

    }
}
