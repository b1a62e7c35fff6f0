/*
 * Deletes a prepared archive copy on its own thread. TaskFragment.discardArchive starts it after
 * removing the copy's map entry under the fragment lock.
 */
package com.norvovik.powergrasp.tasks;

import com.norvovik.powergrasp.file.FilePath;

class ArchiveCleanupTask implements Runnable {

	final TaskFragment fragment;
	final FilePath path;

	ArchiveCleanupTask(TaskFragment fragment, FilePath path) {
		this.fragment = fragment;
		this.path = path;
	}

	@Override
	public void run() {
		FileItem tempArchive = FileItem.fromFilePath(
				path, fragment.getRootShell());
		tempArchive.delete();
	}

}
