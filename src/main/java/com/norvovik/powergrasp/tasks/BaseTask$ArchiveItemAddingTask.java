package com.norvovik.powergrasp.tasks;

import com.norvovik.archivetools.ArchiveOperationException;
import com.norvovik.powergrasp.ItemInfo;

/**
 * Used by addItemsToArchive, which collects each returned string. Throwing
 * ArchiveOperationException brings up the skip-or-cancel dialog for that item.
 */
interface BaseTask$ArchiveItemAddingTask
{
	/**
	 * Adds item to the archive at the specified destination path.
	 * 
	 * @param item item
	 * @param destinationPath path in output archive
	 * @return result of adding the item
	 * @throws ArchiveOperationException if the item can't be added
	 */
	String addItem(ItemInfo item, String destinationPath) throws ArchiveOperationException;
}
