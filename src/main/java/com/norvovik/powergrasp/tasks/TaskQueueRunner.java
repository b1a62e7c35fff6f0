package com.norvovik.powergrasp.tasks;

/**
 * Drains TaskFragment.pendingRunnables on the main thread, one runnable per post, so each step
 * rechecks the resumed flag.
 */
class TaskQueueRunner implements Runnable {

	final TaskFragment fragment;

	TaskQueueRunner(TaskFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		boolean moreToRun;
		Runnable runnable;
		synchronized (this.fragment) {
			if (!this.fragment.resumed) {
				// Queue will be started by setResumed when it's time to
				// resume, as long as there is something in the queue.
				return;
			}

			runnable = this.fragment.pendingRunnables.poll();
			moreToRun = !this.fragment.pendingRunnables.isEmpty();
		}

		if (runnable == null) {
			// The runnable could have been removed by removePending right before
			// this runnable executed.
			return;
		}

		// Runs outside the lock so the runnable can enqueue more work without blocking other
		// threads.
		runnable.run();
		if (moreToRun) {
			// Post again to run the next one.
			this.fragment.handler.post(this);
		}
	}

}
