package com.norvovik.archivetools;

/**
 * Stands for slot index of coder as a packed stream; its channel and size are kept in
 * CodingResources under this reference.
 */
class SevenZipCoderChain$StreamReference implements SevenZipCoderChain$DataProcessor {
    final SevenZipCoderChain$Coder coder;
    final int index;

    SevenZipCoderChain$StreamReference(final SevenZipCoderChain$Coder coder, final int index) {
        this.coder = coder;
        this.index = index;
    }

    @Override
    public void decode(final SevenZipCoderChain$CodingResources resources,
            final long bytesToDecode,
            final SevenZipCoderChain$CallbackManager callbackManager) {
        // Input placeholder
    }

    @Override
    public void encode(final SevenZipCoderChain$CodingResources resources,
            final SevenZipCoderChain$CallbackManager callbackManager) {
        // Output placeholder
    }

}
