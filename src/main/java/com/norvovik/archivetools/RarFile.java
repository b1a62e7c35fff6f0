/*
 * Reads a RAR archive's block headers into a list of item headers and extracts items, either
 * through a native unpacker or through a Java unpacker that replays solid streams. open checks the
 * leading signature and reads the main header. If headers are encrypted it asks for a password,
 * then calls readHeader repeatedly until the end-of-archive block or the end of the channel,
 * keeping file blocks and the last comment found. Each readHeader call decodes one block, checks
 * its sizes and CRC, and seeks past the block's data, so the next call starts at the next block.
 * Extraction handles requested headers in archive order, because in a solid archive every earlier
 * item must pass through the same unpacker. Writing is never supported.
 */
package com.norvovik.archivetools;

import com.norvovik.archivetools.UnsupportedRarFormatException.RarFeature;
import com.norvovik.archivetools.rar.InvalidRarDataException;
import com.norvovik.archivetools.rar.RarUnpacker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Represents a RAR archive file.
 */
public class RarFile extends ArchiveFile {

    /**
     * Compared against exactly the first signature.length bytes of the file; a mismatch makes the
     * archive invalid unless the older prefix below matches.
     */
    private static final byte[] signature = new byte[] {0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00};
    /**
     * Matched only against a prefix of the bytes already read for the current signature, so an
     * older archive is reported as an unsupported format rather than as invalid data.
     */
    private static final byte[] oldSignature = new byte[] {0x52, 0x45, 0x7e, 0x5e};

    /**
     * Decodes item names whose UNICODE flag is clear, so such names depend on the JVM's platform
     * charset.
     */
    private static final Charset defaultCharset = Charset.defaultCharset();
    /**
     * Shared by all instances: unpack reads it to choose the native or the Java path, and
     * requestPassword reads it to decide whether long item passwords are accepted.
     */
    private static boolean useNativeUnpacker = true;

    /**
     * Unmodifiable view in archive order; positions from indexOf in this list drive the
     * solid-order logic in unpack and unpackItems.
     */
    private final List headers;
    private final boolean volume;
    private final boolean locked;
    private final boolean solid;
    private final boolean av;
    private final boolean protectRecord;
    private final boolean encrypted;
    /**
     * Copied from the end block's archiveSize field, which readHeader fills only when that block
     * has the DATA_CRC flag; -1 when no end block was read.
     */
    private final long dataCrc;
    /**
     * -1 when parsing reached the end of the channel without meeting an end-of-archive block.
     */
    private final int volumeNumber;
    /**
     * Either the comment nested in the main header or the last comment sub-block met later; null
     * makes supportsComments return false.
     */
    private final RarBlockHeader.RarCommentContainer comment;
    /**
     * Sum of all packed sizes, or -1 once any item reports Long.MAX_VALUE as its packed size.
     */
    private final long totalPackedSize;

    /**
     * {@inheritDoc}
     */
    @Override
    ArchiveFile packInto(FileChannel in, FileChannel out, File file, PackingParameters params) {
        // Always ends in UnsupportedOperationException, because createWritableArchive never builds
        // an archive.
        return createWritableArchive(in, out, file, params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean unpackEntry(ItemHeader header, FileChannel out, File file,
            UnpackingCallback callback, StreamOperationsCallback streamOps)
            throws UnsupportedRarFormatException, FileNotFoundException {
        // Narrows to the RarHeader overload; a header of any other ItemHeader type fails with
        // ClassCastException.
        return unpackEntry((RarHeader) header, out, file, callback, streamOps);
    }

    /**
     * Controls whether native code is used to unpack archive items,
     * or if a Java-based code is always used.
     * @param value If <code>true</code>, native code is used to unpack archive items; otherwise
     * Java code is used.
     */
    public static void setUseNativeUnpacker(boolean value) {
        // The lock is on ArchiveFile.class, not RarFile.class, so it is shared with any other code
        // that locks on the base class.
        synchronized (ArchiveFile.class) {
            useNativeUnpacker = value;
        }
    }

    /**
     * Called only from open, after all headers are parsed; archive-wide flags come from the main
     * header's flags4 set.
     */
    private RarFile(File file, List headers, RarMainBlockHeader mainHeader,
            RarEndOfArchiveBlockHeader endHeader, RarBlockHeader.RarCommentContainer comment) {
        super(file, headers);

        // Callers get an unmodifiable view, while the superclass receives the list object itself.
        this.headers = Collections.unmodifiableList(headers);

        this.volume = mainHeader.flags4.contains(RarMainBlockHeader.Flag.VOLUME);
        this.locked = mainHeader.flags4.contains(RarMainBlockHeader.Flag.LOCK);
        this.solid = mainHeader.flags4.contains(RarMainBlockHeader.Flag.SOLID);
        this.av = mainHeader.flags4.contains(RarMainBlockHeader.Flag.AV);
        this.protectRecord = mainHeader.flags4.contains(RarMainBlockHeader.Flag.PROTECT_RECORD);
        this.encrypted = mainHeader.flags4.contains(RarMainBlockHeader.Flag.ENCRYPTED);

        // endHeader is null when the header loop ran to the end of the channel.
        if (endHeader != null) {
            this.dataCrc = endHeader.archiveSize;
            this.volumeNumber = endHeader.volumeNumber;
        } else {
            this.dataCrc = -1;
            this.volumeNumber = -1;
        }

        this.comment = comment;

        // Example: packed sizes 100 and 250 give 350, while 100 and Long.MAX_VALUE give -1, and
        // the loop stops at the first such header.
        long totalPackedSize = 0;
        for (RarHeader header : (List<RarHeader>) headers) {
            if (header.packedSize == Long.MAX_VALUE) {
                totalPackedSize = -1;
                break;
            }
            totalPackedSize += header.packedSize;
        }
        this.totalPackedSize = totalPackedSize;
    }

    /**
     * Attempts to parse the data at the specified file as a RAR archive.
     * @param file The RAR file.
     * @param callback An object that can be used to get the password for encrypted archives. If
     * the archive is not encrypted, this parameter can be <code>null</code>.
     * @return An Object representing the archive structure if the data could be parsed
     * as a RAR archive; <code>null</code> if the password request is cancelled.
     * @throws InvalidArchiveException If the archive data is invalid
     * @throws IOException If there is a general I/O problem with the file
     */
    public static RarFile open(File file, PasswordCallback callback) throws IOException {
        // Closed in the finally block by closeQuietly on every exit, including both null returns.
        FileInputStream fis = null;
        List headers = new ArrayList();
        try {
            fis = new FileInputStream(file);

            FileChannel ch = fis.getChannel();

            // read signature
            ByteBuffer buf = ByteBuffer.allocate(signature.length);
            // Reads exactly as many bytes as the current signature has, so buf.array() can be
            // compared whole.
            readFully(ch, buf);

            if (!Arrays.equals(buf.array(), signature)) {
                // verify whether it's an ancient RAR file
                byte[] oldSignature = new byte[RarFile.oldSignature.length];
                // Only the first four bytes read are compared for the older format.
                System.arraycopy(buf.array(), buf.arrayOffset(), oldSignature, 0,
                        oldSignature.length);

                if (Arrays.equals(oldSignature, RarFile.oldSignature)) {
                    throw new UnsupportedRarFormatException(RarFeature.OLD_ARCHIVE);
                }
                throw new InvalidArchiveException("RAR signature not found");
            }

            // parse main header
            long headerStartPosition = ch.position();

            // The main header is read without a password: it is never decrypted here, and its
            // ENCRYPTED flag decides whether later headers need one.
            RarBlockHeader header = readHeader(ch, null);
            if (!(header instanceof RarMainBlockHeader)) {
                throw new InvalidArchiveStructureDataException(
                        "First header is not a main header", headerStartPosition);
            }

            RarMainBlockHeader mainHeader = (RarMainBlockHeader) header;

            char[] password = null;
            if (mainHeader.flags4.contains(RarMainBlockHeader.Flag.ENCRYPTED)) {
                // A null header means the password is for the archive headers; if the user
                // cancels, requestPassword interrupts the thread and returns null, so open returns
                // null.
                password = requestPassword(callback, null);
                if (password == null) {
                    return null;
                }
            }

            RarBlockHeader.RarCommentContainer comment = mainHeader.comment;
            RarEndOfArchiveBlockHeader endHeader = null;

            // read headers
            while (ch.position() < ch.size()) {
                // Cancellation is checked between headers; a cancelled password prompt later in
                // extraction sets this same flag.
                if (Thread.currentThread().isInterrupted()) {
                    // cancelled
                    return null;
                }

                // Each call leaves the channel just past the block and its data, which is what
                // moves this loop forward.
                header = readHeader(ch, password);

                if (header instanceof RarFileBlockHeader) {
                    // archive item header
                    headers.add(new RarHeader((RarFileBlockHeader) header));
                } else if (header instanceof RarEndOfArchiveBlockHeader) {
                    endHeader = (RarEndOfArchiveBlockHeader) header;
                    break;
                } else if (header instanceof RarCommentSubBlockHeader) {
                    // Replaces any comment from the main header; if several comment sub-blocks
                    // appear, the last one wins.
                    comment = (RarCommentSubBlockHeader) header;
                }
            }

            return new RarFile(file, headers, mainHeader, endHeader, comment);
        } finally {
            closeQuietly(fis);
        }
    }

    /**
     * Reads one block from the channel's current position and leaves the channel after the block's
     * data. With a password, an 8-byte salt comes before each header and a fresh decrypting
     * channel is built for that header. Returns a typed header object for the caller to dispatch
     * on.
     */
    private static RarBlockHeader readHeader(FileChannel ch, char[] password)
            throws IOException {
        RarDecryptionChannel input;

        if (password != null) {
            // read salt
            ByteBuffer saltBuf = ByteBuffer.allocate(8);
            readFully(ch, saltBuf);

            input = new RarDecryptionChannel(ch, password, saltBuf.array());
        } else {
            input = new RarDecryptionChannel(ch);
        }

        // start of the header
        long headerStartPosition = ch.position();

        // The start position is taken after the salt, so stored positions and seek targets point
        // at the header bytes. The 1000-byte buffer fits most headers and is grown below when
        // needed; limiting it to 7 first reads only the shared prefix: 2-byte CRC, type, 2-byte
        // flags, 2-byte size.
        ByteBuffer buf = ByteBuffer.allocate(1000).order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buf).clear().limit(7);

        readFully(input, buf);

        // Masks turn signed little-endian reads into unsigned values; for example bytes 0xFE 0xFF
        // give 65534, not -2.
        int headerCrc = buf.getShort() & 0xffff;
        RarBlockHeader.Type type = RarBlockHeader.Type.fromCode(buf.get() & 0xff);
        int flags = buf.getShort() & 0xffff;
        int headerSize = buf.getShort() & 0xffff;

        int size = headerSize;
        // Encrypted file and sub-block headers are read rounded up to the decrypting channel's
        // block size, so size can exceed headerSize; the CRC still covers only headerSize bytes.
        if (type == RarBlockHeader.Type.FILE_HEADER
                || type == RarBlockHeader.Type.NEW_SUBBLOCK_HEADER) {
            if (password != null) {
                size = (int) RarDecryptionChannel.alignToBlock(headerSize);
            }
        }

        // getTotalSize(flags) gives the length of the fixed fields for this type and flags, and 7
        // adds the prefix; for example, if it returns 25, any block whose size is below 32 is
        // rejected before field reads could run past the header.
        int minSize = type.getTotalSize(flags) + 7;
        if (minSize > size) {
            throw new InvalidArchiveException("Header with type " + type
                    + " is too short, expected " + minSize + " but was " + size);
        }

        // rewind and put copy the 7 prefix bytes and leave the new buffer at position 7, so the
        // next readFully continues right after them.
        if (size > buf.capacity()) {
            ByteBuffer newBuf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) buf).rewind();
            newBuf.put(buf);
            buf = newBuf;
        }

        ((Buffer) buf).limit(size);
        // Reads the remaining size minus 7 bytes; moving the position back to 7 starts parsing at
        // the type-specific fields.
        readFully(input, buf);
        ((Buffer) buf).position(7);

        RarBlockHeader headerObj;
        switch (type) {
        case MAIN_HEADER:
            // The following volume check uses an absolute getInt two bytes past the prefix, which
            // leaves the buffer position unchanged.
            headerObj = new RarMainBlockHeader(size, flags);
            ((RarMainBlockHeader) headerObj).volume = (buf.getInt(buf.position() + 2) != 0);
            // The nested comment header starts right after the main header's fixed fields. Slicing
            // makes offsets in readCommentHeader start at the comment, while the reported position
            // adds the current buffer offset to the header's start.
            if (((RarMainBlockHeader) headerObj).flags4.contains(RarMainBlockHeader.Flag.COMMENT)) {
                ((Buffer) buf).position(RarBlockHeader.Type.MAIN_HEADER.getSize() + 7);
                ByteBuffer commentBuf = buf.slice().order(ByteOrder.LITTLE_ENDIAN);
                ((RarMainBlockHeader) headerObj).comment = readCommentHeader(commentBuf,
                        headerStartPosition + buf.position());
            }
            break;
        case END_OF_ARCHIVE_HEADER:
            RarEndOfArchiveBlockHeader endHeader = new RarEndOfArchiveBlockHeader(size, flags);
            headerObj = endHeader;
            // Each optional field is present only when its flag is set, and they are read in this
            // order; with only VOLUME_NUMBER set, the short is read right after the prefix.
            if (endHeader.flags3.contains(RarEndOfArchiveBlockHeader.Flag.DATA_CRC)) {
                endHeader.archiveSize = buf.getInt() & 0xffffffffL;
            }
            if (endHeader.flags3.contains(RarEndOfArchiveBlockHeader.Flag.VOLUME_NUMBER)) {
                endHeader.volumeNumber = buf.getShort() & 0xffff;
            }
            break;
        case FILE_HEADER:
        case NEW_SUBBLOCK_HEADER:
            // Fixed fields are read in their on-disk order; swapping any read shifts every later
            // field.
            long packedSize = buf.getInt() & 0xffffffffL;
            long unpackedSize = buf.getInt() & 0xffffffffL;
            RarHeader.Os hostOs = RarHeader.Os.fromCode(buf.get() & 0xff);
            long crc = buf.getInt() & 0xffffffffL;
            int modificationTime = buf.getInt();
            int unpackVersion = buf.get() & 0xff;
            RarHeader.Compression compression = RarHeader.Compression.fromCode(buf.get() & 0xff);
            int nameSize = buf.getShort() & 0xffff;
            int attributes = buf.getInt();

            // With LARGE, the high 32 bits follow the attributes; for example low 0x00000010 and
            // high 0x00000001 give 0x100000010. Without it, an unpacked size of 0xffffffff becomes
            // -1.
            if (RarDataBlockHeader.Flag.LARGE.isSet(flags)) {
                packedSize |= ((buf.getInt() & 0xffffffffL) << 32);
                unpackedSize |= ((buf.getInt() & 0xffffffffL) << 32);
            } else {
                if (unpackedSize == 0xffffffffL) {
                    unpackedSize = -1;
                }
            }

            // size - minSize is the space left after the fixed fields, so a name that cannot fit
            // is rejected before slicing.
            if (size - minSize < nameSize) {
                throw new InvalidArchiveStructureDataException(
                        "Name size is longer than remaining header size",
                        headerStartPosition + buf.position());
            }

            // The slice starts at the name while buf jumps past it, so the salt and time fields
            // are read after the name.
            ByteBuffer nameBuf = buf.slice();

            // skip past the name
            ((Buffer) buf).position(buf.position() + nameSize);
            ((Buffer) nameBuf).limit(nameSize).position(0);

            String name;
            // A Unicode name field may hold plain bytes, a zero byte, then encoded data;
            // decodeUnicodeName starts at zeroIndex + 1 and copies from the plain part by index.
            // Without a zero, the whole field is decoded with utf8Charset.
            if (RarDataBlockHeader.Flag.UNICODE.isSet(flags)) {
                // read name as unicode
                int zeroIndex = -1;
                for (; nameBuf.hasRemaining(); ) {
                    if (nameBuf.get() == 0) {
                        zeroIndex = nameBuf.position() - 1;
                        break;
                    }
                }
                ((Buffer) nameBuf).rewind();
                if (zeroIndex != -1) {
                    // name has an encoded unicode part after the zero byte
                    name = decodeUnicodeName(nameBuf, zeroIndex + 1);
                } else {
                    // name has no separate unicode part
                    name = utf8Charset.decode(nameBuf).toString();
                }
            } else {
                name = defaultCharset.decode(nameBuf).toString();
            }

            RarDataBlockHeader dataHeader;
            if (type == RarBlockHeader.Type.FILE_HEADER) {
                RarFileBlockHeader fileBlockHeader = new RarFileBlockHeader(size, flags,
                        headerStartPosition, headerStartPosition + size);
                fileBlockHeader.name = name;
                fileBlockHeader.attributes = attributes;

                dataHeader = fileBlockHeader;
            } else {
                RarDataBlockHeader.SubBlockType subBlockType =
                        RarDataBlockHeader.SubBlockType.fromMarker(name);
                // An unknown sub-block marker makes the block's data get skipped using packedSize,
                // and a generic header is returned without reading any further fields.
                if (subBlockType == null) {
                    // unknown sub-block type: skip its data
                    input.seek(headerStartPosition + size + packedSize);
                    headerObj = new RarUnknownBlockHeader(size, flags);
                    break;
                }

                switch (subBlockType) {
                case COMMENT:
                    dataHeader = new RarCommentSubBlockHeader(size, flags,
                            headerStartPosition, headerStartPosition + size, attributes);
                    break;
                default:
                    // fromMarker results other than COMMENT reach this error, because no other
                    // sub-block type is handled.
                    throw new AssertionError("Unhandled subblock type: " + subBlockType);
                }
            }
            headerObj = dataHeader;

            dataHeader.packedSize = packedSize;
            dataHeader.unpackedSize = unpackedSize;
            dataHeader.hostOs = hostOs;
            dataHeader.crc = crc;
            // Starts from the DOS timestamp; an EXTTIME field below may replace it.
            dataHeader.modificationTime = Time.ofDosDate(modificationTime);
            dataHeader.version = unpackVersion;
            dataHeader.compression = compression;

            // The 8-byte salt sits after the name and before any time field; it is kept for
            // decrypting this item's data.
            if (dataHeader.flags2.contains(RarDataBlockHeader.Flag.SALT)) {
                dataHeader.salt = new byte[8];
                buf.get(dataHeader.salt);
            }

            // The 16-bit mode word holds four 4-bit fields, highest first, for modification,
            // creation, access and archive time. Bit 0x8 marks a time as present, bit 0x4 is
            // passed to Time as refined, and the low two bits count extra bytes. Only modification
            // reuses the DOS value; the others read their own 4-byte value first.
            if (dataHeader.flags2.contains(RarDataBlockHeader.Flag.EXTTIME)) {
                // parse additional time field
                Time[] times = new Time[4];
                try {
                    int value = buf.getShort();
                    for (int i = 0; i < times.length; i++) {
                        // mode still holds higher nibbles, but only masked bits are tested; for
                        // value 0x8000, i = 0 gives 0x8 (present, no extra bytes) and i = 1 gives
                        // 0x80, whose 0x8 bit is clear.
                        int mode = value >>> ((3 - i) * 4);
                        if ((mode & 0x8) != 0) {
                            int modTime;
                            if (i == 0) {
                                modTime = modificationTime;
                            } else {
                                modTime = buf.getInt();
                            }

                            int extraBytes = mode & 0x3;
                            boolean refined = (mode & 0x4) != 0;

                            int refinement = 0;
                            for (int j = 0; j < extraBytes; j++) {
                                int n = buf.get() & 0xff;
                                // Extra bytes fill the upper end of a 24-bit refinement: with one
                                // byte it lands in bits 16-23; with three they land in bits 0-7,
                                // 8-15 and 16-23.
                                refinement |= (n << (8 * (3 + j - extraBytes)));
                            }

                            times[i] = Time.ofDosTimeRefined(modTime, refined, refinement);
                        }
                    }
                } catch (BufferUnderflowException e) {
                    // buf is limited to the header size, so running out of bytes while reading the
                    // time fields is reported as invalid archive data.
                    throw new InvalidArchiveException("Unexpected end of header while trying to "
                            + "read time", e);
                }

                // Modification time is replaced only when present, while the other three are set
                // to null when absent.
                if (times[0] != null) {
                    dataHeader.modificationTime = times[0];
                }
                dataHeader.creationTime = times[1];
                dataHeader.accessTime = times[2];
                dataHeader.archiveTime = times[3];
            }

            if (dataHeader.flags2.contains(RarDataBlockHeader.Flag.COMMENT)) {
                ((Buffer) buf).limit(buf.position());
            }

            // Checked only after all fields are parsed, so a header with a bad CRC still fails
            // before its comment data is loaded or any seek happens.
            verifyHeaderCrc(buf, headerCrc, headerSize, headerStartPosition);

            if (type == RarBlockHeader.Type.NEW_SUBBLOCK_HEADER) {
                RarDataBlockHeader.SubBlockType subBlockType =
                        RarDataBlockHeader.SubBlockType.fromMarker(name);

                // Comment data is loaded at once only when its size fits an int, and it must not
                // exceed the bytes left in the file, which caps the allocation at the file's size.
                if (subBlockType == RarDataBlockHeader.SubBlockType.COMMENT &&
                        dataHeader.packedSize <= Integer.MAX_VALUE) {
                    RarCommentSubBlockHeader commentHeader = (RarCommentSubBlockHeader) headerObj;

                    long remaining = ch.size() - (headerStartPosition + size);
                    if (dataHeader.packedSize > remaining) {
                        throw new InvalidArchiveStructureDataException("Comment size is more than "
                                + "the remaining archive size (" + dataHeader.packedSize + " > "
                                + remaining + ")", headerStartPosition);
                    }

                    commentHeader.data = ByteBuffer.allocate((int) dataHeader.packedSize);

                    RarDecryptionChannel dataInput;
                    // The comment is decrypted with its own salt; a password-protected comment in
                    // an archive whose headers are not encrypted is rejected.
                    if (dataHeader.flags2.contains(RarDataBlockHeader.Flag.PASSWORD)) {
                        if (password != null) {
                            dataInput = new RarDecryptionChannel(ch, password, dataHeader.salt);
                        } else {
                            throw new InvalidArchiveException("Headers are not encrypted, but the "
                                    + "comment is");
                        }
                    } else {
                        dataInput = new RarDecryptionChannel(ch);
                    }

                    // Data starts right after the header, and readFully fills exactly packedSize
                    // bytes.
                    dataInput.seek(headerStartPosition + size);
                    readFully(dataInput, commentHeader.data);
                }
            }

            // Moves past the item's data to the next block; item data itself is read later during
            // extraction.
            input.seek(headerStartPosition + size + dataHeader.packedSize);
            break;
        case COMMENT_HEADER:
        case UNKNOWN_HEADER:
            headerObj = new RarUnknownBlockHeader(size, flags);
            // With LONG_BLOCK, a 4-byte unsigned data size follows the prefix and is added to the
            // skip. Otherwise only the header is skipped, and top-level COMMENT_HEADER blocks are
            // treated the same way.
            if (((RarUnknownBlockHeader) headerObj).flags5
                    .contains(RarUnknownBlockHeader.UniversalFlag.LONG_BLOCK)) {
                input.seek(headerStartPosition + size
                        + (buf.getInt() & 0xffffffffL));
            } else {
                input.seek(headerStartPosition + size);
            }
            break;
        default:
            throw new AssertionError("Unhandled header type: " + type);
        }
        return headerObj;
    }

    /**
     * Parses the comment nested in the main header from a slice that starts at the comment's first
     * byte; the slice limit is the rest of the main header, which bounds the declared size.
     */
    private static RarCommentBlockHeader readCommentHeader(ByteBuffer buf,
            long headerStartPosition) throws InvalidArchiveException,
            InvalidArchiveStructureDataException {

        int headerCrc = buf.getShort() & 0xffff;
        RarBlockHeader.Type type = RarBlockHeader.Type.fromCode(buf.get() & 0xff);
        int flags = buf.getShort() & 0xffff;
        int size = buf.getShort() & 0xffff;

        if (type != RarBlockHeader.Type.COMMENT_HEADER) {
            throw new InvalidArchiveStructureDataException("Comment header not found where it "
                    + "should be", headerStartPosition);
        }

        // The declared size must fit within the main header bytes that remain.
        if (size > buf.limit()) {
            throw new InvalidArchiveStructureDataException("Comment size is more than its actual "
                    + "possible size (" + size + " > " + buf.limit() + ")", headerStartPosition);
        }

        int minSize = type.getTotalSize(flags) + 7;
        if (minSize > size) {
            throw new InvalidArchiveException("Header with type " + type
                    + " is too short, expected " + minSize + " but was " + size);
        }

        RarCommentBlockHeader headerObj = new RarCommentBlockHeader(size);
        // Fixed fields come straight after the 7-byte prefix in this order.
        headerObj.unpackedSize = buf.getShort() & 0xffff;
        headerObj.unpackVersion = buf.get() & 0xff;
        headerObj.compression = buf.get() & 0xff;
        headerObj.checksum = buf.getShort() & 0xffff;

        ((Buffer) buf).position(RarBlockHeader.Type.COMMENT_HEADER.getSize() + 7)
                .limit(buf.position());

        // The limit was set to the end of the fixed fields, but the CRC length passed is that
        // limit; the slice's arrayOffset puts the start just after the comment's own CRC field, so
        // the comment text is not covered.
        verifyHeaderCrc(buf, headerCrc, buf.limit(), headerStartPosition);

        ((Buffer) buf).limit(size);
        // Copies the bytes from the end of the fixed fields up to size as the comment text; put
        // leaves the new buffer's position at its end.
        headerObj.data = ByteBuffer.allocate(buf.remaining()).put(buf);

        return headerObj;
    }

    /**
     * buf holds the whole name field, and pos is the first byte after the zero separator. Encoded
     * bytes are read from pos onward, while mode 3 copies plain bytes by index, using the number
     * of chars already produced as that index.
     */
    private static String decodeUnicodeName(ByteBuffer buf, int pos) {
        int highByte = 0;
        int flagByte = 0;
        int shift = 0;

        StringBuilder sb = new StringBuilder(buf.limit() - pos);

        ((Buffer) buf.order(ByteOrder.LITTLE_ENDIAN)).position(pos);
        // The first encoded byte is the high byte used by modes 1 and 3; for example high 0x04
        // with low 0x10 gives U+0410.
        highByte = (buf.get() & 0xff) << 8;

        while (buf.hasRemaining()) {
            // each flag byte holds four 2-bit modes:
            // 0: 8-bit char
            // 1: 8-bit char combined with the high byte
            // 2: 16-bit char
            // 3: run of chars taken from the plain name, optionally shifted and combined
            //    with the high byte
            if (shift == 0) {
                // A new flag byte is read every four chars, before their data, and its modes are
                // taken from the highest bits down as shift goes 6, 4, 2, 0.
                flagByte = (buf.get() & 0xff);
                shift = 8;
            }

            shift -= 2;

            int mask = (flagByte >>> shift) & 3;
            switch (mask) {
            case 0: {
                int b = buf.get() & 0xff;
                sb.append((char) b);
                break;
            }
            case 1: {
                int b = buf.get() & 0xff;
                sb.append((char) ((highByte) | b));
                break;
            }
            case 2: {
                // A mode-2 char is a little-endian 16-bit value, which relies on the byte order
                // set above.
                int b = buf.getShort() & 0xffff;
                sb.append((char) b);
                break;
            }
            case 3:
                int length = buf.get() & 0xff;
                // The low seven bits plus 2 give the run length, clamped to pos minus the chars
                // already produced; for example, length 0x03 gives 5 chars.
                int count = (length & 0x7f) + 2;
                count = Math.min(pos - sb.length(), count);

                // With bit 0x80, a correction byte is added to each plain byte modulo 256 and
                // combined with the high byte; for example, correction 0x10 and plain 0x41 give
                // low byte 0x51.
                if ((length & 0x80) != 0) {
                    int c = buf.get() & 0xff;
                    while (count > 0) {
                        int b = (c + buf.get(sb.length())) & 0xff;
                        sb.append((char)((highByte) | b));
                        count--;
                    }
                } else {
                    while (count > 0) {
                        int b = buf.get(sb.length()) & 0xff;
                        sb.append((char) b);
                        count--;
                    }
                }
                break;
            }
        }

        return sb.toString();
    }

    /**
     * Computes CRC-32 over size - 2 bytes of the backing array, starting two bytes past
     * arrayOffset so the stored CRC field is skipped, and keeps the low 16 bits. For example,
     * 0x1234ABCD is compared as 0xABCD. The buffer must be array-backed, and position is used only
     * in the error.
     */
    private static void verifyHeaderCrc(ByteBuffer buf, int headerCrc, int size, long position)
            throws InvalidArchiveStructureDataException {
        CRC32 crc32 = new CRC32();
        crc32.update(buf.array(), buf.arrayOffset() + 2, size - 2);
        int actualCrc = (int) (crc32.getValue() & 0xffff);
        if (actualCrc != headerCrc) {
            throw new InvalidArchiveStructureDataException("CRC32 header check failed: calculated "
                    + Integer.toHexString(actualCrc) + " while expecting "
                    + Integer.toHexString(headerCrc), position);
        }
    }

    @Override
    public boolean isSequential() {
        // Solid archives are sequential: items share unpacker state, so extraction must follow
        // archive order.
        return solid;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public boolean supportsComments() {
        return comment != null;
    }

    @Override
    public String getComment() throws InvalidRarDataException {
        return comment == null ? null : comment.getComment();
    }

    @Override
    void writeStub(ArchiveItemStub stub) {
        // Always rejects new items, matching isReadOnly.
        throw new UnsupportedOperationException("New items can't be added to this archive type");
    }

    RarFile createWritableArchive(FileChannel in, FileChannel out, File file,
            PackingParameters param) {
        throw new UnsupportedOperationException("This archive type is read-only");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map unpack(Map files, Map passwords, UnpackingCallbackProvider callbacks)
            throws IOException {
        Map map;
        // With native unpacking off, the request goes to the superclass implementation unchanged.
        if (!useNativeUnpacker) {
            return super.unpack(files, passwords, callbacks);
        }

        // A null files map is passed to createUnpackMap, but an empty one is rejected.
        if (files != null && files.isEmpty()) {
            throw new IllegalArgumentException("No files to unpack");
        }

        map = createUnpackMap(files, passwords);

        UnpackingCallback callback = null;
        if (callbacks != null) {
            // In a solid archive every item up to the last requested one passes through the
            // unpacker, so the callback is sized by that item's index plus one; for example, a
            // last item at index 4 asks for 5. Otherwise it is sized by the number of requested
            // items.
            if (isSequential()) {
                List sortedHeaders = new ArrayList(map.keySet());
                Collections.sort(sortedHeaders);
                RarHeader lastHeader = (RarHeader) sortedHeaders.get(sortedHeaders.size() - 1);
                callback = callbacks
                        .getCallbacks(headers.indexOf(lastHeader) + 1, 1).get(0);
            } else {
                callback = callbacks.getCallbacks(map.size(), 1).get(0);
            }
        }

        Map unpacked = new HashMap(map.size());
        RarUnpackerNative unpacker = null;
        try {
            unpacker = new RarUnpackerNative(this, callback);

            // Follows entries in the order the native unpacker reports them, and stops when every
            // requested header has been taken from the map or no entries remain.
            while (!map.isEmpty()) {
                String entryName = unpacker.nextHeader();
                if (entryName == null) {
                    break;
                }

                ArchiveItem item = getItem(entryName);
                if (item == null) {
                    throw new AssertionError("Header wasn't found: " + entryName);
                }
                // Directories are always skipped here and stay in the map. Entries that were not
                // requested give null and are also skipped, which still moves the native stream
                // forward.
                File destFile = item.isDirectory() ? null
                            : (File) map.remove(item.getHeader());

                if (destFile == null) {
                    unpacker.skipEntry();
                } else {
                    unpacker.extractFile(destFile.getParent(), destFile.getName());
                    unpacked.put(entryName, destFile);
                }
            }

            return unpacked;
        } finally {
            // Releases the native unpacker on every exit path.
            closeQuietly(unpacker);
        }
    }

    boolean unpackEntry(RarHeader header, FileChannel out, File file,
            UnpackingCallback callback, StreamOperationsCallback streamOps)
            throws UnsupportedRarFormatException, FileNotFoundException {
        // A fresh unpacker is built per call from the item's version and the solid flag; earlier
        // items are not replayed here.
        RarUnpacker unpacker = new RarUnpacker(header.version, solid);
        return extractEntry(unpacker, header, out, file, callback);
    }

    @Override
    Map unpackItems(Map map, UnpackingCallbackProvider callbacks)
            throws IOException {
        // Sorting relies on RarHeader's natural order; one unpacker is then shared by all items
        // and is built from the first sorted header's version.
        List sortedHeaders = new ArrayList(map.keySet());
        Collections.sort(sortedHeaders);

        UnpackingCallback callback = null;
        if (callbacks != null) {
            // Requires a non-empty map, because the last sorted header sizes the callback.
            RarHeader lastHeader = (RarHeader) sortedHeaders.get(sortedHeaders.size() - 1);
            callback = callbacks
                    .getCallbacks(headers.indexOf(lastHeader) + 1, 1).get(0);
        }

        RarUnpacker unpacker = new RarUnpacker(
                ((RarHeader) sortedHeaders.get(0)).version, solid);

        Map unpacked = new HashMap();

        FileChannel from = null;
        // Index of the last extracted header; -1 makes the first gap start at index 0.
        int prev = -1;

        try {
            from = new FileInputStream(file).getChannel();

            for (RarHeader header : (List<RarHeader>) sortedHeaders) {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }

                int pos = headers.indexOf(header);

                // Every header between the previous extracted item and this one, requested or not,
                // is decoded without output so the shared unpacker stays in step; requesting
                // indices 2 and 5 decodes 0 and 1 before 2, then 3 and 4 before 5.
                List prevList = headers.subList(prev + 1, pos);
                for (Object obj : prevList) {
                    // entries in between have to be unpacked as well to keep the solid
                    // unpacker state consistent

                    if (Thread.currentThread().isInterrupted()) {
                        return unpacked;
                    }

                    RarHeader hdr2 = (RarHeader) obj;
                    if (callback != null) {
                        // Skipped items are reported with true and their packed size before any
                        // decoding.
                        callback.onItemFinished(hdr2, true, hdr2.packedSize);
                    }
                    // Stored items and directories never pass through the unpacker, so they are
                    // not replayed.
                    if (hdr2.directory || hdr2.compression == RarHeader.Compression.STORING) {
                        // directories and stored items need no unpacking
                        continue;
                    }

                    checkSupported(hdr2);

                    from.position(hdr2.position);

                    ReadableByteChannel in;
                    if (!hdr2.encrypted) {
                        in = from;
                    } else {
                        // A cancelled prompt interrupts the thread and returns the items done so
                        // far.
                        char[] password = requestPassword(callback, hdr2);
                        if (password == null) {
                            // cancelled
                            return unpacked;
                        }
                        in = new RarDecryptionChannel(from, password, hdr2.salt);
                    }

                    // A null output channel means the data is decoded only to advance the
                    // unpacker's state.
                    unpacker.unpack(in, hdr2.packedSize, null, hdr2.size, callback);
                }

                File dest = (File) map.get(header);
                // extractEntry returns false only on a CRC mismatch.
                boolean skipCallback = extractEntry(unpacker, header, from, dest, callback);

                // On interruption the partly written destination is deleted and the loop ends;
                // otherwise a mismatch is reported, but the file is still recorded as unpacked.
                if (Thread.currentThread().isInterrupted()) {
                    dest.delete();
                    break;
                } else if (!skipCallback && callback != null) {
                    callback.onChecksumMismatch(header);
                }

                unpacked.put(header.getPath(), dest);
                prev = pos;
            }

            return unpacked;
        } finally {
            closeQuietly(from);
        }
    }

    /**
     * Writes one item to dest using the given unpacker. Returns false only when the computed CRC
     * differs from the header's, and true on success, for directories, for a cancelled password
     * prompt and after an interruption.
     */
    private boolean extractEntry(RarUnpacker unpacker, RarHeader header,
            FileChannel from, File dest, UnpackingCallback callback)
            throws UnsupportedRarFormatException, FileNotFoundException {
        // Any Throwable, including I/O errors this method does not declare, is rethrown unchanged
        // through sneakyThrow.
        try {
            checkSupported(header);

            if (callback != null) {
                // Reported with false before extraction starts.
                callback.onItemFinished(header, false, header.packedSize);
            }

            if (header.directory) {
                dest.mkdirs();
                // Directories are created and given their modification time; no data is read.
                dest.setLastModified(header.time.toMillis());
                return true;
            }

            dest.getParentFile().mkdirs();
            boolean storing = header.compression == RarHeader.Compression.STORING;

            long actualCrc = 0;
            // Moves to the item's data in the archive before building the input channel.
            from.position(header.position);
            FileOutputStream out = null;
            try {
                ReadableByteChannel in;
                if (!header.encrypted) {
                    in = from;
                } else {
                    // Each encrypted item is decrypted with its own salt after a separate password
                    // prompt.
                    char[] password = requestPassword(callback, header);
                    if (password == null) {
                        return true; // cancelled
                    }
                    in = new RarDecryptionChannel(from, password, header.salt);
                }

                out = new FileOutputStream(dest);
                FileChannel channel = out.getChannel();

                // Stored items are copied raw for header.size bytes and their CRC is computed
                // afterwards from the written file; otherwise the unpacker returns the CRC of what
                // it wrote.
                if (storing) {
                    transfer(in, channel, header.size, callback);
                } else {
                    actualCrc = unpacker.unpack(in, header.packedSize, channel, header.size,
                            callback);
                }
            } finally {
                // The output is closed before the stored-item CRC is read back from disk, so the
                // checksum sees the complete file.
                if (out != null) {
                    out.close();
                }
            }

            // Returns true so callers skip mismatch reporting; unpackItems then deletes the file.
            if (Thread.currentThread().isInterrupted()) {
                return true;
            }

            if (storing) {
                // unpacker doesn't run if compression is storing, calculate manually
                CRC32 checksum = new CRC32();
                computeChecksum(dest, checksum);
                actualCrc = checksum.getValue();
            }
            if (actualCrc != header.crc) {
                // checksum mismatch
                return false;
            }
        } catch (Throwable e) {
            // checked exceptions are passed on without being declared
            throw sneakyThrow(e);
        }

        return true;
    }

    /**
     * The cast to T is erased at runtime, so the Throwable is rethrown as it is, while Java's
     * checked-exception rules see only a generic T; the RuntimeException return type lets callers
     * write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private void checkSupported(RarHeader header) throws UnsupportedRarFormatException {
        // Items split across volumes are rejected before any data is read.
        if (header.splitBefore || header.splitAfter) {
            throw new UnsupportedRarFormatException(RarFeature.SPANNED);
        }
    }

    /**
     * A null header asks for the header password, and a missing callback throws
     * PasswordRequiredException. On cancel, the thread is interrupted and null is returned, so the
     * callers' interrupt checks stop further work.
     */
    static char[] requestPassword(PasswordCallback callback, RarHeader header)
            throws UnsupportedRarFormatException {
        char[] password = null;
        if (callback == null) {
            throw new PasswordRequiredException();
        }

        password = callback.requestPassword(header == null ? null
                : Arrays.asList(new RarHeader[] {header}));

        // Passwords longer than 27 characters are rejected for archive headers always, and for
        // item data unless the native unpacker is on.
        if (password == null) {
            // cancelled
            Thread.currentThread().interrupt();
        } else if (password.length > 27
                && (header == null || !useNativeUnpacker)) {
            UnsupportedRarFormatException.RarFeature feature =
                    header == null ? RarFeature.LONG_PASSWORDS_IN_HEADERS
                    : RarFeature.LONG_PASSWORDS_IN_NON_NATIVE_UNPACKER;
            throw new UnsupportedRarFormatException(feature);
        }

        return password;
    }

}
