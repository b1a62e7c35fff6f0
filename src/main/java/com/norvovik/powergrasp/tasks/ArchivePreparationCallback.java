/*
 * Adapts a task-completion callback to an archive-preparation listener, passing it both the
 * prepared path and the original archive path.
 */
package com.norvovik.powergrasp.tasks;

import com.norvovik.powergrasp.file.FilePath;

/**
 * Used to notify {@link ArchivePreparationListener}s of the result of an
 * archive preparation.
 */
class ArchivePreparationCallback implements TaskCompletionListener {

	final TaskFragment fragment;
	final ArchivePreparationListener listener;
	final FilePath path;

	ArchivePreparationCallback(TaskFragment fragment,
			ArchivePreparationListener preparationCallback, FilePath archivePath) {
		this.fragment = fragment;
		this.listener = preparationCallback;
		this.path = archivePath;
	}

	@Override
	public void onTaskCompleted(boolean success, TaskResult result) {
		// On success, the first added path is the prepared copy, or the original path when
		// preparePath found nothing to prepare; on failure, the listener gets null.
		FilePath preparedPath = (success ? (FilePath) result.getAdded().get(0) : null);
		this.listener.onArchivePrepared(preparedPath, path);
	}

}
