package com.norvovik.archivetools;

import java.util.List;

/**
 * Adds per-item notices to byte progress. onItemsPacked reports several items that were packed
 * together as one call.
 */
public interface ArchiveFile$PackingCallback
		extends ArchiveFile$DataTransferCallback {

	/**
	 * Called when an item has been packed.
	 */
	public void onItemPacked(
			ArchiveItem destination,
			ArchiveFile$PackingOperation operation,
			long uncompressedSize,
			boolean intoExisting);

	/**
	 * Called when several items have been packed together.
	 */
	public void onItemsPacked(
			List<? extends ArchiveItem> destinations,
			ArchiveFile$PackingOperation operation,
			long uncompressedSize,
			boolean intoExisting);
}
