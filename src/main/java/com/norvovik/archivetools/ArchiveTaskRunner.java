/*
 * Spreads a list of tasks over worker threads that all pull from one shared iterator, so a faster
 * worker simply takes more tasks. The caller blocks in runTasks until every worker has stopped,
 * then rethrows the first failure recorded by any task.
 */
package com.norvovik.archivetools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs tasks on up to a given number of worker threads. Each worker passes its own index, below
 * the thread count, to the tasks it runs, so they can pick per-worker callbacks and buffers.
 */
class ArchiveTaskRunner {

	abstract static class ArchiveTask {

		public abstract void execute(int threadIndex);
	}

	/**
	 * Returns when all tasks have run. The first exception thrown by a task is thrown here; with
	 * stopOnError no further task is started after it. If the calling thread is interrupted, the
	 * workers are interrupted too and the call returns with the interrupt flag set.
	 */
	static void runTasks(int threadCount, final boolean stopOnError,
			List<? extends ArchiveTask> tasks) {
		// The iterator is the queue; every hasNext/next call and every error write happens while
		// holding its monitor, so each task is handed out once.
		final Iterator<? extends ArchiveTask> queue = tasks.iterator();
		// A one-element array lets the anonymous workers and the caller share the first error;
		// later errors are dropped.
		final Throwable[] error = new Throwable[1];
		// With one thread or fewer, the tasks run on the calling thread as worker 0, so they stop
		// early if the caller is already interrupted.
		if (threadCount <= 1) {
			work(0, queue, error, stopOnError);
		} else {
			List<Thread> workers = new ArrayList<Thread>(threadCount);
			for (int i = 0; i < threadCount; i++) {
				final int index = i;
				Thread worker = new Thread(new Runnable() {

					@Override
					public void run() {
						work(index, queue, error, stopOnError);
					}
				}, "ArchiveTask-" + i);
				workers.add(worker);
				worker.start();
			}
			boolean interrupted = false;
			for (Thread worker : workers) {
				// Joining is retried after an interrupt, so the caller never returns while a
				// worker is still running; a running task finishes unless it reacts to the
				// interrupt itself.
				while (worker.isAlive()) {
					try {
						worker.join();
					} catch (InterruptedException e) {
						interrupted = true;
						for (Thread other : workers) {
							other.interrupt();
						}
					}
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
		if (error[0] != null) {
			// sneakyThrow rethrows the task's Throwable unchanged, checked exceptions included,
			// without runTasks having to declare them.
			throw sneakyThrow(error[0]);
		}
	}

	private static void work(int index, Iterator<? extends ArchiveTask> queue, Throwable[] error,
			boolean stopOnError) {
		while (!Thread.currentThread().isInterrupted()) {
			ArchiveTask task;
			synchronized (queue) {
				// Without stopOnError, the queue is drained even after a failure, so every task
				// still runs.
				if (!queue.hasNext() || (stopOnError && error[0] != null)) {
					return;
				}
				task = queue.next();
			}
			try {
				task.execute(index);
			} catch (Throwable thrown) {
				synchronized (queue) {
					if (error[0] == null) {
						error[0] = thrown;
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
