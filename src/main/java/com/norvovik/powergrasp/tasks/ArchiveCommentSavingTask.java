package com.norvovik.powergrasp.tasks;

import com.norvovik.archivetools.ArchiveFile;
import com.norvovik.archivetools.ArchiveOperationException;
import com.norvovik.powergrasp.R;
import com.norvovik.powergrasp.file.FilePath;

import java.util.Arrays;

/**
 * Sets the comment of the archive the provider currently points at, and reports that archive
 * as changed.
 */
class ArchiveCommentSavingTask extends Task {

	private final ArchiveProvider provider;
	private final String comment;

	ArchiveCommentSavingTask(TaskFragment fragment, ArchiveProvider provider,
			String comment) {
		super(fragment);

		this.provider = provider;
		this.comment = comment;
	}

	@Override
	TaskResult perform() throws TaskExecutionException {
		FilePath archive = provider.getArchivePath();
		ArchiveFile af = openArchive(archive, R.string.progress_opening_archive_status);

		// Only read-write archives may reach this task, so a read-only one here is a programming
		// error.
		if (af.isReadOnly()) {
			throw new AssertionError("Trying to edit an uneditable archive");
		}

		try {
			af.setComment(comment);
		} catch (ArchiveOperationException e) {
			throw new TaskExecutionException(R.string.exception_comment_setting, e);
		}

		saveArchive(af);

		// As the archive's root, so ArchiveUpdatingTask writes a prepared copy back.
		return new TaskResult.Builder().withChanged(Arrays.asList(archive.asArchivePath())).build();
	}
}
