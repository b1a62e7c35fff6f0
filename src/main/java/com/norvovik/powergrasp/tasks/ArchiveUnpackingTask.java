/*
 * Unpacks archive items into a directory by running a FileMovementTask from the given provider to
 * the target path under an empty provider, after making sure the target exists as a directory.
 */
package com.norvovik.powergrasp.tasks;

import com.norvovik.powergrasp.R;
import com.norvovik.powergrasp.file.FilePath;

class ArchiveUnpackingTask extends FileMovementTask {

	private final FilePath targetPath;

	ArchiveUnpackingTask(TaskFragment fragment, ArchiveProvider before, FilePath targetPath) {
		super(fragment, null, before, targetPath, ArchiveProvider.empty(), null, false, false);
		this.targetPath = targetPath;
	}

	@Override
	TaskResult perform() throws TaskExecutionException {
		ensureTargetDirectory();

		return super.perform();
	}

	/**
	 * Fails if the target exists but is not a directory; creates it if it is missing.
	 */
	private void ensureTargetDirectory() throws TaskExecutionException {
		FileItem item = toFileItem(targetPath);
		if (item.exists()) {
			if (!item.isDirectory()) {
				throw new TaskExecutionException(R.string.exception_unpacking_not_archive, new Object[] {item.getName()});
			}
		} else {
			// create the target directory
			FileUtils.ensureDirectory(item);
		}
	}
}
