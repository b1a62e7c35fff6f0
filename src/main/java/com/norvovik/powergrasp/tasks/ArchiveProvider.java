/*
 * Maps item paths between an archive's original file (the root path) and the prepared working copy
 * that ArchivePreparationTask may set. Until a copy is set, or for an empty provider, the archive
 * path equals the root path, and rebasing returns items unchanged. resolveItem and resolveItems
 * rewrite paths from the original into the prepared copy, while rebaseItems and rebaseResult map a
 * task's reported paths back to the original.
 */
package com.norvovik.powergrasp.tasks;

import com.norvovik.powergrasp.file.ArchiveItemPath;
import com.norvovik.powergrasp.file.FilePath;
import com.norvovik.powergrasp.file.ItemPath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ArchiveProvider {

	static ArchiveProvider empty() {
		return new ArchiveProvider(null);
	}

	static ArchiveProvider forPath(FilePath rootPath) {
		return new ArchiveProvider(rootPath);
	}

	static ArchiveProvider forItems(List items) {
		return forPath(ArchiveItemPath.firstFileOf(items));
	}

	static ArchiveProvider forItemPath(ItemPath first) {
		return forPath(ArchiveItemPath.fileOf(first));
	}

	private final FilePath rootPath;
	/**
	 * volatile, so a copy set on one thread is seen by readers on another.
	 */
	private volatile PreparedArchive archive;

	private ArchiveProvider(FilePath rootPath) {
		this.rootPath = rootPath;
	}

	public List resolveItems(List items) {
		return rebaseList(rootPath, getArchivePath(), items);
	}

	public ItemPath resolveItem(ItemPath item) {
		return rebaseItem(rootPath, getArchivePath(), item);
	}

	public List rebaseItems(List items) {
		return rebaseList(getArchivePath(), rootPath, items);
	}

	public TaskResult rebaseResult(TaskResult result) {
		if (result == null) {
			return null;
		}

		List added = rebaseItems(result.getAdded());
		List changed = rebaseItems(result.getChanged());
		List removed = rebaseItems(result.getRemoved());

		TaskResult.Builder b = new TaskResult.Builder();
		return b.withAdded(added).withChanged(changed).withRemoved(removed).build();
	}

	private static List rebaseList(FilePath sourceArchive, FilePath targetArchive, List items) {
		// Returns the same list instance, not a copy, when nothing needs rebasing.
		if (items == null || items.isEmpty() || sourceArchive == null || targetArchive == null) {
			return items;
		}

		List rebasedItems = new ArrayList(items.size());
		for (Iterator i = items.iterator(); i.hasNext(); ) {
			ItemPath item = (ItemPath) i.next();
			rebasedItems.add(rebaseItem(sourceArchive, targetArchive, item));
		}

		return rebasedItems;
	}

	private static ItemPath rebaseItem(FilePath sourceArchive, FilePath targetArchive, ItemPath item) {
		// Only an ArchiveItemPath that matches the source archive and does not already point at
		// the target gets the target as its file; plain file paths and other archives pass
		// through.
		if (item == null || sourceArchive == null || targetArchive == null) {
			return item;
		}

		if (item instanceof ArchiveItemPath) {
			ArchiveItemPath aip = (ArchiveItemPath) item;

			if (sourceArchive.equals(aip.asFilePath())
					&& !aip.getFile().equals(targetArchive)) {
				return aip.withFile(targetArchive);
			}
		}

		return item;
	}

	public FilePath getArchivePath() {
		// The volatile field is read once so the null check and the returned path come from the
		// same value.
		PreparedArchive archive = this.archive;
		return archive == null ? rootPath : archive.path;
	}

	public FilePath getRootPath() {
		return rootPath;
	}

	public void setArchive(PreparedArchive archive) {
		this.archive = archive;
	}
}
