package com.norvovik.powergrasp.tasks;

/**
 * Receives the result of a completed task.
 */
public interface TaskCompletionListener {

	/**
	 * The flag is true both on success and when the user cancelled.
	 */
	void onTaskCompleted(final boolean successOrUserCancelled, final TaskResult result);
}
