package com.norvovik.archivetools;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

/**
 * Base class for archive implementations. Keeps the tree of the archive's
 * items and the pending changes to it, which are written by
 * {@link #save(File, PackingParameters)}.
 */
public abstract class ArchiveFile {
	static final Charset latin1Charset = Charset.forName("ISO-8859-1");
	static final Charset utf8Charset = Charset.forName("UTF-8");

	/**
	 * The separator that is used between parent folder names and their children
	 */
	public static final String separator = Character.toString('/');

	/**
	 * Makes sure the folder exists and returns a randomly named file in it that didn't exist at
	 * the time of the check. The file itself isn't created here.
	 */
	static File createTempFile(File folder) {
		folder.mkdirs();

		File tempFile;
		do {
			tempFile = new File(folder, randomTempName());
		} while (tempFile.exists());
		return tempFile;
	}

	/**
	 * Builds eight random capital letters followed by ".tmp". nextInt(25) yields 0 to 24, so the
	 * letters range from 'A' to 'Y'.
	 */
	private static String randomTempName() {
		StringBuilder builder = new StringBuilder(8);
		for (int i = 0; i < 8; ++i) {
			char letter;
			synchronized (ArchiveFile.class) {
				letter = (char) random.nextInt(25);
			}
			letter += 'A';
			builder.append(letter);
		}
		builder.append(".tmp");
		return builder.toString();
	}

	private static final Random random = new Random();
	/**
	 * Shared by all archives and not validated. unpack() clamps its pool size to at least 1, so
	 * zero or a negative value still unpacks with a single thread.
	 */
	private static int threadCount = 1;

	/**
	 * Returns the maximum number of threads used to unpack files
	 *
	 * @return Number of threads used to extract data from archives
	 */
	static synchronized int getThreadCount() {
		return threadCount;
	}

	/**
	 * Sets the maximum number of threads used to unpack files
	 *
	 * @param threadCount Number of threads used to extract data from archives
	 */
	public static synchronized void setThreadCount(int threadCount) {
		ArchiveFile.threadCount = threadCount;
	}

	/**
	 * Returns the items directly inside the given folder
	 *
	 * @param folderPath
	 *            Path of the folder
	 * @return the folder's items, or {@code null} if the path points to a file
	 */
	public final synchronized Collection<ArchiveItem> listFolder(String folderPath) {
		// getFolderContents throws PathNotFoundException for a path that doesn't exist. The
		// returned values are a read-only view of the live folder map, so later edits show through
		// it.
		Map<String, ArchiveItem> contents = folderTracker.getFolderContents(new ItemPath(folderPath));
		return contents == null ? null : contents.values();
	}

	/**
	 * The archive's file on the disk, {@code null} if it hasn't been saved yet
	 */
	final File file;

	/**
	 * Root folder in the archive. Its path is <code>""</code> (empty string)
	 */
	final ArchiveItemStub root = new FileItemStub(new ItemPath(""));

	/**
	 * Maps every folder path to its children by name. Only folders have an entry.
	 */
	final FolderContentsTracker folderTracker;

	ArchiveFile() {
		file = null;
		folderTracker = new FolderContentsTracker(root);
	}

	/**
	 * Builds the tree from the headers in the order given. Intermediate folders that are missing
	 * get folder stubs. A header for a folder that arrives after its stub was created replaces the
	 * stub and keeps the children already placed under it.
	 */
	ArchiveFile(File file, List<? extends ItemHeader> headers) {
		this.file = file;
		folderTracker = new FolderContentsTracker(root);
		// add all headers to the folder structure
		for (ItemHeader item : headers) {
			if (item.path.isEmpty()) {
				// the root is already in the tree
				continue;
			}
			// find its parent
			Map<String, ArchiveItem> parentContents = folderTracker.getFolderContents(root);
			StringBuilder currentPathBuffer = new StringBuilder();
			boolean found = false;
			for (String currentFolderName : item.path.getSegments()) {
				if (currentPathBuffer.length() > 0) {
					currentPathBuffer.append('/');
				}
				currentPathBuffer.append(currentFolderName);
				// The joined segments equal the full path only at the last segment, so the item
				// itself is added there and not as a folder.
				if (currentPathBuffer.toString().equals(item.path.getPath())) {
					folderTracker.addItem(item);
					found = true;
					break;
				}
				ArchiveItem currentFolder = parentContents.get(currentFolderName);
				// A segment that is missing, or is held by a file, becomes a folder stub so that
				// the deeper segments have a parent. A file entry with that name is replaced.
				if (currentFolder == null || !currentFolder.directory) {
					// create the missing intermediate folder
					currentFolder = new FileItemStub(new ItemPath(
							currentPathBuffer.toString(), item.path.getDelimiter()));
					folderTracker.addItem(currentFolder);
				}
				parentContents = folderTracker.getFolderContents(currentFolder);
			}
			// Reached only if the segments never rebuild the item's full path.
			if (!found) {
				throw new AssertionError("Still not found the necessary folder while "
						+ "placing \"" + item.path + '"');
			}
		}
	}

	/**
	 * Returns the number of items in this archive, counting the contents of
	 * all folders recursively, added items included.
	 */
	public final int getItemCount() {
		return getTotalItemCount();
	}

	public final boolean isEmpty() {
		return getTotalItemCount() == 0;
	}

	/**
	 * Returns the number of items in the archive, counting the contents of
	 * all folders recursively.
	 */
	final int getTotalItemCount() {
		return countItems(root, true);
	}

	/**
	 * Counts every child. Folders also add their own contents recursively. For example, a root
	 * holding file "b" and folder "a" with two files gives 2 + 2 = 4. The lock is reentrant, so
	 * the recursion doesn't block itself.
	 */
	private int countItems(ArchiveItem folder, boolean deep) {
		if (!folder.directory) {
			throw new IllegalArgumentException("Item doesn't represent a folder");
		}
		synchronized (this) {
			Map<String, ArchiveItem> items = folderTracker.getFolderContents(folder);
			int count = items.size();
			if (deep) {
				// add children count
				for (ArchiveItem child : items.values()) {
					count += child.directory ? countItems(child, deep) : 0;
				}
			}
			return count;
		}
	}

	/**
	 * A path that isn't in the tree is ignored. Deleting a folder removes its whole subtree.
	 */
	public final void deleteItem(String folderPath) {
		if (isReadOnly()) {
			throw new UnsupportedOperationException("Archive of this type can't be edited");
		}

		ItemPath segments = new ItemPath(folderPath);
		if (segments.isEmpty()) {
			throw new IllegalArgumentException("Root can't be deleted");
		}
		synchronized (this) {
			ArchiveItem itemToDelete = findItem(segments);
			if (itemToDelete != null) {
				folderTracker.removeItem(itemToDelete);
			}
		}
	}

	/**
	 * Returns if all items are unpacked together by
	 * {@link #unpackItems(Map, UnpackingCallbackProvider)}
	 * instead of by a separate task for each item.
	 *
	 * @return {@code true} if the items are unpacked together,
	 *         {@code false} otherwise
	 */
	public boolean isSequential() {
		return false;
	}

	/**
	 * Returns if the archive can't be edited.
	 *
	 * @return {@code true} if the archive can't be edited, {@code
	 *         false} otherwise
	 */
	public boolean isReadOnly() {
		return false;
	}

	/**
	 * Returns if the archive is solid.
	 *
	 * @return {@code true} if the archive is solid, {@code false} otherwise
	 */
	public boolean isSolid() {
		return false;
	}

	public boolean isEncrypted() {
		return false;
	}

	/**
	 * Returns if the archive is locked against any change (a flag of RAR archives).
	 */
	public boolean isLocked() {
		return false;
	}

	/**
	 * Returns if the archive type allows setting an archive-wide comment
	 *
	 * @return {@code true} if the archive type allows setting an archive-wide
	 *         comment, {@code false} otherwise
	 */
	public boolean supportsComments() {
		return false;
	}

	/**
	 * Returns archive-wide comment
	 *
	 * @return the archive-wide comment
	 * @throws UnsupportedFormatException
	 *             If the comment is stored in a way that isn't supported
	 * @throws InvalidCompressedDataException
	 *             If the comment can't be read
	 */
	public String getComment() throws UnsupportedFormatException,
			InvalidCompressedDataException {
		return null;
	}

	/**
	 * Sets the archive-wide comment
	 *
	 * @param newComment
	 *            New archive-wide comment
	 */
	public void setComment(String newComment) throws ArchiveOperationException {
		throw new UnsupportedOperationException(isReadOnly()
				? "This type of archives can't be edited"
				: "This type of archives can't have comments");
	}

	public final boolean exists(String folderPath) {
		return containsPath(new ItemPath(folderPath));
	}

	/**
	 * An empty path is always contained, because it is the root. Each segment must be a key in the
	 * previous folder's contents, and passing through a file fails.
	 */
	final synchronized boolean containsPath(ItemPath segments) {
		ArchiveItem currentFolder = root;
		for (String segment : segments.getSegments()) {
			if (!currentFolder.directory
					|| !folderTracker.getFolderContents(currentFolder).containsKey(segment)) {
				return false;
			}
			currentFolder = folderTracker.getFolderContents(currentFolder).get(segment);
		}
		return true;
	}

	/**
	 * Returns archive's root folder
	 *
	 * @return archive's root folder
	 */
	public final ArchiveItem getRoot() {
		return root;
	}

	/**
	 * Return the item inside the archive which is found using the given
	 * path.<br>
	 *
	 * @param itemPath
	 *            The path of an item to be found. If it has zero length, the
	 *            root of the whole archive is returned.
	 * @return The found item or {@code null} if item with given path wasn't
	 *         found
	 */
	public final ArchiveItem getItem(String itemPath) {
		return findItem(new ItemPath(itemPath));
	}

	public static String getFileName(String itemPath) {
		ItemPath warningIgnorer = new ItemPath(itemPath);
		return warningIgnorer.getName();
	}

	public static String joinPaths(String baseFolderPath, String folderName) {
		return new ItemPath(baseFolderPath, folderName).getPath();
	}

	/**
	 * Computes the path of an item relative to a base folder.
	 *
	 * @param absolutePath
	 *            absolute path of the item
	 * @param baseFolderPath
	 *            absolute path from which the path should be counted
	 * @return the relative path, or {@code null} if it can't be computed
	 */
	public static String getRelativePath(String absolutePath, String baseFolderPath) {
		ItemPath itemPath = new ItemPath(absolutePath);
		ItemPath baseFolderPathSegments = new ItemPath(baseFolderPath);
		ItemPath relativePath = itemPath.relativeTo(baseFolderPathSegments);
		return relativePath == null
				? null
				: relativePath.getPath();
	}

	/**
	 * Returns the root for an empty path. Returns null as soon as a segment is missing or the walk
	 * passes through a file.
	 */
	private synchronized ArchiveItem findItem(ItemPath itemPath) {
		ArchiveItem currentFolder = root;
		for (String currentFolderName : itemPath.getSegments()) {
			if (currentFolder == null || !currentFolder.directory) {
				currentFolder = null;
				break;
			}
			currentFolder = folderTracker.getFolderContents(currentFolder).get(currentFolderName);
		}
		return currentFolder;
	}

	public final ArchiveItem getParentItem(String itemPath) {
		ItemPath segments = new ItemPath(itemPath);
		return findParentItem(segments);
	}

	/**
	 * A null parent path yields null.
	 */
	private ArchiveItem findParentItem(ItemPath segments) {
		ItemPath parentPath = segments.getParent();
		return parentPath == null ? null : findItem(parentPath);
	}

	public final String createFolder(String folderPath, String folderName)
			throws ArchiveOperationException {
		ItemPath folderPathSegments = new ItemPath(folderPath, folderName);
		addFolder(folderPathSegments);
		return folderPathSegments.getPath();
	}

	/**
	 * writeStub may reject the folder with ArchiveOperationException before the tree is touched.
	 * In that case nothing is added.
	 */
	private void addFolder(ItemPath segments) throws ArchiveOperationException {
		if (isReadOnly()) {
			throw new UnsupportedOperationException("Archive of this type can't be edited");
		}
		FileItemStub newFolder = new FileItemStub(segments);
		writeStub(newFolder);
		synchronized (this) {
			folderTracker.addItem(newFolder);
		}
	}

	/**
	 * Adds the given file to the archive, call
	 * {@link #save(File, PackingParameters)} to physically write it into the
	 * archive
	 *
	 * @param newParentFolderPath
	 *            The path of the folder which the file should be added to
	 * @param item
	 *            The file to be added
	 * @return path of the added item
	 */
	public final String addFile(String newParentFolderPath, File item)
			throws ArchiveOperationException {
		return addFile(newParentFolderPath, item, (String) null);
	}

	/**
	 * Adds the given file to the archive, call
	 * {@link #save(File, PackingParameters)} to physically write it into the
	 * archive
	 *
	 * @param newParentFolderPath
	 *            The path of the folder which the file should be added to
	 * @param item
	 *            The file to be added
	 * @param itemNewName
	 *            The name under which the item should be added
	 * @return path of the added item
	 */
	public final String addFile(String newParentFolderPath, File item, String itemNewName)
			throws ArchiveOperationException {
		return addFile(newParentFolderPath, item,
				Collections.singletonMap(item, itemNewName));
	}

	/**
	 * Adds the given file to the archive, call
	 * {@link #save(File, PackingParameters)} to physically write it into the
	 * archive
	 *
	 * @param newParentFolderPath
	 *            The path of the folder which the file should be added to
	 * @param item
	 *            The file to be added
	 * @param itemsOnDiskToNewNames
	 *            Map of files to their new names, or {@code null}; the file's
	 *            own name is used if it has no entry
	 * @return path of the added item
	 */
	public final String addFile(String newParentFolderPath, File item,
			Map<File, String> itemsOnDiskToNewNames)
			throws ArchiveOperationException {
		if (isReadOnly()) {
			throw new UnsupportedOperationException("Archive of this type can't be edited");
		}
		// Falls back to the disk file's own name when there is no map or no entry for the file.
		// addItem replaces an existing item at the same path.
		String newItemName = itemsOnDiskToNewNames == null
				? null
				: itemsOnDiskToNewNames.get(item);
		if (newItemName == null) {
			newItemName = item.getName();
		}
		ItemPath newItemPath = new ItemPath(newParentFolderPath, newItemName);
		FileItemStub newItem = new FileItemStub(newItemPath, item);
		writeStub(newItem);
		synchronized (this) {
			folderTracker.addItem(newItem);
		}
		return newItem.getPath();
	}

	/**
	 * Copies an item or folder (with items) into the folder denoted by
	 * {@code newParentFolderPath}, creating missing folders.
	 *
	 * @param itemPath
	 *            Path of an item to copy
	 * @param newParentFolderPath
	 *            The path of the folder which the item should be copied to
	 * @param itemNewName
	 *            New name of the copied item, or {@code null} if the name
	 *            should stay the same
	 * @return path of the copy, or {@code itemPath} if the item would be
	 *         copied onto itself
	 * @throws UnsupportedOperationException
	 *             If the archive can't be edited (see {@link #isReadOnly()})
	 */
	public final String copyItem(String itemPath, String newParentFolderPath, String itemNewName)
			throws ArchiveOperationException {
		if (isReadOnly()) {
			throw new UnsupportedOperationException("Archive of this type can't be edited");
		}
		ItemPath itemPathSegments = new ItemPath(itemPath);
		ItemPath newParentFolderPathSegments = new ItemPath(newParentFolderPath);
		if (itemPathSegments.getSegments().isEmpty()) {
			throw new IllegalArgumentException("Root directory can't be copied");
		}
		// Same parent and same name means nothing is copied, and the original path is returned.
		if (itemPathSegments.getParent().equals(newParentFolderPathSegments)
				&& (itemNewName == null || itemNewName.equals(itemPathSegments.getName()))) {
			// same folder and same name - nothing to copy
			return itemPath;
		}
		if (newParentFolderPathSegments.getPath()
				.startsWith(itemPathSegments.getPath())) {
			String destinationFolderFirstSegment = newParentFolderPathSegments
					.getSegments().get(itemPathSegments.getSegments().size() - 1);
			if (itemPathSegments.getName().equals(destinationFolderFirstSegment)) {
				throw new IllegalArgumentException("Old item contains destination folder");
			}
		}
		synchronized (this) {
			// Missing destination folders are collected from the deepest one up to the first
			// existing ancestor, then created top-down so that each parent exists for addItem. For
			// example, with only "a" present, a destination of "a/b/c" queues [a/b/c, a/b] and
			// creates a/b, then a/b/c.
			if (!containsPath(newParentFolderPathSegments)) {
				// create the missing destination folders
				List<ItemPath> foldersToCreate = new ArrayList<ItemPath>();
				ItemPath folderToCreate = newParentFolderPathSegments;
				do {
					foldersToCreate.add(folderToCreate);
					folderToCreate = folderToCreate.getParent();
				} while (!containsPath(folderToCreate));
				while (!foldersToCreate.isEmpty()) {
					// create folders starting from the uppermost one
					addFolder(foldersToCreate.remove(foldersToCreate.size() - 1));
				}
			}
			ArchiveItem oldItem = findItem(itemPathSegments);
			ArchiveItem newParentFolder = findItem(newParentFolderPathSegments);
			// A destination that names a file is rejected.
			if (!newParentFolder.directory) {
				throw new IllegalArgumentException("Given folder paths don't point to folders");
			}
			return copyFolderStub(oldItem, newParentFolder, itemNewName).getPath();
		}
	}

	private synchronized ArchiveItemStub copyFolderStub(ArchiveItem oldItem,
			ArchiveItem newParentFolder, String itemNewName) {
		ArchiveItemStub newItemStub = ArchiveItemStub.createStub(
				oldItem, newParentFolder.getPath(), itemNewName);
		folderTracker.addItem(newItemStub);
		if (oldItem.directory) {
			for (ArchiveItem childItem : new ArrayList<ArchiveItem>(
					folderTracker.getFolderContents(oldItem).values())) {
				copyFolderStub(childItem, newItemStub, null);
			}
		}
		return newItemStub;
	}

	/**
	 * Changes the name of the given item, changes are saved by
	 * {@link #save(File, PackingParameters)}
	 *
	 * @param oldItemPath
	 *            The old path of the item
	 * @param newName
	 *            New value of the item's name
	 * @return the new path of the item, or {@code null} if the folder
	 *         already contains an item with the new name
	 */
	public final String renameItem(String oldItemPath, String newName) {
		if (isReadOnly()) {
			throw new UnsupportedOperationException("Archive of this type can't be edited");
		}
		ItemPath itemSegments = new ItemPath(oldItemPath);
		if (itemSegments.isEmpty()) {
			throw new IllegalArgumentException("Root folder can't be renamed");
		}
		if (!itemSegments.getName().equals(newName)) {
			synchronized (this) {
				ArchiveItem itemToRename = findItem(itemSegments);
				ArchiveItemStub stub = ArchiveItemStub.createStub(itemToRename, newName);
				ArchiveItem parentFolder = findItem(itemToRename.path.getParent());
				// On a name collision the tree is left unchanged and null is returned.
				if (folderTracker.getFolderContents(parentFolder).containsKey(stub.path.getName())) {
					// already contains an item with the new name
					return null;
				}
				// The new stub is added and the children are moved before the old item is removed.
				// removeItem deletes a folder's subtree, so removing it first would lose the
				// children.
				folderTracker.addItem(stub);
				if (itemToRename.directory) {
					moveChildren(itemToRename, stub);
				}
				folderTracker.removeItem(itemToRename);
			}
		}
		return new ItemPath(itemSegments.getParentPath(), newName).getPath();
	}

	/**
	 * Moves child items of the given folder into the new folder, recursively.
	 *
	 * @param oldParentFolder
	 *            Folder whose items should be moved
	 * @param newParentFolder
	 *            Folder which the items should be moved to
	 */
	private synchronized void moveChildren(ArchiveItem oldParentFolder, ArchiveItem newParentFolder) {
		// Iterates over a copy because removeItem below deletes entries from this same map.
		for (ArchiveItem childItem : new ArrayList<ArchiveItem>(
				folderTracker.getFolderContents(oldParentFolder).values())) {
			ArchiveItemStub newChildItem
					= ArchiveItemStub.createStub(childItem, newParentFolder.path.getPath(), null);
			folderTracker.addItem(newChildItem);
			if (childItem.directory) {
				moveChildren(childItem, newChildItem);
			}
			// Removed only after its own children were moved, in the same order as in renameItem.
			folderTracker.removeItem(childItem);
		}
	}

	/**
	 * Returns the archive's file on the disk
	 *
	 * @return the archive's file, or {@code null} if it hasn't been saved
	 */
	public final File getFile() {
		return file;
	}

	/**
	 * Writes the latest state of the archive into a file.
	 *
	 * @param newArchive
	 *            A file where the updated archive should be saved - can (but
	 *            doesn't have to) be the same as the current file or {@code
	 *            null} which means the new archive should be saved in the same
	 *            location as the old one
	 * @param packingParameters
	 *            Parameter object that describes settings and options that
	 *            should be used to create the archive
	 * @throws IOException
	 * @return the saved archive, or {@code null} if the current thread has
	 *         been interrupted
	 */
	public final ArchiveFile save(File newArchive,
			PackingParameters packingParameters) throws IOException {
		if (isReadOnly()) {
			throw new UnsupportedOperationException("Archive of this type can't be edited");
		}
		if (newArchive == null && file == null) {
			throw new NullPointerException("This archive hasn't been saved to the disk before, "
					+ "output file must not be null");
		}
		if (newArchive == null) {
			newArchive = file;
		}
		File tempFile;
		// When overwriting the existing archive, the new data goes to a sibling file because
		// packInto still reads the old archive. The first free name among "<name>.tmp",
		// "<name>.tmp1", "<name>.tmp2" and so on is used. For example, archive.zip is written to
		// archive.zip.tmp, or to archive.zip.tmp1 if that name is taken.
		if (newArchive.equals(file) && file.exists()) {
			// write into a temporary file while the old archive is being read
			tempFile = new File(newArchive.getAbsolutePath() + ".tmp");
			int i = 1;
			while (tempFile.exists()) {
				tempFile = new File(newArchive.getAbsolutePath() + ".tmp" + i);
				i++;
			}
		} else {
			tempFile = newArchive;
		}
		File tempFolder = tempFile.getParentFile();
		if (tempFolder != null) {
			tempFolder.mkdirs();
		}
		FileInputStream in = null;
		FileOutputStream out = null;
		ArchiveFile newArchiveFile = null;
		try {
			in = file == null
					? null
					: new FileInputStream(file);
			out = new FileOutputStream(tempFile);
			FileChannel inputChannel = in == null
					? null
					: in.getChannel();
			newArchiveFile = packInto(inputChannel, out.getChannel(),
					newArchive, packingParameters);
		} finally {
			closeQuietly(in);
			closeQuietly(out);
			// The output is deleted if packInto threw or the thread was interrupted. Both streams
			// are closed before the delete.
			if (newArchiveFile == null || Thread.currentThread().isInterrupted()) {
				tempFile.delete();
			}
		}
		if (Thread.currentThread().isInterrupted()) {
			return null;
		}
		if (newArchive.equals(file)) {
			// replace the old archive with the temporary file
			file.delete();
			if (!tempFile.renameTo(file)) {
				throw new IOException("Couldn't rename " + tempFile + " to " + file);
			}
		}
		return newArchiveFile;
	}

	/**
	 * Writes the new version of the archive
	 *
	 * @param oldSourceChannel
	 *            {@link FileChannel} on the old archive - it is null if
	 *            there's no old archive saved
	 * @param targetChannel
	 *            Target channel where the new data should be written
	 * @param newArchive
	 *            The target file to which the new archive will be
	 *            saved
	 * @param packParameters
	 *            Parameter object that describes settings and options that
	 *            should be used to create the archive
	 * @throws IOException
	 */
	abstract ArchiveFile packInto(FileChannel oldSourceChannel, FileChannel targetChannel,
			File newArchive, PackingParameters packParameters) throws IOException;

	/**
	 * Checks the given stub before it is added to the archive
	 *
	 * @param stub
	 *            Stub of the item to be added
	 * @throws ArchiveOperationException
	 */
	abstract void writeStub(ArchiveItemStub stub) throws ArchiveOperationException;

	/**
	 * Unpacks a single item from the archive
	 *
	 * @param fileToUnpack
	 *            {@link File} into which the item should be unpacked
	 */
	abstract boolean unpackEntry(ItemHeader item, FileChannel source, File fileToUnpack,
			UnpackingCallback unpackingCallback,
			StreamOperationsCallback sevenZipProgressManager)
			throws InvalidArchiveStructureDataException, InvalidDeflateDataException,
			UnsupportedFormatException,
			EOFException, FileNotFoundException, ClosedChannelException;

	/**
	 * Unpacks the given items of the archive
	 *
	 * @param itemsMap
	 *            Map of files to unpack - keys are paths of the items in the
	 *            archive, values are paths of the folders into which they
	 *            should be unpacked
	 * @param itemsOnDiskToNewNames
	 *            Map of item paths to the names under which they should be
	 *            written, or {@code null}
	 * @param callbacks
	 *            Callback provider or {@code null} if none is needed
	 * @return Map of item paths to the unpacked files
	 */
	public Map<String, File> unpack(
			Map<String, String> itemsMap,
			Map<String, String> itemsOnDiskToNewNames,
			UnpackingCallbackProvider callbacks)
			throws IOException {
		// An empty map is rejected. Sequential archives hand everything to unpackItems in one
		// call. Otherwise folders are unpacked first, on a single thread, and then files on up to
		// poolSize threads, so parent folders exist before files are written into them.
		List<StreamOperationsCallback> streamCallbacks;
		if (itemsMap != null && itemsMap.isEmpty()) {
			throw new IllegalArgumentException("No files to unpack");
		}
		if (file == null) {
			throw new IllegalStateException("The archive hasn't been saved yet, it can't be unpacked");
		}
		if (!file.isFile()) {
			throw new FileNotFoundException("Archive " + file + " doesn't exist");
		}

		Map<ItemHeader, File> unpackMap = createUnpackMap(itemsMap, itemsOnDiskToNewNames);

		Map<String, File> filesMap;
		if (isSequential()) {
			filesMap = unpackItems(unpackMap, callbacks);
		} else {
			// Several worker threads store results here at once.
			filesMap = Collections.synchronizedMap(new TreeMap<String, File>());
			List<UnpackingCallback> unpackingCallbacks;

			// folders are unpacked first, sorted by path, by a single thread
			SortedSet<ItemHeader> foldersToUnpack = new TreeSet<ItemHeader>(
					new Comparator<ItemHeader>() {

						@Override
						public int compare(ItemHeader o1, ItemHeader o2) {
							// Sorting by path puts each parent before its children, because "a"
							// sorts before "a/b".
							return o1.path.getPath().compareToIgnoreCase(o2.path.getPath());
						}
					});
			Set<ItemHeader> filesToUnpack = new HashSet<ItemHeader>();
			for (ItemHeader folderToUnpack : unpackMap.keySet()) {
				if (folderToUnpack.directory) {
					foldersToUnpack.add(folderToUnpack);
				} else {
					filesToUnpack.add(folderToUnpack);
				}
			}

			// Never exceeds the number of files and is never below 1. For example, 3 files with a
			// thread count of 8 give 3, and 0 files give 1.
			int poolSize = Math.max(1,
					Math.min(filesToUnpack.size(), ArchiveFile.getThreadCount()));

			if (callbacks != null) {
				// one callback per worker thread
				unpackingCallbacks = callbacks.getCallbacks(unpackMap.size(), poolSize);
				streamCallbacks = callbacks.getCallbacks(poolSize);
			} else {
				unpackingCallbacks = null;
				streamCallbacks = null;
			}
			runUnpackTasks(foldersToUnpack, unpackMap, filesMap, 1,
					unpackingCallbacks, streamCallbacks);
			runUnpackTasks(filesToUnpack, unpackMap, filesMap, poolSize,
					unpackingCallbacks, streamCallbacks);
		}
		return filesMap;
	}

	/**
	 * Unpacks the given items of the archive in one pass
	 *
	 * @param unpackMap
	 *            Map of the items to unpack to the files they should be
	 *            written to
	 * @param callbacks
	 *            Callback provider, may be {@code null}
	 * @return Map of item paths to the unpacked files
	 * @throws IOException
	 */
	abstract Map<String, File> unpackItems(
			Map<ItemHeader, File> unpackMap,
			UnpackingCallbackProvider callbacks)
			throws IOException;

	/**
	 * Creates a {@link Map} that has the headers of the items to unpack as
	 * keys and corresponding files on disk as values. Items without a header
	 * are skipped.
	 *
	 * @param unpackMap
	 *            Map of item paths to the folders they should be unpacked into
	 * @param itemsOnDiskToNewNames
	 *            Map of item paths to their new names, or {@code null}
	 * @return Map that has real items as keys
	 */
	final Map<ItemHeader, File> createUnpackMap(
			Map<String, String> unpackMap, Map<String, String> itemsOnDiskToNewNames) {
		// Items whose tree entry is a stub (added, copied or renamed since loading) have no header
		// and are skipped, so they are missing from the result. The output is the destination
		// folder plus the new name, or the item's own name. For example, "docs/a.txt" with "/out"
		// gives /out/a.txt.
		Map<ItemHeader, File> itemsToUnpack = new HashMap<ItemHeader, File>(unpackMap.size());
		for (Map.Entry<String, String> entry : unpackMap.entrySet()) {
			ItemPath oldItemPath = new ItemPath(entry.getKey());
			ArchiveItem stub = findItem(oldItemPath);
			if (stub.isStub()) {
				continue;
			}
			String newName = itemsOnDiskToNewNames == null
					? null
					: itemsOnDiskToNewNames.get(entry.getKey());
			if (newName == null) {
				newName = oldItemPath.getName();
			}
			File newFile = new File(entry.getValue(), newName);
			itemsToUnpack.put(stub.getHeader(), newFile);
		}
		return itemsToUnpack;
	}

	/**
	 * One task per header. On interruption, partial output is deleted and the item is left out of
	 * the result. On an IOException the error is rethrown if there is no callback; otherwise it is
	 * reported with 0 bytes read and the item is left out.
	 */
	private void runUnpackTasks(Collection<ItemHeader> folders,
			final Map<ItemHeader, File> sourcesToOutputs,
			final Map<String, File> filesMap,
			int poolSize,
			final List<UnpackingCallback> callbacks,
			final List<StreamOperationsCallback> streamCallbacks) {
		List<ArchiveTaskRunner.ArchiveTask> folderTasks
				= new ArrayList<ArchiveTaskRunner.ArchiveTask>(folders.size());
		for (final ItemHeader header : folders) {
			folderTasks.add(new UnpackingTask(file, callbacks, streamCallbacks) {

				@Override
				void unpack(FileChannel archiveFileChannel,
						UnpackingCallback unpackingCallback,
						StreamOperationsCallback streamOperationsCallback)
						throws InvalidArchiveStructureDataException,
						InvalidDeflateDataException, UnsupportedFormatException,
						EOFException, FileNotFoundException, ClosedChannelException {
					try {
						File unpackedItem = sourcesToOutputs.get(header);
						boolean checksumMatched = unpackEntry(header, archiveFileChannel, unpackedItem,
								unpackingCallback, streamOperationsCallback);
						if (Thread.currentThread().isInterrupted()) {
							unpackedItem.delete();
							return;
						}
						// Only a false result is reported as a mismatch; the file is recorded in
						// filesMap either way.
						if (!checksumMatched) {
							if (unpackingCallback != null) {
								unpackingCallback.onChecksumMismatch(header);
							}
						}
						filesMap.put(header.getPath(), unpackedItem);
					} catch (IOException e) {
						if (unpackingCallback == null) {
							throw e;
						}
						unpackingCallback.onItemError(header, e, 0);
					}
				}
			});
		}
		ArchiveTaskRunner.runTasks(poolSize, true, folderTasks);
	}

	/**
	 * Returns an immutable copy of the given {@link List}
	 *
	 * @param list
	 *            {@link List} to copy
	 * @return An immutable copy of the given list
	 */
	static <T> List<T> unmodifiableCopy(List<T> list) {
		return Collections.unmodifiableList(new ArrayList<T>(list));
	}

	/**
	 * Reads the whole file in 8 KB chunks and accumulates the result into checksum. Its existing
	 * state is kept, not reset.
	 */
	static void computeChecksum(File file, Checksum checksum)
			throws IOException {
		FileInputStream in = null;
		CheckedInputStream cis = null;
		try {
			in = new FileInputStream(file);
			cis = new CheckedInputStream(in, checksum);
			byte[] b = new byte[8192];
			while (cis.read(b) != -1) {
			}
		} finally {
			closeQuietly(cis);
			closeQuietly(in);
		}
	}

	/**
	 * Copies bytesToCopy bytes from the input's current position. Direct channel transfer is used
	 * only when there is no progress to report and both ends are FileChannels.
	 */
	static void transfer(
			ReadableByteChannel inputChannel, WritableByteChannel outputChannel,
			long bytesToCopy, DataTransferCallback progressManager) {
		if (progressManager == null && inputChannel instanceof FileChannel
				&& outputChannel instanceof FileChannel) {
			// no progress to report - let the channels copy directly
			transferWithChannels((FileChannel) inputChannel,
					(FileChannel) outputChannel, bytesToCopy);
		} else {
			transferWithBuffer(inputChannel, outputChannel, bytesToCopy,
					progressManager);
		}
	}

	private static void transferWithChannels(
			FileChannel inputChannel, FileChannel outputChannel,
			long bytesToCopy) {
		try {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			long sourcePosition = inputChannel.position();
			long endPosition = 0;
			// transferTo returns a byte count, not a position, and may move fewer bytes than asked,
			// so it is repeated until all are copied. A call that moves nothing is reported as end
			// of stream.
			while (endPosition < bytesToCopy) {
				long transferred = inputChannel.transferTo(
						sourcePosition + endPosition, bytesToCopy - endPosition, outputChannel);
				if (transferred <= 0) {
					throw new EOFException("Unexpected end of stream");
				}
				endPosition += transferred;
			}
			// transferTo doesn't move the source position
			inputChannel.position(sourcePosition + endPosition);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * The buffer limit is capped at the remaining count, so no bytes past the requested range are
	 * consumed. For example, 10000 bytes are read as 8192 and then 1808. Interruption ends the
	 * loop quietly with the remaining bytes uncopied.
	 */
	private static void transferWithBuffer(
			ReadableByteChannel inputChannel, WritableByteChannel outputChannel,
			long bytesToCopy, DataTransferCallback progressManager) {
		try {
			ByteBuffer buffer = ByteBuffer.allocate(8192);
			while (bytesToCopy > 0 && !Thread.currentThread().isInterrupted()) {
				buffer.clear();
				if (bytesToCopy < buffer.capacity()) {
					buffer.limit((int) bytesToCopy);
				}
				int bytesRead = inputChannel.read(buffer);
				buffer.flip();
				if (bytesRead == -1) {
					throw new EOFException("Unexpected end of stream");
				}
				outputChannel.write(buffer);
				bytesToCopy -= bytesRead;
				if (progressManager != null) {
					progressManager.onBytesTransferred(bytesRead);
				}
			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Reads bytes from the channel until the {@code ByteBuffer} is full, then
	 * flips it
	 *
	 * @param source
	 *            Source from which the data should be read
	 * @param target
	 *            {@link ByteBuffer} to which the data should be written
	 * @throws IOException
	 *             If reading fails or the channel ends before the buffer is
	 *             full
	 */
	public static void readFully(ReadableByteChannel source, ByteBuffer target)
			throws IOException {
		readFully(source, target, true);
	}

	/**
	 * Reads bytes from the channel until the {@code ByteBuffer} is full, then
	 * flips it
	 *
	 * @param source
	 *            Source from which the data should be read
	 * @param target
	 *            {@link ByteBuffer} to which the data should be written
	 * @param strict
	 *            If {@code true} an exception will be thrown if the channel
	 *            ends before the buffer is full, else only if nothing was read
	 * @throws IOException
	 *             If reading fails or the channel ends too early
	 */
	public static void readFully(
			ReadableByteChannel source, ByteBuffer target, boolean strict)
			throws IOException {
		// When strict is false, a partial read is accepted if at least one byte arrived. An empty
		// channel always throws. After the flip, the limit equals the number of bytes read.
		while (target.hasRemaining()) {
			if (source.read(target) == -1) {
				if (target.position() == 0 || strict) {
					throw new EOFException("Unexpected end of stream");
				} else {
					break;
				}
			}
		}
		target.flip();
	}

	/**
	 * Closes the given object if it isn't {@code null}; an exception thrown
	 * while closing is passed on unchecked
	 */
	static void closeQuietly(Closeable channel) {
		try {
			if (channel != null) {
				channel.close();
			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * The cast is to an erased type variable, so a checked exception escapes without being
	 * declared. The RuntimeException return type lets callers write "throw sneakyThrow(e)" so the
	 * method needn't return a value.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Receives progress as byte counts. The buffered copy reports the size of each chunk after writing
	 * it.
	 */
	public interface DataTransferCallback {

		/**
		 * Called after some data is transferred
		 *
		 * @param bytes
		 *            Number of bytes transferred
		 */
		public void onBytesTransferred(long bytes);
	}

	/**
	 * Asked once for a password covering all of the given items, which is returned as a char array.
	 */
	public interface PasswordCallback {

		/**
		 * Returns a password that should be used to decrypt the given items.
		 *
		 * @param affectedItems
		 *            list of items which will be affected by password
		 * @return password to use
		 */
		char[] requestPassword(List<ItemHeader> affectedItems);
	}

	/**
	 * One instance per unpacking worker. unpack() asks the provider for poolSize of them.
	 */
	public interface StreamOperationsCallback
			extends DataTransferCallback {

		/**
		 * Reports a number of items.
		 *
		 * @param currentItems
		 *            Number of items
		 */
		public void onCount(int currentItems);

		/**
		 * Reports a size in bytes.
		 *
		 * @param currentSize
		 *            Number of bytes
		 */
		public void onSize(long currentSize);

		/**
		 * Called when a stream is started.
		 */
		public void onStreamStart();
	}

	/**
	 * One instance per worker, chosen by the task's callback number. The base unpack() reports I/O
	 * errors here with 0 bytes read, and calls onChecksumMismatch only when unpackEntry returned
	 * false.
	 */
	public interface UnpackingCallback
			extends DataTransferCallback,
				PasswordCallback {

		/**
		 * Called after an item has been unpacked when its checksum differs from the stored one.
		 *
		 * @param unpackedItem
		 *            the unpacked item
		 */
		public void onChecksumMismatch(ItemHeader unpackedItem);

		/**
		 * Called when unpacking of an item has finished.
		 *
		 * @param unpackedItem
		 *            the unpacked item
		 */
		public void onItemFinished(ItemHeader unpackedItem, boolean uncompleted, long bytesRead);

		/**
		 * Called after an item has caused an I/O error.
		 *
		 * @param unpackedItem
		 *            the item that caused the error
		 * @param dataException
		 *            Exception that caused the error
		 * @param bytesRead
		 *            How many bytes have been read
		 */
		public void onItemError(ItemHeader unpackedItem, IOException dataException, int bytesRead);
	}

	/**
	 * unpack() calls getCallbacks(poolSize) for stream callbacks and getCallbacks(itemCount, poolSize)
	 * for item callbacks. Both lists are indexed by worker number.
	 */
	public interface UnpackingCallbackProvider {

		public List<StreamOperationsCallback> getCallbacks(int callbackCount);

		public List<UnpackingCallback> getCallbacks(
				int fileCount, int callbackCount);
	}

	/**
	 * Tells packing callbacks which kind of work produced the item.
	 */
	public enum PackingOperation {

		/**
		 * Compressed using some algorithm
		 */
		ADD,
		/**
		 * No compression used when adding to an archive
		 */
		ADD_NO_COMPRESSION,
		/**
		 * Copied into a file in an archive
		 */
		COPY,
		/**
		 * Temporary file copied into a final archive
		 */
		COPY_FROM_TEMP_FILE
	}

	/**
	 * Adds per-item notices to byte progress. onItemsPacked reports several items that were packed
	 * together as one call.
	 */
	public interface PackingCallback
			extends DataTransferCallback {

		/**
		 * Called when an item has been packed.
		 */
		public void onItemPacked(
				ArchiveItem destination,
				PackingOperation operation,
				long uncompressedSize,
				boolean intoExisting);

		/**
		 * Called when several items have been packed together.
		 */
		public void onItemsPacked(
				List<ArchiveItem> destinations,
				PackingOperation operation,
				long uncompressedSize,
				boolean intoExisting);
	}

	/**
	 * Supplies stream callbacks for a nesting depth, and packing callbacks for a file count and a
	 * callback count.
	 */
	public interface PackingCallbackProvider {

		public List<StreamOperationsCallback> getCallbacks(int fileCount);

		public List<PackingCallback> getCallbacks(
				int fileCount, int callbackCount);
	}

	/**
	 * Orders folders before files. Within each group, headers come before stubs. Stubs are ordered by
	 * name and headers by their own compareTo.
	 */
	static class FolderContentsComparator
			implements Comparator<ArchiveItem> {

		@Override
		public int compare(ArchiveItem o1, ArchiveItem o2) {
			if (o1.directory != o2.directory) {
				// folders first
				return o1.directory ? -1 : 1;
			} else if ((o1 instanceof ArchiveItemStub)
					!= (o2 instanceof ArchiveItemStub)) {
				return (o1 instanceof ArchiveItemStub) ? 1 : -1;
			} else if (o1 instanceof ArchiveItemStub) {
				assert o2 instanceof ArchiveItemStub;
				return o1.path.getName().compareTo(o2.path.getName());
			} else {
				// header
				assert o1 instanceof ItemHeader;
				assert o2 instanceof ItemHeader;
				return o1.getHeader().compareTo(o2.getHeader());
			}
		}
	}

	/**
	 * Keeps one name-to-item map per folder path. The map for the root path exists from construction,
	 * and each folder added gets its own map.
	 */
	static class FolderContentsTracker {

		private final Map<ItemPath, Map<String, ArchiveItem>> folders
				= new HashMap<ItemPath, Map<String, ArchiveItem>>();

		/**
		 * Copies only the outer map. The per-folder maps are the same objects as in the given tracker,
		 * so edits to a folder's contents show in both.
		 */
		FolderContentsTracker(FolderContentsTracker tracker) {
			folders.putAll(tracker.folders);
		}

		FolderContentsTracker(ArchiveItemStub newItem) {
			folders.put(newItem.path, new HashMap<String, ArchiveItem>());
		}

		Map<String, ArchiveItem> getFolderContents(ArchiveItem item) {
			return getFolderContents(item.path);
		}

		/**
		 * Returns the given folder's content, or {@code null} if the path points
		 * to a file.
		 *
		 * @param itemPath
		 *            Path of the folder whose contents should be returned
		 * @throws PathNotFoundException
		 *             If there's no item with the given path
		 */
		Map<String, ArchiveItem> getFolderContents(ItemPath itemPath) {
			Map<String, ArchiveItem> currentFolderContents = folders.get(itemPath);
			if (currentFolderContents == null) {
				// check if the last path element is a file
				Map<String, ArchiveItem> parentFolderContents
						= folders.get(itemPath.getParent());
				if (parentFolderContents != null
						&& parentFolderContents.containsKey(itemPath.getName())) {
					// file
					return null;
				}
				// Thrown when the path is neither a folder nor a child name of an existing folder.
				throw new PathNotFoundException(itemPath.toString());
			}
			return Collections.unmodifiableMap(currentFolderContents);
		}

		/**
		 * Adds given {@link ArchiveItem} to the folders' tree of the archive. An
		 * item with the same path is replaced; a replaced folder's contents are
		 * removed if the new item is a file.
		 *
		 * @param newItem
		 *            Item that should be added to appropriate folder in the tree
		 */
		void addItem(ArchiveItem newItem) {
			ItemPath parentFolderPath = newItem.path.getParent();
			Map<String, ArchiveItem> parentFolder = folders.get(parentFolderPath);
			if (parentFolder == null) {
				throw new IllegalArgumentException("Folder with path " + parentFolderPath
						+ " wasn't found");
			}
			String newItemName = newItem.path.getName();
			// When a file replaces a folder, the folder's subtree is removed first so that no maps for
			// vanished folders remain.
			if (parentFolder.containsKey(newItemName)
					&& parentFolder.get(newItemName).directory && !newItem.directory) {
				// delete old folder structure
				removeItem(parentFolder.get(newItemName));
			}
			parentFolder.put(newItemName, newItem);
			// When a folder replaces a folder, the existing map is kept, so the old children stay
			// under the new item.
			if (newItem.directory && !folders.containsKey(newItem.path)) {
				folders.put(newItem.path,
						new HashMap<String, ArchiveItem>());
			}
		}

		void removeItem(ArchiveItem item) {
			Map<String, ArchiveItem> parentFolder = folders.get(item.path.getParent());
			if (parentFolder == null) {
				throw new IllegalArgumentException("Can't delete root item");
			}
			if (item.directory) {
				// remove all its children
				for (ArchiveItem childItem : new HashMap<String, ArchiveItem>(
						folders.get(item.path)).values()) {
					removeItem(childItem);
				}
				folders.remove(item.path);
			}
			parentFolder.remove(item.path.getName());
		}
	}

	/**
	 * Opens its own channel on the archive file for every run, so concurrent tasks never share a
	 * channel or its position.
	 */
	abstract static class UnpackingTask extends ArchiveTaskRunner.ArchiveTask {

		private final File file;
		private final List<UnpackingCallback> callbacks;
		private final List<StreamOperationsCallback> streamCallbacks;

		UnpackingTask(File file,
				List<UnpackingCallback> callbacks,
				List<StreamOperationsCallback> streamCallbacks) {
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
				UnpackingCallback callback = callbacks == null
						? null
						: callbacks.get(callbackNumber);
				StreamOperationsCallback streamCallback = streamCallbacks == null
						? null
						: streamCallbacks.get(callbackNumber);
				FileInputStream in = null;
				FileChannel channel = null;
				try {
					in = new FileInputStream(file);
					channel = in.getChannel();
					unpack(channel, callback, streamCallback);
				} finally {
					closeQuietly(channel);
				}
			} catch (Exception e) {
				// exceptions are passed on unchecked
				throw sneakyThrow(e);
			}
		}

		abstract void unpack(FileChannel fileChannel, UnpackingCallback callback,
				StreamOperationsCallback streamManager)
				throws InvalidArchiveStructureDataException, InvalidDeflateDataException,
				UnsupportedFormatException,
				EOFException, FileNotFoundException, ClosedChannelException;

		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
