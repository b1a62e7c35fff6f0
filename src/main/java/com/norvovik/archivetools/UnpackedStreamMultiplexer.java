/*
 * Reads a list of files one after another as a single channel, so a packer sees their concatenated
 * contents. Each file's checksum is stored under its File once that file has been read to its end.
 * A total checksum over all the bytes is kept only when there are two or more files.
 * PackingCallbackAdapter turns raw byte counts into per-item packing progress.
 */
package com.norvovik.archivetools;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Checksum;

import lombok.SneakyThrows;

/**
 * Wrapper class that takes files and produces a stream of their combined
 * output.
 */
public class UnpackedStreamMultiplexer implements ReadableByteChannel {

	private int fileIndex = 0;
	private ReadableByteChannel channel;
	private long remaining;
	private File currentFile;

	private boolean open = true;
	private final Map checksums = new HashMap();

	private final List files;
	private final Checksum fileChecksum;
	private final Checksum totalChecksum;

	public UnpackedStreamMultiplexer(List files, Checksum fileChecksum,
			Checksum totalChecksum) {

		if (files.isEmpty())
			throw new IllegalArgumentException("No files to pack");

		this.files = files;
		this.fileChecksum = fileChecksum;
		// With one file, the total equals that file's checksum, and getTotalChecksum returns that
		// value instead.
		this.totalChecksum = files.size() <= 1 ? null : totalChecksum;
		advance(true);
	}

	@SneakyThrows
	private void advance(boolean firstCall) {
		if (!firstCall) {
			channel.close();
			checksums.put(currentFile, fileChecksum.getValue());
			fileChecksum.reset();
			fileIndex++;
		}
		if (fileIndex >= files.size()) {
			currentFile = null;
			channel = null;
			remaining = -1;
		} else {
			currentFile = (File) files.get(fileIndex);
			channel = new FileInputStream(currentFile).getChannel();
			// The length is taken when the file is opened. If the file then yields fewer bytes,
			// read() throws EOFException.
			remaining = currentFile.length();
		}
	}

	@Override
	public int read(ByteBuffer dst) throws IOException {
		if (!open)
			throw new ClosedChannelException();

		int i = 0; // count of bytes read
		while (true) {

			int remainingBuffer = dst.remaining();

			// -1 is returned only when this call produced no bytes, so data from the last file is
			// never paired with end of stream.
			if (remaining == -1) {
				if (i > 0)
					break;
				else
					return -1;
			} else if (remaining <= remainingBuffer) {
				/*
				 * This file is at an end; complete it.
				 */
				int limit = dst.limit();
				((Buffer) dst).limit(dst.position() + (int) remaining);

				int n = channel.read(dst);
				if (n == -1)
					throw new EOFException("File "
							+ currentFile
							+ " ended sooner than expected");
				((Buffer) dst).limit(limit);
				remaining -= n;
				i += n;
				updateChecksum(fileChecksum, dst, n);
				if (remaining == 0) {
					advance(false);
				}
			} else {
				/*
				 * The contents of this file are larger than the buffer. Fill the
				 * buffer and exit.
				 */
				int n = channel.read(dst);
				if (n == -1)
					throw new EOFException("File "
							+ currentFile
							+ " ended sooner than expected");
				remaining -= n;
				i += n;
				updateChecksum(fileChecksum, dst, n);
				break;
			}
		}
		// Everything this call stored is contiguous in dst, so the last i bytes before the
		// position cover every file it touched, for example 3 bytes ending one file and 5 bytes
		// starting the next.
		updateChecksum(totalChecksum, dst, i);
		return i;
	}

	private static void updateChecksum(Checksum checkSum, ByteBuffer buffer,
			int n) {
		// The bytes just read end at the buffer's position, so they start n bytes before it.
		if (checkSum != null && buffer.hasArray())
			checkSum.update(buffer.array(), buffer.arrayOffset()
					+ buffer.position() - n, n);
		else if (checkSum != null) {
			// a direct buffer, as the native coders read into
			byte[] bytes = new byte[n];
			((ByteBuffer) buffer.duplicate().position(buffer.position() - n)).get(bytes);
			// The copy is taken from a duplicate, so the caller's position is left unchanged.
			checkSum.update(bytes, 0, n);
		}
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

	public Map getChecksums() {
		return Collections.unmodifiableMap(checksums);
	}

	public long getTotalChecksum() {
		// With a single file, the checksums map has an entry only after that file has been read to
		// its end.
		return files.size() > 1 ? (totalChecksum == null ? 0L : totalChecksum
				.getValue()) : ((Long) checksums.values().iterator().next())
				.longValue();
	}

	public static class PackingCallbackAdapter implements ArchiveFile.DataTransferCallback {

		private final List items;
		private final ArchiveFile.PackingCallback callback;

		private int index = 0;
		private long currentSize;
		private long remaining = 0;

		public PackingCallbackAdapter(List items, ArchiveFile.PackingCallback callback) {
			this.items = items;
			this.callback = callback;

			// Items of size 0 are still reported and then passed over at once. The loop stops when
			// index becomes -1, which makes remaining -1.
			advanceTo(0);
			while (remaining == 0)
				advanceTo(index + 1);
		}

		private void advanceTo(int i) {
			if (index >= 0 && i < items.size()) {
				index = i;
				currentSize = ((ArchiveItem)items.get(index)).getSize();
			} else {
				index = -1;
				currentSize = -1;
			}
			remaining = currentSize;
			if (index != -1)
				callback.onItemPacked((ArchiveItem)items.get(index),
						ArchiveFile.PackingOperation.ADD, currentSize, false);
		}

		@Override
		public void onBytesTransferred(long count) {
			while (count > 0 && index != -1) {
				// Each callback covers at most the rest of the current item, so a count that spans
				// items is split between them.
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
