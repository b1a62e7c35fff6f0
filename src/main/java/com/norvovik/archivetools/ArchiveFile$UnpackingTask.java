package com.norvovik.archivetools;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * Opens its own channel on the archive file for every run, so concurrent tasks never share a
 * channel or its position.
 */
abstract class ArchiveFile$UnpackingTask extends ArchiveTaskRunner$ArchiveTask {

	private final File file;
	private final List<ArchiveFile$UnpackingCallback> callbacks;
	private final List<ArchiveFile$StreamOperationsCallback> streamCallbacks;

	ArchiveFile$UnpackingTask(File file,
			List<ArchiveFile$UnpackingCallback> callbacks,
			List<ArchiveFile$StreamOperationsCallback> streamCallbacks) {
		this.file = file;
		this.callbacks = callbacks;
		this.streamCallbacks = streamCallbacks;
	}

	/**
	 * callbackNumber selects an entry from both lists. When the lists are non-null it must be
	 * below their size, or get throws.
	 */
	@Override
	public void execute(int callbackNumber) {
		try {
			ArchiveFile$UnpackingCallback callback = callbacks == null
					? null
					: callbacks.get(callbackNumber);
			ArchiveFile$StreamOperationsCallback streamCallback = streamCallbacks == null
					? null
					: streamCallbacks.get(callbackNumber);
			FileInputStream in = null;
			FileChannel channel = null;
			try {
				in = new FileInputStream(file);
				channel = in.getChannel();
				unpack(channel, callback, streamCallback);
			} finally {
				ArchiveFile.close(channel);
			}
		} catch (Exception e) {
			// exceptions are passed on unchecked
			throw sneakyThrow(e);
		}
	}

	abstract void unpack(FileChannel fileChannel, ArchiveFile$UnpackingCallback callback,
			ArchiveFile$StreamOperationsCallback streamManager)
			throws InvalidArchiveStructureDataException, InvalidDefalteDataException,
			UnsupportedRarFormatException, UnsupportedSevenZipCoderTypeException,
			UnsupportedTarFormatException, UnsupportedZipFormatException,
			EOFException, FileNotFoundException, ClosedChannelException;

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
