package com.norvovik.archivetools;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;

import com.norvovik.archivetools.ArchiveOperationException.Reason;
import com.norvovik.archivetools.UnsupportedZipFormatException.ZipFeature;
import com.norvovik.archivetools.ZipHeader.Compression;

/**
 * Represents a ZIP archive.
 */
public class ZipFile extends ArchiveFile {
	
	/**
	 * Values taken from the end of central directory record: the total item count and the offset
	 * where the central directory starts.
	 */
	static class EndOfCentralDirectory {
		
		final int entryCount;
		final long centralDirectoryOffset;
		
		/**
		 * Creates a new object representing the end of central directory record
		 *
		 * @param  entryCount             number of items reported to be present in the
		 *                                archive
		 * @param  centralDirectoryOffset offset of the start of the central directory
		 */
		EndOfCentralDirectory(final int entryCount,
				final long centralDirectoryOffset)
		{
			this.entryCount = entryCount;
			this.centralDirectoryOffset = centralDirectoryOffset;
		}

	}

	/**
	 * Archive and item comments are always encoded and decoded with this charset.
	 */
	private final static Charset unicodeCharset = utf8Charset;

	private final static Charset latin1Charset2;
	static {
		Charset charset;
		// Falls back to the platform default charset if ISO-8859-1 is unavailable.
		try {
			charset = Charset.forName("ISO-8859-1");
		} catch (UnsupportedCharsetException e) {
			charset = Charset.defaultCharset();
		}
		
		latin1Charset2 = charset;
	}
	
	/**
	 * Whether item names without the Unicode flag are decoded with the
	 * Cyrillic charset instead of ISO-8859-1.
	 */
	private static volatile boolean useCyrillic = false;
	
	private String comment;

	/**
	 * Whether any item read from the file has an encryption flag
	 */
	private boolean encrypted;

	@Override
	ArchiveFile packInto(FileChannel from, FileChannel to, File archiveFile,
			PackingParameters params) throws IOException
	{
		return packArchive(from, to, archiveFile, params);
	}
	
	@Override
	boolean unpackEntry(ItemHeader headerI, FileChannel from, File outputFile,
			UnpackingCallback callback, StreamOperationsCallback soCallback)
			throws InvalidArchiveStructureDataException, InvalidDeflateDataException,
				UnsupportedZipFormatException, EOFException, FileNotFoundException,
				ClosedChannelException
	{
		return extractItem((ZipHeader) headerI, from, outputFile, callback,
				soCallback);
	}
	
	/**
	 * Affects names decoded from then on. The field is volatile, so other threads see the change.
	 */
	public static void setUseCyrillic(boolean value)
	{
		useCyrillic = value;
	}

	public ZipFile() {
	}

	private ZipFile(File file, List headers, String comment)
	{
		super(file, headers);
		this.comment = comment;
		for (Object header : headers)
			encrypted |= ((ZipHeader) header).isEncrypted();
	}
	
	/**
	 * Reads the header information from the specified file.
	 *
	 * @param  file instance of {@link File} representing the file on disk
	 * @return               a new instance of {@code ZipFile} representing
	 *                       the metadata about the items in the file
	 *
	 * @throws IOException if an I/O error occurs
	 */
	public static ZipFile open(final File file) throws IOException {
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			FileChannel fchannel = inputStream.getChannel();
			return readArchive(file, fchannel);
		} finally {
			closeQuietly(inputStream);
		}
	}
	
	/**
	 * Reads the ZIP archive structure: the central directory and the records
	 * following it.
	 * 
	 * @return the object with header and file information, or {@code null} if
	 *         the thread was interrupted
	 * 
	 * @throws IOException if the file is not a valid archive or an I/O error
	 *         occurs
	 * @throws InvalidArchiveStructureDataException if the archive is broken
	 * @throws UnsupportedZipFormatException if the file is ZIP64 or spanned
	 */
	private static ZipFile readArchive(File file, FileChannel fchannel)
			throws IOException {
		
		EndOfCentralDirectory ecd = findEndOfCentralDirectory(fchannel);
		// Reading the central directory
		fchannel.position(ecd.centralDirectoryOffset);
		List<ZipHeader> headers = readCentralDirectory(fchannel, ecd.entryCount);
		
		ZipFile zipFile = null;
		String comment = null;
		
		ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		// Each pass reads one 4-byte signature. A digital signature is skipped and the loop goes
		// on; the end record ends it. If the thread is interrupted first, zipFile stays null and
		// null is returned.
		while (!Thread.currentThread().isInterrupted())
		{
			long ecdPosition = fchannel.position();
			readFully(fchannel, buffer);
			int signature = buffer.getInt();
			buffer.clear();
			switch (signature)
			{
				case 0x05054b50: {
					// digital signature
					ByteBuffer sizeBuffer = ByteBuffer.allocate(2).order(
							ByteOrder.LITTLE_ENDIAN);
					readFully(fchannel, sizeBuffer);
					int size = sizeBuffer.getShort() & 0xffff;
					// Skips the signature data, whose length the unsigned 2-byte size field gives.
					fchannel.position(fchannel.position() + size);
					continue;
				}
				
				case 0x06054b50: {
					// 18 bytes: the 22-byte end record minus the signature already read.
					ByteBuffer ecdBuffer = ByteBuffer.allocate(18).order(
							ByteOrder.LITTLE_ENDIAN);
					readFully(fchannel, ecdBuffer);
	
					/*
					 * number of this disk; must be zero for any ZIP archive
					 * that is not a constituent of a split
					 */
					int diskNumber = ecdBuffer.getShort() & 0xffff;
					if (diskNumber != 0)
						throw new UnsupportedZipFormatException(
								ZipFeature.SPANNED);
	
					// Skips the disk holding the central directory (2), both entry counts (2 + 2),
					// the directory size (4) and its offset (4), which is 14 bytes in all, so the
					// comment length follows.
					ecdBuffer.position(ecdBuffer.position() + 14);
	
					int commentLength = ecdBuffer.getShort() & 0xffff;
					if (commentLength != 0) {
						ByteBuffer commentBuffer = ByteBuffer
								.allocate(commentLength);
						readFully(fchannel, commentBuffer);
						// The archive comment is always decoded with unicodeCharset, whatever the
						// Unicode flag of the items.
						comment = unicodeCharset.decode(commentBuffer).toString();
					}
					
					zipFile = new ZipFile(file, headers, comment);
					break;
				}
				
				case 0x06064b50:
				case 0x07064b50:
					throw new UnsupportedZipFormatException(
							ZipFeature.ZIP64);
				
				default:
					throw new InvalidArchiveStructureDataException("Incorrect signature found: "
							+ Long.toHexString(signature & 0xffffffffL),
							ecdPosition);
			}
			// Reached only after the end record; the digital signature case continues the loop
			// instead.
			break;
		}
		
		return zipFile;
	}
	
	/**
	 * Finds and reads the end of central directory structure of a ZIP
	 * archive.
	 * 
	 * @param fchannel channel of the archive file
	 * @return instance of {@code EndOfCentralDirectory}
	 * @throws IOException
	 *             if I/O error occurs
	 * @throws InvalidArchiveException
	 *             if the file is too small or the end of central directory
	 *             wasn't found
	 * @throws UnsupportedZipFormatException
	 *             if the archive is ZIP64
	 */
	private static EndOfCentralDirectory findEndOfCentralDirectory(FileChannel fchannel)
			throws IOException
	{
		if (fchannel.size() < 22)
			throw new InvalidArchiveException("File size is less than possible for a ZIP file");
		
		// The end record is 22 bytes plus a comment of at most 65535 bytes, so it must start
		// within the last 65557 bytes. A 1000-byte file is read whole.
		ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(65557, fchannel.size())).order(
				ByteOrder.LITTLE_ENDIAN);
		
		// structure requires at least 22 bytes
		buffer.limit(22);
		fchannel.position(fchannel.size() - 22);
		
		readFully(fchannel, buffer);
		// This absolute read leaves the position at the record start, where
		// parseEndOfCentralDirectory begins its relative reads.
		int foundSignature = buffer.getInt(0);
		
		if (foundSignature != 0x06054b50)
		{
			// reading the buffer of the maximum size possible
			// to try fetching the end of central directory 
			buffer.clear();
			fchannel.position(fchannel.size() - buffer.capacity());
			
			readFully(fchannel, buffer);
			
			// Scanning backwards returns the candidate nearest the file end. Starting at limit -
			// 23 skips index limit - 22, which the fast path above already tested for a record
			// with no comment.
			for (int i = buffer.limit() - 22 - 1; i >= 0; i--)
			{
				if (buffer.getInt(i) == 0x06054b50)
				{
					buffer.position(i);
					return parseEndOfCentralDirectory(buffer);
				}
			}
	
			throw new InvalidArchiveException("Central directory wasn't found");
		} else
			return parseEndOfCentralDirectory(buffer);
	}

	/**
	 * Parses the buffer as ZIP end of central directory structure.
	 * 
	 * @param buffer
	 *            of the supplied data from which the structure is parsed, must
	 *            be set to LITTLE ENDIAN; must contain the end of central
	 *            directory signature at the current offset
	 * @return instance of {@code EndOfCentralDirectory}
	 * @throws UnsupportedZipFormatException
	 *             if the archive is ZIP64
	 */
	private static EndOfCentralDirectory parseEndOfCentralDirectory(ByteBuffer buffer)
			throws UnsupportedZipFormatException
	{
		if (buffer.getInt() != 0x06054b50)
			throw new AssertionError("End of central directory has been found, "
					+ "but the magic string is wrong");
		
		// skipping disk numbers and the number of records on this disk
		buffer.position(buffer.position() + 6);

		// total number of records; 0xFFFF means ZIP64
		final int ushortCount = buffer.getShort() & 0xffff;

		final int entryCount;
		// The cast turns 0xFFFF into -1, the ZIP64 placeholder for the record count.
		if ((short) ushortCount != -1)
			entryCount = ushortCount;
		else
			throw new UnsupportedZipFormatException(ZipFeature.ZIP64);

		// skipping the size of the central directory
		buffer.position(buffer.position() + 4);

		final long centralDirectoryOffset;

		final long ulongSigAsUint = buffer.getInt() & 0xffffffffL;

		// 0xFFFFFFFF means ZIP64
		if (ulongSigAsUint != 0xFFFFFFFFL) {
			centralDirectoryOffset = ulongSigAsUint;
		} else {
			throw new UnsupportedZipFormatException(ZipFeature.ZIP64);
		}

		return new EndOfCentralDirectory(entryCount, centralDirectoryOffset);
	}

	/**
	 * Parses central directory data
	 * 
	 * @param from
	 *            stream containing the central directory data; its position
	 *            must be set at the start of the central directory
	 * @param count
	 *            number of file headers supposed to be contained in the
	 *            central directory as reported by the end of central directory
	 * @return list of headers obtained
	 * @throws InvalidArchiveStructureDataException
	 *             if a file header signature is not found where expected
	 * @throws UnsupportedZipFormatException
	 *             if the archive uses an unsupported feature
	 * @throws IOException
	 *             if I/O error occurs
	 */
	private static List<ZipHeader> readCentralDirectory(FileChannel from,
			int count) throws IOException
	{
		// Reads up to count records. An interruption stops early and returns the headers read so
		// far.
		List<ZipHeader> headers = new ArrayList<ZipHeader>();
		
		boolean encrypted;
		boolean strongEncrypted;
		boolean ddSurrogate;
		int versionMadeBy;
		int versionNeeded;
		int flags;
		int compressionOptions;
		boolean unicodeFields;
		Compression compression;
		
		Time time;
		long crc;
		long packedSize;
		long size;
		int fileNameLength;
		int extraFieldLength;
		int fileCommentLength;
		int startDisk;
		long offset;
		
		String fileName;
		String fileComment;
		
		// One buffer for the fixed 46-byte part is reused for every entry; clear() at the end of
		// each pass readies it for the next one.
		ByteBuffer buffer = ByteBuffer.allocate(46).order(ByteOrder.LITTLE_ENDIAN);
			
		for (int i = 0; i < count; i++)
		{
			if (Thread.currentThread().isInterrupted())
				break;
			
			// Position of this central record. It goes to the builder and into the error for a
			// wrong signature.
			final long origin = from.position();
			final long cdPosition = from.position();
			readFully(from, buffer);
	
			int signature = buffer.getInt();
			if (signature != 0x02014b50)
				throw new InvalidArchiveStructureDataException(
						"Encountered signature "
								+ Integer.toHexString(signature)
								+ " while having read only " + i + " entries of "
								+ "expected " + count, cdPosition);
	
			versionMadeBy = buffer.getShort() & 0xffff;
			versionNeeded = buffer.getShort() & 0xffff;
			flags = buffer.getShort() & 0xffff;
			
			// An item counts as encrypted if either encryption bit is set; strongEncrypted keeps
			// the strong bit alone.
			encrypted = ZipHeader.Flag.ENCRYPTION.isSet(flags)
					| ZipHeader.Flag.STRONG_ENCRYPTION.isSet(flags);
			
			strongEncrypted = ZipHeader.Flag.STRONG_ENCRYPTION.isSet(flags);
			
			ddSurrogate = ZipHeader.Flag.PATCH_DATA.isSet(flags);
			if (ZipHeader.Flag.MASKED_VALUES.isSet(flags))
				throw new UnsupportedZipFormatException(
							ZipFeature.ENCRYPTION, "of central directory");
			// bits 1 and 2 of the general purpose flags
			compressionOptions = (flags & 0b110) >>> 1;
   		
			unicodeFields = ZipHeader.Flag.UNICODE_FIELDS.isSet(flags);
			
			compression = Compression.fromCode(buffer.getShort() & 0xffff);
			
			time = Time.ofDosDateTime(buffer.getShort() & 0xffff,
					buffer.getShort() & 0xffff);
			
			crc = buffer.getInt() & 0xffffffffL;
			packedSize = buffer.getInt() & 0xffffffffL;
			size = buffer.getInt() & 0xffffffffL;
			
			fileNameLength = buffer.getShort() & 0xffff;
			// A zero-length name is refused as an unsupported feature rather than read as an empty
			// path.
			if (fileNameLength == 0)
				throw new UnsupportedZipFormatException(
						ZipFeature.FILES_FROM_STDIN);
			extraFieldLength = buffer.getShort() & 0xffff;
			fileCommentLength = buffer.getShort() & 0xffff;
			startDisk = buffer.getShort() & 0xffff;
			if (startDisk != 0)
				throw new UnsupportedZipFormatException(
						ZipFeature.SPANNED);
			// Skips internal attributes (2) and external attributes (4); the local header offset
			// at byte 42 follows.
			buffer.position(buffer.position() + 6);
			
			offset = buffer.getInt() & 0xffffffffL;
			buffer.clear();
			
			ByteBuffer paddedPathBuffer = ByteBuffer.allocate(fileNameLength);
			readFully(from, paddedPathBuffer);
	
			// Without the Unicode flag, names are decoded as ISO-8859-1, or with the Cyrillic
			// charset when useCyrillic is set.
			Charset literalCharset = unicodeFields ? utf8Charset
					: (useCyrillic ? CyrillicCharset.getInstance() : latin1Charset2);
			fileName = literalCharset.decode(paddedPathBuffer).toString();
	
			// skip extra field
			from.position(from.position() + extraFieldLength);
	
			if (fileCommentLength != 0) {
				ByteBuffer usedCommentBuffer = ByteBuffer
						.allocate(fileCommentLength);
				readFully(from, usedCommentBuffer);
				fileComment = unicodeCharset.decode(usedCommentBuffer).toString();
			} else
				fileComment = null;
	
			ZipHeader.Builder builder = new ZipHeader.Builder(fileName, offset,
					packedSize, size, crc, time, compression, origin);
			
			builder.versionMadeBy = versionMadeBy;
			builder.versionNeeded = versionNeeded;
			builder.encrypted = encrypted;
			builder.strongEncrypted = strongEncrypted;
			builder.dataDescriptor = ddSurrogate;
			builder.flags = compressionOptions;
			builder.comment = fileComment;
			
			headers.add(builder.build());
		}
		return headers;
	}
	
	@Override
	void writeStub(ArchiveItemStub stub) throws ArchiveOperationException
	{
		final long fileSize = stub.getSize();
		
		// Sizes are capped at 0xFFFFFFFE because 0xFFFFFFFF in a 32-bit field marks ZIP64, which
		// this class refuses on reading.
		if (fileSize > 0xFFFFFFFEL)
			throw new ArchiveOperationException(Reason.FILE_SIZE_EXCEEDED_LIMIT,
					0xFFFFFFFEL, fileSize);
		
		// Counts are stored in 16 bits and 0xFFFF marks ZIP64. Adding is refused once 0xFFFE items
		// exist, so the total never exceeds 0xFFFE.
		if (getItemCount() >= 0xFFFE)
			throw new ArchiveOperationException(Reason.FILE_COUNT_EXCEEDED_LIMIT,
					0xFFFEL);
		
		// Measured in encoded bytes, as the 16-bit name length field stores it, not in characters.
		final int pathLength = utf8Charset.encode(stub.path.getPath()).limit();
		if (pathLength > 0xFFFE)
			throw new ArchiveOperationException(Reason.ITEM_PATH_TOO_LONG, 0xFFFEL,
					pathLength);
	}

	/**
	 * Extracts one item. It reads the local header at entryHeader.offset, checks it against the
	 * central header and writes the data to outputFile. The result tells whether the CRC-32 of the
	 * written data matches the expected one; a directory always yields true.
	 */
	boolean extractItem(
			ZipHeader headerI,
			FileChannel from,
			File outputFile,
			UnpackingCallback callback,
			StreamOperationsCallback soCallback)
			throws InvalidArchiveStructureDataException,
				InvalidDeflateDataException, UnsupportedZipFormatException,
				EOFException, FileNotFoundException, ClosedChannelException
	{
		try {
			final ZipHeader entryHeader = headerI;
			boolean files = true;
			
			if (callback != null)
				callback.onItemFinished(entryHeader, false, entryHeader.size);
			
			short cashew;
			final long skippedHeaderLength;
			
			long expectedCrc;
			long localSize;
			long packedSize;
			Time time;
			int fileNameLength;
			int extraFieldLength;
			ByteBuffer headerBuffer;
			WritableByteChannel writableChannel = null;
			CRC32 crc32 = null;
			ByteBuffer buffer = null;
			Compression compression;
			
			from.position(entryHeader.offset);
			
			// local file header is 30 bytes long
			headerBuffer = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
			readFully(from, headerBuffer);
			
			skippedHeaderLength = entryHeader.offset;
			
			if (headerBuffer.getInt() != 0x04034b50)
				throw new InvalidArchiveStructureDataException(
						"File header " + entryHeader + " wasn't found at offset "
								+ skippedHeaderLength,
						skippedHeaderLength);

			// skip required minimum version for decoding, not needed at the moment
			headerBuffer.position(headerBuffer.position() + 2);
		
			cashew = headerBuffer.getShort();
			if (ZipHeader.Flag.ENCRYPTION.isSet(cashew & 0xffff)
					| ZipHeader.Flag.STRONG_ENCRYPTION.isSet(cashew & 0xffff))
				throw new UnsupportedZipFormatException(ZipFeature.ENCRYPTION);
			if (ZipHeader.Flag.PATCH_DATA.isSet(cashew & 0xffff))
				throw new UnsupportedZipFormatException(ZipFeature.PATCH);
			if (ZipHeader.Flag.MASKED_VALUES.isSet(cashew & 0xffff))
				throw new UnsupportedZipFormatException(
						ZipFeature.ENCRYPTION, "of central directory");
			// With the data descriptor bit set, the local CRC and sizes are not used. The central
			// header values are kept, and the CRC is replaced from the descriptor after the data.
			final boolean hasDataDescriptor = ZipHeader.Flag.DATA_DESCRIPTOR_PRESENT
					.isSet(cashew & 0xffff);
			final boolean unicodeFields = ZipHeader.Flag.UNICODE_FIELDS.isSet(cashew & 0xffff);
			
			compression = Compression.fromCode(headerBuffer.getShort() & 0xffff);
			if (compression == null)
				throw new InvalidArchiveStructureDataException("Unknown compression "
						+ "method", entryHeader.offset);

			if (compression != Compression.STORED
					&& compression != Compression.DEFLATE) {
				
				throw new UnsupportedZipCompressionTypeException(compression);
			}
			
			time = Time.ofDosDateTime(headerBuffer.getShort() & 0xffff,
					headerBuffer.getShort() & 0xffff);
			
			expectedCrc = entryHeader.crc;
			// localSize receives the compressed size and packedSize the uncompressed size, in the
			// order the local header stores them.
			localSize = entryHeader.packedSize;
			packedSize = entryHeader.size;
			if (!hasDataDescriptor) {
				// CRC and sizes are taken from the local header
				expectedCrc = headerBuffer.getInt() & 0xffffffffL;
				localSize = headerBuffer.getInt() & 0xffffffffL;
				packedSize = headerBuffer.getInt() & 0xffffffffL;
			} else {
				// CRC and sizes are stored in the data descriptor,
				// so skip the fields of the local header
				headerBuffer.position(headerBuffer.position() + 12);
			}

			fileNameLength = headerBuffer.getShort() & 0xffff;
			if (fileNameLength == 0)
				throw new UnsupportedZipFormatException(
						ZipFeature.FILES_FROM_STDIN);
			extraFieldLength = headerBuffer.getShort() & 0xffff;
		
			headerBuffer = ByteBuffer.allocate(fileNameLength);
			readFully(from, headerBuffer);
			
			Charset charset = unicodeFields ? utf8Charset
					: (useCyrillic ? CyrillicCharset.getInstance() : latin1Charset2);
			final ItemPath name = new ItemPath(charset.decode(headerBuffer).toString());
			// The local name must equal the central one; otherwise the offset points at another
			// item.
			if (!name.equals(entryHeader.path))
				throw new InvalidArchiveStructureDataException("File paths don't "
						+ "match, " + name + " found, while expecting "
						+ entryHeader.path, entryHeader.offset);
		
			// skip the extra field
			from.position(extraFieldLength + from.position());
			
			if (entryHeader.directory) {
				// create a directory in the desired location
				outputFile.mkdirs();
				outputFile.setLastModified(time.toMillis());
			} else {
				outputFile.getParentFile().mkdirs();
				
				crc32 = new CRC32();
		
				try {
					// open file for writing
					writableChannel = new FileOutputStream(outputFile).getChannel();
					switch (compression) {
					case STORED:
						if(hasDataDescriptor)
							throw new InvalidArchiveStructureDataException("Descriptor "
									+ "can't exist for uncompressed files",
									entryHeader.offset);
						// ensure consistency: localSize holds the compressed size,
						// packedSize the uncompressed one
						if (localSize != packedSize)
							throw new InvalidArchiveStructureDataException("Compressed"
									+ " data size is unequal to uncompressed though the" +
									" file is stored without any compression",
									entryHeader.offset);
						
						// transfer the stored file data
						transfer(from, writableChannel, localSize, callback);
						
						// An interruption returns true without a CRC check.
						if (Thread.currentThread().isInterrupted())
							return true;
						break;
					case DEFLATE:
						final long fileOffset = from.position();
						
						// Inflation updates crc32 with the uncompressed bytes, and reading is
						// bounded by the compressed size.
						InflatingChannel inflChannel = new InflatingChannel(from,
								entryHeader.packedSize, crc32);
						// An empty item skips inflation. crc32 then stays 0, the CRC-32 of no
						// data, so an empty file still verifies.
						if (entryHeader.size != 0 && entryHeader.packedSize != 0) {
							// allocate reading buffer
							buffer = ByteBuffer.allocate(8192);
							
							for (int nck; true; buffer.clear()) {
								if (Thread.currentThread().isInterrupted())
									return true;
								
								// read decompressed data chunk into buffer
								nck = inflChannel.read(buffer);
								if (nck < 0)
									// end of stream
									break;
								
								buffer.flip();
								writableChannel.write(buffer);
								
								if (callback != null)
									callback.onBytesTransferred(nck);
							}
						}
						
						if (hasDataDescriptor)
							// move to the data descriptor following the compressed data
							from.position(fileOffset + entryHeader.packedSize);
						break;
					default:
						throw new AssertionError(
								"Unsupported compression method: " + compression);
					}
				} finally {
					closeQuietly(writableChannel);
				}

				outputFile.setLastModified(time.toMillis());
					
				if (hasDataDescriptor) {
					// The descriptor is read as 16 bytes. When its first word is the optional
					// signature, the CRC is the next word.
					buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
					readFully(from, buffer);
					expectedCrc = buffer.getInt() & 0xffffffffL;

					// the data descriptor may start with an optional signature
					if (expectedCrc == 0x08074b50)
						expectedCrc = buffer.getInt() & 0xffffffffL;
				}
				
				// transfer is not given crc32, so for stored data the CRC is computed from the
				// file just written.
				if (compression == Compression.STORED)
					computeChecksum(outputFile, crc32);
				files = (crc32.getValue() == expectedCrc);
			}

			return files;
		} catch (Throwable thrown) {
			// Every failure, checked or not, is rethrown unchanged.
			throw sneakyThrow(thrown);
		}
	}

	@Override
	Map unpackItems(Map headers,
			UnpackingCallbackProvider callbackProvider)
	{
		throw new UnsupportedOperationException("ZIP archives can't be solid");
	}
	
	/**
	 * Writes a new archive to "to" in three steps. First come directories and items taken from the
	 * old archive, in order and on this thread. Then come new files, possibly on several threads.
	 * Last come the central directory, in the order the local entries were finished, the end
	 * record and the comment.
	 */
	ZipFile packArchive(FileChannel from, FileChannel to, File newArchive,
			PackingParameters commonParams) throws IOException
	{
		ZipPackingParameters params;
		if (commonParams instanceof ZipPackingParameters)
			params = (ZipPackingParameters) commonParams;
		else
			params = new ZipPackingParameters.Builder(commonParams).create();
		
		FolderContentsTracker tracker;
		String comment;
		// The tracker and comment are copied under the lock, so a concurrent setComment does not
		// alter this run.
		synchronized (this)
		{
			tracker = new FolderContentsTracker(folderTracker);
			comment = this.comment;
		}
		
		List<FileItemStub> stubs = new ArrayList<FileItemStub>();
		List<ArchiveItem> cdItems = new ArrayList<ArchiveItem>();
		collectItems(tracker, root, stubs, cdItems);
		
		// At least one thread even with no files, and never more threads than files.
		int threadCount = Math.max(1, Math.min(stubs.size(), getThreadCount()));
		PackingCallbackProvider cb = params.callbackProvider;
		List<PackingCallback> callbacks = cb != null
				? cb.getCallbacks(getItemCount(), threadCount) : null;
		
		final int itemCount;
		// Synchronized because tasks on several threads append headers at once.
		final List<ZipHeader> headers = Collections.synchronizedList(
				new ArrayList<ZipHeader>());
		// Maps a written header to the item it was copied from, so that its central record can be
		// copied as well. New files never appear here.
		final Map<ZipHeader, ArchiveItem> copiedHeaders = new HashMap<>();
		
		// Copied items and directories go first and use the first callback, since they are written
		// one after another.
		writeItems(from, to, cdItems, headers, copiedHeaders,
				callbacks == null ? null : callbacks.get(0), params);
		
		if (Thread.currentThread().isInterrupted())
			return null;
		
		List<ByteBuffer> buffers = new ArrayList<>();
		// One local header buffer per thread index, matching the index execute receives.
		for (int i = 0; i < threadCount; i++)
			buffers.add(ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN));

		// With one thread no lock is used, so writeFileItem deflates straight into the archive
		// instead of into a temporary pipe.
		final Lock syncLock = threadCount == 1 ? null : new ReentrantLock();
		
		// file items are packed by the task runner, possibly concurrently
		final List<ArchiveTaskRunner.ArchiveTask> tasks = new ArrayList<>(
				stubs.size());
		for (final FileItemStub stub : stubs) {
			tasks.add(new ArchiveTaskRunner.ArchiveTask()
			{
				@Override
				public void execute(int i)
				{
					PackingCallback callback = callbacks == null ? null
							: callbacks.get(i);
					
					ZipHeader header = writeFileItem(stub, to, syncLock,
							buffers.get(i), callback, params);
					headers.add(header);
				}
			});
		}
		
		ArchiveTaskRunner.runTasks(threadCount, true, tasks);
		
		if (Thread.currentThread().isInterrupted())
			return null;
		
		// Keeps the central directory offset within 32 bits and below the ZIP64 marker.
		checkOffsetLimit(to);
		itemCount = headers.size();

		final long cdOffset = to.position();

		List<ZipHeader> newHeaders = new ArrayList<>();
		ByteBuffer cdBuffer = ByteBuffer.allocate(46).order(ByteOrder.LITTLE_ENDIAN);
		// Central records follow the order of headers. For new files that is the order in which
		// their local entries were completed.
		for (ZipHeader header : headers) {
			if (Thread.currentThread().isInterrupted())
				return null;
			
			ArchiveItem origItem = copiedHeaders.get(header);
			// Items from the old archive get their central record copied; new items get a fresh
			// one.
			ZipHeader newHeader = origItem != null ? copyCentralEntry(origItem,
					header, from, to, cdBuffer) : writeCentralEntry(header,
							to, cdBuffer);
			newHeaders.add(newHeader);
		}

		final long cdSize = to.position() - cdOffset;
		
		ByteBuffer commentBuffer = null;
		int commentLength = 0;
		
		// The comment length is its encoded byte count; setComment caps it at 0xffff to fit the
		// 16-bit field.
		if (comment != null) {
			commentBuffer = unicodeCharset.encode(comment);
			commentLength = commentBuffer.limit();
		}
		
		// end of central directory record
		ByteBuffer eocdBuffer = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
		
		// The count and offset casts below lose nothing: writeStub caps the count at 0xFFFE, and
		// checkOffsetLimit kept the offset at most 0xFFFFFFFE.
		eocdBuffer.putInt(0x06054b50);
		// disk number
		eocdBuffer.putShort((short) 0);
		// disk number where central directory structure is stored
		eocdBuffer.putShort((short) 0);
		// number of items in the current disk that is equal to the structure
		// size, because no splitting support etc
		eocdBuffer.putShort((short) itemCount);
		// number of items in this directory
		eocdBuffer.putShort((short) itemCount);
		// size of central directory
		eocdBuffer.putInt((int) cdSize);
		// offset of central directory
		eocdBuffer.putInt((int) cdOffset);
		// comment length
		eocdBuffer.putShort((short) commentLength);
		
		eocdBuffer.flip();
		while (eocdBuffer.hasRemaining())
			to.write(eocdBuffer);
		
		// The comment bytes follow the end record directly.
		if (commentBuffer != null) {
			while (commentBuffer.hasRemaining())
				to.write(commentBuffer);
		}
		
		return new ZipFile(newArchive, newHeaders, comment);
	}
	
	/**
	 * Walks the tree depth first, sorting each folder's contents with FolderContentsComparator.
	 * New file stubs go to filesList. Everything else, including directories and items from the
	 * old archive, goes to cdItems, with each folder placed before its contents.
	 */
	private void collectItems(FolderContentsTracker tracker, ArchiveItem folder,
			List<FileItemStub> filesList, List<ArchiveItem> cdItems)
	{
		List<ArchiveItem> items = new ArrayList<ArchiveItem>(
				tracker.getFolderContents(folder).values());
		
		Collections.sort(items, new FolderContentsComparator());
		
		for (ArchiveItem item : items) {
			if (Thread.currentThread().isInterrupted())
				break;
			
			if (item instanceof FileItemStub && !item.directory)
				filesList.add((FileItemStub) item);
			else
				cdItems.add(item);

			if (item.directory)
				collectItems(tracker, item, filesList, cdItems);
		}
	}
		
	/**
	 * Writes the local entries of the given items into the output archive
	 *
	 * @param from
	 *            channel of the old archive
	 * @param to
	 *            output channel of the archive
	 * @throws IOException
	 *             if any I/O error occurs
	 */
	private void writeItems(FileChannel from, FileChannel to,
			List<ArchiveItem> items, List<ZipHeader> headers,
			Map<ZipHeader, ArchiveItem> copiedHeaders,
			PackingCallback callback, ZipPackingParameters params)
			throws IOException
	{
		ZipHeader writtenHeader;
		ByteBuffer localBuffer = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);

		for (ArchiveItem item : items)
		{
			// Checked before each entry, so that every local header offset fits in 32 bits.
			checkOffsetLimit(to);
			
			if (Thread.currentThread().isInterrupted())
				break;
			
			if (!item.isStub())
			{
				ZipHeader origHeader = (ZipHeader) item.getHeader();
				writtenHeader = copyLocalEntry(origHeader, null, from, to,
						localBuffer, callback);
				
				// Non-stub items are mapped to their original ZipHeader, which makes
				// copyCentralEntry copy the central record verbatim.
				copiedHeaders.put(writtenHeader, origHeader);
			} else if (item instanceof CopiedItemStub)
			{
				CopiedItemStub copiedStub = (CopiedItemStub) item;
				ZipHeader origHeader = (ZipHeader) copiedStub.original;
				writtenHeader = copyLocalEntry(origHeader, item.path, from, to,
						localBuffer, callback);
				
				// A renamed copy is mapped to its stub, so its central record is rewritten with
				// the new path.
				copiedHeaders.put(writtenHeader, copiedStub);
			} else if (item instanceof FileItemStub)
			{
				// A FileItemStub reaching here is a directory; it is written without a lock.
				writtenHeader = writeFileItem((FileItemStub) item, to, null,
						localBuffer, callback, params);
			} else
				throw new AssertionError("Unknown stub type");

			headers.add(writtenHeader);
		}
	}
	
	/**
	 * Asserts that the current write offset is less than the maximum size
	 * supported by the archive format.
	 * 
	 * @param to
	 *            channel of the archive
	 * @throws IOException
	 *             if I/O error occurs
	 */
	private static void checkOffsetLimit(FileChannel to) throws IOException
	{
		// 0xFFFFFFFF in an offset field marks ZIP64, so the largest accepted offset is 0xFFFFFFFE.
		if (to.position() > 0xFFFFFFFEL)
			throw new ArchiveOperationException(Reason.ARCHIVE_TOO_LARGE,
					0xFFFFFFFEL, to.position());
	}
	
	/**
	 * Writes file item to the archive.
	 *
	 * @param stub
	 *            representing the file
	 * @param to
	 *            channel for writing the local entry at the current offset
	 * @param lock
	 *            lock synchronizing writes to the archive; if {@code null}
	 *            the data is deflated directly into the archive, otherwise it
	 *            is deflated into a temporary pipe first
	 * @param buffer
	 *            for the local file header; will be cleared before use
	 * @param callback
	 *            for progress monitoring
	 * @param params
	 *            of the archive
	 * @return {@code ZipHeader} representing the newly-compressed file, or
	 *         {@code null} if the action was interrupted
	 * @throws IOException
	 *             if any I/O error occurs
	 */
	private ZipHeader writeFileItem(FileItemStub stub, FileChannel to,
			Lock lock, ByteBuffer buffer, PackingCallback callback,
			ZipPackingParameters params)
	{
		try {
			ZipHeader header;

			checkOffsetLimit(to);
			
			// encode for estimating header size beforehand
			ByteBuffer encodedPath = encodeItemPath(stub);
			final int estimatedPathLength = encodedPath.limit();
			
			if (callback != null)
				callback.onItemPacked(stub, PackingOperation.ADD, stub.getSize(),
						false);
			
			final long fileSize = stub.getSize();
			
			final Time time = stub.getTime();
			final CRC32 crc = new CRC32();
			long fileHeaderPosition;

			WritableByteChannel dest;
			BufferedPipe pipe = null;
			
			// a folder has no data, so nothing is deflated
			Compression compression = stub.directory ? Compression.STORED : Compression.DEFLATE;

			boolean concurrent = lock != null;
			long dataStart;
			if (!concurrent)
			{
				/*
				 * In single-threaded operation we can use the known size of file
				 * header to write payload data there directly and return to
				 * populate the header; otherwise the payload is buffered in a
				 * pipe.
				 */
				fileHeaderPosition = to.position();
				// Reserves the 30-byte local header plus the encoded path. The header is written
				// there once the size and CRC are known.
				to.position(fileHeaderPosition + 30 + encodedPath.remaining());
				dataStart = to.position();
			} else
			{
				// the positions are only known once the lock is held
				fileHeaderPosition = dataStart = 0;
			}

			try {
				// Directories and level 0 produce no deflated data, so packedSize becomes 0 in
				// both modes.
				if (stub.directory || params.compressionLevel == 0)
				{
					// nothing to deflate; a stored file's CRC is taken from the file
					if (!stub.directory)
						computeChecksum(stub.file, crc);
				} else
				{
					if (concurrent)
					{
						pipe = new BufferedPipe(fileSize, ArchiveFile.createTempFile(
								params.file));
						
						dest = pipe.getSink();
					} else
					{
						dest = to;
					}
					// deflating updates the CRC32 checksum
					DeflatingChannel deflChannel = new DeflatingChannel(dest,
							stub.getSize(), params.compressionLevel, crc);
					{
						FileChannel fchannel = null;
						try {
							fchannel = new FileInputStream(stub.file).getChannel();
							
							final int bufferSize = 8192;
							ByteBuffer readBuffer = ByteBuffer.allocate(bufferSize);
							
							while (true)
							{
								if (Thread.currentThread().isInterrupted())
									return null;
								
								readBuffer.clear();
								
								int readLength = fchannel.read(readBuffer);
								if (readLength < 0)
									// Ended.
									break;
								
								readBuffer.flip();
								deflChannel.write(readBuffer);
								
								if (callback != null)
									callback.onBytesTransferred(readLength);
							}
						} finally {
							closeQuietly(fchannel);
						}
					}
				}

				// In direct mode, the deflated size is how far the channel moved past dataStart.
				long packedSize;
				if (concurrent)
					packedSize = pipe == null ? 0 : pipe.getBytesWritten();
				else
					packedSize = to.position() - dataStart;

				try {
					if (concurrent)
					{
						// the lock isn't held while deflating the data
						lock.lock();
						
						// Under the lock, this item claims the current archive end, so entries
						// from different threads never overlap.
						fileHeaderPosition = to.position();
						to.position(fileHeaderPosition + 30 + encodedPath.remaining());
						dataStart = to.position();
					}

					if (!stub.directory) {
						// Storing is used when deflation did not shrink the data or compression is
						// off. An empty file is stored too, since 0 >= 0.
						boolean storeUncompressed = packedSize >= fileSize
								|| params.compressionLevel == 0;
						
						if (storeUncompressed || pipe != null)
						{
							if (callback != null)
							{
								if (storeUncompressed)
								{
									callback.onItemPacked(stub,
											PackingOperation.ADD_NO_COMPRESSION, fileSize,
											params.compressionLevel != 0);
								} else
								{
									callback.onItemPacked(stub,
											PackingOperation.COPY_FROM_TEMP_FILE, fileSize,
											true);
								}
							}
							
							// the deflated data isn't smaller than the file, or
							// compression is disabled: the file is stored as is
							if (storeUncompressed)
							{
								compression = Compression.STORED;
								packedSize = fileSize;
							}
							
							// In direct mode the stored copy overwrites the deflated bytes,
							// starting at dataStart.
							to.position(dataStart);
							
							{
								// packedSize serves as a read limit
								ReadableByteChannel fchannel = null;
								try {
									if (storeUncompressed)
										fchannel = new FileInputStream(stub.file).getChannel();
									else
										fchannel = pipe.getSource();
									
									transfer(fchannel, to, packedSize, callback);
								} finally {
									closeQuietly(fchannel);
								}
							}
							// Cuts off deflated bytes that ran past the stored copy; with
							// packedSize >= fileSize they can be longer than the file.
							to.truncate(to.position());
						}
					}

					if (Thread.currentThread().isInterrupted())
						return null;
					
					ZipHeader.Builder builder = new ZipHeader.Builder(stub,
							fileHeaderPosition, packedSize, fileSize,
							crc.getValue(), time, compression, -1L);
					builder.versionMadeBy = 20;
					builder.versionNeeded = stub.directory ? 20 : 10;
					builder.flags = 3;
					header = builder.build();

					buffer.clear();
					buffer.putInt(0x04034b50);
								
					buffer.putShort((short) header.versionNeeded);
					// The general purpose flags hold only the Unicode bit, which is set for
					// non-ASCII paths.
					buffer.putShort(pathFlags(header.path, 0));
					buffer.putShort((short) header.compression.code);
		
					// Low half first, then high half, the order in which Time.ofDosDateTime takes
					// them back on reading.
					int dosTime = header.time.toDosDateTime();
					buffer.putShort((short) dosTime);
					buffer.putShort((short) (dosTime >>> 16));
		
					buffer.putInt((int) header.crc);
		
					buffer.putInt((int) header.packedSize);
					buffer.putInt((int) header.size);
					// The byte count of encodedPath, which is written right after this header.
					buffer.putShort((short) estimatedPathLength);
					buffer.putShort((short) 0); // Extra length
		
					// Write header with sizes
					buffer.flip();
					to.position(fileHeaderPosition);
					while (buffer.hasRemaining())
						to.write(buffer);
					// Write path
					while (encodedPath.hasRemaining())
						to.write(encodedPath);

					// Move to the end of the payload after updating header
					to.position(dataStart + packedSize);
				} finally {
					if (concurrent)
						lock.unlock();
				}
			} finally
			{
				// The pipe and its temp file are released on every path, including interruption
				// and errors.
				if (pipe != null)
					closeQuietly(pipe);
			}
			
			return header;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Copies local file entry from source archive stream to destination archive
	 * stream.
	 *
	 * @param origHeader
	 *            header of the item in the source archive
	 * @param customPath
	 *            new path of the item, or {@code null} to keep the original one
	 * @param from
	 *            channel of the source archive
	 * @param to
	 *            channel of the destination archive
	 * @param buffer
	 *            for local entry fields; will be cleared before use
	 * @param callback
	 *            for progress monitoring
	 * @throws IOException
	 *             if I/O error occurs
	 */
	private static ZipHeader copyLocalEntry(ZipHeader origHeader,
			ItemPath customPath, FileChannel from, FileChannel to,
			ByteBuffer buffer, PackingCallback callback)
			throws IOException
	{
		if (from == null)
			throw new NullPointerException("Trying to copy item " + origHeader
					+ " from the old archive which never existed");
		
		final ZipHeader newHeader;
		
		final long headerOffset = origHeader.offset;
		int flags;
		final int pathLength;
		final int extraLength;
		
		from.position(origHeader.offset);
		
		buffer.clear();
		readFully(from, buffer);
		if (buffer.getInt() != 0x04034b50)
			throw new InvalidArchiveStructureDataException("Local file header "
					+ "wasn't found at offset " + Long.toHexString(origHeader
							.offset),
					origHeader.offset);
	
		// Absolute reads within the 30-byte local header: flags at byte 6, name and extra lengths
		// at 26 and 28. The compressed size is taken from the central header, since the local one
		// is 0 when a data descriptor follows the data.
		flags = buffer.getShort(6) & 0xffff;
		final long originalCompressedSize = origHeader.packedSize;
		
		buffer.position(26);
		pathLength = buffer.getShort() & 0xffff;
		
		extraLength = buffer.getShort() & 0xffff;
		// Rewinds to the header start, so when the path is unchanged the header is copied byte for
		// byte.
		from.position(headerOffset);
		
		final long newHeaderOffset = to.position();
		newHeader = new ZipHeader(origHeader, newHeaderOffset, customPath, -1L);
		
		if (customPath == null)
		{
			transfer(from, to,
					/* local header size: */30 + pathLength + extraLength,
					null);
		} else
		{
			ByteBuffer pathEncoded = encodeItemPath(newHeader);
			int newPathLength = pathEncoded.limit();
			
			int newFlags = pathFlags(customPath, flags);
			
			// Only the flags and the name length change; the other header bytes are written as
			// read.
			buffer.putShort(6, (short) (newFlags));
			buffer.putShort(26, (short) (newPathLength));
			buffer.rewind();

			while (buffer.hasRemaining())
				to.write(buffer);
			while (pathEncoded.hasRemaining())
				to.write(pathEncoded);
			
			// skip original local header and path
			from.position(headerOffset + 30 + pathLength);
			// copy extra field
			transfer(from, to, extraLength, null);
			
			// update for later use
			flags = newFlags;
		}
		

		if (callback != null)
			callback.onItemPacked(newHeader, PackingOperation.COPY,
					originalCompressedSize, false);
		// copy payload
		transfer(from, to, originalCompressedSize, callback);

		if (ZipHeader.Flag.DATA_DESCRIPTOR_PRESENT.isSet(flags))
		{
			buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
			readFully(from, buffer);
			
			// without the optional signature the descriptor is 12 bytes long
			if (buffer.getInt(0) != 0x08074b50)
				buffer.limit(12);
			
			to.write(buffer);
		}
		
		return newHeader;
	}

	private static ByteBuffer encodeItemPath(ArchiveItem item)
	{
		return utf8Charset.encode(item.path.format(item.directory, true));
	}
	
	private ZipHeader copyCentralEntry(ArchiveItem newItem, ZipHeader newHeader,
			FileChannel from, FileChannel to, ByteBuffer buffer)
			throws IOException
	{
		if (from == null)
			throw new NullPointerException("Trying to copy item " + newItem
					+ " from the old archive which never existed");

		// newItem is either the original ZipHeader or a CopiedItemStub holding one, the only kinds
		// packArchive puts into copiedHeaders.
		ZipHeader copySrcHeader = newItem instanceof ZipHeader
				? (ZipHeader) newItem.getHeader() : (ZipHeader) ((CopiedItemStub) newItem).original;
		
		final ZipHeader result;
		
		int flags;
		final int fileNameLength;
		final int extraFieldLength;
		final int fileCommentLength;

		// The 46-byte record is read from centralHeaderOffset.
		from.position(copySrcHeader.centralHeaderOffset);
		buffer.clear();
		
		readFully(from, buffer);
		if (buffer.getInt() != 0x02014b50)
			throw new InvalidArchiveStructureDataException("Central directory file "
					+ "header wasn't found at offset "
					+ Long.toHexString(copySrcHeader.centralHeaderOffset),
					copySrcHeader.centralHeaderOffset);
		
		flags = buffer.getShort(8) & 0xffff;
		buffer.position(28);
		
		fileNameLength = buffer.getShort() & 0xffff;
		extraFieldLength = buffer.getShort() & 0xffff;
		fileCommentLength = buffer.getShort() & 0xffff;
		
		// The returned header records where this central record is written.
		result = new ZipHeader(newHeader, to.position());
		
		// point the entry to the new position of its local header
		buffer.putInt(42, (int) newHeader.offset);
		buffer.rewind();
		if (newItem instanceof ZipHeader)
		{
			// copy the central entry verbatim
			while (buffer.hasRemaining())
				to.write(buffer);

			transfer(from, to,
					fileNameLength + extraFieldLength + fileCommentLength,
					null);
		} else
		{
			ByteBuffer encodedPath = encodeItemPath(newHeader);
			int newPathLength = encodedPath.limit();
			
			buffer.putShort(8, pathFlags(newHeader.path, flags));
			buffer.putShort(28, (short) newPathLength);

			while (buffer.hasRemaining())
				to.write(buffer);
			while (encodedPath.hasRemaining())
				to.write(encodedPath);
			
			// Skips the fixed part and the old name. The extra field and the comment follow in one
			// run and are copied together.
			from.position(copySrcHeader.centralHeaderOffset + 46 + fileNameLength);
			transfer(from, to, extraFieldLength + fileCommentLength, null);
		}

		return result;
	}

	/**
	 * Writes a central record for a new item, with no extra field or comment and zero attributes.
	 * Returns a header positioned at this record.
	 */
	private ZipHeader writeCentralEntry(ZipHeader header, FileChannel to,
			ByteBuffer buffer)
			throws IOException
	{
		final long fileHeaderPosition = to.position();
		
		buffer.clear();
		buffer.putInt(0x02014b50);
		
		// version made by
		buffer.putShort((short) header.versionMadeBy);

		// version sufficient for extraction
		buffer.putShort((short) header.versionNeeded);

		buffer.putShort(pathFlags(header.path, 0));
		
		buffer.putShort((short) header.compression.code);
		int dosTime = header.time.toDosDateTime();
		buffer.putShort((short) dosTime);
		buffer.putShort((short) (dosTime >>> 16));
		
		buffer.putInt((int) header.crc);
		buffer.putInt((int) header.packedSize);
		buffer.putInt((int) header.size);

		ByteBuffer encodedPath = encodeItemPath(header);
		final int encodedPathSize = encodedPath.limit();
		
		buffer.putShort((short) encodedPathSize);
		buffer.putShort((short) 0); // No extras
		buffer.putShort((short) 0); // No comment
		buffer.putShort((short) 0); // Disk number
		buffer.putShort((short) 0); // Internal attributes

		buffer.putInt(0); // External attributes
		buffer.putInt((int) header.offset);
		
		// Write header with sizes
		buffer.flip();
		while (buffer.hasRemaining())
			to.write(buffer);

		while (encodedPath.hasRemaining())
			to.write(encodedPath);
		
		return new ZipHeader(header, fileHeaderPosition);
	}

	/**
	 * Sets the Unicode fields flag when the supplied path contains
	 * non-US-ASCII characters and clears it otherwise.
	 *
	 * @param path
	 *            used for the operation
	 * @param headerFlags
	 *            the supplied header flags value
	 * @return the updated header flags value
	 */
	private static short pathFlags(ItemPath path, int headerFlags) {
		return (short) ZipHeader.Flag.UNICODE_FIELDS.setFlag(headerFlags,
				containsNonAscii(path.getPath()));
	}

	/**
	 * Determines whether the given string contains non-US-ASCII
	 * characters.
	 *
	 * @param src
	 *            string to be tested
	 * @return true if it does, false otherwise
	 */
	private static boolean containsNonAscii(final String src) {
		boolean result = false;

		for (int i = 0; i < src.length(); i++) {
			// Stepping by char is enough: at a supplementary character's high surrogate,
			// codePointAt returns the full code point, which is above 0x7f.
			if (src.codePointAt(i) > 0x7f) {
				result = true;
				break;
			}
		}

		return result;
	}

	@Override
	public boolean isEncrypted() {
		return encrypted;
	}
	
	@Override
	public synchronized boolean supportsComments()
	{
		return true;
	}
	
	@Override
	public synchronized String getComment()
	{
		return comment;
	}
	
	@Override
	public void setComment(String comment) {
		try {
			if (comment != null) {
				// The end record stores the comment length in 16 bits, so at most 0xffff encoded
				// bytes are allowed.
				int length = unicodeCharset.encode(comment).limit();
				if (length > 0xffff)
					throw new ArchiveOperationException(
							Reason.COMMENT_EXCEEDED_LIMIT, 0xffffL, length);
			}
			
			// Encoding and the check run outside the lock; only the assignment is synchronized,
			// like the reads in packArchive and getComment.
			synchronized (this) {
				this.comment = comment;
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Rethrows the given throwable without requiring checked exceptions to be
	 * declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, and callers infer T as RuntimeException, so a checked
		// exception passes through undeclared. The RuntimeException return type lets callers write
		// "throw sneakyThrow(...)".
		throw (T) thrown;
	}

}
