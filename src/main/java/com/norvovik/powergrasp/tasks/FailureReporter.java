/*
 * Reports a task failure from the main thread: it always logs the combined message with the cause
 * and, unless the error is dismissible, also shows that message in a long toast.
 */
package com.norvovik.powergrasp.tasks;

import android.widget.Toast;

import com.norvovik.powergrasp.ExceptionReporter;

class FailureReporter implements Runnable {

	final TaskFragment.TaskManagementThread thread;
	final TaskExecutionException executionError;
	final Exception cause;

	FailureReporter(TaskFragment.TaskManagementThread thread, TaskExecutionException executionError, Exception cause) {
		this.thread = thread;
		this.executionError = executionError;
		this.cause = cause;
	}

	@Override
	public void run() {
		// The message starts with the error's own description; when there is a cause, its message
		// is appended on a new line.
		StringBuilder messageBuilder = new StringBuilder(executionError.describe(this.thread.owner.getActivity()));
		if (this.cause != null) {
			messageBuilder.append('\n');
			messageBuilder.append(ExceptionReporter.getErrorMessage(
					this.thread.owner.getActivity(), cause));
		}

		ExceptionReporter.logException(this.thread.owner.appContext, messageBuilder.toString(), this.cause);

		if (!executionError.isDismissible()) {
			Toast.makeText(this.thread.owner.getActivity(), messageBuilder, Toast.LENGTH_LONG).show();
		}
	}

}
