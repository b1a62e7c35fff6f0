package com.norvovik.powergrasp.tasks;

import android.widget.Toast;

class BaseTask$4 implements Runnable
{

	final BaseTask			task;
	
	final int messageId;

	BaseTask$4(BaseTask task, int messageId)
	{
		this.task = task;
		this.messageId = messageId;
	}

	@Override
	public void run() {
		// Shows a short toast with the unformatted resource message.
		Toast.makeText(task.getActivity(), messageId, Toast.LENGTH_SHORT).show();
	}
}
