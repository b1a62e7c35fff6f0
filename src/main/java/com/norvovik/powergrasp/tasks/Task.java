/*
 * Runs background jobs on files and archives. A subclass implements perform, and call or execute
 * runs it on a worker thread, then removes any pending dialog update and shuts down the scheduler.
 * The worker changes the shared progressState while holding the task's monitor. startUpdates then
 * starts a ticker that posts dialogUpdater through fragment.enqueue every 34 ms for as long as
 * updating stays true. Blocking dialogs are posted the same way, and the worker waits on a
 * zero-permit semaphore until onAction or onPasswordEntered releases it. Nested callback classes
 * route the archive library's packing, unpacking and stream events into these progress and dialog
 * helpers.
 */
package com.norvovik.powergrasp.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.norvovik.archivetools.ArchiveFile;
import com.norvovik.archivetools.ArchiveFile.PackingCallback;
import com.norvovik.archivetools.ArchiveFile.PackingCallbackProvider;
import com.norvovik.archivetools.ArchiveFile.PackingOperation;
import com.norvovik.archivetools.ArchiveFile.PasswordCallback;
import com.norvovik.archivetools.ArchiveFile.StreamOperationsCallback;
import com.norvovik.archivetools.ArchiveFile.UnpackingCallback;
import com.norvovik.archivetools.ArchiveFile.UnpackingCallbackProvider;
import com.norvovik.archivetools.ArchiveItem;
import com.norvovik.archivetools.ArchiveOperationException;
import com.norvovik.archivetools.ItemHeader;
import com.norvovik.archivetools.PackingParameters;
import com.norvovik.archivetools.PackingParameters.Builder;
import com.norvovik.powergrasp.DialogItemError;
import com.norvovik.powergrasp.DialogPassword;
import com.norvovik.powergrasp.DialogPassword.PasswordListener;
import com.norvovik.powergrasp.DialogProgress;
import com.norvovik.powergrasp.DialogRemountConfirmation;
import com.norvovik.powergrasp.DirectoryViewElements;
import com.norvovik.powergrasp.ExceptionReporter;
import com.norvovik.powergrasp.FileNameUtils;
import com.norvovik.powergrasp.R;
import com.norvovik.powergrasp.SimpleArchiveType;
import com.norvovik.powergrasp.file.ArchiveItemPath;
import com.norvovik.powergrasp.file.ArchiveItemSnapshot;
import com.norvovik.powergrasp.file.FilePath;
import com.norvovik.powergrasp.file.ItemInfo;
import com.norvovik.powergrasp.nativeio.Mount;
import com.norvovik.powergrasp.nativeio.Mount.ConfirmationListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Suppresses the lint hint for HashMaps with Integer keys, such as resourceMap.
 */
@SuppressLint("UseSparseArrays")
abstract class Task implements PasswordListener, ActionListener, ArchiveUser, Callable<TaskResult> {

	/**
	 * Default noDecision for dialogs whose unanswered or dismissible outcome should stop the work.
	 */
	static final Action cancelAction = Action.CANCEL;
	static final Action positiveAction = Action.POSITIVE;

	/**
	 * Gives each of the four packing operations the resource id that onItemPacked formats with the
	 * packed item's name to label a sub-progress row.
	 */
	static final Map<PackingOperation, Integer> operationLabels =
	        new EnumMap<PackingOperation, Integer>(PackingOperation.class);

	static {
		operationLabels.put(PackingOperation.ADD, 2131689777);
		operationLabels.put(PackingOperation.ADD_NO_COMPRESSION, 2131689778);
		operationLabels.put(PackingOperation.COPY, 2131689774);
		operationLabels.put(PackingOperation.COPY_FROM_TEMP_FILE, 2131689775);
	}

	/**
	 * Button id to value mapping, handed unchanged to the checksum-failure dialog.
	 */
	static final Map<Integer, Integer> resourceMap = new HashMap<Integer, Integer>(2);
	static {
		resourceMap.put(R.id.button_1, 2131689608);
		resourceMap.put(R.id.button_2, 2131689609);
	}

	/**
	 * When true, showDialog shows nothing and returns its noDecision argument; the flag is also
	 * passed into the TaskExecutionExceptions created on cancel.
	 */
	final boolean dismissible;
	final TaskFragment fragment;

	/**
	 * Tasks are not dismissible unless the two-argument constructor says so.
	 */
	Task(TaskFragment fragment) {
		this(fragment, false);
	}

	Task(TaskFragment fragment, boolean dismissible) {
		if (fragment == null) {
			throw new NullPointerException("Task fragment can't be null");
		}

		this.fragment = fragment;
		this.dismissible = dismissible;
	}

	@Override
	public TaskResult call() throws TaskExecutionException {
		return execute();
	}

	abstract TaskResult perform() throws TaskExecutionException;

	/**
	 * Fair and starting with zero permits, so waitForDialog blocks until onAction or
	 * onPasswordEntered releases it. One semaphore serves both action dialogs and password
	 * dialogs.
	 */
	private final Semaphore passwordSemaphore = new Semaphore(0, true);
	/**
	 * Both maps are keyed by dialog tag and guarded by the fragment's monitor. A true flag makes
	 * later showDialog calls with that tag reuse the stored action without asking again.
	 */
	private final Map<String, Action> dialogActions = new HashMap<String, Action>();
	private final Map<String, Boolean> dialogFlags = new HashMap<String, Boolean>();

	/**
	 * Runs only updateTicker. execute shuts it down, so the ticker cannot be scheduled again after
	 * the task finishes.
	 */
	private final ScheduledExecutorService scheduler =
	        Executors.newSingleThreadScheduledExecutor();
	/**
	 * Null whenever no ticker is scheduled; read and written only under the task's monitor.
	 */
	Future<?> updateFuture = null;

	/**
	 * These progress fields are guarded by the task's monitor and read by dialogUpdater when it
	 * builds or refreshes the dialog.
	 */
	boolean determinate;
	boolean updating = false;
	int titleId;
	DialogProgress.State progressState;

	/**
	 * dialogUpdater sets updating back to false after each refresh. The ticker therefore keeps
	 * posting only while new changes keep arriving. Example: a change at time 0 posts an update at
	 * once; if nothing changes before the tick at 34 ms, that tick finds updating false and
	 * cancels itself.
	 */
	private final Runnable updateTicker = new Runnable() {

		@Override
		public void run() {
			synchronized (Task.this) {
				if (!updating) {
					updateFuture.cancel(false);
					updateFuture = null;
				} else {
					fragment.enqueue(dialogUpdater);
				}
			}
		}

	};

	/**
	 * Calling this again while the ticker runs only sets the flag again, so bursts of progress
	 * changes share one fixed-rate ticker.
	 */
	private synchronized void startUpdates() {
		// set the updating flag while we repeatedly update the dialog
		updating = true;
		// start the update ticker if needed
		if (updateFuture == null) {
			updateFuture = scheduler.scheduleWithFixedDelay(updateTicker, 0, 34,
			        TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Used when the dialog's kind or size changes: the ticker is cancelled and one update is
	 * posted directly, which rebuilds the dialog because dialogNeedsShow is set.
	 */
	private synchronized void refreshDialog() {
		stopUpdates();
		fragment.enqueue(dialogUpdater);
	}

	private synchronized void stopUpdates() {
		if (updateFuture != null) {
			updateFuture.cancel(false);
			updateFuture = null;
		}

		// required so that the update ticker's next run will terminate the ticker
		updating = false;
	}

	/**
	 * Starts true so the first update creates the dialog; each set*Progress call sets it again so
	 * the dialog is rebuilt for the new shape.
	 */
	boolean dialogNeedsShow = true;

	/**
	 * Runs on whatever thread fragment.enqueue uses. It looks up the current dialog by tag,
	 * rebuilds it if needed, and copies progressState into it.
	 */
	final Runnable dialogUpdater = new Runnable() {

		@Override
		public void run() {
			DialogProgress progress = (DialogProgress) getFragmentManager().findFragmentByTag(
			        "ProgressDialogFragment");

			synchronized (Task.this) {
				if (dialogNeedsShow) {
					// replace any existing progress dialog
					if (progress != null) {
						progress.dismiss();
					}
					// A titleId of 0 means no dialog title; the one-argument
					// setIndeterminateProgress relies on this and puts its text into the progress
					// state instead.
					String title = titleId == 0 ? null : getString(titleId);
					progress = determinate ?
					        DialogProgress.newDeterminate(fragment, title,
					                progressState.getMax(), progressState.getSubProgressCount()) :
					        DialogProgress.newIndeterminate(fragment, title);
					progress.show(getFragmentManager(), "ProgressDialogFragment");
					// Forces the show transaction to run now, so later lookups by
					// "ProgressDialogFragment" find this new dialog.
					getFragmentManager().executePendingTransactions();
					dialogNeedsShow = false;
				}

				if (progress != null) {
					progress.update(progressState);
				}

				updating = false;
			}
		}

	};

	/**
	 * max is the number of main steps and stepCount the number of sub-progress rows. For example,
	 * the packing provider passes totalCount and itemCount and then creates itemCount callbacks,
	 * one per row index. Nothing happens once the thread is interrupted.
	 */
	void setDeterminateProgress(int titleId, int max, int stepCount) {
		if (Thread.currentThread().isInterrupted()) {
			return;
		}

		synchronized (this) {
			this.titleId = titleId;
			determinate = true;
			progressState = DialogProgress.State.determinate(max, stepCount);
			dialogNeedsShow = true;
		}

		refreshDialog();
	}

	/**
	 * Replaces the state with an indeterminate one whose text is title, and forces the dialog to
	 * be rebuilt.
	 */
	void setIndeterminateProgress(int titleId, String title) {
		if (Thread.currentThread().isInterrupted()) {
			return;
		}

		synchronized (this) {
			this.titleId = titleId;
			determinate = false;
			progressState = DialogProgress.State.indeterminate(title);
			dialogNeedsShow = true;
		}

		refreshDialog();
	}

	/**
	 * Resolves titleId to text and shows it as the progress text, with no dialog title.
	 */
	void setIndeterminateProgress(int titleId) {
		setIndeterminateProgress(0, getString(titleId));
	}

	/**
	 * Stops the ticker first so no queued tick can show the dialog again after the dismissal runs.
	 */
	synchronized void dismissProgress() {
		stopUpdates();

		fragment.enqueue(new Runnable() {

			@Override
			public void run() {
				FragmentManager fm = getFragmentManager();
				// The fragment manager can be null here, and then there is nothing to dismiss.
				if (fm != null) {
					DialogProgress progress =
					        (DialogProgress) fm
					                .findFragmentByTag("ProgressDialogFragment");
					if (progress != null) {
						progress.dismiss();
					}
				}
			}

		});
	}

	/**
	 * Formats the message from a resource id and its arguments, then behaves like setSubProgress.
	 */
	void setSubProgressWithMessage(final int subProgressIndex, long max,
	        boolean increment, int messageId, Object... messageFormatArgs) {
		setSubProgress(subProgressIndex, max, getString(messageId, messageFormatArgs), increment);
	}

	/**
	 * With increment set, the main progress advances one step before the row gets its new label
	 * and secondary maximum. Changes are made under the monitor, and the dialog catches up on the
	 * next tick.
	 */
	void setSubProgress(final int subProgressIndex, long max, String message,
	        boolean increment) {
		if (Thread.currentThread().isInterrupted()) {
			return;
		}

		synchronized (this) {
			if (increment) {
				progressState.increment();
			}
			progressState.getSubProgress(subProgressIndex).setLabel(message);
			progressState.getSubProgress(subProgressIndex).setSecondaryMax(max);
		}
		startUpdates();
	}

	void setSubProgress(final int subProgressIndex, long max, String message) {
		setSubProgress(subProgressIndex, max, message, true);
	}

	/**
	 * Advances the main progress by one step and shows stepTitle as its title; deleteItems calls
	 * this once per item.
	 */
	void startStep(String stepTitle) {
		if (Thread.currentThread().isInterrupted()) {
			return;
		}

		synchronized (this) {
			progressState.increment();
			progressState.setTitle(stepTitle);
		}
		startUpdates();
	}

	/**
	 * Stores value as the row's secondary maximum; onSize uses it to set a stream's total size.
	 */
	void setSubProgressValue(final int subProgressIndex, long value) {
		synchronized (this) {
			progressState.getSubProgress(subProgressIndex).setSecondaryMax(value);
		}
		startUpdates();
	}

	/**
	 * Adds delta bytes to the row's secondary progress; called for each transfer chunk that the
	 * packing, unpacking and stream callbacks report.
	 */
	void advanceSubProgress(final int subProgressIndex, long delta) {
		progressState.getSubProgress(subProgressIndex).advanceSecondary(delta);
		startUpdates();
	}

	/**
	 * Saves the row's state, then shows the resource text with count in place of its label;
	 * startSubProgress later restores the saved state.
	 */
	void setSubProgressText(final int subProgressIndex, int id, int count) {
		final String text = getContext().getString(id);
		synchronized (this) {
			progressState.getSubProgress(subProgressIndex).saveState();
			progressState.getSubProgress(subProgressIndex).setLabel(null);
			progressState.getSubProgress(subProgressIndex).setTertiary(text, count);
		}
		startUpdates();
	}

	/**
	 * Advances the row's tertiary state; onSize calls it just before setting the new size.
	 */
	void resetSubProgress(final int subProgressIndex) {
		synchronized (this) {
			progressState.getSubProgress(subProgressIndex).advanceTertiary();
		}
		startUpdates();
	}

	/**
	 * Undoes setSubProgressText: restores the saved row state and clears the tertiary text.
	 */
	void startSubProgress(final int subProgressIndex) {
		synchronized (this) {
			progressState.getSubProgress(subProgressIndex).restoreState();
			progressState.getSubProgress(subProgressIndex).setTertiary(null, 0);
		}
		startUpdates();
	}

	/**
	 * If the tag's decision was remembered, that action is returned without a dialog. Otherwise
	 * the dialog is posted and the worker blocks until a listener call releases the semaphore.
	 * Example: the user skips a failed item and ticks remember; every later failure under
	 * "AddingItemToArchiveFragment" then returns that action immediately.
	 */
	Action showDialog(final DialogCreator creator, Action noDecision) {
		Action action = noDecision;

		if (!dismissible) {
			boolean already;
			// lock to suppress any changes to flags and actions while we check them
			synchronized (fragment) {
				already =
				        dialogFlags.containsKey(creator.getTag())
				                && dialogFlags.get(creator.getTag()).booleanValue();
				if (already) {
					action = dialogActions.get(creator.getTag());
				}
			}
			if (!already) {
				fragment.enqueue(new Runnable() {

					@Override
					public void run() {
						DialogFragment dialog = creator.createDialog();
						dialog.show(getFragmentManager(), creator.getTag());
						getFragmentManager().executePendingTransactions();
					}

				});
				String tag = creator.getTag();
				waitForDialog(tag);
				// lock while examining flags and actions
				synchronized (fragment) {
					if (dialogActions.containsKey(tag)) {
						action = dialogActions.get(tag);
					} else {
						// No action was recorded, for example because the wait was interrupted, so
						// the caller treats it as cancel.
						action = Action.CANCEL;
					}
				}
			}
		}

		return action;
	}

	/**
	 * Records the action before releasing, so the woken worker reads it. The permit check means a
	 * second call made before the worker wakes adds no extra permit, so the next wait still
	 * blocks.
	 */
	@Override
	public void onAction(String tag, Action action, boolean rememberDecision) {
		if (passwordSemaphore.availablePermits() <= 0) {
			// lock to ensure consistency of flags and actions
			synchronized (fragment) {
				dialogActions.put(tag, action);
				dialogFlags.put(tag, rememberDecision);
			}
			passwordSemaphore.release();
		}
	}

	/**
	 * With no headers the dialog asks for the archive's password. With one header it describes
	 * that item. With several it shows a solid-block dialog with the item count. It then blocks
	 * until the user answers.
	 */
	private void showPasswordDialog(final FilePath path, final List<ItemHeader> headers,
	        final boolean incorrect) {
		fragment.enqueue(new Runnable() {

			@Override
			public void run() {
				final DialogPassword dialog;
				if (headers == null) {
					dialog = DialogPassword.newInstance(fragment, path);
				} else if (headers.size() == 1) {
					ItemHeader header = headers.get(0);
					Map<String, Object> args = describeItem(ArchiveItemSnapshot
					        .fromFilePath(path, header));
					dialog = DialogPassword.newInstanceWithMappings(fragment, path, args,
					        incorrect, fragment.isArchiveReadOnly(path));
				} else {
					dialog = DialogPassword.newInstanceForSolidBlock(fragment, path,
					        headers.size(), incorrect, fragment.isArchiveReadOnly(path));
				}

				dialog.show(getFragmentManager(), "PasswordFragment");
				getFragmentManager().executePendingTransactions();
			}

		});
		waitForDialog("PasswordFragment");
	}

	/**
	 * InterruptedException clears the interrupt flag, so it is set again here and later
	 * isInterrupted checks stop the task. The posted dialog is dismissed by its tag, and a permit
	 * is released.
	 */
	private void waitForDialog(final String tag) {
		try {
			passwordSemaphore.acquire();
		} catch (InterruptedException exception) {
			passwordSemaphore.release();

			fragment.enqueue(new Runnable() {

				@Override
				public void run() {
					DialogFragment dialog =
					        (DialogFragment) getFragmentManager().findFragmentByTag(tag);
					if (dialog != null) {
						dialog.dismiss();
					}
				}

			});

			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The password is stored before the release, so the woken worker reads it from the fragment
	 * right after acquire returns.
	 */
	@Override
	public void onPasswordEntered(FilePath path, char[] password, boolean rememberPassword) {
		// store the entered archive password
		fragment.setArchivePassword(path, password, rememberPassword);
		passwordSemaphore.release();
	}

	Map<String, Object> describeItem(ItemInfo item) {
		return DirectoryViewElements.describeItemWithUnits(getContext(), item, true);
	}

	String getString(int resId, Object... formatArgs) {
		return getContext().getString(resId, formatArgs);
	}

	String getString(int resId) {
		return getContext().getString(resId);
	}

	/**
	 * The tag is both the fragment tag used to show the dialog and the key for remembered
	 * decisions. createDialog runs inside the posted runnable, not on the worker.
	 */
	abstract static class DialogCreator {

		final Task owner;

		private final String tag;

		DialogCreator(Task owner, String tag) {
			this.owner = owner;
			this.tag = tag;
		}

		public String getTag() {
			return tag;
		}

		abstract DialogFragment createDialog();

	}

	FragmentManager getFragmentManager() {
		return fragment.getFragmentManager();
	}

	final Context getContext() {
		return fragment.getAppContext();
	}

	/**
	 * Shows the file name as indeterminate progress while opening. Returns null if the thread was
	 * interrupted. Otherwise a null result from the opener or an IOException becomes a
	 * TaskExecutionException naming the file.
	 */
	ArchiveFile openArchive(final FilePath path, int messageId)
	        throws TaskExecutionException {
		ArchiveFile archive = null;

		setIndeterminateProgress(messageId, path.getName());
		try {
			ArchiveFile opened = SimpleArchiveType.openArchive(path, new PasswordCallback() {

				@Override
				public char[] requestPassword(List<ItemHeader> item) {
					// A saved password is used without asking; otherwise the user is prompted and
					// the fragment is read again, which may still give null.
					char[] password = fragment.getArchivePassword(path);
					if (password == null) {
						showPasswordDialog(path, null, false);
						password = fragment.getArchivePassword(path);
					}
					return password;
				}

			});
			if (!Thread.currentThread().isInterrupted()) {
				if (opened == null) {
					throw new TaskExecutionException(2131689747, path.getName(), null);
				}
				archive = opened;
			}
		} catch (IOException e) {
			throw new TaskExecutionException(2131689747, path.getName(), e);
		}

		return archive;
	}

	/**
	 * add returns the new item's path inside the archive, or null when nothing was added.
	 */
	interface ArchiveItemAddingTask {

		String add(ListableItem item, String path) throws ArchiveOperationException;

	}

	/**
	 * Entries are added in the map's iteration order. On a failure the user is asked: cancel
	 * records an error and returns null, while skip removes the entry from the caller's map.
	 * Example: a/, a/x, b with a/ failing and skipped removes a/ and a/x, adds b, and returns only
	 * b's path.
	 */
	List<ArchiveItemPath> addItemsToArchive(Map<ListableItem, ArchiveItemPath> items,
	        ArchiveItemAddingTask adder) {
		List<ArchiveItemPath> newPaths = new ArrayList<ArchiveItemPath>(items.size());

		Iterator<Map.Entry<ListableItem, ArchiveItemPath>> i = items.entrySet().iterator();

		ListableItem lastDir = null;
		while (i.hasNext()) {
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}

			Map.Entry<ListableItem, ArchiveItemPath> entry = i.next();
			final ListableItem item = entry.getKey();

			if (removeIfParent(lastDir, item, i)) {
				continue;
			}

			try {
				String itemPath = adder.add(item, entry.getValue().getPath());
				if (itemPath != null) {
					// Any completed add clears lastDir, so only entries directly after a failed
					// directory are checked against it.
					lastDir = null;
					newPaths.add(new ArchiveItemPath(entry.getValue().getFile(), itemPath));
				} else {
					lastDir = null;
				}
			} catch (final ArchiveOperationException exception) {
				Action action =
				        showDialog(new DialogCreator(this, "AddingItemToArchiveFragment") {

					        @Override
					        DialogFragment createDialog() {
						        String message =
						                ExceptionReporter.getErrorMessage(
						                        getContext(), exception);
						        return DialogItemError.newItemErrorWithMessageDialog(fragment,
						                2131689745, message,
						                describeItem(item));
					        }

				        }, cancelAction);
				if (action == Action.CANCEL) {
					fragment.setExecutionError(new TaskExecutionException(
					        2131689745, dismissible));
					return null;
				} else {
					i.remove();
					// skip the children of a directory that could not be added
					lastDir = item.isDirectory() ? item : null;
				}
			}
		}

		return newPaths;
	}

	/**
	 * Removes item through the iterator when it lies under lastDir and reports whether it did. An
	 * IOException from the parent check leaves remove true, so the item is removed.
	 */
	boolean removeIfParent(final ListableItem lastDir, final ListableItem item,
	        Iterator<?> i) {
		boolean remove = false;
		if (lastDir != null) {
			remove = true;
			try {
				remove = lastDir.isParentOf(item);
			} catch (IOException exception) {
				// on failure the item is treated as a child and removed
			}
			if (remove) {
				i.remove();
			}
		}
		return remove;
	}

	/**
	 * Does nothing without a root shell. The mount point is used as the dialog tag, so a
	 * remembered answer applies only to that mount point.
	 */
	void remount(FilePath path) throws TaskExecutionException {
		if (fragment.getRootShell() == null) {
			return;
		}

		boolean remounted = false;
		IOException error = null;
		try {
			remounted = Mount.remountReadWrite(fragment.getRootShell(), path.getPath(),
			        new ConfirmationListener() {

				@Override
				public boolean confirm(final String mountPoint) {
					Action action =
					        showDialog(new DialogCreator(Task.this, mountPoint) {

						        @Override
						        DialogFragment createDialog() {
							        return DialogRemountConfirmation.newInstance(mountPoint,
							                fragment);
						        }

					        }, positiveAction);
					if (action == Action.CANCEL) {
						// A declined remount records a null execution error, and the
						// TaskExecutionException below then carries no IOException cause.
						setExecutionError((TaskExecutionException) null);
					}
					return action == Action.POSITIVE;
				}

			});
		} catch (IOException createException) {
			error = createException;
		} catch (InterruptedException exception) {
			// Restores the interrupt flag and returns without throwing, leaving the caller's
			// interruption checks to end the task.
			Thread.currentThread().interrupt();
			return;
		}
		if (!remounted) {
			throw new TaskExecutionException(2131689767, error);
		}
	}

	void saveArchive(ArchiveFile archive) throws TaskExecutionException {
		saveArchive(archive, null);
	}

	void saveArchive(ArchiveFile archive, final FileItem existingItem)
	        throws TaskExecutionException {
		saveArchive(archive, existingItem, null);
	}

	/**
	 * A null builder takes the archive type's default options. Progress providers are attached so
	 * saving drives the progress dialog. The IOException message names the existing item, or the
	 * archive's own file when existingItem is null.
	 */
	void saveArchive(ArchiveFile archive, final FileItem existingItem,
	        Builder builder) throws TaskExecutionException {
		SimpleArchiveType type = SimpleArchiveType.fromClass(archive.getClass());

		if (builder == null) {
			// get default options
			builder = type.getOptions(getContext()).get(type);
		}
		PackingParameters parameters = builder.setUnpackingCallbackProvider(
		        new UnpackingCallbackProviderImpl(this,
		                existingItem == null ? null : existingItem.getFilePath(), archive,
		                2131689780))
		        .setPackingCallbackProvider(new PackingCallbackProviderImpl(this)).build();

		try {
			archive.save(existingItem == null ? null : existingItem.getFile(), parameters);
		} catch (IOException exception) {
			if (existingItem == null) {
				FileItem file = toFileItem(archive.getFile());
				throw new TaskExecutionException(2131689749, file.getName(),
				        exception);
			} else {
				throw new TaskExecutionException(2131689749,
				        existingItem.getName(), exception);
			}
		}
	}

	/**
	 * Works on a copy and walks it from last to first. An item is removed from the copy if it
	 * still exists after delete. On interruption the loop stops, and the items not yet visited
	 * stay in the returned list.
	 */
	List<FileItem> deleteItems(List<FileItem> items, int operationId) {
		List<FileItem> deleted = new ArrayList<FileItem>(items);

		setDeterminateProgress(operationId, deleted.size(), 0);

		ListIterator<FileItem> i = deleted.listIterator(deleted.size());
		while (i.hasPrevious()) {
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
			FileItem item = i.previous();
			startStep(item.getName());
			item.delete();
			if (item.exists()) {
				// keep only the items that were actually deleted
				i.remove();
			}
		}

		return deleted;
	}

	/**
	 * Deletes children depth-first before the item itself and stops at the first child that fails.
	 * An item that is already missing counts as deleted, an undeletable one returns false, and
	 * interruption returns true.
	 */
	static boolean deleteRecursively(FileItem item) {
		boolean deleted = true;

		if (Thread.currentThread().isInterrupted()) {
			deleted = true;
		} else if (!item.exists()) {
			// nothing to delete
			deleted = true;
		} else if (item.isUndeletable()) {
			deleted = false;
		} else {
			if (item.isDirectory()) {
				for (FileItem child : (List<FileItem>) item.listChildren()) {
					if (Thread.currentThread().isInterrupted()) {
						return true;
					}

					if (!deleteRecursively(child)) {
						return false;
					}
				}
			}
			deleted = item.delete();
		}

		return deleted;
	}

	/**
	 * Runs the task and stops the progress dialog updates afterwards.
	 */
	public TaskResult execute() throws TaskExecutionException {
		// The cleanup runs even when perform throws. Removing dialogUpdater keeps an already
		// queued update from showing the dialog again after the task ends.
		try {
			return perform();
		} finally {
			fragment.removePending(dialogUpdater);
			scheduler.shutdown();
		}
	}

	void setExecutionError(TaskExecutionException error) {
		fragment.setExecutionError(error);
	}

	/**
	 * Both conversions pass the fragment's root shell, which may be null.
	 */
	FileItem toFileItem(File file) {
		return FileItem.fromFile(file, fragment.getRootShell());
	}

	FileItem toFileItem(FilePath path) {
		return FileItem.fromFilePath(path, fragment.getRootShell());
	}

	/**
	 * Strips any duplicate suffix, then tries the bare name (i = 1), then createNumberedName with
	 * 2, 3 and so on. It stops at the first name that no child of parent has and that avoiding
	 * does not contain. Names are compared exactly.
	 */
	static String uniqueName(String defaultName, ListableItem parent,
	        List<String> avoiding, boolean keepSuffix) {
		String name = FileNameUtils.removeDuplicateSuffix(defaultName, keepSuffix);

		List<ListableItem> items = parent.listChildren();

		int i = 1;
		String current;
		do {
			if (i > 1) {
				current = FileNameUtils.createNumberedName(name, i, keepSuffix);
			} else {
				current = name;
			}
			i++;
		} while (findItemByName(items, current) != null
		        || (avoiding != null && avoiding.contains(current)));

		return current;
	}

	/**
	 * Returns the first item whose name equals name exactly, or null.
	 */
	static ListableItem findItemByName(List<ListableItem> items, String name) {
		for (ListableItem item : items) {
			if (item.getName().equals(name)) {
				return item;
			}
		}

		return null;
	}

	/**
	 * There is one instance per sub-progress row index. All instances from one provider call share
	 * lock, so their error dialogs are shown one at a time.
	 */
	static class UnpackingCallbackImpl implements UnpackingCallback {

		final Task task;
		private final int index;
		private final FilePath path;
		private final ArchiveFile file;
		private final Object lock;

		UnpackingCallbackImpl(Task task, int index, FilePath path, ArchiveFile file, Object lock) {
			this.task = task;
			this.index = index;
			this.path = path;
			this.file = file;
			this.lock = lock;
		}

		@Override
		public void onItemFinished(ItemHeader header, boolean verifying, long count) {
			// While verifying, the item name is formatted into a resource string; either way the
			// main progress advances one step.
			String itemName = verifying ? task.getString(2131689781,
			        header.getName()) : header.getName();
			task.setSubProgress(index, count, itemName, true);
		}

		@Override
		public void onBytesTransferred(long transferred) {
			task.advanceSubProgress(index, transferred);
		}

		@Override
		public void onChecksumMismatch(final ItemHeader item) {
			// Returns without asking when the fragment reports the task idle or the thread is
			// interrupted.
			if (task.fragment.isTaskIdle() || Thread.currentThread().isInterrupted()) {
				return;
			}

			final ArchiveItemSnapshot snapshot = ArchiveItemSnapshot.fromArchive(file, item);
			// callbacks sharing the lock show their dialogs one at a time
			synchronized (lock) {
				Action action = task.showDialog(new DialogCreator(task,
				        "ChecksumCheckFailureFragment") {

					@Override
					DialogFragment createDialog() {
						return DialogItemError.newItemErrorWithMessageAndButtonsDialog(task
						        .fragment,
						        2131689610, null,
						        task.describeItem(snapshot), resourceMap);
					}

				}, cancelAction);
				// Cancel records an error carrying the dismissible flag; any other action lets
				// unpacking go on.
				if (action == Action.CANCEL) {
					task.setExecutionError(new TaskExecutionException(
					        2131689610, task.dismissible));
				}
			}
		}

		@Override
		public void onItemError(final ItemHeader item, final IOException exception,
		        final int okCountAfter) {
			if (task.fragment.isTaskIdle() || Thread.currentThread().isInterrupted()) {
				return;
			}

			final ArchiveItemSnapshot snapshot = ArchiveItemSnapshot.fromArchive(file, item);
			// callbacks sharing the lock show their dialogs one at a time
			synchronized (lock) {
				Action action =
				        task.showDialog(new DialogCreator(task, "UnpackingFailureFragment") {

					        @Override
					        DialogFragment createDialog() {
						        // The message is an optional plural line counting items after the
						        // failure, a newline, then the exception text. The exception is
						        // logged when the dialog is built, not when the error arrives.
						        StringBuilder message = new StringBuilder();
						        if (okCountAfter > 0) {
							        String countString = task
							                .getContext()
							                .getResources()
							                .getQuantityString(2131623938,
							                        okCountAfter,
							                        Integer.valueOf(okCountAfter));
							        message.append(countString);
						        }
						        String exceptionString = ExceptionReporter.getErrorMessage(
						                task.getContext(), exception);
						        if (message.length() > 0) {
							        message.append('\n');
						        }
						        message.append(exceptionString);
						        ExceptionReporter.logException(task.getContext(),
						                "Exception during unpacking", exception);

						        return DialogItemError.newItemErrorWithMessageAndButtonsDialog(task
						                .fragment, 2131689657,
						                message.toString(),
						                task.describeItem(snapshot), null);
					        }

				        }, cancelAction);
				if (action == Action.CANCEL) {
					task.setExecutionError((TaskExecutionException) null);
				}
			}
		}

		/**
		 * With headers on a writable archive, the user is always prompted, even if a password is
		 * saved. Otherwise a saved password is returned, or the user is prompted. The result is
		 * whatever the fragment holds afterwards, possibly null.
		 */
		@Override
		public char[] requestPassword(List<ItemHeader> headers) {
			if (headers != null && !task.fragment.isArchiveReadOnly(path)) {
				// prompt for password, ignoring saved password
				task.showPasswordDialog(path, headers,
				        true);
			} else {
				// only show dialog if no password has been saved
				char[] password = task.fragment.getArchivePassword(path);
				if (password != null) {
					return password;
				}
				task.showPasswordDialog(path, headers, true);
			}

			return task.fragment.getArchivePassword(path);
		}

	}

	/**
	 * getCallbacks resets the dialog to determinate with totalCount steps and itemCount rows, then
	 * makes one callback per row, all sharing a new lock.
	 */
	static class UnpackingCallbackProviderImpl implements UnpackingCallbackProvider {

		final Task task;
		private final FilePath path;
		private final ArchiveFile file;
		private final int messageId;

		UnpackingCallbackProviderImpl(Task task, FilePath path, ArchiveFile file, int messageId) {
			this.task = task;
			this.path = path;
			this.file = file;
			this.messageId = messageId;
		}

		@Override
		public List<UnpackingCallback> getCallbacks(int totalCount, int itemCount) {
			task.setDeterminateProgress(messageId, totalCount, itemCount);

			List<UnpackingCallback> callbacks = new ArrayList<UnpackingCallback>(itemCount);
			Object lock = new Object();
			for (int i = 0; i < itemCount; i++) {
				callbacks.add(new UnpackingCallbackImpl(task, i, path, file, lock));
			}

			return callbacks;
		}

		/**
		 * One stream callback per nesting level, each tied to the row with the same index.
		 */
		@Override
		public List<StreamOperationsCallback> getCallbacks(int nestingDepth) {
			return task.newStreamCallbacks(nestingDepth, 2131689741);
		}

	}

	/**
	 * Shows the progress of nested stream operations on one row. onCount switches the row to count
	 * text, onStreamStart restores it, and onSize sets the new total size.
	 */
	static class StreamOperationsCallbackImpl implements StreamOperationsCallback {

		final Task task;
		private final int index;
		private final int messageId;

		StreamOperationsCallbackImpl(Task task, int index, int messageId) {
			this.task = task;
			this.index = index;
			this.messageId = messageId;
		}

		@Override
		public void onStreamStart() {
			task.startSubProgress(index);
		}

		@Override
		public void onBytesTransferred(long transferred) {
			task.advanceSubProgress(index, transferred);
		}

		@Override
		public void onSize(long size) {
			task.resetSubProgress(index);
			task.setSubProgressValue(index, size);
		}

		@Override
		public void onCount(int count) {
			task.setSubProgressText(index, messageId, count);
		}

	}

	/**
	 * The callback at position i drives sub-progress row i.
	 */
	private List<StreamOperationsCallback> newStreamCallbacks(int count, int messageId) {
		List<StreamOperationsCallback> callbacks = new ArrayList<StreamOperationsCallback>(count);
		for (int i = 0; i < count; i++) {
			callbacks.add(new StreamOperationsCallbackImpl(this, i, messageId));
		}
		return callbacks;
	}

	/**
	 * Passes packing events for one row index into setSubProgressWithMessage.
	 */
	static class PackingCallbackImpl implements PackingCallback {

		final Task task;
		private final int index;

		PackingCallbackImpl(Task task, int index) {
			this.task = task;
			this.index = index;
		}

		@Override
		public void onBytesTransferred(long transferred) {
			task.advanceSubProgress(index, transferred);
		}

		@Override
		public void onItemPacked(ArchiveItem item, PackingOperation operation, long count,
		        boolean blockFinished) {
			// The main progress advances only when blockFinished is false; the label formats the
			// operation's resource with the item name.
			task.setSubProgressWithMessage(index, count, !blockFinished,
			        operationLabels
			                .get(operation).intValue(), item.getName());
		}

		@Override
		public void onItemsPacked(List<ArchiveItem> items, PackingOperation operation, long count,
		        boolean blockFinished) {
			// Batches always advance the main progress, and the label shows how many items were
			// packed.
			task.setSubProgressWithMessage(index, count, true, 2131689776,
			        Integer.valueOf(items.size()));
		}

	}

	static class PackingCallbackProviderImpl implements PackingCallbackProvider {

		final Task task;

		PackingCallbackProviderImpl(Task task) {
			this.task = task;
		}

		@Override
		public List<PackingCallback> getCallbacks(int totalCount, int itemCount) {
			// Resets the dialog to determinate with totalCount steps and itemCount rows before
			// making one callback per row.
			task.setDeterminateProgress(2131689773, totalCount, itemCount);

			List<PackingCallback> callbacks = new ArrayList<PackingCallback>();

			for (int i = 0; i < itemCount; i++) {
				callbacks.add(new PackingCallbackImpl(task, i));
			}

			return callbacks;
		}

		@Override
		public List<StreamOperationsCallback> getCallbacks(int nestingDepth) {
			return task.newStreamCallbacks(nestingDepth, 2131689740);
		}

	}

}
