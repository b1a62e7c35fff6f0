package com.norvovik.powergrasp.tasks;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A simple implementation of Task which remaps a main task using the results
 * of archive unpacking tasks that have already been executed, and then
 * returns the remapped task followed by an ArchiveUpdatingTask.
 */
class MainTaskStub extends Task {
	
	// The main task
	
	private final Task mainTask;
	
	// Archive files mapped to the tasks that unpack them
	
	private final Map archiveTasks;
	
	// Results so far
	
	private final Map initialResults;
	
	// The mappings passed to the archive updating task
	
	private final Map updateMappings;
	
	/**
	 * Initialises this task.
	 * 
	 * @param fragment
	 *            the fragment.
	 * @param mainTask
	 *            the main task.
	 * @param archiveTasks
	 *            a map which has archive files as keys and the tasks which
	 *            unpack them as values.
	 * @param initialResults
	 *            the initial results used to remap the main task.
	 * @param updateMappings
	 *            the mappings passed to the archive updating task.
	 */
	MainTaskStub(TaskFragment fragment, Task mainTask,
				 Map archiveTasks, Map initialResults,
				 Map updateMappings) {

		super(fragment);
		this.mainTask = mainTask;
		this.archiveTasks = archiveTasks;
		this.initialResults = initialResults;
		this.updateMappings = copyMapping(
				updateMappings);
	}

	@Override
	Task remap(Map map) {
		// The stub is always returned unchanged because it does not depend on the results of other
		// tasks.
		return this;
	}

	@Override
	TaskResult execute() {
		// Build a map of all results (including the initial ones) which is
		// used to remap the main task
		final Map results = new HashMap(initialResults);
		for (Iterator i = archiveTasks.entrySet()
				.iterator(); i.hasNext();) {
			final Map.Entry entry = (Map.Entry) i.next();
			final File archive = (File) entry.getKey();
			final Task writeTask = (Task) entry.getValue();
			// The unpacking task must have completed
			TaskResult result = fragment.getResult(writeTask);
			// A missing result means an unpacking task did not finish. Continuing would remap the
			// main task against a packed archive.
			if (result != null) {
				// Only the first file is used. Each unpacking task reports its single unpacked
				// root.
				results.put(archive, result.getFiles()
						.get(0));
			} else {
				throw new IllegalStateException(
						"One of the archive unpacking tasks " +
								"didn't complete successfully");
			}
		}
		// Remap the main task using the collected results
		final Task remapped = mainTask.remap(results);
		// The remapped task is registered with the fragment and also returned below.
		fragment.addTask(remapped);
		// Build the archive update task
		final Task updateTask = new ArchiveUpdatingTask(fragment,
				results, remapped, updateMappings);
		// The update task follows the remapped task
		final TaskResult.Builder result = new TaskResult.Builder();
		// The update task comes after the remapped task, so archives are updated only after the
		// main task has worked on their unpacked contents.
		result.addTask(remapped).addTask(updateTask);
		return result.build();
	}
}
