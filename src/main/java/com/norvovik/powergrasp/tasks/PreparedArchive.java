/*
 * Holds, in final fields set by the constructor, the prepared archive's path, the set of Operation
 * steps applied and the read time; the set is stored as given.
 */
package com.norvovik.powergrasp.tasks;

import com.norvovik.powergrasp.file.FilePath;

import java.util.Set;

/**
 * The working copy of an archive: where it lies, what was done to make it, and the original's
 * modification time when it was made.
 */
class PreparedArchive {

	enum Operation {
		COPY, UNPACK_COMPOUND
	}

	final FilePath path;
	final Set<Operation> operations;
	final long readTime;

	PreparedArchive(FilePath path, Set<Operation> operations, long readTime) {
		this.path = path;
		this.operations = operations;
		this.readTime = readTime;
	}
}
