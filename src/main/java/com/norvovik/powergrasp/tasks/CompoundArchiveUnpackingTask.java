package com.norvovik.powergrasp.tasks;

import com.norvovik.archivetools.ArchiveFile;
import com.norvovik.archivetools.ArchiveItem;
import com.norvovik.powergrasp.FileInfo;
import com.norvovik.powergrasp.R;
import com.norvovik.powergrasp.SimpleArchiveType;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A subclass of Task for unpacking the single root item of a compound archive
 * (e.g. <code>foo.tgz</code>) to a specified target.
 */
public class CompoundArchiveUnpackingTask extends Task {

	// The file to be unpacked and the destination.

	private final File archive;
	private final File destination;

	/**
	 * Initialises with the specified fragment, archive and destination. If the
	 * destination is a file, the unpacked root item replaces it. Otherwise the
	 * destination is used as the directory into which the root item is
	 * unpacked.
	 * 
	 * @param fragment
	 *            the fragment.
	 * @param archive
	 *            the file to be unpacked.
	 * @param destination
	 *            the destination file or directory.
	 */
	public CompoundArchiveUnpackingTask(TaskFragment fragment, File archive,
			File destination) {

		super(fragment, true);

		this.archive = archive;
		this.destination = destination;
	}

	/**
	 * Remaps this instance using the specified results mapping. If the archive
	 * has been replaced by a result of a previous task, then, a new instance of
	 * CompoundArchiveUnpackingTask will be returned, built using the mapped
	 * archive file and the destination of this instance. If not, this instance 
	 * will be returned with no modification.
	 * 
	 * @param map
	 *            the map.
	 * @return a new CompoundArchiveUnpackingTask, if a mapping exists, or this
	 *         instance if not.
	 */
	@Override
	Task remap(Map map) {
		// Only the archive is remapped, not the destination
		return map.containsKey(archive)
				? new CompoundArchiveUnpackingTask(
						fragment, (File) map.get(archive), destination)
				: this;
	}

	/**
	 * Executes this task and returns the result.
	 * 
	 * @return the result.
	 * @throws TaskExecutionException
	 *             if an IOException or OutOfMemoryError is caught during
	 *             extraction, or if the destination can't be replaced.
	 */
	@Override
	TaskResult execute() throws TaskExecutionException {

		// Create the archive file instance

		final ArchiveFile af = openArchive(archive, R.string.em_task_list);

		// Get the first top level item

		final ArchiveItem unique = (ArchiveItem) af.getChildren("").iterator()
				.next();
		
		// Determine the target directory and the name of the unpacked item

		final File target;
		final String requestedName;
		final boolean renameRequired;

		// isFile is false for a path that does not exist. Such a destination takes the directory
		// branch and is created as a directory.
		if (destination.isFile()) {

			// The item is extracted into the parent directory of the
			// destination file. If the destination exists, the item is
			// extracted under a free name and replaces the destination
			// afterwards.

			target = destination.getParentFile();
			final String destinationName = destination.getName();
			if (destination.exists()) {
				// The item is extracted under a free name in the same directory, so the existing
				// destination stays untouched until extraction has succeeded.
				requestedName = findFreeName(destinationName,
						new FileInfo(target), null, false);
				renameRequired = true;
			} else {
				requestedName = destinationName;
				renameRequired = false;
			}

		} else {
			requestedName = SimpleArchiveType.getUnpackedName(
					archive.getName());
			renameRequired = false;

			// Create the destination

			FileUtils.createDirectory(destination);
			// A file can only be moved into the target directory once it exists.
			target = destination;
		}

		// The extraction target provides the folder into which the base of the
		// extraction will be placed

		final Map mapping = Collections.singletonMap(unique
				.getPath(), target.getPath());

		// If a name was requested, map the root item to it

		final Map nameMapping;

		// With no name mapping, the root item keeps its name from inside the archive.
		if (requestedName != null) {
			nameMapping = new HashMap(1);
			nameMapping.put(unique.getName(), requestedName);
		} else {
			nameMapping = null;
		}

		final Map results;

		try {
			// The mapping covers only the root item's path, so results are keyed by that path.
			results =
					af.extract(mapping, nameMapping, new Task.UnpackingCallbackProviderImpl(
							this, af, R.string.em_extracting_archive));
		} catch (IOException e) {
			// An I/O error and running out of memory both become the same task failure, naming the
			// archive.
			throw new TaskExecutionException(2131230885,
					af.getFile().getName(), e);
		} catch (OutOfMemoryError e) {
			throw new TaskExecutionException(2131230885,
					af.getFile().getName(), e);
		}

		// The extraction was limited to the root item of the archive

		final File result = (File) results.get(unique.getPath());

		// If required, rename the result to its final destination

		final File rootDestination;

		if (renameRequired) {
			// Because of short-circuit evaluation, the destination is deleted only once the
			// extracted result exists. The rename is tried only after the delete succeeds.
			final boolean renamed = result.exists() && destination.delete() &&
					result.renameTo(destination);

			if (renamed) {
				rootDestination = destination;
			} else {
				throw new TaskExecutionException(R.string.em_replace_destination);
			}
		} else {
			// Without a rename, the result is the extracted root item itself, under its requested
			// or archive name.
			rootDestination = result;
		}

		// Finished. Return the result

		return new TaskResult.Builder().setFiles(Collections
				.singletonList(rootDestination)).build();
	}
}
