package com.norvovik.powergrasp.tasks;

import com.norvovik.archivetools.ArchiveFile.PackingCallback;
import com.norvovik.archivetools.ArchiveItem;
import com.norvovik.archivetools.ItemActionType;

class BaseTask$7 implements PackingCallback
{

	final BaseTask			task;

	BaseTask$7(BaseTask task)
	{
		this.task = task;
	}

	@Override
	public void onBytesProcessed(long bytesProcessed) {
		// Called often, and setProgressValue throttles the resulting UI updates to one per 33 ms.
		task.setProgressValue(bytesProcessed);
	}

	@Override
	public void onItemProcessed(ArchiveItem item,
					ItemActionType action, long bytesProcessed, boolean finished) {
		// The action's actionIcons entry is unboxed as the message id, so only actions that have
		// an entry may be reported.
		task.updateProgressWithMessage(bytesProcessed, !finished,
						BaseTask.actionIcons.get(action), item.getName());
	}
}
