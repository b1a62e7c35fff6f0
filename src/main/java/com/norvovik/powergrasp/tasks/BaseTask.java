package com.norvovik.powergrasp.tasks;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.norvovik.archivetools.ArchiveFile.PackingCallback;
import com.norvovik.archivetools.ArchiveFile;
import com.norvovik.archivetools.ArchiveItem;
import com.norvovik.archivetools.ArchiveOperationException;
import com.norvovik.archivetools.ItemActionType;
import com.norvovik.powergrasp.ArchiveType;
import com.norvovik.powergrasp.ArchivedFileInfo;
import com.norvovik.powergrasp.DialogItemError$Action;
import com.norvovik.powergrasp.DialogItemError$ActionListener;
import com.norvovik.powergrasp.DialogItemError;
import com.norvovik.powergrasp.DialogProgress$State;
import com.norvovik.powergrasp.DialogProgress;
import com.norvovik.powergrasp.DirectoryViewElements;
import com.norvovik.powergrasp.ExceptionReporter;
import com.norvovik.powergrasp.FileInfo;
import com.norvovik.powergrasp.FileNameUtils;
import com.norvovik.powergrasp.ItemInfo;
import com.norvovik.powergrasp.R;
import com.norvovik.powergrasp.SettingsActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Base class for tasks.
 */
/* package */abstract class BaseTask implements DialogItemError$ActionListener, Runnable {

	/* package */static final Map<ItemActionType, Integer> actionIcons;

	static {
		// Only ADD, ADD_NO_COMPRESSION and COPY have entries, so a lookup for any other action
		// type returns null.
		actionIcons = new EnumMap<ItemActionType, Integer>(ItemActionType.class);
		actionIcons.put(ItemActionType.ADD, 2131230836);
		actionIcons.put(ItemActionType.ADD_NO_COMPRESSION, 2131230837);
		actionIcons.put(ItemActionType.COPY, 2131230838);
	}

	/**
	 * Returns the item from the list with the specified name or {@code null} if not found. The list
	 * must not contain {@code null} values
	 *
	 * @param items list to be searched
	 * @param name name of the item to be found
	 * @return found item or {@code null}
	 */
	/* package */static ItemInfo findItemByName(List<? extends ItemInfo> items, String name) {
		// The first match wins and the comparison is case-sensitive; a null element in the list
		// throws NullPointerException.
		for (ItemInfo item : items) {
			if (item.getName().equals(name)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Builds and returns a map from items (including the contents of directories) to their
	 * destinations.
	 *
	 * @param items source items
	 * @param path base destination path
	 * @param uniqueNames {@code true} if the names of the top-level directories in the sub-paths
	 *            get an increasing number appended, or {@code false} if names are kept
	 * @return map from items to their destinations
	 */
	/* package */static LinkedHashMap<ItemInfo, String> buildItemDestinations(
					List<? extends ItemInfo> items,
					String path,
					boolean uniqueNames) {

		// Insertion order keeps each directory ahead of its contents, which addItemsToArchive
		// relies on to skip the children of a failed directory. A repeated item keeps its first
		// position but takes the later path.
		LinkedHashMap<ItemInfo, String> itemData =
										new LinkedHashMap<ItemInfo, String>(items.size());
		List<String> names = new ArrayList<String>();

		for (ItemInfo item : items) {
			// Top-level items map to the base path itself; only directory contents get a deeper
			// path.
			itemData.put(item, path);

			if (item.isDirectory()) {
				List<? extends ItemInfo> subItems = item.getChildren();
				if (subItems != null) {

					// make sure names are not duplicated, by adding increasing pattern after name
					String name;
					if (uniqueNames) {
						// Numbering starts at 2 and goes up until getNumberedName gives a name
						// that matches none of the directory's children.
						for (int count = 2;; count++) {
							name = FileNameUtils.getNumberedName(item.getName(), count);
							if ((findItemByName(subItems, name) == null) && !names.contains(name)) {
								break;
							}
						}
					} else {
						name = item.getName();
					}

					// File-system items use the platform separator and archive items always use
					// "/". For example, path "out" and name "docs" give "out/docs".
					String subPath =
									path + (item instanceof FileInfo ? File.separator : "/") + name;
					// Recursion passes false, so only top-level directory names are numbered.
					itemData.putAll(buildItemDestinations(subItems, subPath, false));
				}
			}
		}

		return itemData;
	}

	/* package */final TaskFragment fragment;

	/**
	 * A single runnable is reused for every update, and it reads the shared progress fields under
	 * the task's lock.
	 */
	private final Runnable uiUpdater = new ProgressUpdater(this);

	/* package */DialogProgress$State progressState;

	/* package */int messageId;

	/* package */boolean progressPending = true;

	private long lastUpdateTime = 0;

	/**
	 * It starts with zero permits, so showDialogAndWait blocks until onActionChosen releases one.
	 */
	private final Semaphore actionSemaphore = new Semaphore(0);

	/**
	 * Both maps are keyed by dialog tag and guarded by the fragment's monitor.
	 */
	private final Map<String, DialogItemError$Action> actionResults =
					new HashMap<String, DialogItemError$Action>();

	private final Map<String, Boolean> actionRemembered = new HashMap<String, Boolean>();

	/**
	 * Creates a new task with the specified fragment.
	 *
	 * @param fragment the fragment
	 * @throws NullPointerException if {@code fragment} is {@code null}
	 */
	/* package */BaseTask(TaskFragment fragment) {
		if (fragment == null) {
			throw new NullPointerException("Task fragment can't be null");
		}
		this.fragment = fragment;
	}

	/**
	 * Executes the task. In case of errors throws {@link TaskExecutionException}.
	 */
	/* package */abstract void execute() throws TaskExecutionException;

	/* package */void setProgressMessage(int messageId) {
		// Title id 0 means the dialog is shown without a title, and max 0 is passed as the
		// maximum.
		setProgress(0, null, messageId, 0);
	}

	/* package */void setProgressText(int messageId, String text) {
		setProgressDetail(messageId, text, 0);
	}

	/**
	 * An interrupted task leaves the dialog unchanged. Non-null messageText takes priority over
	 * messageId2 as the body text, and setting progressPending makes the UI runnable rebuild the
	 * dialog with the new maximum.
	 */
	private void setProgress(int messageId, String messageText, int messageId2, int maxValue) {
		if (Thread.currentThread().isInterrupted()) {
			return;
		}

		this.messageId = messageId;

		synchronized (this) {
			progressState = new DialogProgress$State(maxValue);
			progressPending = true;
			if (messageText != null) {
				progressState.setText(messageText);
			} else {
				progressState.setTextId(messageId2);
			}
		}

		// This update is not throttled, so a new dialog is always scheduled.
		requestUiUpdate(false);
	}

	/**
	 * Shows a "Toast" message with the specified message ID.
	 *
	 * @param messageId message ID
	 */
	/* package */void showToast(final int messageId) {
		fragment.runOnUiThread(new MessageToast(this, messageId));
	}

	/* package */void showToastMessage(final int messageId, final Object... args) {
		fragment.runOnUiThread(new FormattedMessageToast(this, messageId, args));
	}

	/* package */void updateProgress(long value, String text) {
		updateProgressState(value, text, true);
	}

	/* package */void updateProgressWithMessage(
					long value,
					boolean inMegabytes,
					int messageId,
					String... args) {

		String text = getFormattedString(messageId, (Object[]) args);
		updateProgressState(value, text, inMegabytes);
	}

	/* package */void updateProgressState(long value, String text, boolean inMegabytes) {
		if (Thread.currentThread().isInterrupted()) {
			return;
		}

		synchronized (this) {
			// progressState must already have been set by setProgress; it starts out null.
			progressState.setText(text);
			progressState.setProgress(value, inMegabytes);
		}

		requestUiUpdate(false);
	}

	/* package */void setProgressValue(long value) {
		if (Thread.currentThread().isInterrupted()) {
			return;
		}

		synchronized (this) {
			progressState.setValue(value);
		}

		// Byte counts arrive often, so these updates are throttled.
		requestUiUpdate(true);
	}

	/**
	 * Sets the progress dialog title, the detail text and the progress max value.
	 *
	 * @param messageId ID of the title string
	 * @param path text to be shown in a detail view
	 * @param sizeBytes progress maximum
	 */
	/* package */void setProgressDetail(int messageId, String path, int sizeBytes) {
		setProgress(messageId, path, 0, sizeBytes);
	}

	/**
	 * Resets the progress dialog to default state.
	 */
	/* package */void showDefaultProgress() {
		updateProgressWithMessage(0, true, R.string.progress_working);
	}

	/* package */void closeFragment() {
		fragment.close();
	}

	/* package */void writeArchive(ArchiveFile archive) throws TaskExecutionException {
		writeArchiveTo(archive, null);
	}

	/* package */void writeArchiveTo(ArchiveFile archive, File moveTo) throws TaskExecutionException {
		setProgressDetail(R.string.progress_saving_archive, null, archive.getTotalSize());

		try {
			archive.save(moveTo, new ProgressPackingCallback(this));
			// if successful, return default progress and continue
			showDefaultProgress();
		} catch (IOException e) {
			// The error names the destination file when moving, and the archive's own file
			// otherwise.
			throw new TaskExecutionException(R.string.error_saving_archive,
							(moveTo == null ? archive.getFile() : moveTo).getName(), e);
		}
	}

	/* package */boolean deleteRecursively(File file, boolean keepNonempty, boolean withProgress) {
		// An interrupt counts as success, so a cancelled delete is not reported as a failure.
		if (Thread.currentThread().isInterrupted()) {
			return true;
		}

		if (withProgress) {
			updateProgress(0, file.getName());
		}

		boolean success = true;
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				// With keepNonempty, a non-empty directory is kept with all its contents and true
				// is returned.
				if ((files.length > 0) && keepNonempty) {
					// directory not empty and not deleting non-empty, return
					return success;
				}
				for (File subFile : files) {
					if (Thread.currentThread().isInterrupted()) {
						// return true, as deletion wasn't unsuccessful
						return success;
					}
					// The first failure stops the walk, and siblings already deleted stay deleted.
					if (!deleteRecursively(subFile, keepNonempty, withProgress)) {
						return false;
					}
				}
			}
			// A directory is deleted after its contents. A path that doesn't exist counts as
			// success.
			success = file.delete();
		}

		return success;
	}

	/* package */ArchiveFile openArchive(File archiveFile, int openArchiveId)
					throws TaskExecutionException {

		setProgressText(openArchiveId, archiveFile.getName());
		try {
			return ArchiveType.open(archiveFile);
		} catch (IOException e) {
			throw new TaskExecutionException(R.string.error_opening_archive,
							archiveFile.getName(), e);
		}
	}

	/* package */List<String> addItemsToArchive(
					Map<ItemInfo, String> itemData,
					ArchiveItemAddingTask archiver) {

		// Returns null on interrupt or cancel, and otherwise the addItem results in map order.
		List<String> addedFiles = new ArrayList<String>(itemData.size());
		ItemInfo previousItem = null;

		for (Iterator<Map.Entry<ItemInfo, String>> iterator = itemData.entrySet().iterator(); iterator
						.hasNext();) {

			if (Thread.currentThread().isInterrupted()) {
				return null;
			}

			Map.Entry<ItemInfo, String> entry = iterator.next();
			ItemInfo item = entry.getKey();

			// if item lies inside the directory that failed before, remove item from map and
			// go to next item
			if (removeDuplicate(previousItem, item, iterator)) {
				continue;
			}

			try {
				addedFiles.add(archiver.addItem(item, entry.getValue()));
				// Once an item succeeds, the following items are no longer checked against the
				// failed directory.
				previousItem = null;
			} catch (ArchiveOperationException e) {
				DialogCreator errorDialog =
								new AddingErrorDialogCreator(this, "AddingItemToArchiveFragment", e, item);

				DialogItemError$Action result = showDialogAndWait(errorDialog);

				// Any action other than CANCEL skips the item and continues.
				if (result == DialogItemError$Action.CANCEL) {
					fragment.close();
					return null;
				} else {
					// remove item which couldn't be added from map
					// so it isn't processed again
					iterator.remove();
					// contents of a directory that failed are skipped, so it becomes the
					// previous item
					previousItem = item.isDirectory() ? item : null;
				}
			} // catch
		}

		return addedFiles;
	}

	/**
	 * Removes the current entry using {@code iterator} and returns {@code true} if {@code item}
	 * lies inside {@code previousItem} or if the check fails. If {@code previousItem} is
	 * {@code null} or {@code item} doesn't lie inside it, {@code false} is returned.
	 *
	 * @param previousItem directory that failed before, or {@code null}
	 * @param item current item
	 * @param iterator iterator to remove item if it is skipped
	 * @return {@code true} if item was removed, {@code false} otherwise
	 */
	/* package */boolean removeDuplicate(ItemInfo previousItem, ItemInfo item,
					Iterator<Map.Entry<ItemInfo, String>> iterator) {
		if (previousItem == null) {
			return false;
		} else {

			boolean duplicate = false;

			// Both items are cast to the same kind as previousItem. An IOException during the
			// comparison also skips the item.
			if (previousItem instanceof FileInfo) {
				try {
					duplicate = ((FileInfo) previousItem).isParentOf((FileInfo) item);
				} catch (IOException e) {
					// error while comparing, remove and continue
					iterator.remove();
					return true;
				}
			} else {
				duplicate =
								((ArchivedFileInfo) previousItem)
												.isParentOf((ArchivedFileInfo) item);
			}

			if (duplicate) {
				// item lies inside the failed directory, it is disregarded from further processing
				iterator.remove();
				return true;
			}

			return false;
		}
	}

	/**
	 * Shows a dialog created by {@code DialogCreator} and blocks until user chooses an action.
	 *
	 * @param dialogCreator dialog creator
	 * @return chosen action
	 */
	/* package */DialogItemError$Action showDialogAndWait(final DialogCreator dialogCreator) {
		// A remembered choice is returned without showing a dialog. The lock is shared with
		// onActionChosen.
		synchronized (fragment) {
			if (actionRemembered.containsKey(dialogCreator.getTag())
							&& actionRemembered.get(dialogCreator.getTag())) {
				// a remembered action is used without showing the dialog
				return actionResults.get(dialogCreator.getTag());
			}
		}

		// show a dialog for this task
		fragment.runOnUiThread(new DialogShower(this, dialogCreator));

		// block until user chooses an action or thread is interrupted
		try {
			actionSemaphore.acquire();
		} catch (InterruptedException e) {
			// Releasing leaves a permit available, so a late onActionChosen is ignored.
			actionSemaphore.release();
			// dismiss dialog if showing
			fragment.runOnUiThread(new DialogDismisser(this, dialogCreator));
			// restore the interrupted status
			Thread.currentThread().interrupt();
		}

		synchronized (fragment) {
			// With no recorded result for the tag, for example after an interrupt, CANCEL is
			// returned.
			return actionResults.containsKey(dialogCreator.getTag()) ? actionResults
							.get(dialogCreator.getTag())
							: DialogItemError$Action.CANCEL;
		}
	}

	@Override
	public void onActionChosen(String tag, DialogItemError$Action action, boolean remember) {
		// A choice is ignored while a permit is still unconsumed, so only one answer is taken per
		// wait.
		if (actionSemaphore.availablePermits() <= 0) {
			synchronized (fragment) {
				actionResults.put(tag, action);
				actionRemembered.put(tag, remember);
			}

			// unblock task
			actionSemaphore.release();
		}
	}

	/* package */String getFormattedString(int messageId, Object... args) {
		return fragment.getString(messageId, args);
	}

	/* package */String getString(int messageId) {
		return fragment.getString(messageId);
	}

	/* package */Map<ItemInfo, String> getDirectoryElements(ItemInfo currentItem) {
		return DirectoryViewElements.create(getActivity(), currentItem);
	}

	/* package */FragmentActivity getActivity() {
		return fragment.getActivity();
	}

	/* package */FragmentManager getFragmentManager() {
		return fragment.getFragmentManager();
	}

	/* package */BaseTask getNextTask() {
		return null;
	}

	/* package */Object getResult() {
		return null;
	}

	private void requestUiUpdate(boolean throttled) {
		long currentTime = SystemClock.uptimeMillis();

		// throttled updates of the progress view happen at most every 1/30 s
		if ((!throttled) || ((currentTime - lastUpdateTime) >= (1000 / 30))) {
			fragment.runOnUiThread(uiUpdater);
			lastUpdateTime = currentTime;
		}
	}

	/**
	 * Executes the task, reports errors and notifies the fragment that the task has finished.
	 */
	@Override
	public void run() {
		boolean success = false;
		TaskExecutionException exception = null;

		try {
			execute();

			// an interrupted task is not successful
			success = !Thread.currentThread().isInterrupted();
		} catch (TaskExecutionException e) {
			exception = e;
		} catch (RuntimeException e) {
			// RuntimeException and OutOfMemoryError only produce a toast and are not rethrown, so
			// success stays false.
			showToast(R.string.error_general);
		} catch (OutOfMemoryError e) {
			showToast(R.string.error_sevenzip_memory_extraction);
		}

		// dismiss the progress dialog
		fragment.runOnUiThread(new ProgressDialogDismisser(this));

		if (exception != null) {
			// No error is shown for an interrupted task.
			if (!Thread.currentThread().isInterrupted()) {
				Throwable cause = exception.getCause();
				if (cause instanceof Exception) {
					// show toast for exception message
					Exception exceptionFinal = (Exception) cause;
					int messageId = exception.getMessageId();
					String message = exception.getFileName();
					fragment.runOnUiThread(new ErrorToast(this, message, messageId, exceptionFinal));
				} else if (cause instanceof OutOfMemoryError) {
					// show out of memory toast
					String message = exception.getFileName();
					fragment.runOnUiThread(new OutOfMemoryToast(this, message));
				} else {
					showToast(R.string.error_general);
				}
			}
		}

		// The next task is passed only on success.
		fragment.onTaskFinished(success, success ? getNextTask() : null);
	}

	/**
	 * Callback class that creates a dialog. Classes inheriting {@code DialogCreator} should hold
	 * references to all relevant state information and override {@link
	 * #createDialog()}.
	 */
	/* package */abstract static class DialogCreator
	{

		/* package */final BaseTask task;

		/**
		 * The tag names the dialog fragment and keys the stored and remembered actions, so
		 * creators sharing a tag share one remembered choice.
		 */
		private final String tag;

		/* package */DialogCreator(BaseTask task, String tag)
		{
			this.task = task;
			this.tag = tag;
		}

		/**
		 * Returns a dialog showing an action error.
		 * 
		 * @return action error dialog
		 */
		/* package */abstract DialogFragment createDialog();

		public String getTag() {
			return tag;
		}
	}

	/**
	 * Used by addItemsToArchive, which collects each returned string. Throwing
	 * ArchiveOperationException brings up the skip-or-cancel dialog for that item.
	 */
	interface ArchiveItemAddingTask
	{
		/**
		 * Adds item to the archive at the specified destination path.
		 * 
		 * @param item item
		 * @param destinationPath path in output archive
		 * @return result of adding the item
		 * @throws ArchiveOperationException if the item can't be added
		 */
		String addItem(ItemInfo item, String destinationPath) throws ArchiveOperationException;
	}

	static class ProgressUpdater implements Runnable
	{

		final BaseTask task;

		ProgressUpdater(BaseTask task)
		{
			this.task = task;
		}

		@Override
		public void run() {
			DialogProgress dialog = (DialogProgress) task.getFragmentManager()
							.findFragmentByTag("ProgressDialogFragment");

			// This runs on the UI thread. A pending change replaces the dialog with one using the new
			// maximum, and executePendingTransactions attaches it before setState. Message id 0 gives
			// no title.
			synchronized (task) {
				if (task.progressPending) {
					if (dialog != null) {
						dialog.dismiss();
					}

					String messageText =
									task.messageId == 0 ? null : task.getString(task.messageId);

					dialog = DialogProgress.newInstance(task.fragment, messageText,
									task.progressState.getMax());
					dialog.show(task.getFragmentManager(), "ProgressDialogFragment");
					task.getFragmentManager().executePendingTransactions();
					task.progressPending = false;
				}

				if (dialog != null) {
					dialog.setState(task.progressState);
				}

			} // synchronized
		}
	}

	static class DialogShower implements Runnable
	{

		final BaseTask			task;
		final DialogCreator dialogCreator;

		DialogShower(BaseTask task, DialogCreator dialogCreator)
		{
			this.task = task;
			this.dialogCreator = dialogCreator;
		}

		@Override
		public void run() {
			dialogCreator.createDialog().show(task.getFragmentManager(), dialogCreator.getTag());
			// Flushing the transaction makes the dialog findable by its tag right away.
			task.getFragmentManager().executePendingTransactions();
		}
	}

	static class DialogDismisser implements Runnable
	{

		final BaseTask			task;
		final DialogCreator dialogCreator;

		DialogDismisser(BaseTask task, DialogCreator dialogCreator)
		{
			this.task = task;
			this.dialogCreator = dialogCreator;
		}

		@Override
		public void run() {
			// The dialog may already be gone or not yet shown, so a null lookup is skipped.
			DialogFragment dialog = (DialogFragment) task.getFragmentManager()
							.findFragmentByTag(dialogCreator.getTag());
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

	static class MessageToast implements Runnable
	{

		final BaseTask			task;

		final int messageId;

		MessageToast(BaseTask task, int messageId)
		{
			this.task = task;
			this.messageId = messageId;
		}

		@Override
		public void run() {
			// Shows a short toast with the unformatted resource message.
			Toast.makeText(task.getActivity(), messageId, Toast.LENGTH_SHORT).show();
		}
	}

	static class FormattedMessageToast implements Runnable
	{

		final BaseTask			task;
		final int messageId;
		final Object[] args;

		FormattedMessageToast(BaseTask task, int messageId, Object[] args)
		{
			this.task = task;
			this.messageId = messageId;
			this.args = args;
		}

		@Override
		public void run() {
			// args fill the resource's format placeholders. The array is read later, on the UI thread.
			String message = task.getFormattedString(messageId, args);
			Toast.makeText(task.getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Error dialog for an item that couldn't be added to an archive, built from the captured exception
	 * and item.
	 */
	static class AddingErrorDialogCreator extends DialogCreator
	{

		final BaseTask task2;
		final ArchiveOperationException exception;
		final ItemInfo item;

		AddingErrorDialogCreator(BaseTask task, String tag,
						ArchiveOperationException exception, ItemInfo item)
		{
			super(task, tag);
			task2 = task;
			this.exception = exception;
			this.item = item;
		}

		@Override
		DialogFragment createDialog() {
			// The error text and the failing item's directory elements are computed when the dialog is
			// created, on the UI thread.
			String errorText = ExceptionReporter.getErrorText(task2.getActivity(),
							exception);
			return DialogItemError.newInstance(task2.fragment,
							R.string.error_adding_file, errorText,
							task2.getDirectoryElements(item));
		}
	}

	static class ProgressPackingCallback implements PackingCallback
	{

		final BaseTask			task;

		ProgressPackingCallback(BaseTask task)
		{
			this.task = task;
		}

		@Override
		public void onBytesProcessed(long bytesProcessed) {
			// Called often, and setProgressValue throttles the resulting UI updates to one per 33 ms.
			task.setProgressValue(bytesProcessed);
		}

		@Override
		public void onItemProcessed(ArchiveItem item,
						ItemActionType action, long bytesProcessed, boolean finished) {
			// The action's actionIcons entry is unboxed as the message id, so only actions that have
			// an entry may be reported.
			task.updateProgressWithMessage(bytesProcessed, !finished,
							BaseTask.actionIcons.get(action), item.getName());
		}
	}

	static class ProgressDialogDismisser implements Runnable
	{

		final BaseTask			task;

		ProgressDialogDismisser(BaseTask task)
		{
			this.task = task;
		}

		@Override
		public void run() {
			FragmentManager manager = task.getFragmentManager();
			// getFragmentManager can return null here, so both it and the dialog are checked before
			// dismissing.
			if (manager != null) {
				DialogProgress progressDialog = (DialogProgress) manager
								.findFragmentByTag("ProgressDialogFragment");
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	static class ErrorToast implements Runnable
	{

		final BaseTask			task;

		final String message;
		final int messageId;
		final Exception exception;

		ErrorToast(BaseTask task, String message, int messageId,
						Exception exception)
		{
			this.task = task;
			this.message = message;
			this.messageId = messageId;
			this.exception = exception;
		}

		@Override
		public void run() {
			StringBuilder textTemp = new StringBuilder();

			// Without a file name the message is used unformatted, otherwise the name fills its
			// placeholder. The exception's error text goes on a second line.
			textTemp.append(message == null ? task.getString(messageId)
							: task.getFormattedString(messageId, message));

			if (exception != null) {
				textTemp.append('\n');
				textTemp.append((ExceptionReporter.getErrorText(task.getActivity(), exception)));
			}

			Toast.makeText(task.getActivity(), textTemp,
							Toast.LENGTH_LONG).show();
		}
	}

	static class OutOfMemoryToast implements Runnable
	{

		final BaseTask			task;
		final String archivePath;

		OutOfMemoryToast(BaseTask task, String archivePath)
		{
			this.task = task;
			this.archivePath = archivePath;
		}

		@Override
		public void run() {
			boolean useSevenZip = SettingsActivity.getBooleanPreference(task.getActivity(),
							PreferenceManager.getDefaultSharedPreferences(task.getActivity()),
							R.string.pref_rarsup_key, R.string.pref_rarsup_default);

			// archivePath is the exception's file name. The junrar message appears only for a RAR file
			// with the rarsup preference off, and every other case gets the sevenzip message.
			boolean junrarUsed = ArchiveType.fromFileName(this.archivePath) == ArchiveType.RAR;

			int messageId = (useSevenZip || !junrarUsed)
							? R.string.error_sevenzip_memory_extraction
							: R.string.error_junrar_memory_extraction;

			Toast.makeText(task.getActivity(), messageId, Toast.LENGTH_LONG).show();
		}
	}
}
