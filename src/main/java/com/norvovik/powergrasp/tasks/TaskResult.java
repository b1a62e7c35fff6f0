package com.norvovik.powergrasp.tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The lists of items that have been added, changed, and removed
 * during a task, and the tasks to run afterwards.
 * 
 * @see Task
 * @see TaskCompletionListener
 */
public class TaskResult {
	
	static final TaskResult EMPTY = new TaskResult(null, null, null, Collections.emptyList());
	
	private final List added;
	
	private final List changed;
	
	private final List removed;
	
	private final List followUpTasks;
	
	TaskResult(final List added, final List changed, final List removed, final List followUpTasks) {
		this.added = CollectionUtils.toUnmodifiableList(added);
		this.changed = CollectionUtils.toUnmodifiableList(changed);
		this.removed = CollectionUtils.toUnmodifiableList(removed);
		this.followUpTasks = CollectionUtils.toUnmodifiableList(followUpTasks);
	}
	
	/**
	 * Returns items added or copied to the local file system or into
	 * an archive.
	 */
	public List getAdded() {
		return added;
	}

	/**
	 * Returns the changed items.
	 */
	public List getChanged() {
		return changed;
	}

	/**
	 * Returns items removed from an archive or the local file system.
	 */
	public List getRemoved() {
		return removed;
	}
	
	List getFollowUpTasks() {
		return followUpTasks;
	}

	/**
	 * Collects items over several calls; each with* call appends to what is already there.
	 */
	static class Builder {
		
		private final List added = new ArrayList();
		private final List changed = new ArrayList();
		private final List removed = new ArrayList();
		private final List followUpTasks = new ArrayList();

		/**
		 * A null list is ignored, as in withChanged and withAdded.
		 */
		public Builder withRemoved(final List removed) {
			if (removed != null) {
				this.removed.addAll(removed);
			}
			return this;
		}

		public Builder withChanged(List changed) {
			if (changed != null) {
				this.changed.addAll(changed);
			}
			return this;
		}

		public Builder withAdded(List added) {
			if (added != null) {
				this.added.addAll(added);
			}
			return this;
		}
		
		Builder withFollowUpTask(final Task task) {
			// Unlike the lists, a null task is not filtered out.
			followUpTasks.add(task);
			return this;
		}

		TaskResult build() {
			return new TaskResult(added, changed, removed, followUpTasks);
		}
	}
}
