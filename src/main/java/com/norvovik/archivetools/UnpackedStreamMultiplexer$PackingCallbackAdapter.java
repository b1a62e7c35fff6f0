package com.norvovik.archivetools;

import java.util.List;

/**
 * Converts a flat byte count into progress for each item, in list order.
 */
public class UnpackedStreamMultiplexer$PackingCallbackAdapter implements ArchiveFile.DataTransferCallback {

	private final List items;
	private final ArchiveFile.PackingCallback callback;

	private int index = 0;
	private long currentSize;
	private long remaining = 0;

	public UnpackedStreamMultiplexer$PackingCallbackAdapter(List items, ArchiveFile.PackingCallback callback) {
		this.items = items;
		this.callback = callback;

		advanceTo(0);
		// Zero-size items are announced and passed at once. The loop ends when the list runs out
		// and remaining becomes -1.
		while (remaining == 0)
			advanceTo(index + 1);
	}

	private void advanceTo(int i) {
		if (index >= 0 && i < items.size()) {
			index = i;
			currentSize = ((ArchiveItem)items.get(index)).getSize();
		} else {
			index = -1;
			currentSize = -1;
		}
		remaining = currentSize;
		if (index != -1)
			callback.onItemPacked((ArchiveItem)items.get(index),
					ArchiveFile.PackingOperation.ADD, currentSize, false);
	}

	@Override
	public void onBytesTransferred(long count) {
		while (count > 0 && index != -1) {
			// Never reports past the current item's end. Any rest of the count goes to the
			// following items, and bytes after the last item are dropped.
			long n = remaining > count ? count : remaining;
			count -= n;
			callback.onBytesTransferred(n);
			remaining -= n;
			while (remaining == 0)
				advanceTo(index + 1);
		}
	}
}
