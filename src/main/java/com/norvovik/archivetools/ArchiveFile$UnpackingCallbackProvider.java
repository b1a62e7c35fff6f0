package com.norvovik.archivetools;

import java.util.List;

/**
 * unpack() calls getCallbacks(poolSize) for stream callbacks and getCallbacks(itemCount, poolSize)
 * for item callbacks. Both lists are indexed by worker number.
 */
public interface ArchiveFile$UnpackingCallbackProvider {

	public List<ArchiveFile$StreamOperationsCallback> getCallbacks(int callbackCount);

	public List<ArchiveFile$UnpackingCallback> getCallbacks(
			int fileCount, int callbackCount);
}
