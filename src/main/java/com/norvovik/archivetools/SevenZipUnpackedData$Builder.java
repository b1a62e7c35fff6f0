package com.norvovik.archivetools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class SevenZipUnpackedData$Builder {

	private final List coders;

	private final List bindPairs;

	private final List packedStreams;

	private final int inStreamCount;

	private final int outStreamCount;

	private final List unpackSizes;

	private long finalUnpackSize = 0;

	private int crc = 0;

	SevenZipUnpackedData$Builder(List coders, List bindPairs, List packedStreams, int inStreamCount, int outStreamCount) {
		this.coders = coders;
		this.bindPairs = bindPairs;
		this.packedStreams = packedStreams;
		this.inStreamCount = inStreamCount;
		this.outStreamCount = outStreamCount;

		unpackSizes = new ArrayList();
	}

	void addUnpackSize(long size) {
		if (unpackSizes.size() >= outStreamCount) {
			throw new IllegalStateException("Unpacked streams have already reached the count of "
				+ outStreamCount);
		}

		unpackSizes.add(Long.valueOf(size));
	}

	void readUnpackSizes(SevenZipDataReader reader) throws IOException {
		for (int i = 0; i < outStreamCount; i++) {
			addUnpackSize(reader.readNumber());
		}

		try {
			findFinalUnpackSize();
		}
		catch (SevenZipUnpackedData$NoFinalOutputStreamException e) {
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
		if (finalUnpackSize == 0) {
			findFinalUnpackSize();
		}

		return new SevenZipUnpackedData(coders, bindPairs, packedStreams, inStreamCount, outStreamCount,
			unpackSizes, finalUnpackSize, crc);
	}

	private void findFinalUnpackSize() {
		for (int index = unpackSizes.size() - 1; index >= 0; index--) {
			if (findBindPairForOutStream(index) == null) {
				finalUnpackSize = ((Long) unpackSizes.get(index)).longValue();
				return;
			}
		}

		throw new SevenZipUnpackedData$NoFinalOutputStreamException(
			"No output streams found which don't have a binding pair");
	}

	private SevenZipUnpackedData$BinderInfo findBindPairForOutStream(int outIndex) {
		for (Iterator it = bindPairs.iterator(); it.hasNext();) {
			SevenZipUnpackedData$BinderInfo bindPair = (SevenZipUnpackedData$BinderInfo) it.next();

			if (bindPair.getOutIndex() == outIndex) {
				return bindPair;
			}
		}

		return null;
	}
}
