/*
 * A main-thread toast that TaskManagementThread.handleFailure queues when a task fails with an
 * OutOfMemoryError; its message depends on the archive type and two boolean settings.
 */
package com.norvovik.powergrasp.tasks;

import android.preference.PreferenceManager;
import android.widget.Toast;

import com.norvovik.powergrasp.Settings;
import com.norvovik.powergrasp.SimpleArchiveType;

class ArchiveSupportToast implements Runnable {

	final TaskFragment.TaskManagementThread thread;
	final String archiveName;
	final TaskExecutionException executionError;

	ArchiveSupportToast(TaskFragment.TaskManagementThread thread, String archiveName, TaskExecutionException executionError) {
		this.thread = thread;
		this.archiveName = archiveName;
		this.executionError = executionError;
	}

	@Override
	public void run() {
		boolean unrarEnabled = Settings.getBooleanSetting(this.thread.owner.getActivity(),
				PreferenceManager.getDefaultSharedPreferences(this.thread.owner.getActivity()),
				2131689857, 2131689856);
		boolean isRar = (SimpleArchiveType.fromExtension(archiveName) == SimpleArchiveType.RAR);
		boolean sevenZipEnabled = Settings.getBooleanSetting(this.thread.owner.getActivity(),
				PreferenceManager.getDefaultSharedPreferences(this.thread.owner.getActivity()),
				2131689852, 2131689851);
		boolean is7z = (SimpleArchiveType.fromExtension(archiveName) == SimpleArchiveType.SEVEN_ZIP);

		// The first message is used unless the name is a RAR archive with unrarEnabled false, or a
		// 7z archive with sevenZipEnabled false; a RAR name with that setting off, for example,
		// gets the second message.
		int resourceId = ((unrarEnabled || !isRar) && (sevenZipEnabled || !is7z))
				? 2131689677 : 2131689678;
		if (!executionError.isDismissible()) {
			Toast.makeText(this.thread.owner.getActivity(), resourceId, Toast.LENGTH_LONG).show();
		}
	}

}
