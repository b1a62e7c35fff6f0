package com.norvovik.powergrasp.tasks;

import android.widget.Toast;

import com.norvovik.powergrasp.ExceptionReporter;

class BaseTask$10 implements Runnable
{

	final BaseTask			task;
	
	final String message;
	final int messageId;
	final Exception exception;

	BaseTask$10(BaseTask task, String message, int messageId,
					Exception exception)
	{
		this.task = task;
		this.message = message;
		this.messageId = messageId;
		this.exception = exception;
	}

	@Override
	public void run() {
		StringBuilder textTemp = new StringBuilder();

		// Without a file name the message is used unformatted, otherwise the name fills its
		// placeholder. The exception's error text goes on a second line.
		textTemp.append(message == null ? task.getString(messageId)
						: task.getFormattedString(messageId, message));

		if (exception != null) {
			textTemp.append('\n');
			textTemp.append((ExceptionReporter.getErrorText(task.getActivity(), exception)));
		}

		Toast.makeText(task.getActivity(), textTemp,
						Toast.LENGTH_LONG).show();
	}
}
