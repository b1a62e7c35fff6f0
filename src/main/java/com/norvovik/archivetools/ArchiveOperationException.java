/*
 * Lets callers react to a broken format limit by its reason and read the numbers behind it, while
 * the message carries the same facts.
 */
package com.norvovik.archivetools;

/**
 * Thrown when an edit would break a limit of the archive format. The limit and the value are -1
 * when unknown.
 */
public class ArchiveOperationException extends ArchiveException {

	public enum Reason {
		FILE_SIZE_EXCEEDED_LIMIT,
		FILE_COUNT_EXCEEDED_LIMIT,
		ITEM_PATH_TOO_LONG,
		ARCHIVE_TOO_LARGE,
		COMMENT_EXCEEDED_LIMIT,
		FOLDERS_NOT_SUPPORTED,
		EMPTY_ARCHIVE
	}

	private final Reason reason;
	private final long limit;
	private final long value;

	public ArchiveOperationException(Reason reason) {
		this(reason, -1);
	}

	public ArchiveOperationException(Reason reason, long limit) {
		this(reason, limit, -1);
	}

	public ArchiveOperationException(Reason reason, long limit, long value) {
		// Builds, for example, "ITEM_PATH_TOO_LONG, limit 100, value 120"; with limit -1 and value
		// -1 only the reason's name remains, and a limit of 0 is still shown.
		super(reason + (limit < 0 ? "" : ", limit " + limit) + (value < 0 ? "" : ", value " + value));
		this.reason = reason;
		this.limit = limit;
		this.value = value;
	}

	public Reason getReason() {
		return reason;
	}

	public long getLimit() {
		return limit;
	}

	public long getValue() {
		return value;
	}
}
