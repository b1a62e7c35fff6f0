package com.norvovik.powergrasp.tasks;

import android.widget.Toast;

class BaseTask$5 implements Runnable
{

	final BaseTask			task;
	final int messageId;
	final Object[] args;
	
	BaseTask$5(BaseTask task, int messageId, Object[] args)
	{
		this.task = task;
		this.messageId = messageId;
		this.args = args;
	}

	@Override
	public void run() {
		// args fill the resource's format placeholders. The array is read later, on the UI thread.
		String message = task.getFormattedString(messageId, args);
		Toast.makeText(task.getActivity(), message, Toast.LENGTH_SHORT).show();
	}
}
