/*
 * Reads, extracts and rewrites archives in the 7z layout. openArchive checks the 32-byte signature
 * header and both CRCs. readHeader, after decoding a compressed header if there is one, walks the
 * id-tagged sections through readStreamFolders and readFileInfo to build one SevenZipHeader per
 * item. unpackItems groups the requested headers by stream folder and decodes each folder once, in
 * its own task, splitting the output across the destination files. packInto uses ItemDistributor
 * and StreamFolderBuilder to decide per folder whether the packed bytes can be copied as they are
 * or must be unpacked to temp files and encoded again; it runs those jobs, writes the header, and
 * writes the signature header at offset 0 last. The headersByFolder map built at construction
 * tells all of these which items each original folder held.
 */
package com.norvovik.archivetools;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channel;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;

/**
 * An archive whose grouping of headers by stream folder is fixed when it is constructed; the
 * reading, unpacking and packing code below all consults that grouping.
 */
public class SevenZipFile extends ArchiveFile {

    /**
     * The first six bytes of the header must be 37 7A BC AF 27 1C
     */
    private static final byte[] _signature = { '7', 'z', (byte) 0xBC,
            (byte) 0xAF, '\'', 0x1C };

    /**
     * File extensions that will result in files being added to a folder with
     * executable files.
     */
    static final String[] EXECUTABLE_EXTENSIONS = new String[] { "dll", "exe",
            "ocx", "sfx", "sys" };

    /**
     * Process-wide switch shared by every instance; volatile so that a value stored through
     * setSharedFlag on one thread is seen by randomTempName on others.
     */
    private static volatile boolean sharedFlag = false;

    /**
     * Only reports the current value of sharedFlag; it reads no other state.
     */
    static boolean randomTempName() {
        return sharedFlag;
    }

    public static void setSharedFlag(boolean value) {
        sharedFlag = value;
    }

    /**
     * True when some folder of this archive holds more than one item. isSequential reports it, and
     * packInto uses it as the solid setting when it is given generic parameters.
     */
    private final boolean hasSubstreams;
    /**
     * Maps each stream folder of the archive to the headers stored in it, with items that have no
     * data under the null key. StreamFolderBuilder compares against these lists to decide whether
     * a folder can be copied unchanged, and unpackItems passes them on for progress reporting.
     */
    final Map/* <SevenZipStreamFolder, List<SevenZipHeader>> */headersByFolder;

    /**
     * Creates a new empty archive.
     */
    public SevenZipFile() {
        // Delegates with hasSubstreams false, so isSequential reports false for a new empty
        // archive.
        this(false);
    }

    /**
     * Creates a new empty archive.
     * 
     * @param hasSubstreams
     *            whether the unpacked items are expected to have multiple
     *            substreams
     */
    public SevenZipFile(boolean hasSubstreams) {
        this.hasSubstreams = hasSubstreams;
        // An empty map means ItemDistributor starts with no builders for existing folders, so
        // every item of a new archive made from this one must come from stubs.
        headersByFolder = Collections.emptyMap();
    }

    /**
     * Used for opened archives and for the result of packInto. Every element of headers must be a
     * SevenZipHeader, or the casts below throw ClassCastException.
     */
    SevenZipFile(File file, List headers) {
        super(file, headers);
        boolean hasSubstreams = false;
        // Stops at the first header whose index within its folder is above zero, since one such
        // header shows that a folder holds several items; an empty list leaves the flag false.
        for (Iterator iterator = headers.iterator(); iterator.hasNext()
                && !hasSubstreams;) {
            hasSubstreams = ((SevenZipHeader) iterator.next()).index > 0;
        }
        this.hasSubstreams = hasSubstreams;
        // Groups headers by folder in list order, so each folder's list keeps the order in which
        // the headers were passed in; HashMap accepts the null key used for items without a
        // folder.
        Map/* <SevenZipStreamFolder, List<SevenZipHeader>> */headersByFolder = new HashMap/*
                                                                                         * <
                                                                                         * SevenZipStreamFolder
                                                                                         * ,
                                                                                         * List
                                                                                         * <
                                                                                         * SevenZipHeader
                                                                                         * >>
                                                                                         */();
        for (Iterator iterator = headers.iterator(); iterator.hasNext();) {
            SevenZipHeader header = (SevenZipHeader) iterator.next();
            SevenZipStreamFolder folder = header.streamFolder;
            List/* <SevenZipHeader> */folderHeaders = (List) headersByFolder
                    .get(folder);
            if (folderHeaders != null) {
                folderHeaders.add(header);
            } else {
                folderHeaders = new ArrayList/* <SevenZipHeader> */();
                folderHeaders.add(header);
                headersByFolder.put(folder, folderHeaders);
            }
        }
        this.headersByFolder = headersByFolder;
    }

    /**
     * Converts a {@code File} to a {@code SevenZipFile}.
     * 
     * @param file
     *            file to read
     */
    public static SevenZipFile openArchive(File file) throws IOException {
        // Declared outside the try so the finally block closes the stream on every way out,
        // including the early return for an empty archive and every exception thrown below.
        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            FileChannel channel = input.getChannel();

            // read and check file signature
            if (channel.size() < 32) {
                throw new InvalidArchiveException(
                        "File size is less than possible for a 7z file");
            }
            // The signature header is always 32 little-endian bytes, so one read gets all of it: 6
            // signature bytes and 2 version bytes, then the 4-byte CRC, the 8-byte offset, the
            // 8-byte size and the 4-byte main header CRC parsed below.
            ByteBuffer buffer = ByteBuffer.allocate(32).order(
                    ByteOrder.LITTLE_ENDIAN);
            // The relative get calls that follow start at the first signature byte and step
            // through the fields in the order listed above.
            readFully(channel, buffer);
            byte[] signature = SevenZipFile._signature;
            // Any mismatch in the six bytes rejects the file before any other field is looked at.
            for (int i = 0; i < signature.length; i++) {
                if (signature[i] != buffer.get()) {
                    throw new InvalidArchiveException(
                            "7z signature was not found");
                }
            }

            // read major version
            byte majorVersion = buffer.get();
            buffer.get(); // minor version, not checked
            // Only major version 0 is accepted; the minor byte above is read just to step past it.
            if (majorVersion != 0) {
                throw new UnsupportedSevenZipFormatException(
                        UnsupportedSevenZipFormatException.SevenZipFeature.NEW_VERSION,
                        String.valueOf(majorVersion));
            }

            // file looks like a 7z file so far,
            // store the rest of the data in the signature header
            long headerCRC = (long) buffer.getInt() & 0xFFFFFFFFL;
            // The stored offset counts from the end of the 32-byte signature header, so 32 is
            // added to make it absolute, and writeSignatureHeader subtracts the same amount. For
            // example, a stored value of 1000 means the main header starts at byte 1032.
            long mainHeaderOffset = buffer.getLong() + 32;
            long mainHeaderSize = buffer.getLong();
            // Both CRC fields are masked so the signed int becomes the unsigned value that
            // CRC32.getValue() returns. A stored int of -1 becomes 4294967295, so the comparisons
            // below can match.
            long mainHeaderCRC = (long) buffer.getInt() & 0xFFFFFFFFL;

            // check signature header CRC32 value
            CRC32 crc32 = new CRC32();
            // The checksum covers bytes 12 to 31, that is, the offset, size and main header CRC
            // fields. The signature, the version bytes and the CRC field itself at bytes 8 to 11
            // are left out.
            crc32.update(buffer.array(), buffer.arrayOffset() + 12, 20);
            long calculatedSignatureCRC32Value = crc32.getValue();
            if (calculatedSignatureCRC32Value != headerCRC) {
                throw new InvalidArchiveStructureDataException(
                        "CRC32 singature header check failed: calculated "
                                + Long
                                        .toHexString(calculatedSignatureCRC32Value)
                                + " while expecting "
                                + Long.toHexString(headerCRC), 32);
            }

            // check main header size and offset
            if (mainHeaderSize < 0) {
                // getLong is signed, so a stored size of 2^63 or more shows up here as negative. A
                // size of exactly zero then means an archive with no items, returned without
                // reading further.
                throw new InvalidArchiveStructureDataException(
                        "Main header size was too large", 20);
            } else if (mainHeaderSize == 0) {
                // this is an empty archive
                return new SevenZipFile(file, Collections.emptyList());
            } else if (mainHeaderOffset < 0
                    || mainHeaderOffset + mainHeaderSize > channel.size()) {
                throw new InvalidArchiveStructureDataException(
                        "Main header offset was too large", 12);
            }

            // check CRC of main header
            long calculatedMainHeaderCRC32Value = computeCrc(channel,
                    mainHeaderOffset, mainHeaderSize);
            // The whole main header is checksummed before it is parsed, so corrupt header bytes
            // are reported as a CRC failure and not as a parse error somewhere inside readHeader.
            if (calculatedMainHeaderCRC32Value != mainHeaderCRC) {
                throw new InvalidArchiveStructureDataException(
                        "CRC32 header check failed: calculated "
                                + Long
                                        .toHexString(calculatedMainHeaderCRC32Value)
                                + " while expecting "
                                + Long.toHexString(mainHeaderCRC),
                        mainHeaderOffset + mainHeaderSize);
            }

            // move to header
            channel.position(mainHeaderOffset);
            // computeCrc left the channel after the header, which is why the position is set back
            // to the header offset first. The parent directory is where readHeader puts temp files
            // for decoded header data.
            List/* <SevenZipHeader> */headers = readHeader(channel, file
                    .getParentFile());

            return new SevenZipFile(file, headers);
        } finally {
            // Closing the stream also closes its channel, so no channel opened here stays open
            // after openArchive returns or throws.
            closeQuietly(input);
        }
    }

    /**
     * Reads size bytes starting at start, in chunks of at most 8192, and returns their CRC32; the
     * channel is left after the last byte read. For size 20000 the chunks are 8192, 8192 and 3616.
     */
    private static long computeCrc(FileChannel channel, long start, long size)
            throws IOException {
        channel.position(start);
        CRC32 crc32 = new CRC32();
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        long remaining = size;
        while (remaining > 0) {
            // Limiting the buffer to the remaining count keeps the last read from running past the
            // region.
            buffer.clear().limit((int) Math.min(remaining, buffer.capacity()));
            readFully(channel, buffer, true);
            // The bytes from the array offset up to remaining() are taken as the chunk just read,
            // and the same count is taken off remaining so the loop ends exactly at size.
            crc32.update(buffer.array(), buffer.arrayOffset(), buffer
                    .remaining());
            remaining -= buffer.remaining();
        }
        long value = crc32.getValue();
        return value;
    }

    /**
     * Parses a streams-info block as id-tagged sections ending in END and turns them into folders.
     * Packed and unpacked info are each required exactly once. Substream info is optional, may
     * appear at most once and only after unpacked info, and is passed on as null when absent. A
     * non-null dataReaders lets the unpack info draw on decoded additional streams.
     */
    private static List/* <SevenZipStreamFolder> */readStreamFolders(
            SevenZipDataReader input, List/* <SevenZipDataReader> */dataReaders)
            throws IOException {
        SevenZipPackedData packedStreams = null;
        List/* <UnpackedStream> */unpackedStreams = null;
        List/* <UnpackedSubStream> */unpackedSubStreams = null;
        while (true) {
            // The position before the id is kept so that an error points at the offending id, not
            // at the bytes after it.
            long position = input.getPosition();
            SevenZipId id = input.readId();
            switch (id) {
            case END:
                if (packedStreams == null) {
                    throw new InvalidArchiveStructureDataException(
                            "Information about packed data wasn't found",
                            position);
                } else if (unpackedStreams == null) {
                    throw new InvalidArchiveStructureDataException(
                            "Information about unpacked data wasn't found",
                            position);
                }
                return SevenZipStreamFolder.createFolders(packedStreams,
                        unpackedStreams, unpackedSubStreams);

            case PACKED_STREAMS_INFO:
                if (packedStreams != null) {
                    throw new InvalidArchiveStructureDataException(
                            "Information about packed data has already been read",
                            position);
                }
                packedStreams = SevenZipPackedData.readPackedData(input);
                break;

            case UNPACKED_STREAMS_INFO:
                if (unpackedStreams != null) {
                    throw new InvalidArchiveStructureDataException(
                            "Information about unpacked data has already been read",
                            position);
                }
                unpackedStreams = SevenZipUnpackedData.readUnpackInfo(input,
                        dataReaders);
                break;

            case UNPACKED_SUBSTREAMS_INFO:
                if (unpackedStreams == null) {
                    throw new InvalidArchiveStructureDataException(
                            "Can't read information about substreams if the information about unpacking hasn't yet been read",
                            position);
                } else if (unpackedSubStreams != null) {
                    throw new InvalidArchiveStructureDataException(
                            "Information about substreams has already been read",
                            position);
                }
                unpackedSubStreams = SevenZipUnpackedDataSubstreams.read(input,
                        unpackedStreams);
                break;

            // Any other id is rejected here, including ids that are valid elsewhere in a header,
            // such as FILE_INFO.
            default:
                throw new InvalidArchiveStructureDataException("Invalid id "
                        + id + " found", position);
            }
        }
    }

    /**
     * Reads the header that starts at the channel's current position and returns the item headers.
     * A compressed header is first decoded into a temp pipe and then parsed the same way as a
     * plain one. ADDITIONAL_STREAMS_INFO decodes extra folders into pipes that later sections can
     * read from. Every pipe is closed when the method exits, so all their data must be used before
     * readFileInfo returns.
     */
    private static List/* <SevenZipHeader> */readHeader(FileChannel channel,
            File dir) throws IOException {
        SevenZipDataReader input = new SevenZipDataReader(channel);
        SevenZipId idBlock = input.readId();
        List/* <BufferedPipe> */bufferedPipes = new ArrayList/*
                                                             * <BufferedPipe>
                                                             */();
        try {
            // A compressed header holds one folder whose decoded bytes are themselves a regular
            // header. After decoding, input switches to that data and the id is read again.
            if (idBlock == SevenZipId.HEADER_COMPRESSED) {
                List/* <SevenZipStreamFolder> */folders = readStreamFolders(
                        input, null);
                // No folder means there is nothing to decode, which is taken as an archive with no
                // items.
                if (folders.isEmpty()) {
                    return Collections.emptyList();
                } else if (folders.size() > 1) {
                    throw new InvalidArchiveException(
                            "There are several unpacked streams with headers whereas there should only be one");
                }

                SevenZipStreamFolder folder = (SevenZipStreamFolder) folders
                        .get(0);
                File tempFile = SevenZipFile.createTempFile(dir);
                // The pipe is sized by the folder's first substream, which is the length of the
                // decoded header; its temp file goes in the archive's directory.
                BufferedPipe pipe = new BufferedPipe(
                        folder.getSubstreams()
                                .get(0).size, tempFile);
                bufferedPipes.add(pipe);

                WritableByteChannel output = pipe.getSink();
                folder.getCoderChain().decode(folder, channel, output, dir);
                // From here on every read, including the HEADER_REGULAR check below, comes from
                // the decoded data, while channel is still used to fetch packed bytes.
                input = new SevenZipDataReader(pipe.getSource());
                idBlock = input.readId();
            }

            if (idBlock != SevenZipId.HEADER_REGULAR) {
                throw new InvalidArchiveStructureDataException(
                        "Expected a header id, found " + idBlock, input
                                .getPosition());
            }

            // Starts empty, so a header that reaches FILE_INFO without MAIN_STREAMS_INFO gives
            // items with no folders; readFileInfo then throws for any item that has data.
            List/* <SevenZipStreamFolder> */folders = Collections.emptyList();
            List/* <SevenZipDataReader> */dataReaders = null;
            while (true) {
                long position = input.getPosition();
                SevenZipId id = input.readId();
                switch (id) {
                case FILE_INFO:
                    // FILE_INFO is the last section read: the method returns here and looks at
                    // nothing after it.
                    return readFileInfo(folders, input, dataReaders);

                case MAIN_STREAMS_INFO:
                    // dataReaders is still null unless ADDITIONAL_STREAMS_INFO came earlier, so
                    // the order of the sections decides whether the main streams can use those
                    // readers.
                    folders = readStreamFolders(input, dataReaders);
                    break;

                case ADDITIONAL_STREAMS_INFO:
                    // Each additional folder is decoded in full into its own pipe, and one reader
                    // per folder is kept in folder order for readAdditionalStream in later
                    // sections.
                    List/* <SevenZipStreamFolder> */entries = readStreamFolders(
                            input, null);
                    dataReaders = new ArrayList/* <SevenZipDataReader> */(
                            entries.size());
                    for (Iterator iterator = entries.iterator(); iterator
                            .hasNext();) {
                        SevenZipStreamFolder folder = (SevenZipStreamFolder) iterator
                                .next();
                        File tempFile = SevenZipFile.createTempFile(dir);
                        BufferedPipe pipe = new BufferedPipe(folder.getUnpackSize(),
                                tempFile);
                        bufferedPipes.add(pipe);
                        folder.getCoderChain().decode(folder, channel, pipe.getSink(),
                                dir.getParentFile());
                        dataReaders.add(new SevenZipDataReader(pipe.getSource()));
                    }
                    break;

                case ARCHIVE_PROPERTIES:
                    // Archive properties are skipped: each is a non-zero type byte followed by a
                    // size and that many bytes, and a zero byte ends the list.
                    for (int b = input.readByte(); b != 0; b = input.readByte()) {
                        long size = input.readVarLong();
                        input.skip(size);
                    }
                    break;

                default:
                    throw new InvalidArchiveStructureDataException(
                            "Invalid id " + id + " found", position);
                }
            }
        } finally {
            // Runs after readFileInfo has returned, so the pipes are closed only once all header
            // data has been read; it also runs on every error path.
            for (Iterator iterator = bufferedPipes.iterator(); iterator
                    .hasNext();) {
                BufferedPipe pipe = (BufferedPipe) iterator.next();
                closeQuietly(pipe);
            }
        }
    }

    /**
     * Reads the FILE_INFO section: an item count, then property blocks, each an id and a byte
     * size, until END. Each block fills one field on the builder of every item. Afterwards the
     * items that have data are matched in order to the substreams of streamFolders, and the
     * builders become headers in item order.
     */
    private static List/* <SevenZipHeader> */readFileInfo(List streamFolders,
            SevenZipDataReader reader, List/* <SevenZipDataReader> */dataReaders)
            throws IOException {
        int fileCount = reader.readVarInt();
        List/* <SevenZipHeaderBuilder> */builders = new ArrayList/*
                                                                 * <SevenZipHeaderBuilder>
                                                                 */(fileCount);
        for (int i = 0; i < fileCount; i++) {
            builders.add(new SevenZipHeader.Builder());
        }

        List/* <Boolean> */emptyStreams = null;
        int emptyStreamCount = 0;
        for (boolean endOfStreams = false; !endOfStreams;) {
            long position = reader.getPosition();
            // readId(true) gives null for an id it does not know, and such a block is skipped by
            // its size. Known blocks are parsed field by field instead. END is also followed by a
            // size number, which writeFileInfo writes as 0.
            SevenZipId id = reader.readId(true);
            long size = reader.readVarLong();
            if (id == null) {
                reader.skip(size);
                continue;
            }
            switch (id) {
            case END:
                endOfStreams = true;
                break;

            case EMPTY_STREAMS:
                // An item flagged here has no data stream. It is marked as a directory for now,
                // and EMPTY_FILES may turn some of these back into empty files. emptyStreamCount
                // gives the length of the vectors that follow.
                emptyStreams = reader.readBooleanVector(builders.size(), false);
                for (int i = 0; i < builders.size(); i++) {
                    if (((Boolean) emptyStreams.get(i)).booleanValue()) {
                        emptyStreamCount++;
                        ((SevenZipHeader.Builder) builders.get(i)).directory = true;
                    }
                }
                break;

            case EMPTY_FILES:
                // EMPTY_FILES holds one flag per empty-stream item, not per item, so the index
                // advances only on flagged items. For example, empty-stream flags [false, true,
                // true] with empty-file flags [true, false] make item 1 an empty file and item 2 a
                // directory.
                if (emptyStreams != null) {
                    List/* <Boolean> */emptyFile = reader.readBooleanVector(
                            emptyStreamCount, false);
                    int emptyFileIndex = 0;
                    for (int i = 0; i < builders.size(); i++) {
                        if (((Boolean) emptyStreams.get(i)).booleanValue()) {
                            ((SevenZipHeader.Builder) builders.get(i)).directory = !((Boolean) emptyFile
                                    .get(emptyFileIndex++)).booleanValue();
                        }
                    }
                }
                break;

            case ANTI_FILES:
                // ANTI_FILES is indexed the same way, one flag per empty-stream item, and only
                // those items get an anti value.
                if (emptyStreams != null) {
                    List/* <Boolean> */anti = reader.readBooleanVector(
                            emptyStreamCount, false);
                    int antiIndex = 0;
                    for (int i = 0; i < builders.size(); i++) {
                        if (((Boolean) emptyStreams.get(i)).booleanValue()) {
                            ((SevenZipHeader.Builder) builders.get(i)).anti = ((Boolean) anti
                                    .get(antiIndex++)).booleanValue();
                        }
                    }
                }
                break;

            case NAMES:
                // Names may come from an additional stream. readAdditionalStream returns the
                // reader to take them from, and one string is read from it per item, in item
                // order.
                SevenZipDataReader additionalReader = reader
                        .readAdditionalStream(dataReaders);
                for (int i = 0; i < builders.size(); i++) {
                    String name = additionalReader.readString();
                    ((SevenZipHeader.Builder) builders.get(i)).path = new ItemPath(
                            name);
                }
                break;

            case WINDOWS_ATTRIBUTES:
                // Only items flagged as defined get an attributes value, read as one int each from
                // the chosen reader; the others keep null.
                List/* <Boolean> */attributesDefined = reader
                        .readBooleanVector(builders.size(), true);
                additionalReader = reader.readAdditionalStream(dataReaders);
                for (int i = 0; i < builders.size(); i++) {
                    if (((Boolean) attributesDefined.get(i)).booleanValue()) {
                        ((SevenZipHeader.Builder) builders.get(i)).attributes = new WindowsAttributes(
                                additionalReader.readInt());
                    }
                }
                break;

            case LAST_MODIFICATION_TIMES:
            case LAST_ACCESS_TIMES:
            case CREATION_TIMES:
                // The three time properties share one format: one value per item, with 0 meaning
                // unset, in which case the builder field is left alone. The inner switch picks the
                // field from the id matched by the outer one, so its default branch is never
                // taken.
                List/* <Long> */times = reader.readUInt64Vector(builders.size(),
                        dataReaders);
                for (int i = 0; i < builders.size(); i++) {
                    SevenZipHeader.Builder builder = (SevenZipHeader.Builder) builders
                            .get(i);
                    long fileTime = ((Long) times.get(i)).longValue();
                    if (fileTime != 0) {
                        Time lastWrite = Time.ofFileTime(fileTime);
                        switch (id) {
                        case LAST_MODIFICATION_TIMES:
                            builder.time = lastWrite;
                            break;

                        case LAST_ACCESS_TIMES:
                            builder.lastAccessTime = lastWrite;
                            break;

                        case CREATION_TIMES:
                            builder.creationTime = lastWrite;
                            break;

                        default:
                            break;
                        }
                    }
                }
                break;

            default:
                throw new InvalidArchiveStructureDataException("Invalid id "
                        + id + " found", position);
            }
        }

        // assign files to folders
        Iterator/* <SevenZipStreamFolder> */streamFoldersIterator = streamFolders
                .iterator();
        // folder and listIndex track the next free substream; when a folder's substreams are used
        // up, the next folder is taken. For example, folders with 2 and 1 substreams and items A,
        // B (empty), C, D give A (folder 0, 0), C (folder 0, 1) and D (folder 1, 0).
        SevenZipStreamFolder folder = null;
        int listIndex = 0;
        for (int headerIndex = 0; headerIndex < builders.size(); headerIndex++) {
            // Without an EMPTY_STREAMS block, every item is taken to have data.
            if (emptyStreams == null
                    || !((Boolean) emptyStreams.get(headerIndex))
                            .booleanValue()) {
                // find corresponding folder
                while (folder == null || listIndex >= folder.getSubstreams().size()) {
                    if (streamFoldersIterator.hasNext()) {
                        folder = (SevenZipStreamFolder) streamFoldersIterator
                                .next();
                        listIndex = 0;
                    } else {
                        // Having more items with data than there are substreams across all folders
                        // is an error.
                        throw new InvalidArchiveException("File with index "
                                + headerIndex
                                + " doesn't have a folder with packed streams");
                    }
                }
                ((SevenZipHeader.Builder) builders.get(headerIndex)).setFolder(
                        folder, listIndex++);
            }
        }

        List/* <SevenZipHeader> */headers = new ArrayList/* <SevenZipHeader> */(
                builders.size());
        for (Iterator iterator = builders.iterator(); iterator.hasNext();) {
            SevenZipHeader.Builder builder = (SevenZipHeader.Builder) iterator
                    .next();
            headers.add(builder.build());
        }
        return headers;
    }

    /**
     * Extracts one item to destination and returns whether its CRC matched. A directory is created
     * and given its stored modification time. For a file, the parent directories are created and
     * the data is decoded from its folder into a channel that checksums every byte.
     */
    boolean unpackEntry(SevenZipHeader entry, FileChannel channel,
            File destination, UnpackingCallback callback,
            StreamOperationsCallback streamOperationsCallback)
            throws UnsupportedSevenZipCoderTypeException, FileNotFoundException {
        boolean crcMatches;

        if (callback != null) {
            // The callback hears about the item, with its size, before any data is written.
            callback.onItemFinished(entry, false, entry.size);
        }

        if (entry.directory) {
            destination.mkdirs();
            // time is null when the archive stored no modification time for this item.
            if (entry.time != null) {
                destination.setLastModified(entry.time.toMillis());
            }
            crcMatches = true;
        } else {
            destination.getParentFile().mkdirs();
            CRC32 crc = new CRC32();
            CheckedWritableByteChannel output = null;
            try {
                // Every byte written passes through crc, so the value can be compared after
                // decoding.
                output = new CheckedWritableByteChannel(
                        new FileOutputStream(destination).getChannel(), crc);
                // an empty file has no stream folder
                if (entry.streamFolder != null) {
                    entry.streamFolder.getCoderChain().decode(entry.streamFolder, channel, output,
                            getFile().getParentFile(), -1, callback,
                            streamOperationsCallback);
                }
            } finally {
                closeQuietly(output);
            }
            // A stored CRC of 0 is taken to mean no CRC, and the result is then true.
            crcMatches = entry.crc == 0
                    || crc.getValue() == (entry.crc & 0xFFFFFFFF);
        }
        return crcMatches;
    }

    /**
     * Lets the generic ArchiveFile code reach the 7z version; an entry that is not a
     * SevenZipHeader fails the cast.
     */
    @Override
    boolean unpackEntry(ItemHeader entry, FileChannel channel,
            File destination, UnpackingCallback callback,
            StreamOperationsCallback streamOperationsCallback)
            throws UnsupportedSevenZipCoderTypeException, FileNotFoundException {
        return unpackEntry((SevenZipHeader) entry, channel, destination,
                callback, streamOperationsCallback);
    }

    /**
     * Extracts the headers in destinations to their files and returns the files by item path.
     * Items without a folder are created directly. The rest are grouped so each folder is decoded
     * once, in its own task, with its output split across the requested files. Tasks run on up to
     * getThreadCount() threads.
     */
    @Override
    Map/* <ArchivePath, File> */unpackItems(
            final Map/* <SevenZipHeader, File> */destinations,
            UnpackingCallbackProvider callbackProvider) throws IOException {
        Set/* <SevenZipHeader> */headersToUnpack = destinations.keySet();

        Map/* <SevenZipStreamFolder, List<SevenZipHeader>> */headersByFolder = new HashMap/*
                                                                                         * <
                                                                                         * SevenZipStreamFolder
                                                                                         * ,
                                                                                         * List
                                                                                         * 
                                                                                         * <
                                                                                         * SevenZipHeader
                                                                                         * >>
                                                                                         */();
        final Map/* <SevenZipStreamFolder, Integer> */indexByStream = new HashMap/*
                                                                                   * <
                                                                                   * SevenZipStreamFolder
                                                                                   * ,
                                                                                   * Integer
                                                                                   * >
                                                                                   */();
        final List/* <SevenZipHeader> */nullStreamHeaders = new ArrayList/*
                                                                           * <
                                                                           * SevenZipHeader
                                                                           * >
                                                                           */();
        // indexByStream keeps the highest substream index requested for each folder, because
        // decoding has to pass through every substream up to that one, including those not
        // requested.
        for (Iterator iterator = headersToUnpack.iterator(); iterator.hasNext();) {
            SevenZipHeader header = (SevenZipHeader) iterator.next();
            SevenZipStreamFolder folder = header.streamFolder;

            if (folder == null) {
                nullStreamHeaders.add(header);
            } else {
                List/* <SevenZipHeader> */folderHeaders = (List) headersByFolder
                        .get(folder);
                if (folderHeaders != null) {
                    folderHeaders.add(header);
                    if (((Integer) indexByStream.get(folder)).intValue() < header.index) {
                        indexByStream.put(folder, Integer.valueOf(header.index));
                    }
                } else {
                    folderHeaders = new ArrayList/* <SevenZipHeader> */();
                    folderHeaders.add(header);
                    headersByFolder.put(folder, folderHeaders);
                    indexByStream.put(folder, Integer.valueOf(header.index));
                }
            }
        }

        int folderCount = headersByFolder.size();
        // At least one thread and no more threads than folders: 8 configured threads and 3 folders
        // give 3, and no folders give 1.
        int threadCount = Math
                .max(1, Math.min(getThreadCount(), folderCount));
        List/* <UnpackingCallback> */unpackCallbacks = null;
        List/* <StreamOperationsCallback> */recoveryCallbacks = null;
        if (callbackProvider != null) {
            // Progress counts every substream decoded, not only those requested. For example, two
            // items without a folder plus folders whose highest wanted indexes are 4 and 0 give 2
            // + 5 + 1 = 8.
            int unpackItemCount = nullStreamHeaders.size();
            for (Iterator iterator = indexByStream.values().iterator(); iterator
                    .hasNext();) {
                int index = ((Integer) iterator.next()).intValue();
                unpackItemCount += index + 1;
            }
            unpackCallbacks = callbackProvider.getCallbacks(unpackItemCount,
                    threadCount);
            recoveryCallbacks = callbackProvider.getCallbacks(threadCount);
        }

        // Synchronized because several tasks add their results at the same time.
        final Map/* <ArchivePath, File> */outputFiles = Collections
                .synchronizedMap(new HashMap/* <ArchivePath, File> */());

        // handle empty items (empty directories and files)
        for (Iterator iterator = nullStreamHeaders.iterator(); iterator
                .hasNext();) {
            SevenZipHeader header = (SevenZipHeader) iterator.next();
            // Items without data are all reported on the first callback.
            if (unpackCallbacks != null) {
                ((UnpackingCallback) unpackCallbacks.get(0)).onItemFinished(
                        header, false, 0);
            }

            File file = (File) destinations.get(header);
            if (header.directory) {
                file.mkdirs();
            } else {
                file.getParentFile().mkdirs();
                // Deleting first means a file already at that place is replaced by an empty one
                // instead of keeping its old content.
                file.delete();
                file.createNewFile();
            }
            outputFiles.put(header.getPath(), file);
        }

        List tasks = new ArrayList(headersToUnpack.size());
        for (Iterator iterator = headersByFolder.entrySet().iterator(); iterator
                .hasNext();) {
            final Map.Entry/* <SevenZipStreamFolder, List<SevenZipHeader>> */entry = (Map.Entry) iterator
                    .next();
            // Each task decodes one folder. The task runner supplies a channel and the callbacks
            // for the thread it runs on.
            UnpackingTask task = new UnpackingTask(file, unpackCallbacks,
                    recoveryCallbacks) {

                @Override
                void unpack(FileChannel channel,
                        UnpackingCallback unpackCallback,
                        StreamOperationsCallback recoveryCallback)
                        throws UnsupportedSevenZipCoderTypeException,
                        FileNotFoundException {
                    SevenZipStreamFolder folder = (SevenZipStreamFolder) entry.getKey();
                    List/* <SevenZipHeader> */folderHeaders = (List) entry
                            .getValue();
                    // Sorts the requested headers in their natural order before mapping them by
                    // index for the demultiplexer.
                    Collections.sort(folderHeaders);

                    // sort destinations of the correct headers into a map
                    Map/* <Integer, File> */destinationsByIndex = new HashMap/*
                                                                             * <
                                                                             * Integer
                                                                             * ,
                                                                             * File
                                                                             * >
                                                                             */(
                            folderHeaders.size());
                    for (Iterator iterator = folderHeaders.iterator(); iterator
                            .hasNext();) {
                        SevenZipHeader header = (SevenZipHeader) iterator
                                .next();
                        destinationsByIndex.put(Integer.valueOf(header.index),
                                destinations.get(header));
                    }

                    // get list of unpacked substream sizes
                    List/* <Long> */sizes = new ArrayList/* <Long> */();
                    long unpackSize = 0;
                    List/* <UnpackedSubStream> */substreams = folder.getSubstreams();
                    int lastIndex = ((Integer) indexByStream.get(folder))
                            .intValue();
                    // Only substreams 0 up to the highest wanted index are decoded, and unpackSize
                    // is their total. For example, sizes 10, 20, 30, 40 with highest index 1 give
                    // sizes [10, 20] and unpackSize 30.
                    for (Iterator iterator = substreams.subList(0,
                            lastIndex + 1).iterator(); iterator.hasNext();) {
                        SevenZipStreamFolder.UnpackedSubStream substream = (SevenZipStreamFolder.UnpackedSubStream) iterator
                                .next();
                        sizes.add(Long.valueOf(substream.size));
                        unpackSize += substream.size;
                    }

                    UnpackedStreamDemultiplexer demultiplexer = null;
                    try {
                        demultiplexer = new UnpackedStreamDemultiplexer(
                                folderHeaders, destinationsByIndex, sizes,
                                unpackCallback, new CRC32());
                        // The adapter gets both the requested headers and every header the folder
                        // holds in this archive.
                        DataTransferCallback demultiplexerUnpackCallbackProxy = unpackCallback == null ? null
                                : new UnpackedStreamDemultiplexer.UnpackingCallbackAdapter(
                                        folderHeaders,
                                        (List) SevenZipFile.this.headersByFolder
                                                .get(folder),
                                        unpackCallback);
                        folder.getCoderChain().decode(folder, channel, demultiplexer,
                                SevenZipFile.this.getFile().getParentFile(), unpackSize,
                                demultiplexerUnpackCallbackProxy,
                                recoveryCallback);
                    } catch (IOException e) {
                        // without an unpack callback the error stops the
                        // unpacking
                        if (unpackCallback != null) {
                            // With a callback, the error is reported against the item being
                            // written, with the count still to come, and only this folder's task
                            // stops. If the demultiplexer was never created, the first header and
                            // the rest of the list are reported instead.
                            int filesRemaining;
                            SevenZipHeader currentHeader;

                            if (demultiplexer != null) {
                                filesRemaining = demultiplexer.remainingCount();
                                currentHeader = (SevenZipHeader) demultiplexer
                                        .getCurrentHeader();
                            } else {
                                filesRemaining = folderHeaders.size() - 1;
                                currentHeader = (SevenZipHeader) folderHeaders
                                        .get(0);
                            }

                            unpackCallback.onItemError(currentHeader, e,
                                    filesRemaining);
                            return;
                        } else {
                            // Without a callback, the IOException leaves unwrapped through a
                            // method that does not declare it.
                            throw sneakyThrow(e);
                        }
                    } finally {
                        closeQuietly(demultiplexer);
                    }

                    // add results to output file map
                    for (Iterator iterator = demultiplexer.getUnpackedFiles()
                            .entrySet().iterator(); iterator.hasNext();) {
                        // Only the files that the demultiplexer reports as unpacked go into the
                        // result.
                        Map.Entry unpackedEntry = (Map.Entry) iterator.next();
                        outputFiles.put(((SevenZipHeader) unpackedEntry.getKey())
                                .getPath(), unpackedEntry.getValue());
                    }
                }
            };
            tasks.add(task);
        }

        ArchiveTaskRunner.runTasks(threadCount, true, tasks);

        // Holds the items without data plus every file that the folder tasks recorded.
        return outputFiles;
    }

    @Override
    void writeStub(ArchiveItemStub stubHeader) {
        // nothing to do
    }

    /**
     * Plans the content of one folder in a new archive. headers are items kept from an existing
     * folder, stubs are items to be encoded anew, and replacementHeaders are items of that folder
     * whose unpacked data is needed somewhere else. chain is the coder chain used for encoding,
     * and folder is the existing folder, or null for a builder that starts empty.
     */
    static class StreamFolderBuilder {

        final SevenZipFile owner;
        final List/* <SevenZipHeader> */headers;
        private final List/* <ArchiveItemStub> */stubs;
        private final List/* <SevenZipHeader> */replacementHeaders;
        final SevenZipCoderChain chain;
        final SevenZipStreamFolder folder;

        StreamFolderBuilder(SevenZipFile owner, SevenZipCoderChain coders) {
            this.owner = owner;
            headers = new ArrayList/* <SevenZipHeader> */();
            stubs = new ArrayList/* <ArchiveItemStub> */();
            replacementHeaders = new ArrayList/* <SevenZipHeader> */();
            chain = coders;
            folder = null;
        }

        StreamFolderBuilder(SevenZipFile owner, SevenZipStreamFolder folder) {
            this.owner = owner;
            headers = new ArrayList/* <SevenZipHeader> */();
            stubs = new ArrayList/* <ArchiveItemStub> */();
            replacementHeaders = new ArrayList/* <SevenZipHeader> */();
            chain = folder.getCoderChain();
            this.folder = folder;
        }

        /**
         * A folder can be copied byte for byte only when nothing is added to it and every item it
         * held is still kept. For example, an old folder with A and B where only A remains needs
         * repacking, and a builder with no folder needs it as soon as it has a stub.
         */
        boolean needsRepack() {
            List/* <SevenZipHeader> */oldHeaders = (List) this.owner.headersByFolder
                    .get(folder);
            return !stubs.isEmpty()
                    || (folder != null && !headers.containsAll(oldHeaders));
        }

        /**
         * An existing folder counts as having content only while some of its headers are kept;
         * stubs count in any case.
         */
        boolean hasContent() {
            return (folder != null && !headers.isEmpty()) || !stubs.isEmpty();
        }

        void addStub(ArchiveItemStub stub) {
            stubs.add(stub);
        }

        /**
         * Only headers that the original folder held may be added; otherwise checkInFolder throws
         * IllegalStateException. addReplacement below follows the same rule.
         */
        void addHeader(SevenZipHeader header) {
            checkInFolder(header);
            headers.add(header);
        }

        void removeItem(ArchiveItem item) {
            if (item.isStub()) {
                stubs.remove((ArchiveItemStub) item);
            } else {
                headers.remove(item.getHeader());
            }
        }

        void clearHeaders() {
            headers.clear();
        }

        void addReplacement(SevenZipHeader newReplacement) {
            checkInFolder(newReplacement);
            replacementHeaders.add(newReplacement);
        }

        /**
         * Returns this archive's own header list for the folder as a read-only view, or null for a
         * builder without a folder.
         */
        List/* <SevenZipHeader> */getOldHeaders() {
            if (folder == null) {
                return null;
            } else {
                return Collections.unmodifiableList((List) owner.headersByFolder
                        .get(folder));
            }
        }

        /**
         * Lists the headers whose data must be unpacked to temp files before packing. When the
         * folder is copied, only the replacements are needed, because the packed bytes are reused.
         * When it is repacked, the kept headers are needed as well.
         */
        List/* <SevenZipHeader> */getHeaders() {
            List/* <SevenZipHeader> */resultHeaders;
            if (needsRepack()) {
                resultHeaders = new ArrayList/* <SevenZipHeader> */(
                        replacementHeaders);
                resultHeaders.addAll(headers);
            } else {
                resultHeaders = replacementHeaders;
            }
            return Collections.unmodifiableList(resultHeaders);
        }

        /**
         * Headers come before stubs, and ItemDistributor relies on this order when it moves items
         * out of a folder.
         */
        List/* <ArchiveItem> */getAllItems() {
            List allItems = new ArrayList();
            allItems.addAll(headers);
            allItems.addAll(stubs);
            return allItems;
        }

        int countItems() {
            return headers.size() + stubs.size();
        }

        private void checkInFolder(SevenZipHeader header) {
            if (folder == null
                    || !((List) owner.headersByFolder.get(folder))
                            .contains(header)) {
                throw new IllegalStateException(
                        "Old folder didn't have a file " + header);
            }
        }
    }

    /**
     * Sorts the items of a new archive into StreamFolderBuilders, starting from one builder per
     * existing folder, and sets items without data aside as empty headers. With separateFolders,
     * which is set from the solid flag, new items share one default builder and one executable
     * builder. Otherwise each new item gets a builder of its own, and folders that need repacking
     * are split into single items.
     */
    static class ItemDistributor {

        final SevenZipFile owner;
        private final List/* <SevenZipStreamFolderBuilder> */folderBuilders;
        private final List/* <SevenZipHeader> */emptyHeaders;
        private boolean contentsListed;
        private final FolderContentsTracker tracker;
        private final boolean separateFolders;
        private final SevenZipCoderChain defaultChain;
        private final SevenZipCoderChain executableChain;
        private final StreamFolderBuilder defaultBuilder;
        private final StreamFolderBuilder executableBuilder;

        ItemDistributor(SevenZipFile owner, FolderContentsTracker tracker,
                boolean solid, int dictionarySize) {
            this.owner = owner;
            folderBuilders = new ArrayList/* <SevenZipStreamFolderBuilder> */();
            emptyHeaders = new ArrayList/* <SevenZipHeader> */();
            contentsListed = false;
            this.tracker = tracker;
            separateFolders = solid;
            // Both chains use the same dictionary size; items with executable extensions get the
            // Bcj2 chain.
            defaultChain = SevenZipCoderChain.createLzma(dictionarySize);
            executableChain = SevenZipCoderChain.createBcj2(dictionarySize);

            // create builders from files in archive
            for (Iterator iterator = owner.headersByFolder.keySet().iterator(); iterator
                    .hasNext();) {
                SevenZipStreamFolder folder = (SevenZipStreamFolder) iterator
                        .next();
                // The null key holds items without data, and those need no builder.
                if (folder != null) {
                    StreamFolderBuilder builder = new StreamFolderBuilder(
                            owner, folder);
                    folderBuilders.add(builder);
                }
            }

            // Reuses an existing folder's builder when its chain matches, so new items can join
            // that folder, which then needs repacking.
            defaultBuilder = separateFolders ? findOrCreateBuilder(
                    folderBuilders, defaultChain) : null;
            executableBuilder = separateFolders ? findOrCreateBuilder(
                    folderBuilders, executableChain) : null;
        }

        private StreamFolderBuilder findOrCreateBuilder(
                List/* <SevenZipStreamFolderBuilder> */builders,
                SevenZipCoderChain chain) {
            for (Iterator iterator = builders.iterator(); iterator.hasNext();) {
                StreamFolderBuilder builder = (StreamFolderBuilder) iterator
                        .next();
                if (builder.chain.matches(chain)) {
                    return builder;
                }
            }

            StreamFolderBuilder builder = new StreamFolderBuilder(owner, chain);
            builders.add(builder);

            return builder;
        }

        /**
         * Takes the text after the last dot, or the whole name when there is no dot, and compares
         * it ignoring case. For example, "setup.EXE" gives "EXE", which matches, while "Makefile"
         * is compared whole and does not.
         */
        private boolean isExecutable(ItemPath path) {
            String name = path.getName();
            String extension = name.substring(name.lastIndexOf('.') + 1);
            boolean isExecutable = false;
            final String[] executableExtensions = SevenZipFile.EXECUTABLE_EXTENSIONS;
            for (int i = 0; i < executableExtensions.length
                    && !isExecutable; i++) {
                isExecutable = extension.equalsIgnoreCase(executableExtensions[i]);
            }
            return isExecutable;
        }

        /**
         * Returns a new builder with no existing folder, picking the chain by the item's
         * extension.
         */
        private StreamFolderBuilder createBuilder(ArchiveItem file) {
            SevenZipCoderChain chain = isExecutable(file.path) ? executableChain
                    : defaultChain;
            return new StreamFolderBuilder(owner, chain);
        }

        /**
         * Computes the plan only once; later calls return the same builder list without looking at
         * rootEntry again.
         */
        final List/* <SevenZipStreamFolderBuilder> */distribute(
                ArchiveItem rootEntry) {
            List/* <SevenZipStreamFolderBuilder> */results;
            if (contentsListed) {
                results = folderBuilders;
            } else {
                collectItems(rootEntry);

                // turn the headers of non-solid folders that need repacking
                // into stubs
                for (Iterator iterator = new ArrayList(folderBuilders)
                        .iterator(); iterator.hasNext();) {
                    StreamFolderBuilder builder = (StreamFolderBuilder) iterator
                            .next();
                    // Iterates a copy because addStub may append builders in non-solid mode. A
                    // folder that must be repacked but whose chain cannot encode all its coders
                    // has each kept item turned into a stub, so the item is encoded again with a
                    // chain this code can write.
                    if (builder.hasContent() && builder.needsRepack()
                            && !builder.chain.allSupportEncoding()) {
                        for (Iterator oldHeaders = builder.headers.iterator(); oldHeaders
                                .hasNext();) {
                            SevenZipHeader header = (SevenZipHeader) oldHeaders
                                    .next();
                            addStub(ArchiveItemStub.createStub(header));
                        }
                        builder.clearHeaders();
                    }
                }

                // split up the remaining stream folders that need repacking
                if (!separateFolders) {
                    // In non-solid mode, each folder that must be repacked is split: items are
                    // moved out one at a time into new single-item builders until one is left. A
                    // moved item's old header becomes a replacement so its data gets unpacked, and
                    // the item comes back as a stub. For example, a folder with kept A and B plus
                    // stub S moves A and B out and keeps S.
                    List/* <SevenZipStreamFolderBuilder> */singleFileFolders = new ArrayList/*
                                                                                         * <
                                                                                         * SevenZipStreamFolderBuilder
                                                                                         * >
                                                                                         */();
                    for (Iterator streamFolders = folderBuilders.iterator(); streamFolders
                            .hasNext();) {
                        StreamFolderBuilder builder = (StreamFolderBuilder) streamFolders
                                .next();
                        if (builder.hasContent() && builder.needsRepack()) {
                            Iterator/* <ArchiveItem> */iterator = builder
                                    .getAllItems().iterator();

                            // keep one item in the original folder
                            while (iterator.hasNext()
                                    && builder.countItems() > 1) {
                                ArchiveItem file = (ArchiveItem) iterator.next();

                                SevenZipHeader oldHeader = (SevenZipHeader) file
                                        .getHeader();
                                builder.removeItem(file);
                                builder.addReplacement(oldHeader);
                                ArchiveItemStub stub = ArchiveItemStub
                                        .createStub(file);

                                StreamFolderBuilder newBuilder = createBuilder(file);
                                newBuilder.addStub(stub);
                                singleFileFolders.add(newBuilder);
                            }
                        }
                    }
                    // The new builders are added after the loop so folderBuilders does not change
                    // while it is being iterated.
                    folderBuilders.addAll(singleFileFolders);
                }

                results = folderBuilders;
                contentsListed = true;
            }

            return results;
        }

        /**
         * Walks the tree below rootEntry depth-first, in FolderContentsComparator order, and stops
         * early if the thread is interrupted.
         */
        private void collectItems(ArchiveItem rootEntry) {
            Map/* <ArchiveChildPath, ? extends ArchiveItem> */children = tracker
                    .getFolderContents(rootEntry);

            List/* <ArchiveItem> */list = new ArrayList(children.values());
            Collections.sort(list, new FolderContentsComparator());
            for (Iterator iterator = list.iterator(); iterator.hasNext()
                    && !Thread.currentThread().isInterrupted();) {
                ArchiveItem child = (ArchiveItem) iterator.next();

                // Items of size 0 never go into a folder. A stub among them gets a header built on
                // the spot: a copy from its original header's empty copy with the new path, a file
                // stub from the stub itself.
                if (child.getSize() == 0) {
                    SevenZipHeader header;
                    if (!child.isStub()) {
                        header = (SevenZipHeader) child.getHeader();
                    } else {
                        SevenZipHeader.Builder builder;
                        if (child instanceof CopiedItemStub) {
                            SevenZipHeader oldHeader = (SevenZipHeader) ((CopiedItemStub) child).original;
                            builder = new SevenZipHeader.Builder(
                                    oldHeader.emptyCopy(), child.path);
                        } else if (child instanceof FileItemStub) {
                            FileItemStub stub = (FileItemStub) child;
                            builder = new SevenZipHeader.Builder(stub);
                        } else {
                            throw new AssertionError("Unknown stub type");
                        }
                        header = builder.build();
                    }
                    emptyHeaders.add(header);
                } else if (!child.isStub()) {
                    SevenZipHeader header = (SevenZipHeader) child.getHeader();
                    // Puts an existing header back with the builder of the folder it came from.
                    StreamFolderBuilder builder = findBuilder(header);
                    builder.addHeader(header);
                } else {
                    addStub((ArchiveItemStub) child);
                }

                // A directory's own entry is handled above, and its children are then collected
                // the same way.
                if (child.directory) {
                    collectItems(child);
                }
            }
        }

        /**
         * Finds the builder whose original folder held this exact header object, comparing by
         * identity, and returns null if none does.
         */
        private StreamFolderBuilder findBuilder(SevenZipHeader header) {
            StreamFolderBuilder builder = null;
            for (Iterator iterator = folderBuilders.iterator(); iterator
                    .hasNext() && builder == null;) {
                StreamFolderBuilder folderBuilder = (StreamFolderBuilder) iterator
                        .next();
                if (folderBuilder.folder == null) {
                    continue;
                }

                for (Iterator iterator2 = folderBuilder.getOldHeaders()
                        .iterator(); iterator2.hasNext()
                        && builder == null;) {
                    if (header == ((SevenZipHeader) iterator2.next())) {
                        builder = folderBuilder;
                    }
                }
            }

            return builder;
        }

        /**
         * In solid mode the stub goes to the shared executable or default builder, chosen by
         * extension; otherwise it gets a new builder of its own.
         */
        private void addStub(ArchiveItemStub stub) {
            StreamFolderBuilder builder;
            if (separateFolders) {
                if (isExecutable(stub.path)) {
                    builder = executableBuilder;
                } else {
                    builder = defaultBuilder;
                }
            } else {
                builder = createBuilder(stub);
                folderBuilders.add(builder);
            }
            builder.addStub(stub);

            // A copy needs its original's data, so the original's folder records the original as a
            // replacement and packInto unpacks it.
            if (stub instanceof CopiedItemStub) {
                SevenZipHeader oldHeader = (SevenZipHeader) ((CopiedItemStub) stub).original;
                StreamFolderBuilder oldBuilder = findBuilder(oldHeader);
                oldBuilder.addReplacement(oldHeader);
            }
        }

        public List/* <SevenZipHeader> */getEmptyHeaders() {
            return Collections.unmodifiableList(emptyHeaders);
        }
    }

    /**
     * Writes a new archive to outputChannel using this archive's data in inputChannel, and returns
     * it as a SevenZipFile for destination. Items are planned by ItemDistributor, the data needed
     * for repacking is unpacked to temp files, and each builder is copied or packed in a task. The
     * header and then the signature header are written last, and the temp files are deleted
     * whether or not packing succeeds.
     */
    @Override
    ArchiveFile packInto(final FileChannel inputChannel, final FileChannel outputChannel,
            File destination, PackingParameters parameters) throws IOException {
        SevenZipPackingParameters sevenZipParameters;
        // Generic parameters are converted with solid taken from isSequential(), so the solid
        // setting follows whether this archive had folders holding several items.
        if (parameters instanceof SevenZipPackingParameters) {
            sevenZipParameters = (SevenZipPackingParameters) parameters;
        } else {
            sevenZipParameters = new SevenZipPackingParameters.Builder(
                    parameters).setSolid(isSequential()).buildSevenZip();
        }

        FolderContentsTracker contentsTracker;
        // folderTracker is read while holding this object's monitor.
        synchronized (this) {
            contentsTracker = new FolderContentsTracker(folderTracker);
        }
        ItemDistributor itemDistributor = new ItemDistributor(this,
                contentsTracker, sevenZipParameters.solid,
                sevenZipParameters.dictionarySize);
        List/* <SevenZipStreamFolderBuilder> */folderBuilders = itemDistributor
                .distribute(root);
        List/* <SevenZipHeader> */emptyHeaders = itemDistributor
                .getEmptyHeaders();

        // If the thread was interrupted during distribution, null is returned before anything is
        // written.
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }

        final File tempFolder = sevenZipParameters.file;

        // pre-unpack stubs
        final Map/* <SevenZipHeader, File> */updatedItemLocations = new HashMap/*
                                                                           * <
                                                                           * SevenZipHeader
                                                                           * ,
                                                                           * File
                                                                           * >
                                                                           */();
        // Every header that a builder needs unpacked gets its own temp file in the parameters'
        // folder.
        for (Iterator iterator = folderBuilders.iterator(); iterator.hasNext();) {
            StreamFolderBuilder builder = (StreamFolderBuilder) iterator.next();
            for (Iterator iterator2 = builder.getHeaders().iterator(); iterator2
                    .hasNext();) {
                SevenZipHeader header = (SevenZipHeader) iterator2.next();
                updatedItemLocations.put(header, createTempFile(tempFolder));
            }
        }

        // Empty headers come first in the new header list, and the tasks append the folder headers
        // after them.
        final List/* <SevenZipHeader> */allHeaders = new ArrayList/*
                                                               * <SevenZipHeader
                                                               * >
                                                               */(emptyHeaders);

        try {
            if (!updatedItemLocations.isEmpty()) {
                // Unpacking reuses unpackItems with the temp files as destinations.
                unpackItems(updatedItemLocations,
                        sevenZipParameters.unpackCallbackProvider);
            }

            int workItemCount = 0;
            int progressItemCount = 0;
            // A repacked builder adds one progress item per item and one task; a copied builder
            // adds one progress item and no task. For example, one repacked builder with 3 items
            // and one copied builder give 4 and 1, so a single thread is used.
            for (Iterator iterator = folderBuilders.iterator(); iterator
                    .hasNext();) {
                StreamFolderBuilder builder = (StreamFolderBuilder) iterator
                        .next();
                if (builder.hasContent()) {
                    if (builder.needsRepack()) {
                        progressItemCount += builder.countItems();
                        workItemCount++;
                    } else {
                        progressItemCount++;
                    }
                }
            }
            int threadCount = Math.max(1, Math.min(getThreadCount(),
                    workItemCount));

            final List packUnpackCallbacks;
            final List streamPackCallbacks;
            if (sevenZipParameters.callbackProvider != null) {
                packUnpackCallbacks = sevenZipParameters.callbackProvider
                        .getCallbacks(progressItemCount, threadCount);
                streamPackCallbacks = sevenZipParameters.callbackProvider
                        .getCallbacks(threadCount);
            } else {
                packUnpackCallbacks = null;
                streamPackCallbacks = null;
            }

            // leave room for the signature header
            outputChannel.position(32);

            // With one thread the tasks run one at a time and no lock is taken; otherwise the lock
            // guards the output channel and the shared lists below. Packed data starts at byte 32,
            // leaving room for the signature header written at the end.
            final Lock channelLock = (threadCount == 1) ? null : new ReentrantLock();
            final SevenZipPackedData.Builder packedDataBuilder = new SevenZipPackedData.Builder(
                    32);
            final List/* <SevenZipUnpackedData> */unpackInfo = new ArrayList/*
                                                                         * <
                                                                         * SevenZipUnpackedData
                                                                         * >
                                                                         */();
            final List/* <SevenZipUnpackedDataSubstreams> */unpackSubstreamInfo = new ArrayList/*
                                                                                             * <
                                                                                             * SevenZipUnpackedDataSubstreams
                                                                                             * >
                                                                                             */();
            List/* <ArchiveTaskRunner.ArchiveTask> */packTasks = new ArrayList/*
                                                                               * <ArchiveTaskRunner.ArchiveTask
                                                                               * >
                                                                               */();
            for (Iterator iterator = folderBuilders.iterator(); iterator
                    .hasNext();) {
                final StreamFolderBuilder builder = (StreamFolderBuilder) iterator
                        .next();
                if (builder.hasContent()) {
                    ArchiveTaskRunner.ArchiveTask task = new ArchiveTaskRunner.ArchiveTask() {

                        @Override
                        public void execute(int threadIndex) {
                            PackingCallback progressCallback;
                            if (packUnpackCallbacks == null) {
                                progressCallback = null;
                            } else {
                                progressCallback = (PackingCallback) packUnpackCallbacks
                                        .get(threadIndex);
                            }
                            StreamOperationsCallback recoveryCallback = streamPackCallbacks == null ? null
                                    : (StreamOperationsCallback) streamPackCallbacks
                                            .get(threadIndex);
                            // A builder that needs no repacking copies its packed bytes as they
                            // are; otherwise its items are encoded again.
                            if (!builder.needsRepack()) {
                                SevenZipFile.copyPackedStreams(channelLock,
                                        inputChannel, outputChannel, builder,
                                        packedDataBuilder, unpackInfo,
                                        unpackSubstreamInfo, allHeaders,
                                        progressCallback);
                            } else {
                                SevenZipFile.packFolder(channelLock,
                                        outputChannel, updatedItemLocations,
                                        builder, packedDataBuilder, unpackInfo,
                                        unpackSubstreamInfo, allHeaders,
                                        tempFolder, progressCallback,
                                        recoveryCallback);
                            }
                        }
                    };
                    packTasks.add(task);
                }
            }

            ArchiveTaskRunner.runTasks(threadCount, true, packTasks);

            // The packed data ends where the header begins, so this position is the header offset.
            long afterDataCosition = outputChannel.position();
            long headerCrc = writeHeader(packedDataBuilder.build(),
                    unpackInfo, unpackSubstreamInfo, allHeaders, outputChannel,
                    sevenZipParameters.file);
            long afterHeaderPosition = outputChannel.position();
            // The header's size is the number of bytes writeHeader wrote. Together with the header
            // CRC it goes into the signature header, which is written at offset 0.
            long headerSize = afterHeaderPosition - afterDataCosition;
            writeSignatureHeader(outputChannel, afterDataCosition, headerSize,
                    (int) headerCrc);
        } finally {
            // The temp files made for unpacked items are deleted even when packing fails.
            for (Iterator iterator = updatedItemLocations.values().iterator(); iterator
                    .hasNext();) {
                File tempFile = (File) iterator.next();
                tempFile.delete();
            }
        }

        // The returned archive's headers are in the order they were added, with empty items first.
        return new SevenZipFile(destination, allHeaders);
    }

    /**
     * Copies an unchanged folder into the new archive. Its packed streams are copied raw, and its
     * folder records and old headers are appended to the combined lists. Any failure is rethrown
     * unwrapped, because the task interface declares no exceptions.
     */
    static void copyPackedStreams(Lock channelLock, FileChannel inputChannel,
            FileChannel outputChannel, StreamFolderBuilder builder,
            SevenZipPackedData.Builder combinedPackedDataBuilder,
            List/* <SevenZipUnpackedData> */combinedUnpackInfo,
            List/* <SevenZipUnpackedDataSubstreams> */combinedUnpackSubstreamInfo,
            List/* <SevenZipHeader> */combinedHeaders,
            PackingCallback progressCallback) {
        try {
            if (progressCallback != null) {
                // The total packed size is only needed for progress reporting.
                long packSize = 0;
                for (Iterator iterator = builder.folder.getPackedStreams().iterator(); iterator
                        .hasNext();) {
                    SevenZipStreamFolder.PackedStream stream = (SevenZipStreamFolder.PackedStream) iterator
                            .next();
                    packSize += stream.size;
                }

                List/* <SevenZipHeader> */oldHeaders = builder.getOldHeaders();
                // A single item is reported on its own; several items are reported together.
                if (oldHeaders.size() > 1) {
                    progressCallback.onItemsPacked(oldHeaders,
                            PackingOperation.COPY, packSize, false);
                } else {
                    progressCallback.onItemPacked((ArchiveItem) oldHeaders.get(0),
                            PackingOperation.COPY, packSize, false);
                }
            }

            // keep locked until the folders are added
            if (channelLock != null) {
                channelLock.lock();
            }
            // The lock covers both the appending of records and the copy, so the folder's packed
            // bytes land where its records say and no other task's records can fall in between.
            try {
                combinedPackedDataBuilder.addFolder(builder.folder);
                combinedUnpackInfo.add(builder.folder.getUnpackedData());
                combinedUnpackSubstreamInfo.add(builder.folder.getSubstreamsData());
                combinedHeaders.addAll(builder.getOldHeaders());

                // transfer the actual packed data
                for (Iterator iterator = builder.folder.getPackedStreams().iterator(); iterator
                        .hasNext();) {
                    SevenZipStreamFolder.PackedStream stream = (SevenZipStreamFolder.PackedStream) iterator
                            .next();
                    // Each packed stream is read from its own offset in the old archive and
                    // appended at the output's current position.
                    inputChannel.position(stream.offset);
                    transfer(inputChannel, outputChannel, stream.size, progressCallback);
                }
            } finally {
                if (channelLock != null) {
                    channelLock.unlock();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Encodes a builder's items into a new folder. The unpacked files are fed in order through a
     * multiplexer into the chain's encoder. Then, holding the lock when there is one, the packed
     * streams, unpack info, substream sizes and CRCs, and the new headers are appended to the
     * combined lists. Without a lock the encoder writes straight to outputChannel; with one it
     * writes to a temp pipe that is copied to the output under the lock.
     */
    static void packFolder(Lock channelLock, FileChannel outputChannel,
            Map/* <SevenZipHeader, File> */unpackedItemFiles,
            StreamFolderBuilder builder,
            SevenZipPackedData.Builder combinedPackedDataBuilder,
            List/* <SevenZipUnpackedData> */combinedUnpackInfo,
            List/* <SevenZipUnpackedDataSubstreams> */combinedUnpackSubstreamInfo,
            List/* <SevenZipHeader> */combinedHeaders, File tempFolder,
            PackingCallback progressCallback,
            StreamOperationsCallback recoveryCallback) {
        try {
            List/* <SevenZipHeader.Builder> */headerBuilders = new ArrayList/*
                                                                               * <
                                                                               * SevenZipHeader
                                                                               * .
                                                                               * Builder
                                                                               * >
                                                                               */();

            // create a list of the expanded files so that they can be
            // multiplexed
            List/* <File> */unpackedFiles = new ArrayList/* <File> */();
            long multiplexedSize = 0;
            List/* <ArchiveItem> */items = builder.getAllItems();
            // A kept item uses the file unpacked for its own header, a copy uses the file unpacked
            // for its original, and a file stub uses its source file. The total length of these
            // files is the size given to the encoder.
            for (Iterator iterator = items.iterator(); iterator.hasNext();) {
                ArchiveItem item = (ArchiveItem) iterator.next();
                SevenZipHeader.Builder headerBuilder;
                File file;
                if (!item.isStub()) {
                    SevenZipHeader oldHeader = (SevenZipHeader) item.getHeader();
                    headerBuilder = new SevenZipHeader.Builder(oldHeader);
                    file = (File) unpackedItemFiles.get(item.getHeader());
                } else {
                    if (item instanceof CopiedItemStub) {
                        SevenZipHeader oldHeader = (SevenZipHeader) ((CopiedItemStub) item).original;
                        headerBuilder = new SevenZipHeader.Builder(oldHeader,
                                item.path);
                        file = (File) unpackedItemFiles.get(oldHeader);
                    } else if (item instanceof FileItemStub) {
                        FileItemStub stub = (FileItemStub) item;
                        headerBuilder = new SevenZipHeader.Builder(stub);
                        file = stub.file;
                    } else {
                        throw new AssertionError("Unknown stub type");
                    }
                }

                headerBuilders.add(headerBuilder);
                multiplexedSize += file.length();
                unpackedFiles.add(file);
            }

            DataTransferCallback multiplexingProgressCallback = null;
            if (progressCallback != null) {
                // A single item is reported once up front and then gets byte progress directly;
                // several items go through an adapter.
                if (items.size() == 1) {
                    // a single item needs no callback adapter
                    progressCallback.onItemPacked((ArchiveItem) items.get(0),
                            PackingOperation.ADD, multiplexedSize, false);
                    multiplexingProgressCallback = progressCallback;
                } else {
                    multiplexingProgressCallback = new UnpackedStreamMultiplexer.PackingCallbackAdapter(
                            items, progressCallback);
                }
            }

            // if we repack one folder at a time, we can compress directly to
            // the output
            boolean locked = channelLock != null;
            BufferedPipe pipe = null;
            try {
                WritableByteChannel packingOutput;
                // Writing straight to the output is only done when no other task can write to it
                // at the same time.
                if (!locked) {
                    packingOutput = outputChannel;
                } else {
                    long bufferSize = 0;
                    for (Iterator iterator = unpackedFiles.iterator(); iterator
                            .hasNext();) {
                        File file = (File) iterator.next();
                        bufferSize += file.length();
                    }
                    // The pipe is sized by the total unpacked length of the files.
                    pipe = new BufferedPipe(bufferSize, createTempFile(tempFolder));
                    packingOutput = pipe.getSink();
                }

                List/* <Long> */newCrcs = new ArrayList/* <Long> */();
                UnpackedStreamMultiplexer multiplexer = new UnpackedStreamMultiplexer(
                        unpackedFiles, new CRC32(), new CRC32());
                // After encoding, each entry in newCrcs becomes one packed stream in the combined
                // data.
                SevenZipUnpackedData.Builder folderBuilder = builder.chain.encode(
                        newCrcs, packingOutput, multiplexer, multiplexedSize,
                        tempFolder, multiplexingProgressCallback, recoveryCallback);

                if (locked) {
                    // lock for multi-threaded work
                    channelLock.lock();
                }
                try {
                    for (Iterator iterator = newCrcs.iterator(); iterator.hasNext();) {
                        Long packedCrc = (Long) iterator.next();
                        combinedPackedDataBuilder.addStream(packedCrc.longValue(),
                                0);
                    }
                    // The folder CRC covers all the unpacked bytes together, while each file's own
                    // CRC comes from the multiplexer's per-file map.
                    folderBuilder.setCrc((int) multiplexer.getTotalChecksum());
                    SevenZipUnpackedData folderUnpackInfo = folderBuilder.build();
                    combinedUnpackInfo.add(folderUnpackInfo);

                    Map/* <File, Long> */crcs = multiplexer.getChecksums();
                    SevenZipUnpackedDataSubstreams.Builder substreamBuilder = new SevenZipUnpackedDataSubstreams.Builder(
                            folderUnpackInfo);

                    // Substream sizes and CRCs follow the order of unpackedFiles, which is also
                    // the order of headerBuilders, so index i ties each file to its header.
                    for (int i = 0; i < unpackedFiles.size(); i++) {
                        File file = (File) unpackedFiles.get(i);
                        long crc = ((Long) crcs.get(file)).longValue();
                        substreamBuilder.addStream(file.length(), crc);
                        SevenZipHeader.Builder tempHeaderBuilder = (SevenZipHeader.Builder) headerBuilders
                                .get(i);
                        tempHeaderBuilder.crc = crc;
                    }
                    SevenZipUnpackedDataSubstreams folderUnpackSubstreamInfo = substreamBuilder
                            .build();
                    combinedUnpackSubstreamInfo.add(folderUnpackSubstreamInfo);

                    // record the streams from the 7-Zip folder and the file
                    // details
                    List packedStreams = new ArrayList();
                    // The folder's packed streams are the last getStreamCount() streams added. For
                    // example, 5 streams in total after adding a chain with 2 streams gives
                    // indexes 3 and 4.
                    int oldStreamCount = combinedPackedDataBuilder.getStreamCount()
                            - builder.chain.getStreamCount();
                    for (int j = oldStreamCount; j < combinedPackedDataBuilder
                            .getStreamCount(); j++) {
                        packedStreams.add(combinedPackedDataBuilder.getStream(j));
                    }

                    SevenZipStreamFolder folder = new SevenZipStreamFolder(
                            packedStreams, folderUnpackInfo,
                            folderUnpackSubstreamInfo);
                    List/* <SevenZipHeader> */tempHeaders = new ArrayList/*
                                                                           * <SevenZipHeader
                                                                           * >
                                                                           */();
                    for (int i = 0; i < headerBuilders.size(); i++) {
                        SevenZipHeader.Builder tempHeaderBuilder = (SevenZipHeader.Builder) headerBuilders
                                .get(i);
                        // Item i of the builder becomes substream i of the new folder.
                        tempHeaderBuilder.setFolder(folder, i);
                        tempHeaders.add(tempHeaderBuilder.build());
                    }
                    combinedHeaders.addAll(tempHeaders);

                    // if we're using a buffering pipe, we need to transfer the
                    // data to the output channel
                    if (pipe != null) {
                        // With a pipe, the encoded bytes are now appended to the output while the
                        // lock is still held, right after the records that describe them.
                        if (progressCallback != null) {
                            if (tempHeaders.size() > 1) {
                                progressCallback
                                        .onItemsPacked(
                                                tempHeaders,
                                                PackingOperation.COPY_FROM_TEMP_FILE,
                                                pipe.getBytesWritten(), true);
                            } else {
                                SevenZipHeader newHeader = (SevenZipHeader) tempHeaders
                                        .get(0);
                                progressCallback.onItemPacked(newHeader,
                                        PackingOperation.COPY_FROM_TEMP_FILE,
                                        newHeader.packedSize, true);
                            }
                        }

                        ReadableByteChannel input = null;
                        try {
                            input = pipe.getSource();
                            transfer(input, outputChannel, pipe.getBytesWritten(),
                                    progressCallback);
                        } finally {
                            closeQuietly((Closeable) input);
                        }
                    }
                } finally {
                    if (locked) {
                        channelLock.unlock();
                    }
                }
            } finally {
                if (pipe != null) {
                    closeQuietly(pipe);
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes a plain header at the output's position and returns the CRC32 of the bytes written
     * through headerWriter. It writes the streams info, with its packed, unpacked and substream
     * sections closed by END, and then FILE_INFO. This is the id order that readHeader and
     * readStreamFolders accept.
     */
    private static long writeHeader(SevenZipPackedData packedData,
            List/* <SevenZipUnpackedData> */unpackInfo,
            List/* <SevenZipUnpackedDataSubstreams> */unpackSubstreamsInfo,
            List/* <SevenZipHeader> */headers, FileChannel outputChannel,
            File tempFolder) throws IOException {
        CRC32 headerCrc = new CRC32();
        SevenZipDataWriter headerWriter = new SevenZipDataWriter(
                new CheckedWritableByteChannel(outputChannel, headerCrc));
        headerWriter.writeId(SevenZipId.HEADER_REGULAR);
        headerWriter.writeId(SevenZipId.MAIN_STREAMS_INFO);
        headerWriter.writeId(SevenZipId.PACKED_STREAMS_INFO);
        packedData.writePackedData(headerWriter);
        headerWriter.writeId(SevenZipId.UNPACKED_STREAMS_INFO);
        SevenZipUnpackedData.writeUnpackInfo(unpackInfo, headerWriter);
        headerWriter.writeId(SevenZipId.UNPACKED_SUBSTREAMS_INFO);
        SevenZipUnpackedDataSubstreams.write(unpackSubstreamsInfo, headerWriter);
        headerWriter.writeId(SevenZipId.END);

        headerWriter.writeId(SevenZipId.FILE_INFO);
        writeFileInfo(headers, headerWriter, tempFolder);

        return headerCrc.getValue();
    }

    /**
     * Writes the item count, then each item property as a block. Each property is first serialized
     * into a buffering pipe so its byte length is known, and writeProperty then writes id, length
     * and data. Properties that would carry nothing are left out. The order is names, attributes,
     * times, then empty-stream flags followed by empty-file and anti flags, which readFileInfo
     * needs after EMPTY_STREAMS.
     */
    private static void writeFileInfo(List/* <SevenZipHeader> */headers,
            SevenZipDataWriter headerWriter, File tempFolder)
            throws IOException {
        // write the number of files in the archive
        headerWriter.writeNumber(headers.size());

        // prepare a temporary file for data that will be in a different order
        // than the file headers
        final File tempFile = SevenZipFile.createTempFile(tempFolder);
        // The pipe is sized at twice the total path length in characters; for the paths "a/b.txt"
        // and "c" that is 16.
        long totalLength = 0;
        for (Iterator iterator = headers.iterator(); iterator.hasNext();) {
            SevenZipHeader header = (SevenZipHeader) iterator.next();
            totalLength += header.path.getPath().length();
        }
        // One pipe is reused for every property, because writeProperty resets it after each block.
        final BufferedPipe archiveFileInfoPipe = new BufferedPipe(
                2 * totalLength, tempFile);
        try {
            // write empty external names
            SevenZipDataWriter archiveFileInfoWriter = new SevenZipDataWriter(
                    archiveFileInfoPipe.getSink());
            archiveFileInfoWriter.writeBoolean(false);
            for (Iterator iterator = headers.iterator(); iterator.hasNext();) {
                SevenZipHeader header = (SevenZipHeader) iterator.next();
                archiveFileInfoWriter.writeString(header.path.getPath());
            }
            writeProperty(SevenZipId.NAMES, archiveFileInfoPipe, headerWriter);

            // write windows attrs
            List/* <Boolean> */attrsDefined = new ArrayList/* <Boolean> */(
                    headers.size());
            for (Iterator iterator = headers.iterator(); iterator.hasNext();) {
                SevenZipHeader header = (SevenZipHeader) iterator.next();
                attrsDefined.add(Boolean.valueOf(header.attributes != null));
            }
            // Attributes are written only when some item has them: the flag vector says which
            // items do, and values follow only for those.
            if (attrsDefined.contains(Boolean.TRUE)) {
                archiveFileInfoWriter = new SevenZipDataWriter(
                        archiveFileInfoPipe.getSink());
                archiveFileInfoWriter.writeBooleanVector(attrsDefined, true);
                archiveFileInfoWriter.writeBoolean(false);

                for (Iterator iterator = headers.iterator(); iterator.hasNext();) {
                    SevenZipHeader header = (SevenZipHeader) iterator.next();
                    if (header.attributes != null) {
                        archiveFileInfoWriter.writeInt(header.attributes
                                .getBits());
                    }
                }

                writeProperty(SevenZipId.WINDOWS_ATTRIBUTES,
                        archiveFileInfoPipe, headerWriter);
            }

            List/* <Long> */lastModifiedFileTimes = new ArrayList/* <Long> */();
            List/* <Long> */creatinTimes = new ArrayList/* <Long> */();
            List/* <Long> */lastAccessFileTimes = new ArrayList/* <Long> */();
            // A missing time is written as 0, which readFileInfo reads back as unset.
            for (Iterator iterator = headers.iterator(); iterator.hasNext();) {
                SevenZipHeader header = (SevenZipHeader) iterator.next();
                lastModifiedFileTimes.add(Long
                        .valueOf(header.time == null ? 0 : header.time
                                .toFileTime()));
                creatinTimes.add(Long
                        .valueOf(header.creationTime == null ? 0 : header.creationTime
                                .toFileTime()));
                lastAccessFileTimes
                        .add(Long
                                .valueOf(header.lastAccessTime == null ? 0 : header.lastAccessTime
                                        .toFileTime()));
            }

            // Each time vector is written only when at least one item has a non-zero value; the
            // same test is used for creation and access times below.
            if (Collections.frequency(lastModifiedFileTimes, 0L) < lastModifiedFileTimes
                    .size()) {
                archiveFileInfoWriter = new SevenZipDataWriter(
                        archiveFileInfoPipe.getSink());
                archiveFileInfoWriter.writeUInt64Vector(lastModifiedFileTimes);
                writeProperty(SevenZipId.LAST_MODIFICATION_TIMES,
                        archiveFileInfoPipe, headerWriter);
            }

            if (Collections.frequency(creatinTimes, 0L) < creatinTimes.size()) {
                archiveFileInfoWriter = new SevenZipDataWriter(
                        archiveFileInfoPipe.getSink());
                archiveFileInfoWriter.writeUInt64Vector(creatinTimes);
                writeProperty(SevenZipId.CREATION_TIMES, archiveFileInfoPipe,
                        headerWriter);
            }

            if (Collections.frequency(lastAccessFileTimes, 0L) < lastAccessFileTimes
                    .size()) {
                archiveFileInfoWriter = new SevenZipDataWriter(
                        archiveFileInfoPipe.getSink());
                archiveFileInfoWriter.writeUInt64Vector(lastAccessFileTimes);
                writeProperty(SevenZipId.LAST_ACCESS_TIMES, archiveFileInfoPipe,
                        headerWriter);
            }

            List/* <Boolean> */emptyStreamMarkers = new ArrayList/*
                                                                     * <Boolean>
                                                                     */(headers
                    .size());
            List/* <Boolean> */emptyFileMarkers = new ArrayList/* <Boolean> */();
            List/* <Boolean> */anti = new ArrayList/* <Boolean> */();
            for (Iterator iterator = headers.iterator(); iterator.hasNext();) {
                SevenZipHeader header = (SevenZipHeader) iterator.next();

                // Size 0 stands for no data stream. The empty-file and anti vectors get one entry
                // only for each such item, matching how readFileInfo indexes them.
                if (header.size == 0) {
                    // assume this item is a directory or empty file
                    emptyStreamMarkers.add(Boolean.TRUE);
                    emptyFileMarkers.add(Boolean.valueOf(!header.directory));
                    anti.add(Boolean.valueOf(header.anti));
                } else {
                    emptyStreamMarkers.add(Boolean.FALSE);
                }
            }
            if (Collections.frequency(emptyStreamMarkers, true) > 0) {
                archiveFileInfoWriter = new SevenZipDataWriter(
                        archiveFileInfoPipe.getSink());
                archiveFileInfoWriter.writeBooleanVector(emptyStreamMarkers,
                        false);
                writeProperty(SevenZipId.EMPTY_STREAMS, archiveFileInfoPipe,
                        headerWriter);

                if (Collections.frequency(emptyFileMarkers, true) > 0) {
                    archiveFileInfoWriter = new SevenZipDataWriter(
                            archiveFileInfoPipe.getSink());
                    archiveFileInfoWriter.writeBooleanVector(emptyFileMarkers,
                            false);
                    writeProperty(SevenZipId.EMPTY_FILES, archiveFileInfoPipe,
                            headerWriter);
                }

                if (Collections.frequency(anti, true) > 0) {
                    archiveFileInfoWriter = new SevenZipDataWriter(
                            archiveFileInfoPipe.getSink());
                    archiveFileInfoWriter.writeBooleanVector(anti, false);
                    writeProperty(SevenZipId.ANTI_FILES, archiveFileInfoPipe,
                            headerWriter);
                }
            }

            // end of the file properties
            headerWriter.writeId(SevenZipId.END);
            // The 0 after END is the size number that readFileInfo reads after every id, END
            // included.
            headerWriter.writeNumber(0);
        } finally {
            closeQuietly(archiveFileInfoPipe);
        }
    }

    /**
     * Writes one property block: the id, the byte length of the pipe's content and the content
     * itself, then resets the pipe for the next property.
     */
    private static void writeProperty(SevenZipId id, BufferedPipe pipe,
            SevenZipDataWriter headerWriter) throws IOException {
        headerWriter.writeId(id);
        headerWriter.writeNumber(pipe.getBytesWritten());
        // No progress callback is given, so header bytes are never reported as progress.
        transfer(pipe.getSource(), headerWriter.getChannel(), pipe
                .getBytesWritten(), null);
        pipe.reset();
    }

    /**
     * Builds the 32-byte signature header and writes it at offset 0: the signature, version bytes
     * 0 and 2, a 4-byte CRC slot, the header offset relative to byte 32, the header size and the
     * header CRC. The CRC over bytes 12 to 31 is computed last and placed in the slot at byte 8,
     * matching the check in openArchive.
     */
    private static void writeSignatureHeader(FileChannel outputChannel,
            long headerPosition, long headerSize, int headerCrc)
            throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(32).order(
                ByteOrder.LITTLE_ENDIAN);
        buffer.put(SevenZipFile._signature);
        buffer.put((byte) 0);
        buffer.put((byte) 2);
        // Skips the CRC slot, which can only be filled once the fields after it are in place.
        buffer.position(buffer.position() + 4);
        // Stored relative to the end of the signature header, and openArchive adds the 32 back; a
        // header starting at byte 5032 is stored as 5000.
        buffer.putLong(headerPosition - 32);
        buffer.putLong(headerSize);
        buffer.putInt(headerCrc);
        CRC32 crc32 = new CRC32();
        crc32.update(buffer.array(), buffer.arrayOffset() + 12, 20);
        long headerHeaderCRC = crc32.getValue();
        buffer.position(8);
        buffer.putInt((int) headerHeaderCRC);
        // clear sets the position to 0 and the limit to 32, so the whole buffer is written and not
        // only the part after the CRC.
        buffer.clear();
        outputChannel.position(0).write(buffer);
    }

    /**
     * True when this archive had a folder holding more than one item, as worked out in the
     * constructor.
     */
    @Override
    public boolean isSequential() {
        return hasSubstreams;
    }

    /**
     * Reads a vector of defined flags and then one int for each defined item, giving 0 for
     * undefined items. For example, flags [true, false, true] with ints 5 and 7 give [5, 0, 7].
     */
    static List/* <Integer> */readOptionalNumbers(SevenZipDataReader reader,
            int itemCount) throws IOException {
        List/* <Boolean> */areDefined = reader.readBooleanVector(itemCount,
                true);

        List/* <Integer> */numbers = new ArrayList/* <Integer> */(itemCount);
        for (Iterator iterator = areDefined.iterator(); iterator.hasNext();) {
            boolean isDefined = ((Boolean) iterator.next()).booleanValue();
            numbers.add(Integer.valueOf(isDefined ? reader.readInt() : 0));
        }
        return numbers;
    }

    /**
     * The reverse of readOptionalNumbers, with 0 meaning not defined: [5, 0, 7] writes the flags
     * [true, false, true] followed by 5 and 7, so a 0 is never written and still reads back as 0.
     */
    static void writeOptionalNumbers(List/* <Integer> */numbers,
            SevenZipDataWriter writer) throws IOException {
        List/* <Boolean> */areDefined = new ArrayList/* <Boolean> */(numbers
                .size());
        for (Iterator iterator = numbers.iterator(); iterator.hasNext();) {
            int number = ((Integer) iterator.next()).intValue();
            areDefined.add(Boolean.valueOf(number != 0));
        }
        writer.writeBooleanVector(areDefined, true);
        for (Iterator iterator = numbers.iterator(); iterator.hasNext();) {
            int number = ((Integer) iterator.next()).intValue();
            if (number != 0) {
                writer.writeInt(number);
            }
        }
    }

    /**
     * Gives the current position of a file channel or a PositionTrackingChannel, and -1 for any
     * other kind of channel; an IOException is rethrown unwrapped.
     */
    static long positionOf(Channel channel) {
        long position;
        if (channel instanceof FileChannel) {
            try {
                position = ((FileChannel) channel).position();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        } else if (channel instanceof PositionTrackingChannel) {
            try {
                position = ((PositionTrackingChannel) channel).getPosition();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        } else {
            position = -1;
        }
        return position;
    }

    /**
     * Rethrows any throwable without wrapping it, checked or not.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(
            Throwable thrown) throws T {
        // The cast to T is unchecked and does nothing at run time, so the original throwable
        // propagates unchanged. The return type lets callers write throw sneakyThrow(e) where the
        // compiler needs the statement to end.
        throw (T) thrown;
    }
}
