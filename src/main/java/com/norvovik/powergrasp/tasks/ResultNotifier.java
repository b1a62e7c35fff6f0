/*
 * Passes the outcome of a task sequence to the management thread's listener on the main thread;
 * run queues it with a null result whenever the sequence stopped.
 */
package com.norvovik.powergrasp.tasks;

class ResultNotifier implements Runnable {

	final TaskFragment.TaskManagementThread thread;
	final boolean succeeded;
	final TaskResult result;

	ResultNotifier(TaskFragment.TaskManagementThread thread, boolean succeeded, TaskResult result) {
		this.thread = thread;
		this.succeeded = succeeded;
		this.result = result;
	}

	@Override
	public void run() {
		this.thread.listener.onTaskCompleted(succeeded, result);
	}

}
