/*
 * Builds a new archive from files and directories and writes it either to a file path or, for any
 * other URI scheme, to a temporary cache file that is then copied to the URI through the content
 * resolver. The items are first expanded recursively into a map from each file to its directory
 * inside the archive, then added to a container archive. For a compound type that container is
 * written to the cache and packed once more by the compression type into the final file. Stages
 * that can be interrupted return null once the thread is interrupted. The result reports every
 * entry of the container archive as added.
 */
package com.norvovik.powergrasp.tasks;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.norvovik.archivetools.ArchiveFile;
import com.norvovik.archivetools.ArchiveItem;
import com.norvovik.archivetools.ArchiveOperationException;
import com.norvovik.archivetools.PackingParameters;
import com.norvovik.powergrasp.ArchiveType;
import com.norvovik.powergrasp.CompoundArchiveType;
import com.norvovik.powergrasp.PowerGraspActivity;
import com.norvovik.powergrasp.R;
import com.norvovik.powergrasp.SimpleArchiveType;
import com.norvovik.powergrasp.file.ArchiveItemPath;
import com.norvovik.powergrasp.file.FilePath;
import com.norvovik.powergrasp.file.ItemPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ArchiveCreationTask extends Task {

	private final ArchiveType archiveType;
	/**
	 * FilePaths of the files and directories to pack, copied into a new list so later changes to
	 * the caller's list don't reach the task.
	 */
	private final List itemPaths;
	private final Uri uri;
	/**
	 * When set, an archive written under another name is moved onto the requested target, and the
	 * reported paths refer to that target.
	 */
	private final boolean verifyTarget;
	/**
	 * Keyed by SimpleArchiveType and looked up for the container type and, for compound archives,
	 * the compression type; a type without an entry yields null for saveArchive.
	 */
	private final Map packingParameters;

	ArchiveCreationTask(TaskFragment fragment, boolean systemApp, ArchiveType archiveType,
			List items, Uri uri, boolean verifyTarget,
			Map/*<SimpleArchiveType,PackingParameters.Builder>*/ packingParameters) {
		super(fragment, systemApp);

		this.archiveType = archiveType;
		this.itemPaths = new ArrayList(items);
		this.uri = uri;
		this.verifyTarget = verifyTarget;
		this.packingParameters = CollectionUtils.copyOf(packingParameters);
	}

	@Override
	TaskResult perform() throws TaskExecutionException {
		FileItem sourceArchive;
		final FilePath targetPath;
		boolean copyToUri;

		// Only archive: and file: URIs are written in place; any other scheme goes through a
		// temporary file and a content resolver copy.
		String scheme = uri.getScheme();
		if ("archive".equals(scheme) || "file".equals(scheme)) {
			copyToUri = false;
		} else {
			copyToUri = true;
		}

		if (copyToUri) {
			File cacheDirectory = PowerGraspActivity.getCacheSubdirectory(getContext());
			FilePath tempPath = new FilePath(cacheDirectory);
			// The temporary file gets a random name plus the first extension listed for the
			// archive type.
			tempPath = tempPath.appendPath(FileUtils.randomName()
					+ archiveType.getExtensions()[0]);
			targetPath = tempPath;
		} else {
			targetPath = ItemPath.fromUri(uri).asFilePath();
		}

		sourceArchive = FileItem.fromFilePath(targetPath, fragment.getRootShell());

		// Fails unless the parent directory exists or can be created, and is writable.
		if (!(sourceArchive.parentItem().exists() || sourceArchive.parentItem().mkdirs())
				|| !sourceArchive.parentWritable()) {
			throw new TaskExecutionException(R.string.exception_creation_archive_parent);
		}

		// An existing file at an in-place target is not overwritten here: the archive gets a
		// unique name in the same directory and only replaces the target later if verifyTarget is
		// set.
		if (!copyToUri && sourceArchive.exists()) {
			FileItem parent = sourceArchive.parentItem();
			String newName = uniqueName(sourceArchive.getName(), parent, null, false);
			sourceArchive = FileItem.fromChild(parent, newName);
		}

		setIndeterminateProgress(R.string.progress_archiving_status);

		List targetItems = new ArrayList(itemPaths.size());
		for (Iterator i = itemPaths.iterator(); i.hasNext(); ) {
			FilePath item = (FilePath) i.next();
			targetItems.add(FileItem.fromFilePath(item, fragment.getRootShell()));
		}

		// Top-level items map to the archive root, an entry path of "".
		final Map itemMap = expandItems(targetItems,
				new ArchiveItemPath(sourceArchive.getFilePath(), ""));

		if (Thread.currentThread().isInterrupted()) {
			return null;
		}

		final FileItem unpackTarget;
		final SimpleArchiveType simpleArchiveType;

		if (archiveType instanceof SimpleArchiveType) {
			simpleArchiveType = (SimpleArchiveType) archiveType;
			unpackTarget = sourceArchive;
		} else {
			// The container is written to a cache file whose name comes from
			// SimpleArchiveType.stripExtension applied to the final archive; the compression stage
			// then packs that file into sourceArchive.
			assert archiveType instanceof CompoundArchiveType;

			simpleArchiveType = ((CompoundArchiveType) archiveType).getContainerType();

			File cacheDirectory = PowerGraspActivity.getCacheSubdirectory(getContext());

			if (cacheDirectory == null) {
				throw new TaskExecutionException(R.string.error_no_cache_directory);
			}

			FileUtils.ensureDirectory(toFileItem(cacheDirectory));

			unpackTarget = FileItem.fromParentAndName(cacheDirectory.getAbsolutePath(),
					SimpleArchiveType.stripExtension(sourceArchive), fragment.getRootShell());
		}

		final ArchiveFile secondArchive = simpleArchiveType.createArchive();

		// Each item is added under the entry path from the map, so directories keep their
		// structure inside the archive.
		addItemsToArchive(itemMap, new ArchiveItemAddingTask() {
			@Override
			public String add(ListableItem item, String entry) throws ArchiveOperationException {
				return secondArchive.addFile(entry, ((FileItem) item).getFile());
			}
		});

		if (Thread.currentThread().isInterrupted()) {
			return null;
		}

		saveArchive(secondArchive, unpackTarget,
				(PackingParameters.Builder) packingParameters.get(simpleArchiveType));

		if (Thread.currentThread().isInterrupted()) {
			return null;
		}

		if (archiveType instanceof CompoundArchiveType) {
			SimpleArchiveType containedType = ((CompoundArchiveType) archiveType)
					.getCompressionType();
			final ArchiveFile thirdArchive = containedType.createArchive();

			// The compression stage has a single input, the container file written just above.
			Map compressionMap = Collections.singletonMap(unpackTarget,
					new ArchiveItemPath(unpackTarget.getFilePath()));

			addItemsToArchive(compressionMap, new ArchiveItemAddingTask() {
				@Override
				public String add(ListableItem item, String entry) throws ArchiveOperationException {
					return thirdArchive.addFile(entry, ((FileItem) item).getFile());
				}
			});

			if (Thread.currentThread().isInterrupted()) {
				return null;
			}

			saveArchive(thirdArchive, sourceArchive,
					(PackingParameters.Builder) packingParameters.get(containedType));

			if (Thread.currentThread().isInterrupted()) {
				return null;
			}
		}

		// If the archive was written under another name, move it onto the requested target
		FileItem target;

		target = FileItem.fromFilePath(targetPath, fragment.getRootShell());

		// Replacing the target takes three steps: the written file must exist, the old target is
		// deleted, and the file is renamed; if any step fails the task fails, leaving any existing
		// target already deleted.
		if (verifyTarget && !sourceArchive.equals(target)) {
			if (sourceArchive.exists() && target.delete() && sourceArchive.renameTo(target)) {
				// renamed successfully
			} else {
				throw new TaskExecutionException(R.string.exception_move);
			}
		}

		/*
		 * For a URI that is neither a file nor an archive the archive was written
		 * to a temporary file, which now gets copied to the actual target.
		 */
		if (copyToUri) {
			// The channels and the descriptor start as null so the finally block closes only what
			// was actually opened.
			FileChannel inputChannel = null;
			FileChannel outputChannel = null;
			ParcelFileDescriptor outputDescriptor = null;
			try {
				inputChannel = new FileInputStream(target.getFile()).getChannel();
				outputDescriptor = getContext().getContentResolver().openFileDescriptor(uri, "w");
				outputChannel = new FileOutputStream(outputDescriptor.getFileDescriptor()).getChannel();

				long size = inputChannel.size();
				long position = 0;
				// transferTo may move fewer bytes than requested, so it loops until every byte is
				// written; e.g. a 10 MB file may go in an 8 MB and then a 2 MB transfer.
				while (position < size) {
					position += inputChannel.transferTo(position, size - position, outputChannel);
				}
			} catch (IOException e) {
				throw new TaskExecutionException(R.string.exception_creation_copy, target.getName(), e);
			} finally {
				// A failure while closing is reported as the same copy error as a failure while
				// copying.
				try {
					if (outputDescriptor != null) {
						outputDescriptor.close();
					}
					if (inputChannel != null) {
						inputChannel.close();
					}
					if (outputChannel != null) {
						outputChannel.close();
					}
				} catch (IOException e) {
					throw new TaskExecutionException(R.string.exception_creation_copy,
							target.getName(), e);
				}
			}
		}

		// Entries are read from the container archive, so for a compound type the result lists the
		// container's entries rather than the one compressed entry of the outer file.
		List added = new ArrayList();
		collectEntryNames(secondArchive, secondArchive.getRoot().getPath(), added);
		List targetPaths = new ArrayList(added.size());
		for (Iterator i = added.iterator(); i.hasNext(); ) {
			targetPaths.add(new ArchiveItemPath((verifyTarget ? target : sourceArchive).getFilePath(),
					(String) i.next()));
		}

		return new TaskResult.Builder().withAdded(targetPaths).build();
	}

	/**
	 * Depth-first and recursive: each item is put before its children, so the LinkedHashMap yields
	 * parents before their contents. For a directory "a" holding file "b", "a" maps to the root ""
	 * and "b" to "a". Symbolic links to directories are not descended into, which rules out link
	 * loops, and a directory whose listing returns null contributes only itself.
	 */
	private Map expandItems(List sourceItems, ArchiveItemPath currentDir) {
		Map itemMap = new LinkedHashMap(sourceItems.size());

		for (Iterator i = sourceItems.iterator(); i.hasNext(); ) {
			FileItem item = (FileItem) i.next();

			itemMap.put(item, currentDir);

			if (item.isDirectory() && !item.isSymbolicLink()) {
				List children = item.listChildren();
				if (children != null) {
					itemMap.putAll(
							expandItems(children, currentDir.resolveChild(item.getName())));
				}

			}
		}

		return itemMap;
	}

	/**
	 * Collects entry paths in pre-order, descending into every directory entry of the archive.
	 */
	private static void collectEntryNames(ArchiveFile af, String folderPath, List collection) {
		for (Iterator i = af.listFolder(folderPath).iterator(); i.hasNext(); ) {
			ArchiveItem archiveItem = (ArchiveItem) i.next();
			collection.add(archiveItem.getPath());
			if (archiveItem.isDirectory()) {
				collectEntryNames(af, archiveItem.getPath(), collection);
			}
		}
	}
}
