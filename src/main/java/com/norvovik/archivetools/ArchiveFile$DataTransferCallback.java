package com.norvovik.archivetools;

/**
 * Receives progress as byte counts. The buffered copy reports the size of each chunk after writing
 * it.
 */
public interface ArchiveFile$DataTransferCallback {

    /**
     * Called after some data is transferred
     *
     * @param bytes
     *            Number of bytes transferred
     */
    public void onBytesTransferred(long bytes);
}
