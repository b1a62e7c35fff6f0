package com.norvovik.powergrasp.tasks;

import android.content.Context;

/**
 * Signals that a task couldn't be completed.
 * 
 * <p>If {@link #getArchiveName()} is not null, the task was conducted on an
 * archive and the archive name is used as the message's format argument.
 */
class TaskExecutionException extends Exception {

	private final String archiveName;
	
	private final int messageId;
	
	private final Object[] formatArgs;
	
	private final boolean dismissible;
	
	TaskExecutionException(final int messageId) {
		// The cast picks the Throwable overload; a bare null would be ambiguous with the Object[]
		// one.
		this(messageId, (Throwable) null);
	}

	TaskExecutionException(final int messageId, final boolean dismissible) {
		this(messageId, null, null, null, dismissible);
	}
	
	TaskExecutionException(final int messageId, final Throwable cause) {
		this(messageId, (Object[]) null, cause);
	}

	TaskExecutionException(final int messageId, final Object[] formatArgs) {
		this(messageId, formatArgs, null);
	}
	
	TaskExecutionException(final int messageId, final Object[] formatArgs, final Throwable cause) {
		this(messageId, formatArgs, null, cause, false);
	}

	/**
	 * Constructs a new exception related to an archive.
	 */
	TaskExecutionException(final int messageId, final String archiveName, final Throwable cause) {
		this(messageId, null, archiveName, cause, false);
	}
	
	private TaskExecutionException(final int messageId, final Object[] formatArgs, final String archiveName, final Throwable cause, final boolean dismissible) {
		// This detail text is for logs; describe builds the text shown to the user.
		super("Couldn't complete operation" + (archiveName == null ? "" : (" on archive " + archiveName)), cause);
		this.archiveName = archiveName;
		this.messageId = messageId;
		// An archive name replaces any format arguments, so archive messages take exactly one
		// argument.
		this.formatArgs = archiveName == null ? formatArgs : new Object[] { archiveName };
		this.dismissible = dismissible;
	}

	public String getArchiveName() {
		return archiveName;
	}

	/**
	 * Describes the exception in a user-friendly manner.
	 */
	public String describe(final Context context) {
		// Without arguments the message resource is used unformatted.
		return formatArgs == null ? context.getString(messageId) : context.getString(messageId, formatArgs);
	}
	
	/**
	 * Returns whether the exception was marked as dismissible.
	 */
	public boolean isDismissible() {
		return dismissible;
	}
}
