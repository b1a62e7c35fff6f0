package com.norvovik.archivetools;

import java.util.ArrayList;
import java.util.List;

class SevenZipPackedData$Builder {

	private final List streams = new ArrayList();

	private final long startPos;

	private long nextPos;

	SevenZipPackedData$Builder(long startPos) {
		this.startPos = startPos;
		this.nextPos = startPos;
	}

	void addStream(long size, long crc) {
		streams.add(new SevenZipStreamFolder$PackedStream(nextPos, size, (int) crc));

		this.nextPos += size;
	}

	void addFolder(SevenZipStreamFolder folder) {
		for (SevenZipStreamFolder$PackedStream stream : (List<SevenZipStreamFolder$PackedStream>) folder.getPackedStreams()) {
			streams.add(new SevenZipStreamFolder$PackedStream(stream, nextPos));

			this.nextPos += stream.size;
		}
	}

	public SevenZipStreamFolder$PackedStream getStream(int index) {
		return (SevenZipStreamFolder$PackedStream) streams.get(index);
	}

	public int getStreamCount() {
		return streams.size();
	}

	SevenZipPackedData build() {
		List packSizes = new ArrayList(streams.size());
		List packCrcs = new ArrayList(streams.size());
		boolean anyCrc = false;
		for (SevenZipStreamFolder$PackedStream stream : (List<SevenZipStreamFolder$PackedStream>) streams) {
			packSizes.add(stream.size);
			packCrcs.add(stream.crc);

			anyCrc |= stream.crc != 0;
		}

		return new SevenZipPackedData(startPos, packSizes, anyCrc ? packCrcs : null);
	}
}
