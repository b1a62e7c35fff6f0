package com.norvovik.archivetools;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one name-to-item map per folder path. The map for the root path exists from construction,
 * and each folder added gets its own map.
 */
class ArchiveFile$FolderContentsTracker {

	private final Map<ItemPath, Map<String, ArchiveItem>> folders
			= new HashMap<ItemPath, Map<String, ArchiveItem>>();

	/**
	 * Copies only the outer map. The per-folder maps are the same objects as in the given tracker,
	 * so edits to a folder's contents show in both.
	 */
	ArchiveFile$FolderContentsTracker(ArchiveFile$FolderContentsTracker tracker) {
		folders.putAll(tracker.folders);
	}

	ArchiveFile$FolderContentsTracker(ArchiveItemStub newItem) {
		folders.put(newItem.path, new HashMap<String, ArchiveItem>());
	}

	Map<String, ArchiveItem> getFolderContents(ArchiveItem item) {
		return getFolderContents(item.path);
	}

	/**
	 * Returns the given folder's content, or {@code null} if the path points
	 * to a file.
	 *
	 * @param itemPath
	 *            Path of the folder whose contents should be returned
	 * @throws PathNotFoundException
	 *             If there's no item with the given path
	 */
	Map<String, ArchiveItem> getFolderContents(ItemPath itemPath) {
		Map<String, ArchiveItem> currentFolderContents = folders.get(itemPath);
		if (currentFolderContents == null) {
			// check if the last path element is a file
			Map<String, ArchiveItem> parentFolderContents
					= folders.get(itemPath.getParent());
			if (parentFolderContents != null
					&& parentFolderContents.containsKey(itemPath.getName())) {
				// file
				return null;
			}
			// Thrown when the path is neither a folder nor a child name of an existing folder.
			throw new PathNotFoundException(itemPath.toString());
		}
		return Collections.unmodifiableMap(currentFolderContents);
	}

	/**
	 * Adds given {@link ArchiveItem} to the folders' tree of the archive. An
	 * item with the same path is replaced; a replaced folder's contents are
	 * removed if the new item is a file.
	 *
	 * @param newItem
	 *            Item that should be added to appropriate folder in the tree
	 */
	void addItem(ArchiveItem newItem) {
		ItemPath parentFolderPath = newItem.path.getParent();
		Map<String, ArchiveItem> parentFolder = folders.get(parentFolderPath);
		if (parentFolder == null) {
			throw new IllegalArgumentException("Folder with path " + parentFolderPath
					+ " wasn't found");
		}
		String newItemName = newItem.path.getName();
		// When a file replaces a folder, the folder's subtree is removed first so that no maps for
		// vanished folders remain.
		if (parentFolder.containsKey(newItemName)
				&& parentFolder.get(newItemName).directory && !newItem.directory) {
			// delete old folder structure
			removeItem(parentFolder.get(newItemName));
		}
		parentFolder.put(newItemName, newItem);
		// When a folder replaces a folder, the existing map is kept, so the old children stay
		// under the new item.
		if (newItem.directory && !folders.containsKey(newItem.path)) {
			folders.put(newItem.path,
					new HashMap<String, ArchiveItem>());
		}
	}

	void removeItem(ArchiveItem item) {
		Map<String, ArchiveItem> parentFolder = folders.get(item.path.getParent());
		if (parentFolder == null) {
			throw new IllegalArgumentException("Can't delete root item");
		}
		if (item.directory) {
			// remove all its children
			for (ArchiveItem childItem : new HashMap<String, ArchiveItem>(
					folders.get(item.path)).values()) {
				removeItem(childItem);
			}
			folders.remove(item.path);
		}
		parentFolder.remove(item.path.getName());
	}
}
