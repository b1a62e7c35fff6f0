package com.norvovik.archivetools;

import java.util.List;

public class UnpackedStreamDemultiplexer$UnpackingCallbackAdapter implements ArchiveFile.DataTransferCallback {

	private final List allHeaders;
	private final List processed;
	private final ArchiveFile.UnpackingCallback callback;
	private int index = 0;
	private long currentSize;
	private long remaining = 0;

	public UnpackedStreamDemultiplexer$UnpackingCallbackAdapter(List processed, List allHeaders, ArchiveFile.UnpackingCallback callback) {
		this.processed = processed;
		this.allHeaders = allHeaders;
		this.callback = callback;

		// Headers in processed are reported with extracted set to false.
		for (ItemHeader header : (List<ItemHeader>)processed)
			if (!allHeaders.contains(header))
				throw new IllegalArgumentException(
						"All processed headers must be on the list of all headers");

		advanceTo(0);
		// Leading zero-size headers are announced and passed at once. The loop ends because
		// running past the end sets remaining to -1.
		while (remaining == 0)
			advanceTo(index + 1);
	}

	/**
	 * Once index is -1 it stays -1, so later calls cannot restart the sequence.
	 */
	private void advanceTo(int i) {
		if (index >= 0 && i < allHeaders.size()) {
			index = i;
			ItemHeader header = (ItemHeader)allHeaders.get(index);
			currentSize = header.size;
		} else {
			index = -1;
			currentSize = -1;
		}
		remaining = currentSize;
		if (index != -1) {
			boolean extracted = !processed.contains(allHeaders.get(index));
			// Each header is announced when the adapter reaches it, before any of its bytes are
			// reported.
			callback.onItemFinished((ItemHeader)allHeaders.get(index), extracted, currentSize);
		}
	}

	@Override
	public void onBytesTransferred(long count) {
		while (count > 0 && index != -1) {
			// Splits a count at header boundaries. Example: sizes 3 and 5 with count 6 report 3,
			// move on, then report 3. Bytes past the last header are dropped.
			long n = remaining > count ? count : remaining;
			count -= n;
			callback.onBytesTransferred(n);
			remaining -= n;
			while (remaining == 0)
				advanceTo(index + 1);
		}

	}
}
