/*
 * Creates folderName under path, either on disk or inside the archive reported by archiveProvider,
 * and returns the new path as added. On disk the parent is remounted, an existing item of that
 * name is reported as a duplicate, and the folder is made with a single mkdir. In an archive the
 * parent is resolved, the archive creates the folder and is saved, and the path the archive
 * returns goes into the result.
 */
package com.norvovik.powergrasp.tasks;

import com.norvovik.archivetools.ArchiveFile;
import com.norvovik.archivetools.ArchiveOperationException;
import com.norvovik.powergrasp.R;
import com.norvovik.powergrasp.file.ArchiveItemPath;
import com.norvovik.powergrasp.file.FilePath;
import com.norvovik.powergrasp.file.ItemPath;

import java.util.Arrays;

/**
 * Creates a new folder in the given parent.
 */
class FolderCreationTask extends Task {

	private final ItemPath path;
	
	private final String folderName;
	
	private final ArchiveProvider archiveProvider;
	
	FolderCreationTask(final TaskFragment taskFragment, final ItemPath path, final String folderName, final ArchiveProvider archiveProvider) {
		super(taskFragment);
		
		this.path = path;
		this.folderName = folderName;
		this.archiveProvider = archiveProvider;
	}

	@Override
	TaskResult perform() throws TaskExecutionException {
		final FilePath archivePath = archiveProvider.getArchivePath();
		
		final TaskResult.Builder resultBuilder = new TaskResult.Builder();
		
		if (archivePath == null) {
			// Without an archive the path must be a FilePath; the archive branch casts it to
			// ArchiveItemPath instead.
			final FilePath folderPath = (FilePath) path;
	
			remount(folderPath);
			
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}
			
			// Check for duplicate folder names
			final FileItem newFolderItem = FileItem.fromFilePathAndName(folderPath, folderName, fragment.getRootShell());
			// exists() is also true for files, so a file with the same name also blocks the new
			// folder.
			if (newFolderItem.exists()) {
				throw new TaskExecutionException(R.string.E_duplicate_folder_name, new Object[] { newFolderItem.getName() });
			}
			
			// The item is known not to exist at this point, so this only calls mkdir and throws if
			// that fails.
			FileUtils.checkCreatable(newFolderItem);
			
			resultBuilder.withAdded(Arrays.asList(newFolderItem.getFilePath()));
		} else {
			final ArchiveFile archive = openArchive(archivePath, R.string.E_cannot_access_archive);
			
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}
			
			final ArchiveItemPath parentPath = (ArchiveItemPath) archiveProvider.resolveItem((ArchiveItemPath) path);
			final String unwrittenPath;
			try {
				// The path returned here, not parentPath joined with folderName, names the new
				// folder in the result.
				unwrittenPath = archive.createFolder(parentPath.getPath(), folderName);
			} catch (ArchiveOperationException e) {
				throw new TaskExecutionException(R.string.E_cannot_create_folder_base, e);
			}
			
			saveArchive(archive);
			
			resultBuilder.withAdded(Arrays.asList(new ArchiveItemPath(archive, unwrittenPath)));
		}
		
		return resultBuilder.build();
	}
}
