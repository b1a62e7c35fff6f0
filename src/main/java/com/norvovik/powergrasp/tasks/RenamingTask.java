/*
 * Renames one target, either inside the archive reported by archiveProvider or on disk, and
 * reports the new path as added and the old path as removed. In the archive branch the target is
 * resolved and the archive renames it, returning the new entry path or null on failure, and the
 * archive is then saved. On disk the path is remounted and the item is moved to a sibling named
 * newName.
 */
package com.norvovik.powergrasp.tasks;

import com.norvovik.archivetools.ArchiveFile;
import com.norvovik.powergrasp.R;
import com.norvovik.powergrasp.file.ArchiveItemPath;
import com.norvovik.powergrasp.file.FilePath;
import com.norvovik.powergrasp.file.ItemPath;

import java.util.Arrays;

/**
 * Renames a file on disk or an item in an archive.
 */
class RenamingTask extends Task {

	private final String newName;
	
	private final ItemPath target;
	
	private final ArchiveProvider archiveProvider;
	
	RenamingTask(final TaskFragment taskFragment, final ItemPath target, final String newName, final ArchiveProvider archiveProvider) {
		super(taskFragment);
		
		this.newName = newName;
		this.target = target;
		this.archiveProvider = archiveProvider;
	}
	
	@Override
	TaskResult perform() throws TaskExecutionException {
		final FilePath archivePath = archiveProvider.getArchivePath();
		
		final TaskResult result;
		
		if (archivePath != null) {
			final ArchiveFile archive = openArchive(archivePath, R.string.E_cannot_access_archive);
			
			if (Thread.currentThread().isInterrupted()) {
				result = null;
			} else {
				// The resolved path is used inside the opened archive, and it is also what the
				// result lists as removed.
				final ArchiveItemPath itemPath = (ArchiveItemPath) archiveProvider.resolveItem((ArchiveItemPath) target);
				final String renamedPath = archive.renameItem(itemPath.getPath(), newName);
				
				if (renamedPath == null) {
					throw new TaskExecutionException(R.string.E_cannot_rename_base, new Object[] { newName });
				}

				saveArchive(archive);
				
				result = new TaskResult.Builder().withAdded(Arrays.asList(new ArchiveItemPath(archive, renamedPath))).withRemoved(Arrays.asList(itemPath)).build();
			}
		} else {
			final FilePath filePath = (FilePath) target;
			remount(filePath);
	
			if (Thread.currentThread().isInterrupted()) {
				result = null;
			} else {
				// Rename file on disk
				final FileItem fileItem = toFileItem(filePath);
				// The new item is a sibling in the same parent folder and carries the same shell,
				// so only the name changes.
				final FileItem newFileItem = FileItem.fromChild(fileItem.parentItem(), newName);
				
				// renameTo uses the shell when either folder needs it, and false from either route
				// aborts the task.
				if (!fileItem.renameTo(newFileItem)) {
					throw new TaskExecutionException(R.string.E_cannot_rename);
				}
				
				result = new TaskResult.Builder().withAdded(Arrays.asList(newFileItem.getFilePath())).withRemoved(Arrays.asList(fileItem.getFilePath())).build();
			}
		}

		return result;
	}
}
