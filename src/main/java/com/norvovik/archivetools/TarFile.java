package com.norvovik.archivetools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TarFile extends ArchiveFile {
	private final TarHeader.Format format;
	private final List headers;

	public TarFile() {
		this.format = TarHeader.Format.USTAR;
		this.headers = Collections.emptyList();
	}

	private TarFile(File path, List headers) {
		super(path, headers);

		//The most restrictive format determines the format for the whole archive
		TarHeader.Format format = TarHeader.Format.USTAR;
		// A single REGULAR header makes all newly written headers REGULAR, without the ustar
		// fields.
		for (TarHeader header : (List<TarHeader>) headers) {
			if (header.format == TarHeader.Format.REGULAR) {
				format = TarHeader.Format.REGULAR;
				break;
			}
		}

		this.format = format;

		//We'll need quick access to header info later
		this.headers = Collections.unmodifiableList(headers);
	}

	public static TarFile read(File file) throws IOException {
		TarFile result = null;
		List headers = new ArrayList();
		FileInputStream fileStream = null;
		try {
			fileStream = new FileInputStream(file);
			FileChannel fileChannel = fileStream.getChannel();

			ByteBuffer buffer = ByteBuffer.allocate(512);

			while (true) {
				// An interrupted read returns null rather than a partial archive.
				if (Thread.currentThread().isInterrupted()) {
					return result;
				}

				TarHeader header = readHeader(fileChannel, buffer);
				// A single zero block followed by a header is skipped; two in a row, or end of
				// file, stop the scan.
				if (header == null) {
					//tar files usually end with two zero-filled blocks
					header = readHeader(fileChannel, buffer);
					if (header == null) {
						break;
					}
				}

				if (header.type == TarHeader.Type.REGULAR_FILE || header.type == TarHeader.Type.HIGH_PERFORMANCE_FILE) {
					// The header has already been consumed, so position() is the first data byte;
					// e.g. size 1000 spans 2 blocks, 1024 bytes.
					long dataEndOffset = fileChannel.position() + blockCount(header.size) * 512L;

					// Data reaching exactly the end of the file is also rejected, since the
					// end-of-archive blocks must follow it.
					if (dataEndOffset >= fileChannel.size()) {
						throw new InvalidArchiveStructureDataException("File length is less than expected", fileChannel.position());
					}

					//Data blocks begin right after the header; move past them and ignore.
					fileChannel.position(dataEndOffset);
				}

				headers.add(header);
			}
			result = new TarFile(file, headers);
		} finally {
			closeQuietly(fileStream);
		}

		return result;
	}

	private static TarHeader readHeader(FileChannel fileChannel, ByteBuffer buffer) throws IOException {
		long startOffset = fileChannel.position();

		if (readBlock(fileChannel, buffer)) {
			//If buffer is all nulls, this is not a header
			boolean empty = true;
			while (buffer.hasRemaining()) {
				if (buffer.get() != 0) {
					empty = false;
					break;
				}
			}

			if (empty) {
				return null;
			}

			buffer.rewind();

			String name = readString(buffer, 100);

			if (name == null) {
				throw new InvalidArchiveStructureDataException("File name was null", startOffset);
			}

			int mode = (int) readOctal(buffer, 8, startOffset);

			// Only the permission bits of the mode are kept.
			UnixAttributes permittedAttributes = new UnixAttributes(UnixAttributes.Flag.flagsFromMode(mode & 0777), null);

			//Info from the header we don't need: uid, gid
			buffer.position(buffer.position() + 8 + 8);

			long size = readOctal(buffer, 12, startOffset);

			Time time = Time.ofSeconds(readOctal(buffer, 12, startOffset));

			// The stored checksum is read before the type flag at offset 156.
			long chksum = readOctal(buffer, 8, startOffset);

			TarHeader.Type type = TarHeader.Type.fromFlag(buffer.get());

			String linkName = readString(buffer, 100);

			//Check for magic string
			byte[] magic = new byte[TarHeader.magic.length];
			buffer.get(magic);

			boolean allZeroes = true;
			for (byte b : magic) {
				if (b != 0) {
					allZeroes = false;
					break;
				}
			}

			TarHeader.Format format = TarHeader.Format.REGULAR;

			String userName = null;
			String groupName = null;
			String prefix = null;

			if (!allZeroes) {
				//Occasionally you will find a file with a 'space' character instead of a null
				if (magic[magic.length - 1] == ' ') {
					magic[magic.length - 1] = 0;
				}

				format = null;
				if (Arrays.equals(TarHeader.magic, magic)) {
					format = TarHeader.Format.USTAR;
				}

				if (format == null) {
					throw new InvalidArchiveStructureDataException("Magic string not found", startOffset + buffer.position() - magic.length);
				}

				//Skip the two version bytes, their value is ignored
				buffer.position(buffer.position() + 2);

				userName = readString(buffer, 32);
				groupName = readString(buffer, 32);

				// devmajor and devminor are skipped.
				buffer.position(buffer.position() + 8 + 8);

				prefix = readString(buffer, 155);
			}

			// This moves the buffer's position and limit, so it runs after every field has been
			// parsed.
			int calculatedChksum = checksum(buffer);
			if (chksum != calculatedChksum) {
				throw new InvalidArchiveStructureDataException("Checksum mismatch, calculated " + calculatedChksum + " while expecting " + chksum, startOffset);
			}

			TarHeader.Builder builder = new TarHeader.Builder(format, name, prefix, type, startOffset, size, time);
			builder.linkName = linkName;
			builder.userName = userName;
			builder.groupName = groupName;
			builder.attributes = permittedAttributes;

			return builder.build();
		} else {
			return null;
		}
	}

	/**
	 * Fills the specified buffer with one block read from the channel.
	 *
	 * @param fileChannel The channel to read from.
	 * @param buffer      The buffer to read into.
	 * @return True if the block was read, false if the end of the channel was reached.
	 * @throws IOException If reading fails.
	 */
	private static boolean readBlock(FileChannel fileChannel, ByteBuffer buffer) throws IOException {
		buffer.clear();
		while (buffer.hasRemaining()) {
			final int readResult = fileChannel.read(buffer);

			if (readResult == -1) {
				// Reaching end of file partway through a block drops the partial data and counts
				// as end of channel.
				return false;
			}
		}

		buffer.flip();
		return true;
	}

	private static long readOctal(ByteBuffer buffer, int size, long headerStartOffset) throws InvalidArchiveStructureDataException {
		int startOffset = buffer.position();
		int endOffset = buffer.position() + size;

		buffer.limit(endOffset);

		int trimStart = startOffset;
		int trimEnd = -1;
		boolean encounteredSymbol = false;
		while (buffer.hasRemaining()) {
			int val = (buffer.get() & 0xff);

			// Only NUL, space and decimal digits pass here; '8' and '9' get through and are
			// rejected later by Long.parseLong with radix 8.
			if (val != 0 && !Character.isDigit(val) && val != ' ') {
				throw new InvalidArchiveStructureDataException("Invalid symbol encountered in a field: '" + ((char) val) + "'", headerStartOffset + startOffset + buffer.position() - 1);
			}

			if (!encounteredSymbol) {
				if (val == 0) {
					//Encountered null before encountering symbol => the field holds no value
					trimEnd = buffer.position() - 1;
					break;
				} else if (val != ' ') {
					//Found first a non-space character; now look for the end of value
					encounteredSymbol = true;
					trimStart = buffer.position() - 1;
				}
			} else {
				//Encountered non-symbol value => we've read the whole number
				if (val == 0 || val == ' ') {
					trimEnd = buffer.position() - 1;
					break;
				}
			}
		}

		// A field filled with digits up to its full width and no NUL or space is rejected.
		if (trimEnd == -1) {
			throw new InvalidArchiveStructureDataException("Field is not terminated", headerStartOffset + endOffset);
		}

		long result;

		// trimEnd is an absolute buffer position, so it equals 0 only for a field starting at the
		// beginning of the block; otherwise a blank or space-only field yields 0 through
		// encounteredSymbol.
		if (trimEnd == 0 || !encounteredSymbol) {
			//Rare but valid values: a field either contains spaces or it starts with a null immediately
			result = 0;
		} else {
			// Leading spaces and the terminator are excluded, e.g. "0000644\0" in the 8-byte mode
			// field parses as octal 644, which is 420.
			buffer.limit(trimEnd).position(trimStart);

			String str = utf8Charset.decode(buffer).toString();
			try {
				result = Long.parseLong(str, 8);
			} catch (NumberFormatException e) {
				throw new InvalidArchiveStructureDataException("Bad field data: " + str, headerStartOffset + startOffset);
			}

			if (result < 0) {
				throw new InvalidArchiveStructureDataException("Field stores a negative number: " + str, headerStartOffset + startOffset);
			}
		}

		// Whatever terminator ended the value, the next field starts right after this one's full
		// width.
		buffer.limit(buffer.capacity()).position(endOffset);

		return result;
	}

	private static String readString(ByteBuffer buffer, int size) {
		int endOffset = buffer.position() + size;

		buffer.mark().limit(endOffset);

		int trimEnd = -1;
		while (buffer.hasRemaining()) {
			if (buffer.get() == 0) {
				trimEnd = buffer.position() - 1;
				break;
			}
		}

		String result;
		// trimEnd is absolute, so null comes back only for a field at position 0 whose first byte
		// is NUL, which is the name field; an empty field elsewhere decodes to an empty string.
		if (trimEnd == 0) {
			result = null;
		} else {
			// With no NUL in the field, all size bytes are decoded as the value.
			if (trimEnd > 0) {
				buffer.limit(trimEnd);
			}
			buffer.reset();
			result = utf8Charset.decode(buffer).toString();
			buffer.limit(buffer.capacity()).position(endOffset);
		}

		return result;
	}

	/**
	 * Returns the number of 512-byte blocks required to store
	 * a file of a certain size (assuming the tar format).
	 *
	 * @param fileSize File size.
	 * @return Number of blocks.
	 */
	private static long blockCount(long fileSize) {
		// Rounds up: 0 gives 0, 512 gives 1, 513 gives 2.
		return (fileSize + 512L - 1) / 512L;

	}

	/**
	 * Calculates padding for a file so that its data blocks fill an integer number of 512-byte blocks.
	 *
	 * @param fileSize The file size.
	 * @return Padding.
	 */
	private static int paddingFor(long fileSize) {
		int dataBlockRemainder = (int) (fileSize % 512L);
		if (dataBlockRemainder == 0) {
			return 0;
		} else {
			return 512 - dataBlockRemainder;
		}
	}

	/**
	 * Calculates checksum for data in buffer. The buffer must contain a header; the method changes the buffer's position and limit.
	 *
	 * @param buffer The buffer containing the header.
	 * @return Calculated checksum.
	 */
	private static int checksum(ByteBuffer buffer) {
		// The checksum field holds 148..155; the other 504 bytes are summed as unsigned values.
		buffer.limit(buffer.capacity()).rewind();
		//Count each byte of the checksum field as a space
		int chksum = 256;

		//Add unsigned byte values from start to checksum field
		buffer.limit(148);
		while (buffer.hasRemaining()) {
			chksum += (buffer.get() & 0xff);
		}

		//Skip the field
		//Add unsigned byte values from after the field to the end
		buffer.limit(512).position(156);
		while (buffer.hasRemaining()) {
			chksum += (buffer.get() & 0xff);
		}

		return chksum;
	}

	@Override
	void writeStub(ArchiveItemStub archiveItem) throws ArchiveOperationException {
		long fileSize = archiveItem.getSize();

		// 8589934591 is 8^11 - 1, the largest value with 11 octal digits, which is what writeOctal
		// fits into the 12-byte size field.
		if (fileSize > 8589934591L) {
			throw new ArchiveOperationException(ArchiveOperationException.Reason.FILE_SIZE_EXCEEDED_LIMIT, 8589934591L, fileSize);
		}

		if (!TarHeader.Builder.fitsInHeader(archiveItem.path)) {
			throw new ArchiveOperationException(ArchiveOperationException.Reason.ITEM_PATH_TOO_LONG);
		}
	}

	@Override
	boolean unpackEntry(ItemHeader header, FileChannel fileChannel, File file, UnpackingCallback callback, StreamOperationsCallback streamCallback) throws InvalidArchiveStructureDataException, UnsupportedTarFormatException, FileNotFoundException {
		return unpackHeader((TarHeader) header, fileChannel, file, callback, streamCallback);
	}

	boolean unpackHeader(TarHeader header, FileChannel fileChannel, File file, UnpackingCallback callback, StreamOperationsCallback streamCallback) throws InvalidArchiveStructureDataException, UnsupportedTarFormatException, FileNotFoundException {
		try {
			if (callback != null) {
				// The callback hears about the item before its data is written.
				callback.onItemFinished(header, false, header.packedSize);
			}

			if (header.directory) {
				file.mkdirs();
			} else {
				switch (header.type) {
					case REGULAR_FILE:
					case HIGH_PERFORMANCE_FILE:
						file.getParentFile().mkdirs();
						FileOutputStream targetStream = null;
						try {
							targetStream = new FileOutputStream(file);

							//File data begin immediately after the header
							fileChannel.position(header.offset + 512L);
							transfer(fileChannel, targetStream.getChannel(), header.size, callback);
						} finally {
							closeQuietly(targetStream);
						}

						break;
					case LINKED_FILE:
						//In case our linked files form a loop or endless tree
						List encounteredLinks = new ArrayList();
						TarHeader linkHeader = header;
						// The chain is followed until a non-link header, which is extracted into
						// this same target file.
						while (true) {
							TarHeader linkedHeader = findItem(new ItemPath(linkHeader.linkName));

							if (linkedHeader == null) {
								throw new InvalidArchiveStructureDataException("Linked file " + linkHeader.linkName + " not found", linkHeader.offset);
							}

							// Every link name already followed is remembered; meeting one again
							// means the chain loops.
							if (encounteredLinks.contains(linkHeader.linkName)) {
								throw new InvalidArchiveStructureDataException("Cyclic link detected, " + linkHeader.path + " references " + linkHeader.linkName, linkHeader.offset);
							}

							if (linkedHeader.type == TarHeader.Type.LINKED_FILE) {
								//Linked file is also linked to something - follow the link
								encounteredLinks.add(linkHeader.linkName);
								linkHeader = linkedHeader;
								continue;
							}

							unpackHeader(linkedHeader, fileChannel, file, callback, streamCallback);
							break;
						}
						break;
					case SYMBOLIC_LINK:
						throw new UnsupportedTarFormatException(UnsupportedTarFormatException.TarFeature.fromHeaderType(header.type));
				}
			}

			return true;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	Map unpackItems(Map unpackingCallbacks, UnpackingCallbackProvider callbackProvider) {
		//tar does not support solid archives
		throw new UnsupportedOperationException("tar archives can't be solid");
	}

	private TarHeader findItem(ItemPath path) {
		TarHeader result = null;

		for (Iterator iterator = headers.iterator(); iterator.hasNext(); ) {
			TarHeader header = (TarHeader) iterator.next();
			// The first header with a matching path wins.
			if (header.path.equals(path)) {
				result = header;
				break;
			}
		}

		return result;
	}

	@Override
	ArchiveFile packInto(FileChannel oldArchiveChannel, FileChannel newArchiveChannel, File newArchiveFile, PackingParameters params) throws IOException {
		TarFile result = null;

		PackingCallback packingCallback = null;
		if (params.callbackProvider != null) {
			List packingCallbacks = params.callbackProvider.getCallbacks(getItemCount(), 1);
			packingCallback = (PackingCallback) packingCallbacks.get(0);
		}

		FolderContentsTracker tracker;

		synchronized (this) {
			// The tracker is copied under the lock so packing works from a fixed snapshot.
			tracker = new FolderContentsTracker(folderTracker);
		}

		ArrayList newHeaders = new ArrayList();

		packFolder(tracker, root, oldArchiveChannel, newArchiveChannel, newHeaders, packingCallback);

		// After an interrupt no end blocks are written and null is returned.
		if (!Thread.currentThread().isInterrupted()) {
			//End-of-archive is marked by two empty blocks
			ByteBuffer buffer = ByteBuffer.allocate(512);

			while (buffer.hasRemaining()) {
				newArchiveChannel.write(buffer);
			}
			// The same zero block is written a second time.
			buffer.rewind();
			while (buffer.hasRemaining()) {
				newArchiveChannel.write(buffer);
			}

			result = new TarFile(newArchiveFile, newHeaders);
		}

		return result;
	}

	private void packFolder(FolderContentsTracker tracker, ArchiveItem folder, FileChannel oldArchiveChannel, FileChannel newArchiveChannel, List newHeaders, PackingCallback packingCallback) throws IOException {
		//Get contents to sort them
		List folderContentsList = new ArrayList(tracker.getFolderContents(folder).values());

		// Sorting fixes the order in which items land in the new archive.
		Collections.sort(folderContentsList, new FolderContentsComparator());

		ByteBuffer buffer = ByteBuffer.allocate(512);

		for (Iterator folderContentsIterator = folderContentsList.iterator(); folderContentsIterator.hasNext(); ) {
			ArchiveItem item = (ArchiveItem) folderContentsIterator.next();

			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			if (item instanceof ItemHeader) {
				TarHeader header = (TarHeader) item.getHeader();
				//Handle the situation where two hard links point to a single file; after re-packing, the
				//linked file gets stripped and we should strip all links pointing to the file.
				if (header.type == TarHeader.Type.LINKED_FILE && !containsPath(new ItemPath(header.linkName))) {
					continue;
				}
			}

			TarHeader newHeader;
			if (!item.isStub()) {
				//Copy existing item
				newHeader = copyItem((TarHeader) item.getHeader(), null, oldArchiveChannel, newArchiveChannel, buffer, packingCallback);
			} else {
				//Write new item
				if (item instanceof CopiedItemStub) {
					newHeader = copyItem((TarHeader) ((CopiedItemStub) item).original, item.path, oldArchiveChannel, newArchiveChannel, buffer, packingCallback);
				} else if (item instanceof FileItemStub) {
					FileItemStub fileItemStub = (FileItemStub) item;
					if (packingCallback != null) {
						packingCallback.onItemPacked(item, PackingOperation.ADD, fileItemStub.getSize(), false);
					}

					long offset = newArchiveChannel.position();
					long size;
					Time timeOfLastChange;

					size = fileItemStub.getSize();
					timeOfLastChange = fileItemStub.getTime();

					newHeader = new TarHeader.Builder(format, fileItemStub, offset, size, timeOfLastChange).build();

					buffer.clear();

					writeString(newHeader.name, 100, buffer);
					writeOctal(newHeader.permittedAttributes().getBits(), 8, buffer);

					//uid and gid are written as zero
					writeOctal(0, 8, buffer);
					writeOctal(0, 8, buffer);
					writeOctal(newHeader.size, 12, buffer);
					//mtime is written in seconds
					writeOctal(newHeader.time.seconds(), 12, buffer);

					//chksum will be calculated & written later
					buffer.position(buffer.position() + 8);

					buffer.put((byte) newHeader.type.typeFlag());

					writeString(newHeader.linkName, 100, buffer);

					switch (format) {
						case USTAR:
							buffer.put(TarHeader.magic);
							buffer.put(TarHeader.version);
							writeString(newHeader.userName, 32, buffer);
							writeString(newHeader.groupName, 32, buffer);
							// devmajor and devminor are written as zeros.
							writePadding(8, buffer);
							writePadding(8, buffer);
							writeString(newHeader.prefix, 155, buffer);
							break;
						case REGULAR:
							// REGULAR headers end after the link name; the rest of the block, from
							// 257 on, is zero-filled.
							while (buffer.hasRemaining()) {
								buffer.put((byte) 0);
							}
							break;
						default:
							throw new AssertionError("Unknown format: " + format);
					}

					int chksum = checksum(buffer);
					buffer.position(148);
					writeOctal(chksum, 8, buffer);

					//Write the header
					buffer.position(0).limit(buffer.capacity());
					while (buffer.hasRemaining()) {
						newArchiveChannel.write(buffer);
					}

					if (!fileItemStub.directory) {
						//Write the data
						FileInputStream fileInputStream = null;
						try {
							fileInputStream = new FileInputStream(fileItemStub.file);
							transfer(fileInputStream.getChannel(), newArchiveChannel, newHeader.size, packingCallback);

							if (Thread.currentThread().isInterrupted()) {
								// On interrupt neither padding nor this header is recorded, and
								// the archive is left unterminated.
								return;
							}
						} finally {
							closeQuietly(fileInputStream);
						}
					}

					//Write padding
					int padding = paddingFor(newHeader.size);
					if (padding > 0) {
						buffer.clear().limit(padding);
						while (buffer.hasRemaining()) {
							buffer.put((byte) 0);
						}
						buffer.flip();

						while (buffer.hasRemaining()) {
							newArchiveChannel.write(buffer);
						}
					}
				} else {
					throw new AssertionError("Unknown stub type");
				}
			}

			// A folder's header is added before the recursion, so it precedes its contents.
			newHeaders.add(newHeader);

			if (item.directory) {
				packFolder(tracker, item, oldArchiveChannel, newArchiveChannel, newHeaders, packingCallback);
			}
		}
	}

	private static TarHeader copyItem(TarHeader oldHeader, ItemPath newPath, FileChannel oldArchiveChannel, FileChannel newArchiveChannel, ByteBuffer headerBuffer, PackingCallback packingCallback) throws IOException {
		if (oldArchiveChannel == null) {
			throw new NullPointerException("Trying to copy item " + oldHeader + " from the old archive which never existed");
		}

		oldArchiveChannel.position(oldHeader.offset);

		TarHeader newHeader = new TarHeader(oldHeader, newArchiveChannel.position(), newPath);

		// Without a new path the header bytes are copied verbatim, checksum included.
		if (newPath == null) {
			//The header stays the same; copy it as is
			transfer(oldArchiveChannel, newArchiveChannel, 512L, null);
		} else {
			headerBuffer.clear();
			readFully(oldArchiveChannel, headerBuffer);

			//Set new path
			writeString(newHeader.name, 100, headerBuffer);
			// 345 is where the 155-byte prefix field starts in a ustar header.
			headerBuffer.position(345);
			writeString(newHeader.prefix, 155, headerBuffer);

			//Update checksum
			int chksum = checksum(headerBuffer);
			headerBuffer.position(148);
			writeOctal(chksum, 8, headerBuffer);

			//Write the header
			headerBuffer.clear();
			while (headerBuffer.hasRemaining()) {
				newArchiveChannel.write(headerBuffer);
			}
		}

		//The data is copied together with its padding up to a whole number of blocks
		long totalSize = blockCount(oldHeader.size) * 512L;

		if (packingCallback != null) {
			packingCallback.onItemPacked(newHeader, PackingOperation.COPY, totalSize, false);
		}

		transfer(oldArchiveChannel, newArchiveChannel, totalSize, packingCallback);

		return newHeader;
	}

	private static void writeString(String source, int size, ByteBuffer buffer) {
		buffer.limit(buffer.position() + size);

		if (source != null) {
			ByteBuffer b = utf8Charset.encode(source);

			// The limit is in encoded UTF-8 bytes, not characters; a value of exactly size bytes
			// is written without a NUL.
			if (b.limit() > size) {
				throw new IllegalArgumentException("Value " + source + " is longer than the field size " + size);
			}
			buffer.put(b);
		}

		while (buffer.hasRemaining()) {
			buffer.put((byte) 0);
		}

		buffer.limit(buffer.capacity());
	}

	private static void writeOctal(long val, int size, ByteBuffer buffer) {
		if (val < 0) {
			throw new IllegalArgumentException("Value must be positive, was " + val);
		}

		String str = Long.toString(val, 8);

		// One byte is kept for the NUL terminator; e.g. 420 with size 8 gives "644", four '0'
		// bytes, then "644\0".
		int paddingSize = size - 1 - str.length();

		if (paddingSize < 0) {
			throw new IllegalArgumentException("Value " + val + " is too large for field with size " + size);
		}

		if (paddingSize > 0) {
			buffer.limit(buffer.position() + paddingSize);

			while (buffer.hasRemaining()) {
				buffer.put((byte) '0');
			}
		}

		// The remaining size - paddingSize bytes hold the digits plus exactly one trailing NUL.
		writeString(str, size - paddingSize, buffer);
	}

	private static void writePadding(int size, ByteBuffer buffer) {
		buffer.limit(buffer.position() + size);

		while (buffer.hasRemaining()) {
			buffer.put((byte) 0);
		}

		buffer.limit(buffer.capacity());
	}

	//Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
