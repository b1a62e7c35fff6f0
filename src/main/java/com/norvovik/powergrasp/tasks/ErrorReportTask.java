/*
 * Logs a message and exception through ExceptionReporter with the fragment's application context;
 * reportError queues it, so the logging runs on the main thread from the pending queue.
 */
package com.norvovik.powergrasp.tasks;

import com.norvovik.powergrasp.ExceptionReporter;

class ErrorReportTask implements Runnable {

	final TaskFragment fragment;
	final String message;
	final Exception e;

	ErrorReportTask(TaskFragment fragment, String message, Exception e) {
		this.fragment = fragment;
		this.message = message;
		this.e = e;
	}

	@Override
	public void run() {
		ExceptionReporter.logException(fragment.getAppContext(), this.message, this.e);
	}

}
