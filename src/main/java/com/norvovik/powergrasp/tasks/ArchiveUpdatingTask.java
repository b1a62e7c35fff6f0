/*
 * Runs after an inner task and, based on that task's result, schedules follow-up tasks that write
 * each affected prepared archive back to its original. A compound archive is repacked by an
 * ArchiveCreationTask. A copied archive is copied natively onto its original. Each affected
 * archive's record then gets the original's new modification time. Originals whose prepared path
 * the result reports as removed are deleted.
 */
package com.norvovik.powergrasp.tasks;

import com.norvovik.powergrasp.R;
import com.norvovik.powergrasp.SimpleArchiveType;
import com.norvovik.powergrasp.file.ArchiveItemPath;
import com.norvovik.powergrasp.file.FilePath;
import com.norvovik.powergrasp.file.ItemPath;
import com.norvovik.powergrasp.nativeio.NativeFile;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes the changes that a task made to prepared archives back to the original files.
 */
class ArchiveUpdatingTask extends Task {

	private final Task innerTask;
	private final Map/*<SimpleArchiveType,PackingParameters.Builder>*/ packingParameters;

	ArchiveUpdatingTask(TaskFragment fragment, Task innerTask, Map/*<SimpleArchiveType,PackingParameters.Builder>*/ packingParameters) {
		super(fragment);

		this.innerTask = innerTask;
		this.packingParameters = packingParameters;
	}

	@Override
	TaskResult perform() {
		HashMap preparedPathCorrespondences = new HashMap();
		for (Iterator i = fragment.getPreparedArchives().entrySet().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry) i.next();
			preparedPathCorrespondences.put(entry.getKey(),
					((PreparedArchive) entry.getValue()).path);
		}

		// Without a result for the inner task, no follow-up work is scheduled.
		TaskResult result = fragment.getResult(innerTask);
		TaskResult.Builder b = new TaskResult.Builder();

		if (result == null) {
			return b.build();
		}

		Set definitelyRemoved = result.getRemoved() == null
				? Collections.EMPTY_SET
				: new HashSet(result.getRemoved());

		// The archive files holding any added, changed or removed archive item; plain file paths
		// in the result mark no archive as modified.
		Set modifiedArchives = collectAffectedPaths(result);

		for (Iterator i = fragment.getPreparedArchives().entrySet().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry) i.next();

			final FilePath original = (FilePath) entry.getKey();

			final PreparedArchive pa = (PreparedArchive) entry.getValue();
			final FilePath prepared = pa.path;

			if (definitelyRemoved.contains(prepared)) {
				FileItem fi = toFileItem(original);
				fi.delete();
			}

			if (modifiedArchives.contains(prepared)) {
				final Set operations = pa.operations;
				final FilePath toZipDirectly;

				// A compound archive that was copied is repacked next to the prepared file under a
				// unique name, which the copy task below then puts onto the original; one unpacked
				// in place is repacked straight onto the original.
				if (operations.contains(PreparedArchive.Operation.UNPACK_COMPOUND)) {
					if (operations.contains(PreparedArchive.Operation.COPY)) {
						FilePath parent = prepared.getParent();
						FileItem parentItem = toFileItem(parent);
						String zipName = uniqueName(original.getName(), parentItem,
								null, false);
						toZipDirectly = parent.appendPath(zipName);
					} else {
						toZipDirectly = original;
					}

					// The archive type comes from the original's file name extension.
					SimpleArchiveType type = SimpleArchiveType.fromExtension(original.getName());
					b.withFollowUpTask(new ArchiveCreationTask(fragment, true, type,
							Arrays.asList(new FilePath[] {prepared}), toZipDirectly.toUri(), true, packingParameters));
				} else {
					// Without repacking, the prepared file itself is what gets copied back.
					toZipDirectly = prepared;
				}

				if (operations.contains(PreparedArchive.Operation.COPY)) {
					b.withFollowUpTask(new Task(fragment) {
						@Override
						TaskResult perform() throws TaskExecutionException {
							NativeFile preparedNative = toFileItem(toZipDirectly).getNativeFile();
							if (preparedNative == null) {
								throw new TaskExecutionException(R.string.exception_preparation_native,
										new Object[] {toZipDirectly.getName()});
							}
							setIndeterminateProgress(R.string.progress_copying_status);
							preparedNative.copy(original.getFile());

							return new TaskResult.Builder().withAdded(Arrays.asList(new FilePath[] {original})).build();
						}
					});
				}

				// Added last, so the refreshed record holds the original's modification time after
				// the repack and copy tasks ahead of it, keeping the same prepared path and
				// operations.
				b.withFollowUpTask(new Task(fragment) {
					@Override
					TaskResult perform() {
						long postcopyReadTime = toFileItem(original).getModifiedTime();
						PreparedArchive updatedArchive =
								new PreparedArchive(prepared, operations, postcopyReadTime);
						fragment.putPreparedArchive(original, updatedArchive);
						return TaskResult.EMPTY;
					}
				});
			}
		}

		return b.build();
	}

	/**
	 * Gathers the archive file of every ArchiveItemPath among the added, changed and removed
	 * items; null lists are skipped.
	 */
	private static Set collectAffectedPaths(TaskResult result) {
		HashSet whitelist = new HashSet();
		addItemPaths(result.getAdded(), whitelist);
		addItemPaths(result.getChanged(), whitelist);
		addItemPaths(result.getRemoved(), whitelist);
		return whitelist;
	}

	private static void addItemPaths(List items, Set whitelist) {
		if (items != null) {
			for (Iterator i = items.iterator(); i.hasNext(); ) {
				ItemPath item = (ItemPath) i.next();
				if (item instanceof ArchiveItemPath) {
					ArchiveItemPath aip = (ArchiveItemPath) item;
					whitelist.add(aip.getFile());
				}
			}
		}
	}
}
