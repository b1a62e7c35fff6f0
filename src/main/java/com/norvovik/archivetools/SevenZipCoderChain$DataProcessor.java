package com.norvovik.archivetools;

import java.io.IOException;

/**
 * A node in a coder tree: either a Coder or a StreamReference to a packed stream.
 */
interface SevenZipCoderChain$DataProcessor {
    void decode(final SevenZipCoderChain$CodingResources resources,
            final long bytesToDecode,
            final SevenZipCoderChain$CallbackManager callbackManager) throws IOException;

    void encode(SevenZipCoderChain$CodingResources resources, SevenZipCoderChain$CallbackManager callbackManager);

}
