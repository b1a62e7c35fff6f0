/*
 * Takes one continuous stream of unpacked bytes and cuts it into consecutive pieces, one for each
 * entry of sizes. Each piece goes to the file at the same index of files, or is discarded when
 * that file is null. write() calls advance() whenever a piece is complete; advance() closes the
 * file, records it against its header, checks its checksum and opens the next target.
 * UnpackingCallbackAdapter separately turns raw byte counts into per-item progress.
 */
package com.norvovik.archivetools;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Checksum;

import lombok.SneakyThrows;

/**
 * Channel that splits the unpacked data of an archive into the
 * corresponding files on disk.
 */
class UnpackedStreamDemultiplexer implements Closeable, WritableByteChannel {

	private int headerIndex = 0; // index of the next header to unpack
	/**
	 * Indexes files and sizes. Unlike headerIndex, it also moves past pieces whose file is null,
	 * and those pieces consume no header.
	 */
	private int fileIndex = 0;
	private WritableByteChannel channel;
	private File currentFile;
	private ItemHeader currentHeader;
	/**
	 * Bytes still owed to the current piece. It becomes -1 once every piece has been passed, and
	 * write() treats that as the end.
	 */
	private long remaining;

	private boolean open = true;
	private Map unpackedFiles = new HashMap();

	private final List headers;
	private final Map files;
	private final List sizes;
	private final ArchiveFile.UnpackingCallback callback;
	private final Checksum checksum;

	UnpackedStreamDemultiplexer(List headers, Map files,
			List sizes, ArchiveFile.UnpackingCallback callback,
			Checksum checksum) throws FileNotFoundException {

		/*
		 * Ensure that all files unpacked match the headers being unpacked.
		 */
		if (headers.size() != files.size())
			throw new IllegalArgumentException(
					"Headers to unpack size doesn't correspond to the size of unpacked files ("
							+ headers.size() + " != " + files.size() + ")");

		this.headers = headers;
		this.files = files;
		this.sizes = sizes;
		this.callback = callback;
		this.checksum = checksum;
		advance(true);
	}

	@SneakyThrows
	private void advance(boolean firstCall) throws FileNotFoundException {
		if (!firstCall) {
			if (channel != null) {
				channel.close();
				channel = null;
				unpackedFiles.put(currentHeader, currentFile);
				// The checksum only covers the file when both callback and checksum were given,
				// because only then is the channel wrapped. Resetting it keeps the next file's
				// value separate.
				if (checksum != null && callback != null) {
					if (currentHeader.crc != checksum.getValue())
						callback.onChecksumMismatch(currentHeader);
					checksum.reset();
				}
				currentFile = null;
			}
			fileIndex++;
			if (fileIndex >= sizes.size() || fileIndex == -1) {
				currentHeader = null;
				fileIndex = -1;
				currentFile = null;
				remaining = -1;
				return;
			}
		}

		currentFile = (File) files.get(fileIndex);
		remaining = (Long) sizes.get(fileIndex);

		// A zero-size piece still creates an empty file here, and write() closes it on its next
		// pass because remaining is already 0.
		if (currentFile != null) {
			currentHeader = (ItemHeader) headers.get(headerIndex);
			headerIndex++;
			currentFile.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(currentFile);
			if (callback != null && checksum != null)
				channel = new CheckedWritableByteChannel(fos.getChannel(),
						checksum);
			else
				channel = fos.getChannel();
		} else {
			currentHeader = null;
		}
	}

	@Override
	public int write(ByteBuffer src) throws IOException {
		if (!open)
			throw new ClosedChannelException();

		int i = 0;
		// Example: with 10 bytes left in the current piece and 25 in src, 10 go to the file,
		// advance() opens the next piece, the other 15 start it, and the call returns 25.
		while (remaining != -1) {
			int remainingBuffer = src.remaining();
			if (remaining <= remainingBuffer) {
				/*
				 * The contents of input buffer are enough; copy what's needed.
				 */
				int n;
				if (channel != null) {
					int limit = src.limit();
					((Buffer) src).limit(src.position() + (int) remaining);
					n = channel.write(src);
					((Buffer) src).limit(limit);
				} else {
					((Buffer) src).position(src.position() + (int) remaining);
					n = (int) remaining;
				}
				remaining -= n;
				i += n;
				if (remaining == 0)
					advance(false);
			} else {
				if (channel != null)
					remainingBuffer = channel.write(src);
				else
					((Buffer) src).position(src.position() + remainingBuffer);
				remaining -= remainingBuffer;
				i += remainingBuffer;
				return i;
			}
		}

		/*
		 * No more files to write; skip the rest of the data.
		 */
		i += src.remaining();
		((Buffer) src).position(src.position() + src.remaining());
		// Bytes skipped after the last piece are counted too, so callers see the whole buffer as
		// consumed.
		return i;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void close() throws IOException {
		open = false;
		if (channel != null) {
			channel.close();
			channel = null;
		}
	}

	public ItemHeader getCurrentHeader() {
		return currentHeader;
	}

	public int remainingCount() {
		return headers.size() - headerIndex;
	}

	public Map getUnpackedFiles() {
		return unpackedFiles;
	}

	/**
	 * Spreads raw byte counts over allHeaders according to their sizes, so the callback gets
	 * per-item progress. An item is announced through onItemFinished when it becomes current, with
	 * extracted set when its header is absent from processed.
	 */
	public static class UnpackingCallbackAdapter implements ArchiveFile.DataTransferCallback {

		private final List allHeaders;
		private final List processed;
		private final ArchiveFile.UnpackingCallback callback;
		private int index = 0;
		private long currentSize;
		private long remaining = 0;

		public UnpackingCallbackAdapter(List processed, List allHeaders, ArchiveFile.UnpackingCallback callback) {
			this.processed = processed;
			this.allHeaders = allHeaders;
			this.callback = callback;

			for (ItemHeader header : (List<ItemHeader>)processed)
				if (!allHeaders.contains(header))
					throw new IllegalArgumentException(
							"All processed headers must be on the list of all headers");

			advanceTo(0);
			// Zero-size items are announced and then passed over at once. The loop ends when index
			// becomes -1, because remaining is then -1 as well.
			while (remaining == 0)
				advanceTo(index + 1);
		}

		private void advanceTo(int i) {
			if (index >= 0 && i < allHeaders.size()) {
				index = i;
				ItemHeader header = (ItemHeader)allHeaders.get(index);
				currentSize = header.size;
			} else {
				index = -1;
				currentSize = -1;
			}
			remaining = currentSize;
			if (index != -1) {
				boolean extracted = !processed.contains(allHeaders.get(index));
				callback.onItemFinished((ItemHeader)allHeaders.get(index), extracted, currentSize);
			}
		}

		@Override
		public void onBytesTransferred(long count) {
			while (count > 0 && index != -1) {
				// Example: with items of 5 and 8 bytes and a count of 7, 5 bytes complete the
				// first item and the other 2 go to the second.
				long n = remaining > count ? count : remaining;
				count -= n;
				callback.onBytesTransferred(n);
				remaining -= n;
				while (remaining == 0)
					advanceTo(index + 1);
			}

		}
	}
}
