package com.norvovik.powergrasp.tasks;

import com.norvovik.powergrasp.DialogProgress;

class BaseTask$1 implements Runnable
{

	final BaseTask task;

	BaseTask$1(BaseTask task)
	{
		this.task = task;
	}

	@Override
	public void run() {
		DialogProgress dialog = (DialogProgress) task.getFragmentManager()
						.findFragmentByTag("ProgressDialogFragment");

		// This runs on the UI thread. A pending change replaces the dialog with one using the new
		// maximum, and executePendingTransactions attaches it before setState. Message id 0 gives
		// no title.
		synchronized (task) {
			if (task.progressPending) {
				if (dialog != null) {
					dialog.dismiss();
				}

				String messageText =
								task.messageId == 0 ? null : task.getString(task.messageId);

				dialog = DialogProgress.newInstance(task.fragment, messageText,
								task.progressState.getMax());
				dialog.show(task.getFragmentManager(), "ProgressDialogFragment");
				task.getFragmentManager().executePendingTransactions();
				task.progressPending = false;
			}

			if (dialog != null) {
				dialog.setState(task.progressState);
			}

		} // synchronized
	}
}
