package com.norvovik.archivetools;

/**
 * 7-Zip specific packing parameters.
 */
public class SevenZipPackingParameters extends PackingParameters {

    final int dictionarySize;

    final boolean solid;

    SevenZipPackingParameters(SevenZipPackingParameters$Builder builder) {
        super(builder);

        this.dictionarySize = builder.dictionarySize;
        this.solid = builder.solid;
    }

}
