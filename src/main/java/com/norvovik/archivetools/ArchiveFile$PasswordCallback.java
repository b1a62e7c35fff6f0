package com.norvovik.archivetools;

import java.util.List;

/**
 * Asked once for a password covering all of the given items, which is returned as a char array.
 */
public interface ArchiveFile$PasswordCallback {

	/**
	 * Returns a password that should be used to decrypt the given items.
	 *
	 * @param affectedItems
	 *            list of items which will be affected by password
	 * @return password to use
	 */
	char[] requestPassword(List<ArchiveItem> affectedItems);
}
