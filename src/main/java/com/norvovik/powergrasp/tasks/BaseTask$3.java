package com.norvovik.powergrasp.tasks;

import android.support.v4.app.DialogFragment;

class BaseTask$3 implements Runnable
{

	final BaseTask			task;
	final BaseTask$DialogCreator dialogCreator;
	
	BaseTask$3(BaseTask task, BaseTask$DialogCreator dialogCreator)
	{
		this.task = task;
		this.dialogCreator = dialogCreator;
	}

	@Override
	public void run() {
		// The dialog may already be gone or not yet shown, so a null lookup is skipped.
		DialogFragment dialog = (DialogFragment) task.getFragmentManager()
						.findFragmentByTag(dialogCreator.getTag());
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
