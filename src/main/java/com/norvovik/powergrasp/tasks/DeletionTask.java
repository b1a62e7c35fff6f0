/*
 * Removes the given items from the archive that archiveProvider reports, or from the file system
 * when there is none, and returns what went away as removed. Inside an archive, the resolved items
 * are deleted and the archive is saved, or the archive file is deleted outright once it is empty.
 * On disk, every path and its whole subtree are collected and passed to deleteItems.
 */
package com.norvovik.powergrasp.tasks;

import com.norvovik.archivetools.ArchiveFile;
import com.norvovik.powergrasp.R;
import com.norvovik.powergrasp.file.ArchiveItemPath;
import com.norvovik.powergrasp.file.FilePath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Deletes files or archive items.
 */
class DeletionTask extends Task {

	private final List items;
	
	private final ArchiveProvider archiveProvider;
	
	DeletionTask(final TaskFragment taskFragment, final List items, final ArchiveProvider archiveProvider) {
		super(taskFragment);
		// The copy keeps later changes to the caller's list out of this task.
		this.items = new ArrayList(items);
		this.archiveProvider = archiveProvider;
	}

	@Override
	TaskResult perform() throws TaskExecutionException {
		final FilePath archivePath = archiveProvider.getArchivePath();
		
		final TaskResult.Builder resultBuilder = new TaskResult.Builder();
		
		if (archivePath != null) {
			final ArchiveFile archive = openArchive(archivePath, R.string.E_cannot_access_archive);
			
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}
			
			final List<ArchiveItemPath> toDelete = (List<ArchiveItemPath>) archiveProvider.resolveItems(items);
			for (ArchiveItemPath itemPath : toDelete) {
				archive.deleteItem(itemPath.getPath());
			}
			
			if (archive.isEmpty()) {
				if (!toFileItem(archivePath).delete()) {
					throw new TaskExecutionException(R.string.E_cannot_delete);
				}
				
				// Only the archive path is reported then, not the items that were inside it.
				resultBuilder.withRemoved(Arrays.asList(archivePath));
			} else {
				saveArchive(archive);
				
				resultBuilder.withRemoved(toDelete);
			}
		} else {
			if (!items.isEmpty()) {
				// Only the first path is passed to remount, and an empty list skips remounting.
				remount((FilePath) items.get(0));
			}
			
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}
			
			final List rawItems = new ArrayList(items.size());
			
			for (Object path : this.items) {
				FileUtils.collectItems(toFileItem((FilePath) path), rawItems);
			}
			
			// Every collected item has to come back, otherwise the deletion fails
			final List<FileItem> toDelete = deleteItems(rawItems, R.string.Q_delete_anyway);
			if (rawItems.size() != toDelete.size()) {
				throw new TaskExecutionException(R.string.E_cannot_delete);
			}
			
			// The removed list holds every nested item that deleteItems returned, not just the
			// selected top-level paths.
			final List<FilePath> toRemove = new ArrayList<FilePath>();
			for (FileItem item : toDelete) {
				toRemove.add(item.getFilePath());
			}
			
			resultBuilder.withRemoved(toRemove);
		}
		
		return resultBuilder.build();
	}
}
