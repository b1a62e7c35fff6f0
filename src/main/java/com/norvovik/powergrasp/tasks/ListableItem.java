package com.norvovik.powergrasp.tasks;

import com.norvovik.powergrasp.file.ItemInfo;

import java.io.IOException;
import java.util.List;

/**
 * Common view of files and archive entries that can be listed and can contain one another.
 */
public interface ListableItem extends ItemInfo {

	/**
	 * Returns an item's children or null if the item can't be read.
	 */
	List listChildren();

	/**
	 * Returns true if the given item is nested within this item.
	 */
	boolean isParentOf(ListableItem nested) throws IOException;
}
