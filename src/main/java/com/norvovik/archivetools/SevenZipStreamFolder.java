/*
 * Joins separate 7z header records into one folder: pack positions and sizes from the packed data,
 * coders and bind pairs from the unpacked data, and file sizes and checksums from the substream
 * data. createFolders walks the records in order, handing each folder the next packed streams and
 * placing them back to back from the pack position. Each folder builds its coder chain once, in
 * the constructor, and callers read streams, substreams and sizes through the getters.
 */
package com.norvovik.archivetools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A 7z folder: the packed streams that its coder chain unpacks into one stream, which holds the
 * folder's files (substreams) one after another. Used as a map key by identity.
 */
class SevenZipStreamFolder {

	static class PackedStream {
		final long offset;
		final long size;
		final int crc;

		PackedStream(long offset, long size, int crc) {
			this.offset = offset;
			this.size = size;
			this.crc = crc;
		}

		/**
		 * Keeps the size and CRC but moves the stream to another offset in the archive.
		 */
		PackedStream(PackedStream stream, long newOffset) {
			this(newOffset, stream.size, stream.crc);
		}
	}

	static class UnpackedSubStream {
		final long size;
		final int crc;

		UnpackedSubStream(long size, int crc) {
			this.size = size;
			this.crc = crc;
		}
	}

	private final List<PackedStream> packedStreams;
	private final SevenZipUnpackedData unpackedData;
	private final SevenZipUnpackedDataSubstreams substreamsData;
	private final List<UnpackedSubStream> substreams;
	private final SevenZipCoderChain coderChain;

	SevenZipStreamFolder(List<PackedStream> packedStreams, SevenZipUnpackedData unpackedData,
			SevenZipUnpackedDataSubstreams substreamsData) {
		this.packedStreams = ArchiveFile.unmodifiableCopy(packedStreams);
		this.unpackedData = unpackedData;
		this.substreamsData = substreamsData;
		List<UnpackedSubStream> substreams = new ArrayList<UnpackedSubStream>();
		// Turns the substream record into one entry per file, in folder order, pairing each size
		// with its checksum.
		for (int i = 0; i < substreamsData.getNumStreams(); i++) {
			substreams.add(new UnpackedSubStream(substreamsData.getStreamSize(i),
					substreamsData.getChecksum(i)));
		}
		this.substreams = Collections.unmodifiableList(substreams);
		this.coderChain = new SevenZipCoderChain(unpackedData.getCoders(),
				unpackedData.getBindPairs(), unpackedData.getPackedStreams());
	}

	/**
	 * Hands each folder, in order, the next packed streams it uses. Without substream data each
	 * folder holds one stream.
	 */
	static List<SevenZipStreamFolder> createFolders(SevenZipPackedData packedData,
			List<SevenZipUnpackedData> unpackedData,
			List<SevenZipUnpackedDataSubstreams> substreams) throws InvalidArchiveException {
		List<SevenZipStreamFolder> folders = new ArrayList<SevenZipStreamFolder>(unpackedData.size());
		// Packed streams lie back to back from the pack position: with position 32 and sizes 100
		// and 50, the streams start at 32 and 132.
		long offset = packedData.getPackPos();
		int packIndex = 0;
		for (int i = 0; i < unpackedData.size(); i++) {
			SevenZipUnpackedData data = unpackedData.get(i);
			List<PackedStream> streams = new ArrayList<PackedStream>();
			// packIndex runs across all folders, so the second folder's streams come right after
			// the first folder's.
			for (int j = 0; j < data.getPackedStreams().size(); j++, packIndex++) {
				// A folder that needs more packed streams than the archive lists is rejected
				// rather than reading past the pack sizes.
				if (packIndex >= packedData.getPackCount()) {
					throw new InvalidArchiveException("Folder " + i + " has no packed stream " + j);
				}
				streams.add(new PackedStream(offset, packedData.getPackSize(packIndex),
						packedData.getPackCrc(packIndex)));
				offset += packedData.getPackSize(packIndex);
			}
			// Without substream records, each folder gets a record built from its own data by
			// SevenZipUnpackedDataSubstreams.create; otherwise the record with the same index is
			// used.
			folders.add(new SevenZipStreamFolder(streams, data, substreams == null
					? SevenZipUnpackedDataSubstreams.create(data)
					: substreams.get(i)));
		}
		return folders;
	}

	List<PackedStream> getPackedStreams() {
		return packedStreams;
	}

	List<UnpackedSubStream> getSubstreams() {
		return substreams;
	}

	/**
	 * The size of the folder's final unpacked stream.
	 */
	long getUnpackSize() {
		return unpackedData.getFinalUnpackSize();
	}

	/**
	 * The unpacked size of each coder's output, in coder order.
	 */
	List<Long> getUnpackSizes() {
		return unpackedData.getUnpackSizes();
	}

	SevenZipCoderChain getCoderChain() {
		return coderChain;
	}

	SevenZipUnpackedData getUnpackedData() {
		return unpackedData;
	}

	SevenZipUnpackedDataSubstreams getSubstreamsData() {
		return substreamsData;
	}
}
