package com.norvovik.archivetools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a folder and knows how to read specific unpack information from an input archive file.
 *
 */
class SevenZipUnpackedData {

    // cIn      - Count of input stream for all coders
    // cOut     - Count of output stream for all coders
    // cPacked  - Count of unbound input stream or "packed" input stream (= cIn - cOut + 1)

    // Indices of the packed input streams. Only written if there is more than one.
    private final List packedStreams;

    // Size of the output stream that has no bind pair.
    private final long finalUnpackSize;
    // Sizes of all output streams of the coders.
    private final List unpackSizes;

    private final List coders;
    private final List bindPairs;

    private final int inStreamCount;
    private final int outStreamCount;

    // CRC32 of the folder, or 0 if unknown.
    private final int crc;

    SevenZipUnpackedData(List coders, List bindPairs, List packedStreams, int inStreamCount, int outStreamCount, List unpackSizes, long finalUnpackSize, int crc) {
        this.coders = ArchiveFile.unmodifiableCopy(coders);
        this.bindPairs = ArchiveFile.unmodifiableCopy(bindPairs);
        this.packedStreams = ArchiveFile.unmodifiableCopy(packedStreams);

        this.inStreamCount = inStreamCount;
        this.outStreamCount = outStreamCount;
        this.unpackSizes = ArchiveFile.unmodifiableCopy(unpackSizes);
        this.finalUnpackSize = finalUnpackSize;
        this.crc = crc;
    }

    /**
     * Reads the unpack info section.
     * 
     * @param reader The data reader.
     * @param packedData The packed data referenced by the folders.
     * @return The unpack data folders contained in this section.
     */
    public static List readUnpackInfo(SevenZipDataReader reader, List packedData) throws IOException {
        long pos;
        SevenZipId id;
        
        // Read the 'Folder' marker.
        id = reader.readId();
        if (id != SevenZipId.FOLDER) {
            throw new InvalidArchiveStructureDataException("Unpacked data info doesn't start with folder id" + " was " + id, reader.getPosition() - 1);
        }

        // Make new reader from 'folder' data.
        int folderCount = reader.readNumberAsInt();
        SevenZipDataReader folderReader = reader.readExternal(packedData);
        
        // Read the folders.
        List folders = new ArrayList();
        for (int index = 0; index < folderCount; index++) {
            folders.add(readFolder(folderReader));
        }

        // Read the out streams.

        // Check for the 'Coders Unpack Size' marker.
        id = reader.readId();
        if (id != SevenZipId.CODERS_UNPACK_SIZE) {
            throw new InvalidArchiveStructureDataException("Unpacked data info doesn't contain coders unpack sizes" + " after folders, found id " + id, reader.getPosition() - 1);
        }
        
        for (Iterator it = folders.iterator(); it.hasNext();) {
            SevenZipUnpackedData$Builder builder = (SevenZipUnpackedData$Builder) it.next();

            builder.readUnpackSizes(reader);
        }

        SEVEN_ZIP_SCAN: while (true) {
            pos = reader.getPosition();
            id = reader.readId();
            switch (id) {
                case CRC32:
                    List crcs = SevenZipFile.readCrcs(reader, folders.size());
                    for (int index = 0; index < folders.size(); index++) {
                        ((SevenZipUnpackedData$Builder) folders.get(index)).setCrc(((Integer) crcs.get(index)).intValue());
                    }
                    break;
                case END:
                    break SEVEN_ZIP_SCAN;
                default:
                    throw new InvalidArchiveStructureDataException("Invalid id " + id + " found", pos);

            }
        }

        List unpackedDatas = new ArrayList(folders.size());
        for (Iterator it = folders.iterator(); it.hasNext();) {
            SevenZipUnpackedData$Builder builder = (SevenZipUnpackedData$Builder) it.next();

            unpackedDatas.add(builder.build());
        }

        return unpackedDatas;
    }

    /**
     * Read the data for a single folder.
     */
    private static SevenZipUnpackedData$Builder readFolder(SevenZipDataReader reader) throws IOException {
        // Read number of coders.
        int coderCount = reader.readNumberAsInt();

        // Read coders.
        List coders = new ArrayList();
        for (int index = 0; index < coderCount; index++) {
            SevenZipUnpackedData$CoderInfo coder = new SevenZipUnpackedData$CoderInfo(reader);

            coders.add(coder);
        }

        int inStreamCount = 0;
        int outStreamCount = 0;
        for (Iterator it = coders.iterator(); it.hasNext();) {
            SevenZipUnpackedData$CoderInfo coder = (SevenZipUnpackedData$CoderInfo) it.next();

            inStreamCount += coder.getNumInStreams();
            outStreamCount += coder.getNumOutStreams();
        }
        if (inStreamCount < outStreamCount - 1) {
            throw new InvalidArchiveStructureDataException(
                "Number of source streams is less than the number of binding pairs (" + inStreamCount + " < "
                    + (outStreamCount - 1) + ")", reader.getPosition());
        }

        // Read binding pairs.
        List bindPairs = new ArrayList();
        for (int index = 0; index < outStreamCount - 1; index++) {
            SevenZipUnpackedData$BinderInfo bindPair = new SevenZipUnpackedData$BinderInfo(reader);

            bindPairs.add(bindPair);
        }

        // Read packed streams.
        List packedStreams;
        int packedStreamCount = inStreamCount - (outStreamCount - 1);
        if (packedStreamCount == 1) {
            int idx = -1;
            for (int index = 0; index < inStreamCount; index++) {
                boolean boundIndex = false;
                for (Iterator it = bindPairs.iterator(); it.hasNext();) {
                    SevenZipUnpackedData$BinderInfo bindPair = (SevenZipUnpackedData$BinderInfo) it.next();
                    
                    if (bindPair.getInIndex() == index) {
                        boundIndex = true;
                        break;
                    }
                }
                
                if (!boundIndex) {
                    idx = index;
                    break;
                }
                
            }
            if (idx == -1) {
                throw new InvalidArchiveException("All input streams have a bind pair, leaving no place for the packed stream");
            }
            
            packedStreams = Collections.singletonList(Integer.valueOf(idx));
        }
        else {
            packedStreams = new ArrayList();
            for (int index = 0; index < packedStreamCount; index++) {
                int packedStreamIndex = reader.readNumberAsInt();

                packedStreams.add(Integer.valueOf(packedStreamIndex));
            }
        }

        return new SevenZipUnpackedData$Builder(coders, bindPairs, packedStreams, inStreamCount, outStreamCount);
    }

    /**
     * Writes the data for several folders
     */
    public static void writeUnpackInfo(List unpackedDatas, SevenZipDataWriter writer) throws IOException {
        // Start the folder chunk.
        writer.writeId(SevenZipId.FOLDER);
        writer.writeNumber(unpackedDatas.size());
        writer.writeBoolean(false); // external chunk

        for (Iterator it = unpackedDatas.iterator(); it.hasNext();) {
            SevenZipUnpackedData unpackedData = (SevenZipUnpackedData) it.next();

            // Write the coders.
            writer.writeNumber(unpackedData.coders.size());
            for (Iterator itCoder = unpackedData.coders.iterator(); itCoder.hasNext();) {
                SevenZipUnpackedData$CoderInfo coderInfo = (SevenZipUnpackedData$CoderInfo) itCoder.next();

                coderInfo.writeCoder(writer);
            }

            // Write the bind pairs.
            for (Iterator itBindPairs = unpackedData.bindPairs.iterator(); itBindPairs.hasNext();) {
                SevenZipUnpackedData$BinderInfo bindPair = (SevenZipUnpackedData$BinderInfo) itBindPairs.next();
                
                bindPair.writeBindPair(writer);
            }

            // If more than one packed stream, write each stream index.
            if (unpackedData.packedStreams.size() > 1) {
                for (Iterator itPackedStreams = unpackedData.packedStreams.iterator(); itPackedStreams.hasNext();) {
                    Integer packedStream = (Integer) itPackedStreams.next();
                    
                    writer.writeNumber(packedStream.intValue());
                }
            }
        }

        // Start the unpack size chunk.
        writer.writeId(SevenZipId.CODERS_UNPACK_SIZE);
        for (Iterator itUnpackedData = unpackedDatas.iterator(); itUnpackedData.hasNext();) {
            SevenZipUnpackedData unpackedData = (SevenZipUnpackedData) itUnpackedData.next();
            
            for (Iterator itUnpackedSizes = unpackedData.unpackSizes.iterator(); itUnpackedSizes.hasNext();) {
                Long unpackedSize = (Long) itUnpackedSizes.next();
            
                writer.writeNumber(unpackedSize.longValue());
            }
        }

        List crcs = new ArrayList(unpackedDatas.size());
        for (Iterator it = unpackedDatas.iterator(); it.hasNext();) {
            SevenZipUnpackedData unpackedData = (SevenZipUnpackedData) it.next();

            crcs.add(Integer.valueOf(unpackedData.crc));
        }
        if (Collections.frequency(crcs, Integer.valueOf(0)) < crcs.size()) {
            writer.writeId(SevenZipId.CRC32);
            SevenZipFile.writeCrcs(crcs, writer);
        }

        // Write the 'End' marker.
        writer.writeId(SevenZipId.END);
    }

    /**
     * Returns the size of this folder once decompressed.
     */
    public long getFinalUnpackSize() {
        return finalUnpackSize;
    }

    /**
     * Returns the list of coders used in this folder. A coder has a method id, properties, and
     * details about the number of streams associated with it.
     */
    public List getCoders() {
        return coders;
    }

    /**
     * Returns the list of bind pairs in this folder. Bind pairs show how the decompressed data should be
     * routed between coders.
     */
    public List getBindPairs() {
        return bindPairs;
    }

    /**
     * Returns the list of decompressed folder stream sizes.
     */
    public List getUnpackSizes() {
        return unpackSizes;
    }

    /**
     * Returns the indices of the packed input streams in this folder.
     */
    public List getPackedStreams() {
        return packedStreams;
    }
    
    /**
     * Returns the CRC32 of the folder, or (int) 0 if unknown.
     */
    public int getCrc() {
        return crc;
    }

}
