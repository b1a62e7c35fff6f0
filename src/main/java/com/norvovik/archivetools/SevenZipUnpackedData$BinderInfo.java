package com.norvovik.archivetools;

import java.io.IOException;

class SevenZipUnpackedData$BinderInfo {

	private final int inIndex;

	private final int outIndex;

	SevenZipUnpackedData$BinderInfo(int inIndex, int outIndex) {
		this.inIndex = inIndex;
		this.outIndex = outIndex;
	}

	SevenZipUnpackedData$BinderInfo(SevenZipDataReader reader) throws IOException {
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
		return outIndex + "-" + inIndex;
	}

}
