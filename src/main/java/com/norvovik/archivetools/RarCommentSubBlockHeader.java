/*
 * Comment stored in a new-style sub-block. It is decoded as UTF-16LE when bit 0 of the extra flags
 * is set, and with ArchiveFile.utf8Charset otherwise.
 */
package com.norvovik.archivetools;

import com.norvovik.archivetools.rar.InvalidRarDataException;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

class RarCommentSubBlockHeader extends RarDataBlockHeader implements RarBlockHeader.RarCommentContainer {

    ByteBuffer data;

    private final boolean unicode;

    RarCommentSubBlockHeader(
            int flags, int flags2, long dataStart, long position, int extraFlags) {
        super(RarBlockHeader.Type.NEW_SUBBLOCK_HEADER,
                flags, flags2, dataStart, position);
        unicode = (extraFlags & 0x1) != 0;
    }

    @Override
    public String getComment() throws InvalidRarDataException {
        Charset charset = unicode
                ? Charset.forName("UTF-16LE")
                : ArchiveFile.utf8Charset;
        // Stored comments are decoded as-is. Packed comments with an unpacked size above
        // Integer.MAX_VALUE give null, because the unpack buffer is int-sized. All others are
        // unpacked using this header's version.
        return compression == RarHeader.Compression.STORING
                ? RarCommentBlockHeader.decode(data, charset)
                : unpackedSize > Integer.MAX_VALUE
                        ? null
                        : RarCommentBlockHeader.unpackComment(
                        data, version, (int) unpackedSize, charset);
    }

}
