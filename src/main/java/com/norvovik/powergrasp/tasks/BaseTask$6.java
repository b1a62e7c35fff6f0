package com.norvovik.powergrasp.tasks;

import android.support.v4.app.DialogFragment;

import com.norvovik.archivetools.ArchiveOperationException;
import com.norvovik.powergrasp.DialogItemError;
import com.norvovik.powergrasp.ExceptionReporter;
import com.norvovik.powergrasp.ItemInfo;
import com.norvovik.powergrasp.R;

/**
 * Error dialog for an item that couldn't be added to an archive, built from the captured exception
 * and item.
 */
class BaseTask$6 extends BaseTask$DialogCreator
{
	
	final BaseTask task2;
	final ArchiveOperationException exception;
	final ItemInfo item;

	BaseTask$6(BaseTask task, String tag,
					ArchiveOperationException exception, ItemInfo item)
	{
		super(task, tag);
		task2 = task;
		this.exception = exception;
		this.item = item;
	}

	@Override
	DialogFragment createDialog() {
		// The error text and the failing item's directory elements are computed when the dialog is
		// created, on the UI thread.
		String errorText = ExceptionReporter.getErrorText(task2.getActivity(),
						exception);
		return DialogItemError.newInstance(task2.fragment,
						R.string.error_adding_file, errorText,
						task2.getDirectoryElements(item));
	}
}
