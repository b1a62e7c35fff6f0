/*
 * Delivers a completion result to a listener; preparePath queues it through enqueue, so the call
 * happens on the main thread while the fragment is resumed.
 */
package com.norvovik.powergrasp.tasks;

class CompletionNotifier implements Runnable {

	final TaskFragment fragment;
	final TaskCompletionListener listener;
	final boolean success;
	final TaskResult result;

	CompletionNotifier(TaskFragment fragment, TaskCompletionListener listener, boolean success, TaskResult result) {
		this.fragment = fragment;
		this.listener = listener;
		this.success = success;
		this.result = result;
	}

	@Override
	public void run() {
		this.listener.onTaskCompleted(success, result);
	}

}
