package com.norvovik.powergrasp.tasks;

import android.support.v4.app.FragmentManager;

import com.norvovik.powergrasp.DialogProgress;

class BaseTask$9 implements Runnable
{

	final BaseTask			task;

	BaseTask$9(BaseTask task)
	{
		this.task = task;
	}

	@Override
	public void run() {
		FragmentManager manager = task.getFragmentManager();
		// getFragmentManager can return null here, so both it and the dialog are checked before
		// dismissing.
		if (manager != null) {
			DialogProgress progressDialog = (DialogProgress) manager
							.findFragmentByTag("ProgressDialogFragment");
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}
}
