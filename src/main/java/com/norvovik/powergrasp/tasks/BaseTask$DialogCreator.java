package com.norvovik.powergrasp.tasks;

import android.support.v4.app.DialogFragment;

/**
	 * Callback class that creates a dialog. Classes inheriting {@code DialogCreator} should hold
		 * references to all relevant state information and override {@link
		 * #createDialog()}.
	 */
	/* package */abstract class BaseTask$DialogCreator
	{

		/* package */final BaseTask task;

		/**
		 * The tag names the dialog fragment and keys the stored and remembered actions, so
		 * creators sharing a tag share one remembered choice.
		 */
		private final String tag;

		/* package */BaseTask$DialogCreator(BaseTask task, String tag)
		{
			this.task = task;
			this.tag = tag;
		}

		/**
		 * Returns a dialog showing an action error.
		 * 
		 * @return action error dialog
		 */
		/* package */abstract DialogFragment createDialog();

		public String getTag() {
			return tag;
		}
	}
