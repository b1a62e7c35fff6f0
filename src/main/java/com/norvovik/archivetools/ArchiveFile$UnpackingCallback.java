package com.norvovik.archivetools;

import java.io.IOException;

/**
 * One instance per worker, chosen by the task's callback number. The base unpack() reports I/O
 * errors here with 0 bytes read, and calls onItemDone only when unpackEntry returned false.
 */
public interface ArchiveFile$UnpackingCallback
		extends ArchiveFile$DataTransferCallback,
			ArchiveFile$PasswordCallback {

	/**
	 * Called after an item has been unpacked.
	 *
	 * @param unpackedItem
	 *            the unpacked item
	 */
	public void onItemDone(ItemHeader unpackedItem);

	/**
	 * Called when unpacking of an item has finished.
	 *
	 * @param unpackedItem
	 *            the unpacked item
	 */
	public void onItemFinished(ItemHeader unpackedItem, boolean uncompleted, long bytesRead);

	/**
	 * Called after an item has caused an I/O error.
	 *
	 * @param unpackedItem
	 *            the item that caused the error
	 * @param dataException
	 *            Exception that caused the error
	 * @param bytesRead
	 *            How many bytes have been read
	 */
	public void onItemError(ItemHeader unpackedItem, IOException dataException, int bytesRead);
}
