/*
 * Describes 7-Zip folders: a set of coders, bind pairs that route one coder output into another
 * coder input, the coder inputs fed directly from packed streams, and a size for every coder
 * output. readUnpackInfo reads the section in a fixed order: FOLDER marker, folder count and
 * folder records, CODERS_UNPACK_SIZE with sizes for all folders, an optional CRC32 record, then
 * END. Sizes and CRCs arrive only after every folder record, so each folder is first gathered in a
 * Builder and built at the end. writeUnpackInfo emits the same order.
 */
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
        int folderCount = reader.readVarInt();
        // Folder records are parsed from folderReader, while the size and CRC records after them
        // still come from reader.
        SevenZipDataReader folderReader = reader.readAdditionalStream(packedData);
        
        // Read the folders.
        List folders = new ArrayList();
        for (int index = 0; index < folderCount; index++) {
            folders.add(readFolder(folderReader));
        }

        // Read the out streams.

        // Check for the 'Coders Unpack Size' marker.
        id = reader.readId();
        // The sizes must follow the folders directly. Any other id here is rejected, with the
        // position stepped back onto the id just read.
        if (id != SevenZipId.CODERS_UNPACK_SIZE) {
            throw new InvalidArchiveStructureDataException("Unpacked data info doesn't contain coders unpack sizes" + " after folders, found id " + id, reader.getPosition() - 1);
        }
        
        // Sizes for all folders are stored back to back in folder order, each folder consuming
        // exactly its outStreamCount values; readUnpackSizes also picks the folder's final size.
        for (Iterator it = folders.iterator(); it.hasNext();) {
            SevenZipUnpackedData.Builder builder = (SevenZipUnpackedData.Builder) it.next();

            builder.readUnpackSizes(reader);
        }

        // Optional records follow until END. A repeated CRC32 record simply overwrites the earlier
        // values.
        SEVEN_ZIP_SCAN: while (true) {
            pos = reader.getPosition();
            id = reader.readId();
            switch (id) {
                case CRC32:
                    // One entry per folder is read by index, and a 0 entry leaves that folder
                    // marked as unknown.
                    List crcs = SevenZipFile.readOptionalNumbers(reader, folders.size());
                    for (int index = 0; index < folders.size(); index++) {
                        ((SevenZipUnpackedData.Builder) folders.get(index)).setCrc(((Integer) crcs.get(index)).intValue());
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
            SevenZipUnpackedData.Builder builder = (SevenZipUnpackedData.Builder) it.next();

            // Building happens only after sizes and CRCs are both applied, since both arrive after
            // every folder record.
            unpackedDatas.add(builder.build());
        }

        return unpackedDatas;
    }

    /**
     * Read the data for a single folder.
     */
    private static SevenZipUnpackedData.Builder readFolder(SevenZipDataReader reader) throws IOException {
        // Read number of coders.
        int coderCount = reader.readVarInt();

        // Read coders.
        List coders = new ArrayList();
        for (int index = 0; index < coderCount; index++) {
            SevenZipUnpackedData.CoderInfo coder = new SevenZipUnpackedData.CoderInfo(reader);

            coders.add(coder);
        }

        int inStreamCount = 0;
        int outStreamCount = 0;
        for (Iterator it = coders.iterator(); it.hasNext();) {
            SevenZipUnpackedData.CoderInfo coder = (SevenZipUnpackedData.CoderInfo) it.next();

            inStreamCount += coder.getNumInStreams();
            outStreamCount += coder.getNumOutStreams();
        }
        // Every bind pair consumes one input and one output, and there are outStreamCount - 1 of
        // them, so fewer inputs would leave a negative count of packed streams. Example: two
        // simple coders give 2 inputs, 2 outputs and 1 bind pair.
        if (inStreamCount < outStreamCount - 1) {
            throw new InvalidArchiveStructureDataException(
                "Number of source streams is less than the number of binding pairs (" + inStreamCount + " < "
                    + (outStreamCount - 1) + ")", reader.getPosition());
        }

        // Read binding pairs.
        List bindPairs = new ArrayList();
        for (int index = 0; index < outStreamCount - 1; index++) {
            BinderInfo bindPair = new BinderInfo(reader);

            bindPairs.add(bindPair);
        }

        // Read packed streams.
        List packedStreams;
        // This counts the inputs not taken by a bind pair; for the two-coder example it is 2 - 1 =
        // 1.
        int packedStreamCount = inStreamCount - (outStreamCount - 1);
        // A single packed stream's index is not stored; it is taken as the lowest input index that
        // no bind pair names. Example: one bind pair with in index 1, over inputs 0 and 1, gives
        // index 0.
        if (packedStreamCount == 1) {
            int idx = -1;
            for (int index = 0; index < inStreamCount; index++) {
                boolean boundIndex = false;
                for (Iterator it = bindPairs.iterator(); it.hasNext();) {
                    BinderInfo bindPair = (BinderInfo) it.next();
                    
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
            // Reached only when every input from 0 to inStreamCount - 1 is named by some bind
            // pair.
            if (idx == -1) {
                throw new InvalidArchiveException("All input streams have a bind pair, leaving no place for the packed stream");
            }
            
            packedStreams = Collections.singletonList(Integer.valueOf(idx));
        }
        else {
            // With zero or several packed streams the indices are read explicitly; a count of zero
            // reads nothing and leaves the list empty.
            packedStreams = new ArrayList();
            for (int index = 0; index < packedStreamCount; index++) {
                int packedStreamIndex = reader.readVarInt();

                packedStreams.add(Integer.valueOf(packedStreamIndex));
            }
        }

        return new SevenZipUnpackedData.Builder(coders, bindPairs, packedStreams, inStreamCount, outStreamCount);
    }

    /**
     * Writes the data for several folders
     */
    public static void writeUnpackInfo(List unpackedDatas, SevenZipDataWriter writer) throws IOException {
        // Start the folder chunk.
        writer.writeId(SevenZipId.FOLDER);
        writer.writeNumber(unpackedDatas.size());
        // Folder records are always written inline, right after this flag.
        writer.writeBoolean(false); // external chunk

        for (Iterator it = unpackedDatas.iterator(); it.hasNext();) {
            SevenZipUnpackedData unpackedData = (SevenZipUnpackedData) it.next();

            // Write the coders.
            writer.writeNumber(unpackedData.coders.size());
            for (Iterator itCoder = unpackedData.coders.iterator(); itCoder.hasNext();) {
                SevenZipUnpackedData.CoderInfo coderInfo = (SevenZipUnpackedData.CoderInfo) itCoder.next();

                coderInfo.writeCoder(writer);
            }

            // Write the bind pairs.
            for (Iterator itBindPairs = unpackedData.bindPairs.iterator(); itBindPairs.hasNext();) {
                // No bind pair count is written; the reader derives it as outStreamCount - 1 from
                // the coders.
                BinderInfo bindPair = (BinderInfo) itBindPairs.next();
                
                bindPair.writeBindPair(writer);
            }

            // If more than one packed stream, write each stream index.
            if (unpackedData.packedStreams.size() > 1) {
                // Mirrors readFolder, which recomputes a single index instead of reading it.
                for (Iterator itPackedStreams = unpackedData.packedStreams.iterator(); itPackedStreams.hasNext();) {
                    Integer packedStream = (Integer) itPackedStreams.next();
                    
                    writer.writeNumber(packedStream.intValue());
                }
            }
        }

        // Start the unpack size chunk.
        writer.writeId(SevenZipId.CODERS_UNPACK_SIZE);
        // Sizes go out back to back in the same folder order that readUnpackInfo expects, with no
        // per-folder count.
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
        // The CRC32 record is written only if at least one folder CRC is nonzero, that is, when
        // not every entry is 0.
        if (Collections.frequency(crcs, Integer.valueOf(0)) < crcs.size()) {
            writer.writeId(SevenZipId.CRC32);
            SevenZipFile.writeOptionalNumbers(crcs, writer);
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

    static class Builder {

    	private final List coders;

    	private final List bindPairs;

    	private final List packedStreams;

    	private final int inStreamCount;

    	private final int outStreamCount;

    	private final List unpackSizes;

    	private long finalUnpackSize = 0;

    	private int crc = 0;

    	Builder(List coders, List bindPairs, List packedStreams, int inStreamCount, int outStreamCount) {
    		this.coders = coders;
    		this.bindPairs = bindPairs;
    		this.packedStreams = packedStreams;
    		this.inStreamCount = inStreamCount;
    		this.outStreamCount = outStreamCount;

    		// Starts empty; sizes are filled in later by readUnpackSizes or addUnpackSize.
    		unpackSizes = new ArrayList();
    	}

    	void addUnpackSize(long size) {
    		// A folder holds exactly outStreamCount sizes, so any further size is refused.
    		if (unpackSizes.size() >= outStreamCount) {
    			throw new IllegalStateException("Unpacked streams have already reached the count of "
    				+ outStreamCount);
    		}

    		unpackSizes.add(Long.valueOf(size));
    	}

    	void readUnpackSizes(SevenZipDataReader reader) throws IOException {
    		for (int i = 0; i < outStreamCount; i++) {
    			addUnpackSize(reader.readVarLong());
    		}

    		// A missing unbound output is a fault of the archive here, so the internal exception
    		// becomes an InvalidArchiveException.
    		try {
    			findFinalUnpackSize();
    		}
    		catch (NoFinalOutputStreamException e) {
    			throw new InvalidArchiveException("No output streams found which don't have a binding pair");
    		}
    	}

    	void setCrc(int crc) {
    		this.crc = crc;
    	}

    	SevenZipUnpackedData build() {
    		if (unpackSizes.size() < outStreamCount) {
    			throw new IllegalStateException("Unpacked streams count hasn't reached " + outStreamCount);
    		}
    		// Zero stands for not yet computed; if the real final size is 0, the search just runs
    		// again and finds the same value.
    		if (finalUnpackSize == 0) {
    			findFinalUnpackSize();
    		}

    		return new SevenZipUnpackedData(coders, bindPairs, packedStreams, inStreamCount, outStreamCount,
    			unpackSizes, finalUnpackSize, crc);
    	}

    	/**
    	 * Scans from the last output down and takes the size of the highest-indexed output that no
    	 * bind pair names. Example: two outputs with a bind pair on output 0 select output 1.
    	 */
    	private void findFinalUnpackSize() {
    		for (int index = unpackSizes.size() - 1; index >= 0; index--) {
    			if (findBindPairForOutStream(index) == null) {
    				finalUnpackSize = ((Long) unpackSizes.get(index)).longValue();
    				return;
    			}
    		}

    		// Only reached when every output is named by a bind pair.
    		throw new NoFinalOutputStreamException(
    			"No output streams found which don't have a binding pair");
    	}

    	private BinderInfo findBindPairForOutStream(int outIndex) {
    		for (Iterator it = bindPairs.iterator(); it.hasNext();) {
    			BinderInfo bindPair = (BinderInfo) it.next();

    			if (bindPair.getOutIndex() == outIndex) {
    				return bindPair;
    			}
    		}

    		return null;
    	}
    }

    /**
     * Describes one coder: a method id of up to 8 bytes, its stream counts and optional property
     * bytes, read from or written to a flag-prefixed coder record.
     */
    static class CoderInfo {

    	private final long methodId;

    	private final int numInStreams;

    	private final int numOutStreams;

    	private final byte[] properties;

    	private final int flagComplex       = 0x10;
        private final int flagAttributes    = 0x20;
        private final int flagAlternative   = 0x80;

    	CoderInfo(long methodId, int numInStreams, int numOutStreams, byte[] properties) {
    		this.methodId = methodId;
    		this.numInStreams = numInStreams;
    		this.numOutStreams = numOutStreams;
    		this.properties = properties;
    	}

    	CoderInfo(SevenZipDataReader reader) throws IOException {
    	    long pos = reader.getPosition();
    		// The flag byte carries the id length in its low 4 bits, 0x10 for explicit stream
    		// counts, 0x20 for properties and 0x80 for alternative methods.
    		int flags = reader.readByte();

    		// Read the size of the id in bytes.
    		int idSize = (flags & 0xf);
    		// The id is packed into a long, which holds at most 8 bytes.
    		if (idSize > 8) {
    			throw new InvalidArchiveStructureDataException("Method id is longer than 8 bytes, was "
    				+ idSize, reader.getPosition() - 1);
    		}

    		// Read the method id bytes.
    		long id = 0;
    		for (int i = 0; i < idSize; i++) {
    			id <<= 8;
    			// Bytes are accumulated most significant first, so bytes 03 01 01 give 0x030101.
    			id |= reader.readByte();
    		}
    		this.methodId = id;

    		// Check whether this coder bound to extra streams.
    		boolean hasStreams = (flags & flagComplex) != 0;
    		if (hasStreams) {
    			// Read the number of input and output streams.
    			numInStreams = reader.readVarInt();
    			numOutStreams = reader.readVarInt();
    		}
    		else {
    			// A coder without the 0x10 flag always has one input and one output.
    			numInStreams = 1;
    			numOutStreams = 1;
    		}

    		// Read the coder properties if present.
    		boolean hasProperties = (flags & flagAttributes) != 0;
    		if (hasProperties) {
    			properties = reader.readBytes();
    		}
    		else {
    			properties = null;
    		}

    		// Check for alternative methods, which are not supported.
    		if ((flags & 0x80) != 0) {
    			// This check comes after the whole record has been read, and it reports the
    			// position where the coder record began.
    			throw new InvalidArchiveStructureDataException("Coders must not have alternative" + " encoding methods", pos);
    		}
    	}

    	void writeCoder(SevenZipDataWriter writer) throws IOException {
    		long id = methodId;
    		// Once done, bytes has exactly the bytes needed to store the id.
    		int bytes;
    		int defaultBytes = 8;
    		// Shifts left until the top byte is nonzero to count the significant bytes, keeping at
    		// least one: 0x030101 needs 3 bytes, and 0 still takes 1.
    		for (bytes = defaultBytes; (id & 0xff00000000000000L) == 0 && bytes > 1; bytes--) {
    			id <<= 8;
    		}
    		boolean hasStreams = !(numInStreams == 1 && numOutStreams == 1);
    		// Only null counts as absent, so an empty properties array is still flagged and
    		// written.
    		boolean hasProperties = properties != null;

    		// Write flags.
    		int flags = bytes;
    		// bytes lies between 1 and 8 and fills the low 4 bits, matching the id length the
    		// reader expects.
    		if (hasStreams) flags |= 0x10;
    		if (hasProperties) flags |= 0x20;
    		writer.writeByte(flags);

    		// Write the method id bytes.
    		for (int i = bytes - 1; i >= 0; i--) {
    			// Reads from the unshifted methodId and writes the kept bytes most significant
    			// first, the order in which the reading constructor rebuilds them.
    			writer.writeByte((int) ((methodId >>> i * 8) & 255));
    		}

    		// Check whether this coder bound to extra streams.
    		if (hasStreams) {
    			// Write the number of input and output streams.
    			writer.writeNumber(numInStreams);
    			writer.writeNumber(numOutStreams);
    		}

    		// Write the coder properties if present.
    		if (hasProperties) {
    			writer.writeBytes(properties);
    		}
    	}

    	/**
    	 * Returns the method id of this coder.
    	 */
    	public long getMethodId() {
    		return methodId;
    	}

    	/**
    	 * Returns the properties of this coder, or null if there are none.
    	 */
    	public byte[] getProperties() {
    		return properties;
    	}

        /**
         * Returns the number of input streams for this coder.
         */
        public int getNumInStreams() {
            return numInStreams;
        }

        /**
         * Returns the number of output streams for this coder.
         */
        public int getNumOutStreams() {
            return numOutStreams;
        }

    }

    /**
     * Links a coder input (inIndex) to a coder output (outIndex), both counted across all coders
     * of the folder.
     */
    static class BinderInfo {

    	private final int inIndex;

    	private final int outIndex;

    	BinderInfo(int inIndex, int outIndex) {
    		this.inIndex = inIndex;
    		this.outIndex = outIndex;
    	}

    	BinderInfo(SevenZipDataReader reader) throws IOException {
    		this.inIndex = reader.readVarInt();
    		this.outIndex = reader.readVarInt();
    	}

    	void writeBindPair(SevenZipDataWriter writer) throws IOException {
    		writer.writeNumber(inIndex);
    		writer.writeNumber(outIndex);
    	}

    	public int getInIndex() {
    		return inIndex;
    	}

    	public int getOutIndex() {
    		return outIndex;
    	}

    	@Override
    	public String toString() {
    		// Prints the output index before the input index.
    		return outIndex + "-" + inIndex;
    	}

    }

    /**
     * Extends IllegalStateException, so callers of build() see it as one, while readUnpackSizes
     * turns it into an InvalidArchiveException.
     */
    static class NoFinalOutputStreamException extends IllegalStateException {

        NoFinalOutputStreamException() {
            super();
        }

        NoFinalOutputStreamException(String message) {
            super(message);
        }

    }
}
