/*
 * Holds an old-style archive comment block and turns its stored bytes into text. getComment
 * decodes the bytes directly when the method code is 48. Otherwise it runs them through
 * RarUnpacker into a buffer of unpackedSize bytes and decodes that output. unpackComment and
 * decode are static so that RarCommentSubBlockHeader can reuse them with its own charset and
 * sizes.
 */
package com.norvovik.archivetools;

import com.norvovik.archivetools.rar.InvalidRarDataException;
import com.norvovik.archivetools.rar.RarUnpacker;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class RarCommentBlockHeader extends RarBlockHeader implements RarBlockHeader.RarCommentContainer {

    private static final java.nio.charset.Charset charset = ArchiveFile.utf8Charset;

    int unpackedSize;
    /**
     * Passed to RarUnpacker as the pack version when the comment is not stored.
     */
    int unpackVersion;
    int compression;

    int checksum;
    ByteBuffer data;

    public RarCommentBlockHeader(int flags) {
        super(RarBlockHeader.Type.COMMENT_HEADER, flags);
    }

    @Override
    public String getComment() throws InvalidRarDataException {
        // 48 is the "storing" method: the comment is not compressed
        return compression == 48
                ? decode(data, charset)
                : unpackComment(data, unpackVersion, unpackedSize, charset);
    }

    /**
     * The caller must set unpackedSize to the exact output length, since it sizes both the output
     * channel and the amount the unpacker is asked to produce.
     */
    static String unpackComment(
            ByteBuffer data, int packVersion, int unpackedSize, Charset charset)
    throws InvalidRarDataException {
        // Rewinding means the unpacker sees the whole buffer from position 0, whatever earlier
        // reads did, so data.remaining() below equals the limit.
        data.rewind();
        ReadableByteArrayChannel input =
                new ReadableByteArrayChannel(data);
        WritableByteArrayChannel output =
                new WritableByteArrayChannel(unpackedSize);
        RarUnpacker unpacker = new RarUnpacker(packVersion, false);
        try {
            unpacker.unpack(input, data.remaining(), output, unpackedSize, null);
        } catch (IOException e) {
            // Invalid data from the unpacker is rethrown unchanged; any other IOException is
            // converted to an AssertionError instead of being declared.
            if (e instanceof InvalidRarDataException) {
                throw (InvalidRarDataException) e;
            }
            // IO exceptions can't happen with byte arrays unless it's EOF
            throw new AssertionError("IO exceptions can't happen with"  +
                    " byte arrays (unless it's EOF), but it happened: " + e);
        }
        // The unpacked bytes are wrapped fresh, so decoding starts at offset 0 of the output.
        return decode(
                ByteBuffer.wrap(output.toByteArray()), charset);
    }

    /**
     * Decodes the whole buffer up to its limit, leaving its position alone; malformed bytes are
     * replaced, not reported.
     */
    static String decode(ByteBuffer data, Charset charset) {
        return charset.decode((ByteBuffer) data.duplicate().rewind()).toString();
    }

}
