package com.norvovik.archivetools;

/**
 * One instance per unpacking worker. unpack() asks the provider for poolSize of them.
 */
public interface ArchiveFile$StreamOperationsCallback
		extends ArchiveFile$DataTransferCallback {

	/**
	 * Reports a number of items.
	 *
	 * @param currentItems
	 *            Number of items
	 */
	public void onCount(int currentItems);

	/**
	 * Reports a size in bytes.
	 *
	 * @param currentSize
	 *            Number of bytes
	 */
	public void onSize(long currentSize);

	/**
	 * Called when a stream is started.
	 */
	public void onStreamStart();
}
