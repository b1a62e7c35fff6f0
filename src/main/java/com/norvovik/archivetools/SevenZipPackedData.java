/*
 * Holds the start position of the packed streams, the length of each and, optionally, a CRC for
 * each. readPackedData parses the section marker by marker until END. writePackedData emits the
 * same records, with sizes before CRCs. Builder lays streams end to end from a start position to
 * produce an instance.
 */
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
		// A null CRC list means no checksums were present; writePackedData then omits the CRC
		// record and getPackCrc answers 0.
		this.packCrcs = packCrcs == null ? null : ArchiveFile.unmodifiableCopy(packCrcs);
	}

	public static SevenZipPackedData readPackedData(SevenZipDataReader reader) throws IOException {
		// writePackedData subtracts the same 32, so a value that is read and written back is
		// unchanged.
		long packPos = reader.readVarLong() + 32;

		int numPackStreams = reader.readVarInt();

		List packSizes = null;
		List packCrcs = null;
		// SIZE and CRC32 may come in either order but each only once. The loop ends only at END,
		// and any other id fails with the position where that id starts.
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
						packSizes.add(reader.readVarLong());
					}
					break;
				case CRC32:
					if (packCrcs != null) {
						throw new InvalidArchiveStructureDataException("Stream checksums have already been read", pos);
					}

					packCrcs = SevenZipFile.readOptionalNumbers(reader, numPackStreams);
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
		// Reverses the +32 applied in readPackedData.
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
			SevenZipFile.writeOptionalNumbers(packCrcs, writer);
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
        // Zero doubles as unknown, so a stream whose real CRC is 0 looks the same as one without a
        // checksum.
        return packCrcs == null ? 0 : ((Integer) packCrcs.get(index)).intValue();
    }

	/**
	 * Assigns each added stream the next free position. Example: startPos 100, then addStream(10,
	 * c) and addStream(5, c), gives positions 100 and 110 and leaves nextPos at 115.
	 */
	static class Builder {

		private final List streams = new ArrayList();

		private final long startPos;

		private long nextPos;

		Builder(long startPos) {
			this.startPos = startPos;
			this.nextPos = startPos;
		}

		void addStream(long size, long crc) {
			// The cast keeps only the low 32 bits of crc.
			streams.add(new SevenZipStreamFolder.PackedStream(nextPos, size, (int) crc));

			this.nextPos += size;
		}

		void addFolder(SevenZipStreamFolder folder) {
			for (SevenZipStreamFolder.PackedStream stream : folder.getPackedStreams()) {
				// Each folder stream is copied with a new position, so the order of the addStream
				// and addFolder calls fixes the layout.
				streams.add(new SevenZipStreamFolder.PackedStream(stream, nextPos));

				this.nextPos += stream.size;
			}
		}

		public SevenZipStreamFolder.PackedStream getStream(int index) {
			return (SevenZipStreamFolder.PackedStream) streams.get(index);
		}

		public int getStreamCount() {
			return streams.size();
		}

		SevenZipPackedData build() {
			List packSizes = new ArrayList(streams.size());
			List packCrcs = new ArrayList(streams.size());
			boolean anyCrc = false;
			for (SevenZipStreamFolder.PackedStream stream : (List<SevenZipStreamFolder.PackedStream>) streams) {
				packSizes.add(stream.size);
				packCrcs.add(stream.crc);

				// When every CRC is 0 the list is dropped, so writePackedData writes no CRC record
				// at all.
				anyCrc |= stream.crc != 0;
			}

			return new SevenZipPackedData(startPos, packSizes, anyCrc ? packCrcs : null);
		}
	}
}
