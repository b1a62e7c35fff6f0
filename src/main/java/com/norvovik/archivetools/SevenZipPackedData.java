package com.norvovik.archivetools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the position, sizes and checksums of the packed data streams.
 */
class SevenZipPackedData {

	private final long packPos;

	private final List packSizes;

	private final List packCrcs;

	SevenZipPackedData(long packPos, List packSizes, List packCrcs) {
		this.packPos = packPos;

		this.packSizes = ArchiveFile.unmodifiableCopy(packSizes);
		this.packCrcs = packCrcs == null ? null : ArchiveFile.unmodifiableCopy(packCrcs);
	}

	public static SevenZipPackedData readPackedData(SevenZipDataReader reader) throws IOException {
		long packPos = reader.readNumber() + 32;

		int numPackStreams = reader.readNumberAsInt();

		List packSizes = null;
		List packCrcs = null;
		while (true) {
			long pos = reader.getPosition();
			SevenZipId id = reader.readId();
			switch (id) {
				case SIZE:
					if (packSizes != null) {
						throw new InvalidArchiveStructureDataException("Stream sizes have already been read", pos);
					}

					packSizes = new ArrayList();
					for (int i = 0; i < numPackStreams; i++) {
						packSizes.add(reader.readNumber());
					}
					break;
				case CRC32:
					if (packCrcs != null) {
						throw new InvalidArchiveStructureDataException("Stream checksums have already been read", pos);
					}

					packCrcs = SevenZipFile.readCrcs(reader, numPackStreams);
					break;
				case END:
					// At least the sizes must have been read, otherwise this is invalid data.
					if (packSizes == null) {
						throw new InvalidArchiveStructureDataException("Stream sizes haven't been read", pos);
					}

					return new SevenZipPackedData(packPos, packSizes, packCrcs);
				default:
					throw new InvalidArchiveStructureDataException("Invalid id " + id + " found", pos);
			}
		}
	}

	public void writePackedData(SevenZipDataWriter writer) throws IOException {
		writer.writeNumber(packPos - 32);

		// Write number of packed streams.
		writer.writeNumber(packSizes.size());

		// Write the 'Size' marker.
		writer.writeId(SevenZipId.SIZE);

		// Write stream sizes.
		for (Long packSize : (List<Long>) packSizes) {
			writer.writeNumber(packSize);
		}

		if (packCrcs != null) {
			// Write the 'CRC' marker.
			writer.writeId(SevenZipId.CRC32);

			// Write stream CRCs.
			SevenZipFile.writeCrcs(packCrcs, writer);
		}

		// Write the 'End' marker.
		writer.writeId(SevenZipId.END);
	}

    /**
     * Returns the position in the archive file of the packed data.
     */
    public long getPackPos() {
        return packPos;
    }

    /**
     * Returns the number of packed streams.
     */
	public int getPackCount() {
		return packSizes.size();
	}

    /**
     * Returns the packed <code>index</code>th stream size.
     */
	public long getPackSize(int index) {
		return ((Long) packSizes.get(index)).longValue();
	}

    /**
     * Returns the packed <code>index</code>th stream CRC, or (int) 0 if unknown.
     */
    public int getPackCrc(int index) {
        return packCrcs == null ? (int) 0 : ((Integer) packCrcs.get(index)).intValue();
    }

}
