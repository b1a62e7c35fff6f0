/*
 * Reads and writes gzip archives that hold one file. open parses the fixed header, the optional
 * name and comment fields and the 8-byte trailer into one GzipHeader, which records where the
 * deflate data lies, its packed and unpacked sizes and its CRC. extract then inflates that span
 * through InflatingChannel and checks the CRC. packInto writes a new header, then either deflates
 * a newly added file or copies the existing deflate data and trailer unchanged. The XFL byte and
 * the comment are the only archive-level state, and the comment is read and written under this
 * object's lock.
 */
package com.norvovik.archivetools;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import lombok.SneakyThrows;

public class GzipFile extends ArchiveFile {

	/**
	 * The two gzip magic bytes, checked at the start of every opened file and written at the start
	 * of every packed one.
	 */
	private static final byte[] signature = {(byte)0x1f, (byte)0x8b};

	/**
	 * XFL byte from the header; packInto turns it back into a deflate level when it gets no zip
	 * parameters. Zero for a new, empty archive.
	 */
	private final int extraFlags;
	/**
	 * Guarded by this object's monitor: getComment, setComment and the snapshot in packInto all
	 * synchronize on it.
	 */
	private String comment;

	public GzipFile() {
		super();
		extraFlags = 0;
	}

	private GzipFile(File file, GzipHeader header, int extraFlags, String comment) {
		super(file, Arrays.<ItemHeader>asList(header));
		this.extraFlags = extraFlags;
		this.comment = comment;
	}

	/**
	 * The stream is closed in every case before returning, so no channel outlives this call.
	 */
	public static GzipFile open(File file) throws IOException {

		FileInputStream in = null;
		try {

			in = new FileInputStream(file);
			FileChannel channel = in.getChannel();

			return readHeader(file, channel);

		} finally {
			closeQuietly(in);
		}
	}

	private static GzipFile readHeader(File file, FileChannel channel) throws IOException {

		// Fixed 10-byte gzip header, little-endian: magic, method, flags, 4-byte mtime, XFL, OS.
		ByteBuffer buffer = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
		readFully(channel, buffer);

		for (int i = 0; i < signature.length; i++) {
			if (signature[i] != buffer.get()) {
				throw new InvalidArchiveException("GZIP signature not found");
			}
		}

		final int compression = buffer.get() & 0xff;
		if (compression != 8) {  // 8=deflate
			throw new InvalidArchiveStructureDataException(
					"Compression type in GZIP must be deflate, but was " + compression,
					buffer.position() - 1);
		}

		Set<Flag> flags = null;
		try {
			// Bits 5 to 7 are reserved; one that is set is reported with the offset of the flags
			// byte.
			flags = Flag.fromByte(buffer.get());
		} catch (ReservedFlagException e) {
			throw new InvalidArchiveStructureDataException("Reserved flag is set in GZIP header",
					buffer.position() - 1, e);
		}

		Time time = null;
		// The mtime is unsigned 32-bit seconds, masked into a long so values of 2^31 and above
		// stay positive.
		final long timeSeconds = buffer.getInt() & 0xffffffffL;
		if (timeSeconds != 0) {  // 0 means no time stamp
			time = Time.ofSeconds(timeSeconds);
		}

		final int extraFlags = buffer.get() & 0xff;
		final GzipHeader.Os os = GzipHeader.Os.fromByte(buffer.get() & 0xff);

		// FEXTRA is a 2-byte length followed by that many bytes; the content is skipped unread by
		// moving the channel position.
		if (flags.contains(Flag.FEXTRA)) {
			((Buffer)buffer).clear().limit(2);
			readFully(channel, buffer);
			final int length = buffer.getShort() & 0xffff;
			channel.position(channel.position() + length);
		}

		String filename = null;

		// Recorded before the name, so both name errors below point at where the name field starts
		// or would start.
		long filenameOffset = channel.position();
		if (flags.contains(Flag.FNAME)) {
			filename = readZeroTerminatedString(channel);
		}

		// Without a stored name, the file's own name minus a trailing .gz is used, so notes.txt.gz
		// yields notes.txt; a file named just .gz leaves an empty name and fails below.
		if (filename == null || filename.length() == 0) {
			filename = file.getName();
			if (filename.endsWith(".gz")) {
				filename = filename.substring(0, filename.length() - ".gz".length());
			}
		}

		if (filename.length() == 0) {
			throw new InvalidArchiveStructureDataException("Filename is empty", filenameOffset);
		}

		ItemPath path = new ItemPath(filename);

		// Only a name taken from the header is checked for folders, since the archive holds a
		// single file.
		if (flags.contains(Flag.FNAME) && path.getSegments().size() > 1) {
			throw new InvalidArchiveStructureDataException(
					"Filename contains folders: " + filename, filenameOffset);
		}

		String comment = null;
		if (flags.contains(Flag.FCOMMENT)) {
			comment = readZeroTerminatedString(channel);
		}

		// The 2-byte header CRC from FHCRC is skipped without being verified.
		if (flags.contains(Flag.FHCRC)) {
			channel.position(channel.position() + 2);
		}

		final long dataOffset = channel.position();

		// Everything between the header and the 8-byte trailer (CRC32, then size mod 2^32) is
		// taken as deflate data; a 1000-byte file with data at offset 20 has 972 packed bytes.
		final long packedSize = channel.size() - dataOffset - 8;
		channel.position(channel.position() + packedSize);

		((Buffer)buffer).clear().limit(8);
		readFully(channel, buffer);
		// Both trailer fields are unsigned 32-bit values, masked into longs.
		final long crc = buffer.getInt() & 0xffffffffL;
		long size = buffer.getInt() & 0xffffffffL;

		// The stored size only holds the lower 32 bits; for large data
		// assume the original size is at least the packed size.

		if (packedSize >= 0x100000000L) {
			// Adds 2^32 until the size reaches the packed size: packed 5 GiB with a stored 1 GiB
			// gives 5 GiB. Below 4 GiB packed, the stored value is used as is.
			while (size < packedSize) {
				size += 0x100000000L;
			}
		}

		GzipHeader header = new GzipHeader(path, dataOffset, packedSize, size, crc, time, os);
		return new GzipFile(file, header, extraFlags, comment);
	}

	/**
	 * Reads up to and including a zero byte, leaving the channel just past it, then decodes the
	 * bytes as UTF-8, or as Latin-1 when they aren't valid UTF-8.
	 */
	private static String readZeroTerminatedString(FileChannel channel) throws IOException {

		ByteBuffer buffer = ByteBuffer.allocate(8192);

		while (true) {

			((Buffer)buffer).limit(buffer.position() + 1);
			final int bytesRead = channel.read(buffer);

			if (bytesRead == -1) {
				throw new EOFException("Couldn't fully read the string in GZIP");
			}

			// On break the limit equals the position, just past the zero byte, which is cut off
			// below by taking limit - 1.
			if (buffer.get(buffer.position() - 1) == 0) {  // Found \0
				break;
			}

			// Doubles capacity when full (8192, 16384, ...), copying the bytes read so far, so
			// names of any length fit.
			if (buffer.position() == buffer.capacity()) {  // Buffer full, allocate a new buffer
				ByteBuffer newBuffer = ByteBuffer.allocate(buffer.capacity() * 2);
				((Buffer)buffer).flip();
				newBuffer.put(buffer);
				buffer = newBuffer;
			}
		}

		((Buffer)buffer).position(0).limit(buffer.limit() - 1);  // Ignore the \0

		CharBuffer charBuffer;
		// A new decoder reports malformed input instead of replacing it, which is what lets the
		// Latin-1 fallback run; Latin-1 maps every byte, so the fallback can't fail.
		CharsetDecoder decoder = utf8Charset.newDecoder();
		try {
			charBuffer = decoder.decode(buffer);
		} catch (CharacterCodingException e) {
			((Buffer)buffer).position(0);
			charBuffer = latin1Charset.decode(buffer);
		}

		return charBuffer.toString();
	}

	/**
	 * Rejects a second item and any folder or nested path, since a gzip archive here holds exactly
	 * one file; otherwise does nothing.
	 */
	@Override
	void writeStub(ArchiveItemStub stub) throws ArchiveOperationException {

		if (getItemCount() > 0) {
			throw new ArchiveOperationException(
					ArchiveOperationException.Reason.FILE_COUNT_EXCEEDED_LIMIT);
		}

		if (stub.path.getSegments().size() > 1 || stub.directory) {
			throw new ArchiveOperationException(
					ArchiveOperationException.Reason.FOLDERS_NOT_SUPPORTED);
		}
	}

	@Override
	boolean unpackEntry(ItemHeader item, FileChannel channel, File destFile,
			UnpackingCallback callback, StreamOperationsCallback streamCallback)
			throws InvalidDeflateDataException, EOFException, FileNotFoundException,
			ClosedChannelException {
		return extract((GzipHeader)item, channel, destFile, callback, streamCallback);
	}

	/**
	 * Inflates the item's data from its offset into destFile while computing a CRC32, and returns
	 * false rather than throwing when it doesn't match the trailer's CRC. The callback hears of
	 * the item before any bytes are written, then gets each chunk's byte count. An interrupt ends
	 * the copy and returns at once, before the CRC comparison.
	 */
	@SneakyThrows
	boolean extract(GzipHeader item, FileChannel channel, File destFile,
			UnpackingCallback callback, StreamOperationsCallback streamCallback)
			throws InvalidDeflateDataException, EOFException, FileNotFoundException,
			ClosedChannelException {

		boolean ok = true;

		if (callback != null) {
			callback.onItemFinished(item, false, item.size);
		}

		channel.position(item.dataOffset);

		CRC32 crc = new CRC32();
		InflatingChannel in = null;
		FileChannel out = null;

		try {

			in = new InflatingChannel(channel, item.packedSize, crc);
			// Creates missing parent folders; the output channel is closed in finally even when
			// inflating throws.
			destFile.getParentFile().mkdirs();
			out = new FileOutputStream(destFile).getChannel();

			ByteBuffer buffer = ByteBuffer.allocate(8192);
			while (true) {

				if (Thread.currentThread().isInterrupted()) {
					return ok;
				}

				((Buffer)buffer).clear();
				final int bytesRead = in.read(buffer);
				((Buffer)buffer).flip();

				// Checked after the flip, so the buffer is already in read mode; -1 means the
				// inflater has finished.
				if (bytesRead == -1) {
					break;
				}

				out.write(buffer);

				if (callback != null) {
					callback.onBytesTransferred(bytesRead);
				}
			}

		} finally {
			closeQuietly((Closeable)out);
		}

		if (crc.getValue() != item.crc) {
			ok = false;
		}

		return ok;
	}

	/**
	 * Solid unpacking doesn't apply to gzip, so this always throws.
	 */
	@Override
	Map<String, File> unpackItems(Map<ItemHeader, File> itemsToFiles,
			UnpackingCallbackProvider callbackProvider) {
		throw new UnsupportedOperationException("This type of archive can't be solid");
	}

	/**
	 * Writes the single tracked item into dest as a gzip archive and returns a GzipFile describing
	 * it, or null if interrupted while deflating a new file.
	 */
	@Override
	@SneakyThrows
	ArchiveFile packInto(FileChannel source, FileChannel dest, File destFile,
			PackingParameters packingParams) throws IOException {

		// compressionLevel holds the XFL byte. With zip parameters, level 6 and up maps to XFL 2
		// and lower levels to 4; otherwise the stored XFL picks the level, 2 giving 9 and 4 giving
		// 3, and any other value leaves the builder's level.
		int compressionLevel = extraFlags;
		ZipPackingParameters zipParams;
		if (packingParams instanceof ZipPackingParameters) {
			zipParams = (ZipPackingParameters)packingParams;
			compressionLevel = (zipParams.compressionLevel >= 6) ? 2 : 4;
		} else {
			ZipPackingParameters.Builder builder = new ZipPackingParameters.Builder(packingParams);
			switch (extraFlags) {
			case 2:
				builder.setCompressionLevel(9);
				break;

			case 4:
				builder.setCompressionLevel(3);
				break;
			}
			zipParams = builder.create();
		}

		PackingCallback callback = null;
		if (zipParams.callbackProvider != null) {
			// One callback is requested for the one item.
			List<PackingCallback> callbacks = zipParams.callbackProvider.getCallbacks(1, 1);
			callback = callbacks.get(0);
		}

		ArchiveFile.FolderContentsTracker folder;
		String comment;
		// Snapshots the folder tracker and comment under the lock so a concurrent setComment can't
		// change them mid-pack.
		synchronized (this) {
			folder = new ArchiveFile.FolderContentsTracker(folderTracker);
			comment = this.comment;
		}

		// An empty archive can't be packed; writeStub keeps it to at most one item.
		Map<String, ArchiveItem> items = folder.getFolderContents(root);
		if (items.isEmpty()) {
			throw new ArchiveOperationException(ArchiveOperationException.Reason.EMPTY_ARCHIVE);
		}
		assert (items.size() == 1) : "There's more than one item in the archive";
		ArchiveItem item = items.values().iterator().next();

		// FNAME is always set because the item's name is always written; FCOMMENT only when there
		// is a comment.
		EnumSet<Flag> flags = EnumSet.of(Flag.FNAME);
		if (comment != null) {
			flags.add(Flag.FCOMMENT);
		}

		Time time = item.getTime();

		ByteBuffer buffer = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
		// Header fields in order: magic, deflate method, flags, mtime (0 when there is no time),
		// XFL, and UNIX as the OS.
		buffer.put(signature).put((byte)8).
				put(Flag.toByte(flags)).
				putInt((time == null) ? 0 : (int)time.seconds()).
				put((byte)compressionLevel).
				put((byte)GzipHeader.Os.UNIX.getValue());
		((Buffer)buffer).flip();
		dest.write(buffer);

		// Name and comment follow the header in the order readHeader reads them.
		writeZeroTerminatedString(dest, item.getName());

		if (comment != null) {
			writeZeroTerminatedString(dest, comment);
		}

		final long dataOffset = dest.position();

		GzipHeader newHeader;

		// A FileItemStub is a file added from disk and is deflated now; any other item already
		// exists in the source archive and is copied.
		if (item instanceof FileItemStub) {

			assert (item instanceof FileItemStub) : "Stub type was not file item stub: " +
					item.getClass().getSimpleName();
			FileItemStub stub = (FileItemStub)item;

			final long size = item.getSize();

			// The callback gets the file's full size before deflating, then each chunk's byte
			// count.
			if (callback != null) {
				callback.onItemPacked(item, PackingOperation.ADD, size, false);
			}

			CRC32 crc = new CRC32();
			DeflatingChannel deflatingChannel = new DeflatingChannel(dest, size,
					zipParams.compressionLevel, crc);
			FileChannel input = null;
			try {

				input = new FileInputStream(stub.file).getChannel();
				buffer = ByteBuffer.allocate(8192);
				while (true) {
					if (Thread.currentThread().isInterrupted()) {
						return null;
					}
					((Buffer)buffer).clear();
					final int bytesRead = input.read(buffer);
					if (bytesRead == -1) {
						break;
					}
					((Buffer)buffer).flip();
					deflatingChannel.write(buffer);

					if (callback != null) {
						callback.onBytesTransferred(bytesRead);
					}
				}

			} finally {
				closeQuietly((Closeable)input);
			}

			// Built before the trailer is written, so packedSize counts only deflate data, as
			// readHeader computes it.
			newHeader = new GzipHeader(new ItemPath(stub.getName()), dataOffset,
					dest.position() - dataOffset, item.getSize(), crc.getValue(),
					stub.getTime(), GzipHeader.Os.UNIX);

			buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt((int)crc.getValue());
			// The size field keeps only the low 32 bits: a 5 GiB file stores 1 GiB.
			buffer.putInt((int)(size % 0x100000000L));
			((Buffer)buffer).flip();
			dest.write(buffer);

		} else {

			GzipHeader oldHeader = (GzipHeader)item.getHeader();
			if (callback != null) {
				callback.onItemPacked(item, PackingOperation.COPY, oldHeader.packedSize + 8, false);
			}

			source.position(oldHeader.dataOffset);
			// Copies the deflate data plus the 8-byte trailer unchanged, so the old CRC and size
			// stay valid.
			transfer(source, dest, oldHeader.packedSize + 8, callback);

			newHeader = new GzipHeader(item.path, dataOffset, oldHeader.packedSize, oldHeader.size,
					oldHeader.crc, time, oldHeader.os);
		}

		return new GzipFile(destFile, newHeader, compressionLevel, comment);
	}

	/**
	 * Encodes as Latin-1 when every character fits, else as UTF-8, then writes one zero byte from
	 * a new zero-filled buffer as the terminator.
	 */
	private static void writeZeroTerminatedString(FileChannel channel, String string)
			throws IOException {
		ByteBuffer buffer;
		CharsetEncoder encoder = latin1Charset.newEncoder();
		try {
			buffer = encoder.encode(CharBuffer.wrap(string));
		} catch (CharacterCodingException e) {
			buffer = utf8Charset.encode(string);
		}
		channel.write(buffer);
		channel.write(ByteBuffer.allocate(1));
	}

	@Override
	public boolean isSolid() {
		return false;
	}

	@Override
	public boolean isEncrypted() {
		return false;
	}

	@Override
	public boolean supportsComments() {
		return true;
	}

	@Override
	public synchronized String getComment() {
		return comment;
	}

	@Override
	public synchronized void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Gzip header flags by bit position; positions 5 to 7 have no constant and count as reserved.
	 */
	enum Flag {

		FTEXT(0), FHCRC(1), FEXTRA(2), FNAME(3), FCOMMENT(4);

		private final int bit;

		Flag(int bit) {
			this.bit = bit;
		}

		/**
		 * Maps each set bit to its flag: 0x18 gives FNAME and FCOMMENT, while 0x20 throws with
		 * position 5. Sign extension of the byte leaves bits 0 to 7 unchanged.
		 */
		static Set<Flag> fromByte(byte flagsByte) throws ReservedFlagException {

			Set<Flag> flags = EnumSet.noneOf(Flag.class);

			for (int i = 0; i <= 7; i++) {
				final boolean isSet = ((1 << i) & flagsByte) != 0;
				if (isSet) {
					Flag matchedFlag = null;
					matchingLoop: for (Flag flag : Flag.values()) {
						if (flag.bit == i) {
							matchedFlag = flag;
							break matchingLoop;
						}
					}
					if (matchedFlag == null) {
						throw new ReservedFlagException(i);
					}
					flags.add(matchedFlag);
				}
			}

			return flags;
		}

		/**
		 * Inverse of fromByte: FNAME and FCOMMENT give 0x18.
		 */
		static byte toByte(Set<Flag> flags) {
			byte flagsByte = 0;
			for (Flag flag : flags) {
				flagsByte |= (1 << flag.bit);
			}
			return flagsByte;
		}
	}

	@SuppressWarnings("serial")
	static class ReservedFlagException extends Exception {
		/**
		 * Bit index of the reserved flag that was found set.
		 */
		private final int flagPosition;

		ReservedFlagException(int flagPosition) {
			super("Reserved flag set at position " + flagPosition);
			this.flagPosition = flagPosition;
		}
	}

}
