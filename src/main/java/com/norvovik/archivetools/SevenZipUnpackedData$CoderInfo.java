package com.norvovik.archivetools;

import java.io.IOException;

class SevenZipUnpackedData$CoderInfo {

	private final long methodId;

	private final int numInStreams;

	private final int numOutStreams;

	private final byte[] properties;
	
	private final int flagComplex       = 0x10;
    private final int flagAttributes    = 0x20;
    private final int flagAlternative   = 0x80;

	SevenZipUnpackedData$CoderInfo(long methodId, int numInStreams, int numOutStreams, byte[] properties) {
		this.methodId = methodId;
		this.numInStreams = numInStreams;
		this.numOutStreams = numOutStreams;
		this.properties = properties;
	}

	SevenZipUnpackedData$CoderInfo(SevenZipDataReader reader) throws IOException {
	    long pos = reader.getPosition();
		int flags = reader.readByte();

		// Read the size of the id in bytes.
		int idSize = (flags & 0xf);
		if (idSize > 8) {
			throw new InvalidArchiveStructureDataException("Method id is longer than 8 bytes, was "
				+ idSize, reader.getPosition() - 1);
		}

		// Read the method id bytes.
		long id = 0;
		for (int i = 0; i < idSize; i++) {
			id <<= 8;
			id |= reader.readByte();
		}
		this.methodId = id;

		// Check whether this coder bound to extra streams.
		boolean hasStreams = (flags & flagComplex) != 0;
		if (hasStreams) {
			// Read the number of input and output streams.
			numInStreams = reader.readNumberAsInt();
			numOutStreams = reader.readNumberAsInt();
		}
		else {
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
			throw new InvalidArchiveStructureDataException("Coders must not have alternative" + " encoding methods", pos);
		}
	}

	void writeCoder(SevenZipDataWriter writer) throws IOException {
		long id = methodId;
		// Once done, bytes has exactly the bytes needed to store the id.
		int bytes;
		int defaultBytes = 8;
		for (bytes = defaultBytes; (id & 0xff00000000000000L) == 0 && bytes > 1; bytes--) {
			id <<= 8;
		}
		boolean hasStreams = !(numInStreams == 1 && numOutStreams == 1);
		boolean hasProperties = properties != null;

		// Write flags.
		int flags = bytes;
		if (hasStreams) flags |= 0x10;
		if (hasProperties) flags |= 0x20;
		writer.writeByte(flags);

		// Write the method id bytes.
		for (int i = bytes - 1; i >= 0; i--) {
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
