package com.norvovik.archivetools;

/**
 * Tells packing callbacks which kind of work produced the item.
 */
public enum ArchiveFile$PackingOperation {

	/**
	 * Compressed using some algorithm
	 */
	ADD,
	/**
	 * No compression used when adding to an archive
	 */
	ADD_NO_COMPRESSION,
	/**
	 * Copied into a file in an archive
	 */
	COPY,
	/**
	 * Temporary file copied into a final archive
	 */
	COPY_FROM_TEMP_FILE
}
