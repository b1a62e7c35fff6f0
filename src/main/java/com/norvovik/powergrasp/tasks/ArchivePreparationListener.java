/*
 * Callback told an original archive path and the path of its prepared copy.
 */
package com.norvovik.powergrasp.tasks;

import com.norvovik.powergrasp.file.FilePath;

public interface ArchivePreparationListener {

	void onArchivePrepared(FilePath original, FilePath prepared);
}
