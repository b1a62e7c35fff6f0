package com.norvovik.powergrasp.tasks;

class BaseTask$2 implements Runnable
{

	final BaseTask			task;
	final BaseTask$DialogCreator dialogCreator;
	
	BaseTask$2(BaseTask task, BaseTask$DialogCreator dialogCreator)
	{
		this.task = task;
		this.dialogCreator = dialogCreator;
	}

	@Override
	public void run() {
		dialogCreator.createDialog().show(task.getFragmentManager(), dialogCreator.getTag());
		// Flushing the transaction makes the dialog findable by its tag right away.
		task.getFragmentManager().executePendingTransactions();
	}
}
