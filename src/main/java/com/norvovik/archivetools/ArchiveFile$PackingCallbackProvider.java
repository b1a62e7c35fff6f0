package com.norvovik.archivetools;

import java.util.List;

/**
 * Supplies packing callbacks for a file count, optionally with an explicit callback count.
 */
public interface ArchiveFile$PackingCallbackProvider {

	public List<ArchiveFile$PackingCallback> getCallbacks(int fileCount);

	public List<ArchiveFile$PackingCallback> getCallbacks(
			int fileCount, int callbackCount);
}
