package com.norvovik.powergrasp.tasks;

import android.preference.PreferenceManager;
import android.widget.Toast;

import com.norvovik.powergrasp.ArchiveType;
import com.norvovik.powergrasp.R;
import com.norvovik.powergrasp.SettingsActivity;

class BaseTask$11 implements Runnable
{

	final BaseTask			task;
	final String archivePath;
	
	BaseTask$11(BaseTask task, String archivePath)
	{
		this.task = task;
		this.archivePath = archivePath;
	}

	@Override
	public void run() {
		boolean useSevenZip = SettingsActivity.getBooleanPreference(task.getActivity(),
						PreferenceManager.getDefaultSharedPreferences(task.getActivity()),
						R.string.pref_rarsup_key, R.string.pref_rarsup_default);

		// archivePath is the exception's file name. The junrar message appears only for a RAR file
		// with the rarsup preference off, and every other case gets the sevenzip message.
		boolean junrarUsed = ArchiveType.fromFileName(this.archivePath) == ArchiveType.RAR;

		int messageId = (useSevenZip || !junrarUsed)
						? R.string.error_sevenzip_memory_extraction
						: R.string.error_junrar_memory_extraction;

		Toast.makeText(task.getActivity(), messageId, Toast.LENGTH_LONG).show();
	}
}
