/*
 * Makes a working copy of an archive that other tasks can edit, following the requested
 * operations. COPY duplicates the source into the target directory with a native file copy.
 * UNPACK_COMPOUND extracts the single item of a compound archive and deletes the intermediate
 * copy, if one was made. If the target is an existing regular file, the result replaces it. The
 * prepared path, the operations and the source's modification time read beforehand are stored in
 * the fragment under the source path and handed to each listed ArchiveProvider, so later path
 * lookups go to the prepared file.
 */
package com.norvovik.powergrasp.tasks;

import com.norvovik.archivetools.ArchiveFile;
import com.norvovik.archivetools.ArchiveItem;
import com.norvovik.powergrasp.R;
import com.norvovik.powergrasp.SimpleArchiveType;
import com.norvovik.powergrasp.file.FilePath;
import com.norvovik.powergrasp.nativeio.NativeFile;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ArchivePreparationTask extends Task {

	private final FilePath source;
	private final FilePath target;
	private final List listeners;
	private final Set operations;

	ArchivePreparationTask(TaskFragment fragment, FilePath source, FilePath target,
			List listeners, Set operations) {
		super(fragment, true);
		this.source = source;
		this.target = target;
		// The elements are cast to ArchiveProvider when they are notified at the end of perform.
		this.listeners = CollectionUtils.copyList(listeners);
		this.operations = Collections.unmodifiableSet(EnumSet.copyOf(operations));
	}

	@Override
	TaskResult perform() throws TaskExecutionException {
		FileItem sourceItem =
			FileItem.fromFilePath(source, fragment.getRootShell());
		FileItem targetItem =
			FileItem.fromFilePath(target, fragment.getRootShell());

		// Read before anything is copied; ArchiveUpdatingTask later replaces this time with the
		// original's time after writing back.
		long readTime = sourceItem.getModifiedTime();

		FileItem targetDirectory;
		// A regular file target means the work happens in its parent directory; otherwise the
		// target itself is the directory.
		if (targetItem.isRegularFile()) {
			targetDirectory = targetItem.parentItem();
		} else {
			targetDirectory = targetItem;
		}

		// An existing regular file at the target is a stub that the finished result replaces.
		boolean targetIsStub = targetItem.isRegularFile() && targetItem.exists();
		
		FileUtils.ensureDirectory(targetDirectory);

		FileItem workingCopy;
		if (operations.contains(PreparedArchive.Operation.COPY)) {
			String archiveName = resolveArchiveName(targetItem, targetDirectory,
					!operations.contains(PreparedArchive.Operation.UNPACK_COMPOUND), targetIsStub);
			workingCopy = FileItem.fromChild(targetDirectory, archiveName);
			NativeFile nativeSource = sourceItem.getNativeFile();
			if (nativeSource == null) {
				throw new TaskExecutionException(R.string.exception_preparation_native, new Object[] {sourceItem.getName()});
			}
			
			setIndeterminateProgress(R.string.progress_copying_status);
			nativeSource.copy(workingCopy.getFile());
		} else {
			workingCopy = sourceItem;
		}

		if (operations.contains(PreparedArchive.Operation.UNPACK_COMPOUND)) {
			// Unpack the single contained item under the resolved archive name
			String archiveName = SimpleArchiveType.stripExtension(
					resolveArchiveName(targetItem, targetDirectory, true, targetIsStub));
			
			ArchiveFile af = openArchive(workingCopy.getFilePath(), R.string.progress_opening_archive_status);
			
			// Takes the first entry at the archive root, the one item a compound archive holds.
			ArchiveItem unpackedItem = af.listFolder("").iterator().next();
			Map targetStructure = Collections.singletonMap(unpackedItem.getPath(), targetDirectory.getPath());
			Map nameChangeMap = new HashMap(1);
			// The entry is renamed on extraction to the resolved name with its extension stripped.
			nameChangeMap.put(unpackedItem.getName(), archiveName);
			
			Map unpackedFiles;

			try {
				unpackedFiles = af.unpack(targetStructure, nameChangeMap,
						new UnpackingCallbackProviderImpl(this, source, af, R.string.progress_unpacking_status));
			} catch (IOException e) {
				throw new TaskExecutionException(R.string.exception_preparation_unpack,
						af.getFile().getName(), e);
			} catch (OutOfMemoryError e) {
				throw new TaskExecutionException(R.string.exception_preparation_unpack,
						af.getFile().getName(), e);
			}

			// Only an intermediate copy is deleted; the source is kept when no COPY was done.
			if (!workingCopy.equals(sourceItem)) {
				workingCopy.delete();
			}

			workingCopy = FileItem.fromFile((File) unpackedFiles.get(unpackedItem.getPath()), fragment.getRootShell());
		}

		FileItem preparedTargetItem;
		if (targetIsStub) {
			// Replacing the stub requires the result to exist, the stub to be deleted, and a
			// successful rename, or the task fails.
			if (workingCopy.exists() && targetItem.delete() && workingCopy.renameTo(targetItem)) {
				preparedTargetItem = targetItem;
			} else {
				throw new TaskExecutionException(R.string.exception_move);
			}
		} else {
			preparedTargetItem = workingCopy;
		}

		PreparedArchive archive = new PreparedArchive(preparedTargetItem.getFilePath(), operations, readTime);

		fragment.putPreparedArchive(sourceItem.getFilePath(), archive);

		if (listeners != null) {
			for (Iterator i = listeners.iterator(); i.hasNext(); ) {
				((ArchiveProvider) i.next()).setArchive(archive);
			}
		}

		return new TaskResult.Builder().withAdded(Collections.singletonList(preparedTargetItem.getFilePath())).build();
	}

	/**
	 * Uses the target's own name only when the target is a regular file and targetIsFile is set,
	 * otherwise the source's name. The name is returned unchanged only for a file target that is
	 * not a stub; otherwise uniqueName picks a variant within targetDirectory.
	 */
	private String resolveArchiveName(FileItem targetItem, FileItem targetDirectory, boolean targetIsFile, boolean targetIsStub) {
		// Takes the target's name if it is a file, else the source's name, and makes it unique where needed
		String archiveName = targetItem.isRegularFile() && targetIsFile
		? targetItem.getName() : source.getName();

		if (targetIsFile && !targetIsStub) {
			return archiveName;
		} else {
			return uniqueName(archiveName, targetDirectory, Arrays.asList(new String[] {archiveName}), false);
		}
	}
}
