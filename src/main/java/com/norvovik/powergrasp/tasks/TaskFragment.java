package com.norvovik.powergrasp.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.norvovik.powergrasp.ArchiveType;
import com.norvovik.powergrasp.CompoundArchiveType;
import com.norvovik.powergrasp.DialogPassword;
import com.norvovik.powergrasp.PowerGraspActivity;
import com.norvovik.powergrasp.Settings;
import com.norvovik.powergrasp.file.ArchiveItemPath;
import com.norvovik.powergrasp.file.FilePath;
import com.norvovik.powergrasp.file.ItemPath;
import com.norvovik.powergrasp.nativeio.RootShell;
import com.norvovik.powergrasp.tasks.PreparedArchive.Operation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Manages archive preparation and other tasks that need to outlive an activity.
 */
public class TaskFragment extends Fragment implements DialogInterface.OnCancelListener,
		DialogPassword.PasswordListener, ActionListener {

	/** Tracking names for supported task types. */
	private static final Map TASK_TRACKING_NAMES;

	static {
		// Only these task classes are reported to analytics. Temp unpacking, file saving and
		// preparation tasks are never tracked.
		Map names = new HashMap<>();
		names.put(ArchiveCreationTask.class, "archive_creation");
		names.put(ArchiveUnpackingTask.class, "archive_unpacking");
		names.put(ArchiveCommentSavingTask.class, "comment_editing");
		names.put(DeletionTask.class, "deletion");
		names.put(FolderCreationTask.class, "folder_creation");
		names.put(FileMovementTask.class, "movement");
		names.put(RenamingTask.class, "renaming");
		TASK_TRACKING_NAMES = Collections.unmodifiableMap(names);
	}

	/** Currently active {@link TaskFragment} instance. */
	private static final AtomicReference ACTIVE_INSTANCE = new AtomicReference();

	/** Used to execute {@link Task}s in a background thread. */
	final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Null until onActivityCreated. Volatile because background threads read it.
	 */
	volatile Context appContext;

	/** The thread tracking the currently running {@link Task}. */
	TaskManagementThread taskThread;

	/**
	 * Error that caused the current {@link Task} to be cancelled.
	 *
	 * Only accessed via a synchronized block.
	 */
	TaskExecutionException executionError;

	/** For getting notified when a {@link Task} errors. */
	TaskFailureListener failureListener;

	/** Whether prepared archives are being reloaded after a task. */
	boolean reloadingArchives = false;

	/**
	 * Whether the fragment has been destroyed. While a task is running or
	 * archives are being reloaded, resources are only released once that
	 * finishes.
	 */
	boolean destroyed = false;

	/** Root shell, if root access is available. */
	volatile RootShell rootShell;

	/** Current task being executed, if any. */
	Task currentTask = null;

	/** Results of executed tasks, keyed by task. */
	final Map<Task, TaskResult> taskResults = new LinkedHashMap<>();

	/**
	 * Prepared copies of archives, keyed by the original archive path.
	 *
	 * Only accessed via a synchronized block.
	 */
	final Map<FilePath, PreparedArchive> preparedArchives = new HashMap<>();

	/** Archives used by each {@link ArchiveUser}. */
	private final Map<ArchiveUser, List<FilePath>> archiveUsers = new WeakHashMap<>();

	/** Archive passwords, keyed by archive path. */
	private final Map<FilePath, char[]> archivePasswords = new HashMap<>();

	/** Read-only flags stored with the archive passwords. */
	private final Map<FilePath, Boolean> archiveReadOnlyFlags = new HashMap<>();

	/** Whether the fragment is currently resumed. */
	boolean resumed = false;

	/** Handler for posting runnables to the UI thread. */
	final Handler handler = new Handler();

	/** A pending queue of runnables to run in the UI thread. */
	final Queue<Runnable> pendingRunnables = new LinkedList<>();

	/** Runnable for running the pending queue. */
	private final Runnable queueDrainer = new TaskQueueRunner(this);

	/** Number of CPUs in the device, or -1 if not yet set. */
	final AtomicInteger cpuCount = new AtomicInteger(-1);

	/** Storage roots found outside the primary external storage. */
	final List<FilePath> allowedPaths = new ArrayList<>();

	/** This app's own directories on those storage roots. */
	final List<FilePath> excludedPaths = new ArrayList<>();

	/** Whether a file could be created on the first of {@link #allowedPaths}. */
	boolean tempFileWritable = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained across activity recreation so running tasks, prepared archives and passwords
		// survive configuration changes.
		setRetainInstance(true);

		Context activity = getActivity();

		// When the last detection found no root, the next one first checks that su is available
		// before opening a shell.
		detectRoot(activity, !PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("root_detected", true), false);

		List allowedPaths = new ArrayList<>();
		List excludedPaths = new ArrayList<>();
		// Collects secondary storage roots, which only this API level reports through
		// getExternalFilesDirs.
		if (Build.VERSION.SDK_INT >= 19) {
			File[] systemRoots = ContextCompat.getExternalFilesDirs(activity, null);
			File mainRoot = Environment.getExternalStorageDirectory();
			if (systemRoots != null) {
				for (File systemRoot : systemRoots) {
					// The trailing slash keeps a sibling directory whose name merely starts with
					// the primary root's name from being treated as part of it.
					if (systemRoot != null
							&& (mainRoot == null
							|| !systemRoot.getPath().startsWith(mainRoot.getPath() + "/"))) {
						String systemRootPath = systemRoot.getPath();
						int androidIndex = systemRootPath.indexOf("/Android/");
						if (androidIndex >= 0) {
							// For example, /storage/sdcard1/Android/data/<package>/files gives the
							// allowed root /storage/sdcard1 and the excluded path
							// /storage/sdcard1/Android/data/<package>.
							allowedPaths.add(new FilePath(systemRootPath.substring(0, androidIndex)));

							String packageName = activity.getPackageName();
							int packageIndex = systemRootPath.indexOf(packageName);
							if (packageIndex >= 0) {
								String excludedPath = systemRootPath.substring(0, packageIndex + packageName.length());
								excludedPaths.add(new FilePath(excludedPath));
							}
						}
					}
				}
			}
		}

		Thread t = new Thread(new StorageProbeTask(this, allowedPaths, excludedPaths));
		t.start();
		try {
			// Waits at most half a second so the probe results are usually in place. A slower
			// probe still updates the fields later, under the lock.
			t.join(500);
		}
		catch (InterruptedException i) {
			Thread.currentThread().interrupt();
		}

		// Only a fallback. A CPU count the probe already set is kept.
		cpuCount.compareAndSet(-1, Runtime.getRuntime().availableProcessors());

		// Becomes the active instance only if none is set. onDestroy clears it only when this
		// instance is the one stored.
		ACTIVE_INSTANCE.compareAndSet(null, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		appContext = getActivity().getApplicationContext();
	}

	@Override
	public void onResume() {
		super.onResume();
		setResumed(true);
		cleanUnusedArchives();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		setResumed(false);
	}

	@Override
	public void onStop() {
		super.onStop();
		setResumed(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ACTIVE_INSTANCE.compareAndSet(this, null);

		synchronized (this) {
			destroyed = true;

			// A running task or reload releases the resources itself when it finishes, because it
			// checks destroyed. Here the running task is only cancelled.
			if (isTaskRunning() || reloadingArchives) {
				setExecutionError(null);
			}
			else {
				releaseResources();
			}
		}
	}

	/**
	 * Returns the currently active {@link TaskFragment}. This may be {@code null} if the fragment
	 * is not initialized yet.
	 */
	public static TaskFragment getInstance() {
		return ((TaskFragment) ACTIVE_INSTANCE.get());
	}

	/**
	 * Detects root access in the background, optionally showing a toast with the result.
	 */
	public void detectRoot(Context context, boolean defaultDetection, boolean showToast) {
		new RootDetectionTask(this, defaultDetection, context, showToast).execute();
	}

	/**
	 * Releases all resources held by this instance.
	 */
	final void releaseResources() {
		this.executor.shutdown();

		if (rootShell != null) {
			rootShell.close();
		}
	}

	/** See {@link #resumed}. */
	private synchronized void setResumed(boolean resumed) {
		this.resumed = resumed;

		// Posts the drainer only when work is waiting. Runnables enqueued while paused run once
		// the fragment resumes.
		if (this.resumed && !this.pendingRunnables.isEmpty()) {
			this.handler.post(queueDrainer);
		}
	}

	/** Enqueues {@code runnable} to be run in the main thread. */
	synchronized void enqueue(Runnable runnable) {
		boolean wasEmpty = this.pendingRunnables.isEmpty();
		this.pendingRunnables.offer(runnable);

		// Posts only when the queue was empty, because a drainer that is already posted re-posts
		// itself while runnables remain.
		if (this.resumed && wasEmpty) {
			this.handler.post(this.queueDrainer);
		}
	}

	/** Removes {@code runnable} from the pending queue while it's at the head. */
	synchronized void removePending(Runnable runnable) {
		// Removes only consecutive matches at the head. Copies deeper in the queue stay.
		while (runnable.equals(this.pendingRunnables.peek())) {
			this.pendingRunnables.remove();
		}
	}

	/** Returns the result reported by {@code task}. */
	synchronized TaskResult getResult(Task task) {
		return (taskResults.get(task));
	}

	/**
	 * Returns the application context.
	 *
	 * @return the context, or {@code null} if not set.
	 */
	Context getAppContext() {
		return appContext;
	}

	/**
	 * Returns whether {@code item} lies on secondary storage where no file
	 * could be created, outside this app's own directory.
	 */
	public synchronized boolean isPathUsable(ItemPath item) {
		if (tempFileWritable || item == null) {
			return false;
		}

		boolean includeMatches = false;
		for (FilePath includePrefix : allowedPaths) {
			if (item.asFilePath().getPath().startsWith(includePrefix.getPath())) {
				includeMatches = true;
				break;
			}
		}
		if (includeMatches) {
			for (FilePath excludePrefix : excludedPaths) {
				if (item.asFilePath().getPath().startsWith(excludePrefix.getPath())) {
					return false;
				}
			}
		}
		return includeMatches;
	}

	/**
	 * Returns whether a task is currently running.
	 */
	public synchronized boolean isTaskRunning() {
		return (this.taskThread != null);
	}

	/**
	 * Returns true if {@link #taskThread} is null or has been stopped.
	 */
	synchronized boolean isTaskIdle() {
		// isRunning returns true once the sequence has stopped, so this returns true when there is
		// no thread or the thread's sequence was stopped.
		return ((this.taskThread == null) || this.taskThread.isRunning());
	}

	/**
	 * Blocks until a task completes, unless no task is currently running.
	 */
	public synchronized void waitForTask() throws InterruptedException {
		// wait releases the monitor, so the management thread can clear taskThread and call
		// notifyAll.
		while (isTaskRunning()) {
			wait();
		}
	}

	/**
	 * Starts a task to move items.
	 *
	 * @param items items to move.
	 * @param targetFolder target folder.
	 * @param options options for the input items.
	 * @param preparationCallback callback to invoke once the task is
	 * completed, or {@code null} if none.
	 */
	public void moveItems(List items, ItemPath targetFolder,
			Map options, boolean prepareInInputArchive,
			TaskCompletionListener preparationCallback) {
		FilePath inputArchivePath =
				ArchiveItemPath.firstFileOf(items);
		ArchiveProvider inputProvider = ArchiveProvider.forPath(inputArchivePath);

		FilePath targetArchivePath =
				ArchiveItemPath.fileOf(targetFolder);
		ArchiveProvider targetProvider =
				ArchiveProvider.forPath(targetArchivePath);

		Task task = new FileMovementTask(this, items, inputProvider,
				targetFolder, targetProvider, options, !prepareInInputArchive, false);

		// Set only when items leave their archive for another destination. It stays null for moves
		// within one archive or from the file system.
		FilePath sourceArchivePath = null;
		if ((inputArchivePath != null) && !inputArchivePath.equals(targetArchivePath)) {
			sourceArchivePath = inputArchivePath;
		}

		String details;
		if (inputArchivePath == null) {
			if (targetArchivePath == null) {
				details = "fs_to_fs";
			}
			else {
				details = "fs_to_archive";
			}
		} else {
			if (targetArchivePath == null) {
				details = "archive_to_fs";
			} else {
				if (targetArchivePath.equals(inputArchivePath)) {
					details = "within_archive";
				} else {
					details = "archive_to_archive";
				}
			}
		}
		// The details string records the source and destination kinds: file system, archive, or
		// the same archive.
		startTask(task, options, preparationCallback, targetFolder, details, sourceArchivePath, inputProvider, targetProvider);
	}

	/**
	 * Starts a task to create an archive.
	 *
	 * @param type archive type to create.
	 * @param items items to include in the new archive.
	 * @param archiveFile file to save the archive to.
	 * @param options options for the items.
	 * @param preparationCallback callback to invoke once the task is
	 * completed, or {@code null} if none.
	 */
	public void createArchive(ArchiveType type, List items, Uri archiveFile,
			boolean prepareInputArchive, Map options, TaskCompletionListener preparationCallback) {
		Task creationTask = new ArchiveCreationTask(
				this, false, type, items, archiveFile, prepareInputArchive, options);
		// No providers are passed, so no archives are prepared before creation.
		startTask(creationTask, options, preparationCallback, null, null);
	}

	/**
	 * Starts a task to create a folder.
	 *
	 * @param currentFolder folder to create a subfolder in.
	 * @param subfolderName name for the new subfolder.
	 * @param preparationCallback callback to invoke once the task is
	 * completed, or {@code null} if none.
	 */
	public void createFolder(ItemPath currentFolder, String subfolderName,
			TaskCompletionListener preparationCallback) {
		FilePath archivePath =
				ArchiveItemPath.fileOf(currentFolder);
		ArchiveProvider provider = ArchiveProvider.forPath(archivePath);

		Task folderCreationTask = new FolderCreationTask(
				this, currentFolder, subfolderName, provider);
		startTask(folderCreationTask, null, preparationCallback, currentFolder, null, provider);
	}

	/**
	 * Starts a task to unpack items to temp storage.
	 *
	 * @param items items to unpack to temp storage.
	 * @param targetDirectory target directory in temp storage.
	 * @param preparationCallback callback to invoke once the task is
	 * completed, or {@code null} if none.
	 */
	public void unpackToTemp(List items, FilePath targetDirectory,
			TaskCompletionListener preparationCallback) {
		FilePath inputArchivePath =
				ArchiveItemPath.firstFileOf(items);
		ArchiveProvider provider = ArchiveProvider.forPath(inputArchivePath);

		Task unpackingTask = new TempFileUnpackingTask(
				this, items, provider, targetDirectory);

		startTask(unpackingTask, null, preparationCallback, resolveParentPath(items), inputArchivePath, provider);
	}

	/**
	 * Starts a task to delete items.
	 *
	 * @param items items to delete.
	 * @param preparationCallback callback to invoke once the task is
	 * completed, or {@code null} if none.
	 */
	public void deleteItems(List items,
			TaskCompletionListener preparationCallback) {
		ArchiveProvider provider = ArchiveProvider.forItems(items);

		Task deletionTask = new DeletionTask(this, items, provider);

		startTask(deletionTask, null, preparationCallback, resolveParentPath(items), null, provider);
	}

	/**
	 * Starts a task to rename an item.
	 *
	 * @param itemToRename file or folder to rename.
	 * @param newName new name for {@code itemToRename}.
	 * @param preparationCallback callback to invoke once the task is
	 * completed, or {@code null} if none.
	 */
	public void renameItem(ItemPath itemToRename, String newName,
			TaskCompletionListener preparationCallback) {
		ArchiveProvider provider =
				ArchiveProvider.forItemPath(itemToRename);

		Task renameTask = new RenamingTask(this, itemToRename, newName, provider);

		startTask(renameTask, null, preparationCallback, itemToRename, null, provider);
	}

	/**
	 * Starts a task to unpack an archive.
	 *
	 * @param archive path to the existing archive.
	 * @param targetDirectory target directory to unpack to.
	 * @param preparationCallback callback to invoke once the task is
	 * completed, or {@code null} if none.
	 */
	public void unpackArchive(FilePath archive, FilePath targetDirectory,
			TaskCompletionListener preparationCallback) {
		ArchiveProvider provider = ArchiveProvider.forPath(archive);

		Task openTask = new ArchiveUnpackingTask(this, provider, targetDirectory);

		startTask(openTask, null, preparationCallback, archive.asArchivePath(), archive, provider);
	}

	/**
	 * Starts a task to save an archive comment.
	 *
	 * @param archive path to the archive to change the comment of.
	 * @param comment new archive comment.
	 * @param preparationCallback callback to invoke once the task is
	 * completed, or {@code null} if none.
	 */
	public void saveArchiveComment(FilePath archive, String comment,
			TaskCompletionListener preparationCallback) {
		ArchiveProvider provider = ArchiveProvider.forPath(archive);

		Task commentSavingTask = new ArchiveCommentSavingTask(
				this, provider, comment);

		startTask(commentSavingTask, null, preparationCallback, archive, null, provider);
	}

	/**
	 * Starts a task to save the file at {@code filePath} to {@code saveTo}.
	 *
	 * @param saveTo location where the file should be saved.
	 * @param filePath location of the file to save.
	 * @param preparationCallback callback to notify when the task is completed,
	 * or {@code null}.
	 */
	public void saveFile(Uri saveTo, FilePath filePath,
			TaskCompletionListener preparationCallback) {
		Task saveTask = new FileSavingTask(this, saveTo, filePath);
		// Passes an empty map rather than null, so the task gets empty options.
		startTask(saveTask, Collections.emptyMap(), preparationCallback, filePath, null);
	}

	/**
	 * Starts a task, unless one is already running.
	 *
	 * @param task task to start.
	 * @param options options to set for the task's paths, or {@code null} if none.
	 * @param preparationCallback callback to notify when the task is completed,
	 * or {@code null}.
	 * @param parentPath path the task is applied to, or {@code null}.
	 * @param archivePath archive passed on to the task thread, or {@code null}.
	 * @param providers containers to prepare for the task.
	 */
	private synchronized void startTask(Task task, Map options,
			TaskCompletionListener preparationCallback, ItemPath parentPath, FilePath archivePath,
			ArchiveProvider... providers) {
		startTask(task, options, preparationCallback, parentPath, null, archivePath, providers);
	}

	private synchronized void startTask(Task task, Map options,
			TaskCompletionListener preparationCallback, ItemPath parentPath, String additionalFlags,
			FilePath archivePath, ArchiveProvider... providers) {
		// A request made while another task runs is dropped: no analytics are reported and the
		// callback is never notified.
		if (!isTaskRunning()) {
			reportAnalytics(task.getClass(), additionalFlags, parentPath);
			taskThread = new TaskManagementThread(
					this, task, options, preparationCallback, archivePath, providers);
			taskThread.start();
		}
	}

	/**
	 * Starts a task to prepare an archive.
	 *
	 * @param archivePath path to the archive to prepare.
	 * @param preparationCallback callback notified once preparation is
	 * completed.
	 */
	public void prepareArchive(FilePath archivePath,
			ArchivePreparationListener preparationCallback) {

		TaskCompletionListener listenerWrapper =
				new ArchivePreparationCallback(this, preparationCallback, archivePath);
		ArchiveType type = CompoundArchiveType.typeForFileName(archivePath.getName());
		// The plaintext flag is true for types without password support, and for a name of no
		// known type. It is passed on as the useTempStorage argument of createPreparationTask.
		preparePath(archivePath, type == null || !type.supportsPasswords(), false, listenerWrapper);
	}

	/**
	 * Prepares a copy of an archive if needed and notifies the callback.
	 *
	 * @param archivePath the path to prepare.
	 * @param required whether to prepare it even if the archive hasn't changed.
	 * @param preparationCallback the callback to notify when the task is completed, or {@code null}.
	 */
	private synchronized void preparePath(FilePath archivePath, boolean preparePlaintext, boolean required, TaskCompletionListener preparationCallback) {
		boolean success = false;
		TaskResult result = null;
		try {
			// Holding the lock while waiting is possible because wait releases it. The preparation
			// starts only after any running task has finished.
			waitForTask();

			Task preparationTask;
			try {
				preparationTask = createPreparationTask(archivePath, null, preparePlaintext, required);
			}
			catch (ExternalStorageUnavailableException e) {
				// success stays false here, so the finally block still notifies the callback with
				// a failure.
				return;
			}

			if (preparationTask == null) {
				if (preparationCallback != null) {
					PreparedArchive prepared = preparedArchives.get(archivePath);
					// With no preparation needed, the callback gets the existing prepared copy, or
					// the original path when no copy exists.
					FilePath pathOrPrepared = (prepared == null) ? archivePath : prepared.path;
					success = true;
					result = new TaskResult.Builder().withAdded(Arrays.asList(pathOrPrepared)).build();
				}
			} else if (isArchiveUsed(archivePath)) {
				// The task thread notifies the callback when it finishes
				taskThread = new TaskManagementThread(this, preparationTask, null, preparationCallback, null);
				taskThread.start();
				success = true;
			}
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		finally {
			// Notifies here on failure or on an immediate result. When a thread was started, that
			// thread notifies the callback itself.
			if (preparationCallback != null && (!success || result != null)) {
				enqueue(new CompletionNotifier(this, preparationCallback, success, result));
			}
		}
	}

	/** See {@link #preparedArchives}. */
	synchronized void putPreparedArchive(FilePath path, PreparedArchive prepared) {
		this.preparedArchives.put(path, prepared);
	}

	/** See {@link #preparedArchives}. */
	synchronized Map getPreparedArchives() {
		return (CollectionUtils.copyOf(this.preparedArchives));
	}

	/**
	 * Returns {@code true} if {@code path} is currently used.
	 */
	private synchronized boolean isArchiveUsed(FilePath path) {
		// Paths of users that have been garbage collected drop out of the WeakHashMap, so their
		// archives count as unused.
		for (List userPaths : this.archiveUsers.values()) {
			if (userPaths.contains(path)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Declares whether {@code user} is using {@code archivePath}
	 * and thus the archive shouldn't be cleaned up yet.
	 */
	public synchronized void setArchiveUser(ArchiveUser user, FilePath archivePath) {
		// Passing null removes the user, and makes its archives eligible for discarding.
		setUserPaths(user, (archivePath == null) ? null : Collections.singletonList(archivePath));
	}

	/** See {@link #setArchiveUser}. */
	private synchronized void setUserPaths(ArchiveUser user, List<FilePath> archivePaths) {
		List<FilePath> oldPaths;
		if (archivePaths == null) {
			oldPaths = this.archiveUsers.remove(user);
		}
		else {
			oldPaths = this.archiveUsers.put(user, archivePaths);
		}

		// Old archives no other user holds are discarded right away only when cleanup is allowed.
		// Otherwise cleanUnusedArchives picks them up later.
		if ((oldPaths != null) && canCleanArchives()) {
			for (FilePath oldPath : oldPaths) {
				if (!isArchiveUsed(oldPath)) {
					discardArchive(oldPath);
				}
			}
		}
	}

	/**
	 * Sets the password and read-only flag for {@code archiveOrFolder}.
	 */
	public synchronized void setArchivePassword(FilePath archiveOrFolder, char[] password, boolean readOnly) {
		// The archive must be declared through setArchiveUser first, or the password could be
		// discarded before anyone reads it.
		if (!isArchiveUsed(archiveOrFolder)) {
			Set paths = new HashSet<>();
			for (List archivePaths : this.archiveUsers.values()) {
				if (archivePaths != null) {
					paths.addAll(archivePaths);
				}
			}

			throw new IllegalStateException("The archive " + archiveOrFolder + " isn't set as used, all used archives: " + paths);
		}

		char[] passwordCopy = null;
		if (password != null) {
			// Keep a private copy, since the stored password is wiped when discarded
			passwordCopy = new char[password.length];
			System.arraycopy(password, 0, passwordCopy, 0, password.length);
		}

		// A null password is stored as null but still records the read-only flag.
		this.archivePasswords.put(archiveOrFolder, passwordCopy);
		this.archiveReadOnlyFlags.put(archiveOrFolder, readOnly);
	}

	public synchronized char[] getArchivePassword(FilePath archiveOrFolder) {
		return (this.archivePasswords.get(archiveOrFolder));
	}

	/**
	 * Returns the read-only flag stored with the password of {@code archiveOrFolder}.
	 */
	public synchronized boolean isArchiveReadOnly(FilePath archiveOrFolder) {
		Boolean readOnly = this.archiveReadOnlyFlags.get(archiveOrFolder);
		// Defaults to writable when no password entry exists.
		if (readOnly == null) {
			return (false);
		}
		else {
			return (readOnly);
		}
	}

	/**
	 * Removes archives that are set as unused, but are still in
	 * {@link #preparedArchives} or {@link #archivePasswords}.
	 *
	 * The passwords are wiped from memory as well.
	 */
	final void cleanUnusedArchives() {
		if (canCleanArchives()) {
			HashSet<FilePath> unused;
			// Collects the unused paths under the lock. discardArchive takes the lock itself and
			// starts the deletion thread outside it.
			synchronized (this) {
				unused = new HashSet<>(this.preparedArchives.keySet());
				unused.addAll(this.archivePasswords.keySet());

				List used = new ArrayList<>();
				for (List userArchives : this.archiveUsers.values()) {
					used.addAll(userArchives);
				}

				unused.removeAll(used);
			}

			for (FilePath unusedPath : unused) {
				discardArchive(unusedPath);
			}
		}
	}

	/**
	 * Returns whether unused archives can be removed: the fragment is
	 * resumed and no task is running.
	 */
	private synchronized boolean canCleanArchives() {
		return (this.resumed && !isTaskRunning());
	}

	/**
	 * Removes the prepared copy of {@code archivePath}, if any, and
	 * wipes its password.
	 */
	private void discardArchive(FilePath archivePath) {
		FilePath plainPath = null;
		synchronized (this) {
			char[] password = this.archivePasswords.remove(archivePath);
			if (password != null) {
				// Wipes the stored copy in place. The caller's original array was copied in
				// setArchivePassword, so it is not affected.
				Arrays.fill(password, (char) 0);
			}

			this.archiveReadOnlyFlags.remove(archivePath);

			PreparedArchive prepared = this.preparedArchives.remove(archivePath);
			if (prepared != null) {
				plainPath = prepared.path;
			}
		}

		if (plainPath != null) {
			// Deletes the prepared copy on a separate thread, outside the lock.
			new Thread(new ArchiveCleanupTask(this, plainPath)).start();
		}
	}

	/**
	 * Creates a task for preparing a copy of an archive, or {@code null} if no
	 * preparation is needed.
	 *
	 * @param archivePath path to the archive to prepare.
	 * @param extractFromCompound providers passed on to the preparation task, or {@code null}.
	 * @param useTempStorage if {@code true}, the archive isn't copied just
	 * because it or its folder isn't writable.
	 * @param required whether the preparation needs to be run, even if it would normally be skipped
	 * @return the newly created task or {@code null}.
	 */
	private ArchivePreparationTask createPreparationTask(FilePath archivePath,
			List extractFromCompound, boolean useTempStorage, boolean required)
			throws ExternalStorageUnavailableException {
		if (archivePath == null) {
			return null;
		}

		FileItem item = FileItem.fromFilePath(archivePath, getRootShell());
		Set operations = EnumSet.noneOf(Operation.class);

		// A copy is needed when the archive can't be read, when it or its folder isn't writable
		// (unless temp storage is used), or when isPathUsable returns true.
		if (!item.isReadable()
				|| !useTempStorage && (!item.isWritable() || !item.parentWritable())
				|| isPathUsable(archivePath)) {
			operations.add(Operation.COPY);
		}

		if (CompoundArchiveType.isCompoundName(item.getName())) {
			operations.add(Operation.UNPACK_COMPOUND);
		}

		if (operations.isEmpty()) {
			// No preparation needed.
			return (null);
		}

		PreparedArchive existing;
		synchronized (this) {
			existing = this.preparedArchives.get(archivePath);
		}

		// An existing copy is reused while the source's modification time is not newer. required
		// forces preparation anyway.
		boolean sourceUnmodified = ((existing != null) &&
				(item.getModifiedTime() <= existing.readTime));
		if (!required && sourceUnmodified) {
			return null;
		} else {
			FilePath cacheSubfolder;
			if (existing == null) {
				File cacheDirectory = PowerGraspActivity.getCacheSubdirectory(getActivity());
				cacheSubfolder = (cacheDirectory == null) ? null : new FilePath(cacheDirectory);
			} else {
				// A refreshed preparation reuses the location of the existing copy.
				cacheSubfolder = existing.path;
			}

			if (cacheSubfolder == null) {
				enqueue(new ExternalStorageToast(this));
				throw new ExternalStorageUnavailableException(this);
			}

			return (new ArchivePreparationTask(
					this, archivePath, cacheSubfolder, extractFromCompound, operations));
		}
	}

	@Override
	public synchronized void onAction(String tag, Action action, boolean interacted) {
		if (isTaskRunning()) {
			this.currentTask.onAction(tag, action, interacted);
		}
	}

	@Override
	public synchronized void onPasswordEntered(FilePath path, char[] password, boolean readOnly) {
		// Passwords go only to the running task. Otherwise the array is wiped, since nothing else
		// will read it.
		if (isTaskRunning()) {
			this.currentTask.onPasswordEntered(path, password, readOnly);
		}
		else {
			if (password != null) {
				Arrays.fill(password, (char) 0);
			}
		}
	}

	/**
	 * Cancels the current task, recording {@code e} as the reason.
	 */
	synchronized void setExecutionError(TaskExecutionException e) {
		if (isTaskRunning()) {
			// The error is stored before cancelling so that the CancellationException handler in
			// dispatchTasks can read it. A null error means a plain cancel, which reports nothing.
			this.executionError = e;
			if (this.taskThread != null) {
				this.taskThread.cancelTask();
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		setExecutionError(null);
	}

	/**
	 * Reports an error from the main thread.
	 *
	 * @param message description of the error.
	 * @param e exception encountered and currently being handled.
	 */
	public void reportError(String message, Exception e) {
		enqueue(new ErrorReportTask(this, message, e));
	}

	/**
	 * Reports the start of a task.
	 *
	 * @param taskType class of the task that's about to start.
	 * @param additionalFlags additional information describing details of the task.
	 * @param path path that the task is being applied to, or {@code null}.
	 */
	private void reportAnalytics(Class taskType, String additionalFlags, ItemPath path) {
		String trackingName = (String) TASK_TRACKING_NAMES.get(taskType);
		if (trackingName != null) {
			new AnalyticsTask(this, trackingName, additionalFlags, path).execute();
		}
	}

	/**
	 * Returns the parent folder containing {@code items}, or {@code null} if
	 * {@code items} is empty.
	 */
	private static ItemPath resolveParentPath(List items) {
		// Only the first item is looked at, so all items are expected to share one parent.
		if (items.isEmpty()) {
			return (null);
		}
		else {
			ItemPath input = (ItemPath) items.get(0);

			ItemPath parent;
			if (input instanceof FilePath) {
				parent = ((FilePath) input).getParent();
			}
			else {
				assert(input instanceof ArchiveItemPath);
				// For an item inside an archive, this uses the path of the archive file it belongs
				// to.
				parent = ((ArchiveItemPath) input).getFile().asArchivePath();
			}

			return (parent);
		}
	}

	/**
	 * Thrown when {@link TaskFragment#createPreparationTask} can't prepare an archive
	 * because external storage is unavailable.
	 */
	private class ExternalStorageUnavailableException extends Exception {

		final TaskFragment fragment;

		ExternalStorageUnavailableException(TaskFragment fragment) {
			super();
			this.fragment = fragment;
		}
	}

	/** Returns the number of CPUs in the device. */
	public int getCpuCount() {
		return (this.cpuCount.get());
	}

	/**
	 * Returns the root shell if the corresponding setting allows it.
	 */
	public RootShell getRootShell() {
		Context context = appContext;
		// Before onActivityCreated the setting can't be read, so the shell is returned without
		// checking it.
		if (context == null) {
			return this.rootShell;
		}

		return Settings.getBooleanSetting(context,
				PreferenceManager.getDefaultSharedPreferences(context),
				2131689861, 2131689860) ? this.rootShell : null;
	}

	/** Thread managing the execution of a sequence of {@link Task}s. */
	class TaskManagementThread extends Thread {

		final TaskFragment owner;

		/** Tasks left until the current sequence is over. */
		private final Deque<Task> pendingTasks = new LinkedList<>();

		/** Future of the current task. */
		private Future future;

		/**
		 * Whether the task sequence is still going. Set to false when the
		 * sequence is cancelled or a task fails.
		 */
		private boolean running = true;

		/** Result of the main task. */
		private TaskResult lastResult = null;

		/** Main task that the user requested. */
		private final Task task;

		/** Options for the task. */
		private final Map options;

		/** Listener that needs to be notified when the task finishes/fails. */
		final TaskCompletionListener listener;

		/**
		 * Archive providers for paths that the given task accesses.
		 */
		private final List<ArchiveProvider> providers;

		/**
		 * Archive whose preparation uses temporary storage, or {@code null}.
		 */
		final FilePath archivePath;

		/**
		 * Creates a management thread for a task.
		 *
		 * @param owner fragment that owns/started the thread.
		 * @param task task to run.
		 * @param options options for the task, or {@code null} if none.
		 * @param listener listener to notify when the task finishes, or
		 * {@code null}.
		 * @param archivePath archive whose preparation uses temporary storage, or {@code null}.
		 * @param providers archive providers. Null entries are allowed.
		 */
		TaskManagementThread(TaskFragment owner, Task task, Map options,
				TaskCompletionListener listener, FilePath archivePath, ArchiveProvider... providers) {
			super("Task management thread");

			this.owner = owner;
			this.task = task;
			this.listener = listener;
			this.options = options;
			this.providers = Arrays.asList(providers);
			this.archivePath = archivePath;
		}

		@SuppressLint("Wakelock")
		@Override
		public void run() {
			// Providers are grouped by archive root, so each archive is prepared once for all the
			// providers that use it.
			Map<FilePath, List<ArchiveProvider>> archivePaths = new HashMap<>();
			List<ArchivePreparationTask> preparationTasks = new ArrayList<>();

			PowerManager powerManager = (PowerManager) owner.getAppContext().getSystemService(Context.POWER_SERVICE);
			// The partial wake lock keeps the CPU running while the screen is off. It is released
			// in the finally block on every path.
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TaskFragment");
			wakeLock.acquire();
			try {
				try {
					for (ArchiveProvider provider : this.providers) {
						if (provider != null) {
							FilePath rootPath = provider.getRootPath();
							List<ArchiveProvider> paths = archivePaths.get(rootPath);
							if (paths == null) {
								paths = new ArrayList<>();
								archivePaths.put(rootPath, paths);
							}

							paths.add(provider);
						}
					}

					for (Map.Entry<FilePath, List<ArchiveProvider>> entry : archivePaths.entrySet()) {
						FilePath archivePath = entry.getKey();
						List<ArchiveProvider> extractPaths = entry.getValue();

						ArchivePreparationTask prepTask = owner.createPreparationTask(
								archivePath, extractPaths, (archivePath == this.archivePath), false);
						if (prepTask != null) {
							preparationTasks.add(prepTask);
						}
						else {
							synchronized (owner) {
								if (owner.preparedArchives.containsKey(archivePath)) {
									// No new preparation is needed, but an existing prepared copy
									// is handed to every provider of that archive.
									for (ArchiveProvider provider : extractPaths) {
										provider.setArchive(owner.preparedArchives.get(archivePath));
									}
								}
							}
						}
					}
				}
				catch (ExternalStorageUnavailableException e) {
					synchronized (owner) {
						// Marks the sequence as failed. The finally block below still clears the
						// user, notifies the listener and resets taskThread.
						this.running = false;
					}

					return;
				}

				// Run order: archive preparations, then the requested task, then an optional
				// update of the original archives.
				this.pendingTasks.addAll(preparationTasks);
				this.pendingTasks.add(this.task);

				synchronized (owner) {
					if (!preparationTasks.isEmpty()
							|| !Collections.disjoint(owner.preparedArchives.keySet(), archivePaths.keySet())) {
						// Update the original archives if any of them has been prepared
						this.pendingTasks.add(new ArchiveUpdatingTask(owner, this.task, options));
					}
				}

				// Registers the task as a user of its archives so cleanup keeps their prepared
				// copies during the run.
				owner.setUserPaths(this.task,
						archivePaths.isEmpty() ? null : new ArrayList(archivePaths.keySet()));
				dispatchTasks();
				owner.cleanUnusedArchives();

				for (ArchiveProvider provider : this.providers) {
					this.lastResult = provider.rebaseResult(this.lastResult);
				}
			}
			finally {
				wakeLock.release();

				owner.setUserPaths(this.task, null);

				synchronized (owner) {
					// Prepared copies may be partly modified after a stop, so they are reloaded.
					// reloadingArchives defers onDestroy's release until that finishes.
					if (!preparationTasks.isEmpty() && !this.running) {
						// Reload the prepared archives after a failed or cancelled sequence
						owner.reloadingArchives = true;
						new Thread(new ArchiveReloadTask(this, archivePaths),
								"Archive reloading thread").start();
					} else if (owner.destroyed) {
						owner.releaseResources();
					}
				}

				if (this.listener != null) {
					boolean notifyWithResult;
					TaskResult resultForNotification;
					synchronized (owner) {
						notifyWithResult = this.running;
						// After a failure or cancel the listener gets success false and a null
						// result.
						resultForNotification = (this.running ? this.lastResult : null);
					}

					owner.enqueue(new ResultNotifier(this,
							notifyWithResult, resultForNotification));
				}

				synchronized (owner) {
					// Cleared last, so waitForTask callers wake only after the listener
					// notification is queued.
					owner.taskThread = null;
					// Wakes up threads waiting in waitForTask
					owner.notifyAll();
				}
			}
		}

		/**
		 * Runs the queued tasks in order until the queue is empty or the
		 * sequence is stopped.
		 */
		private void dispatchTasks() {
			TaskResult result = null;
			do {
				if (result != null) {
					// Iterating backwards while adding at the front keeps the follow-up order. For
					// example, follow-ups [A, B] and queue [C] give [A, B, C].
					List followUpTasks = result.getFollowUpTasks();
					ListIterator iterator = followUpTasks.listIterator(followUpTasks.size());
					while (iterator.hasPrevious()) {
						// Add to the beginning of the queue, rather
						// than the end, since this is the next task.
						this.pendingTasks.addFirst((Task) iterator.previous());
					}
				}

				if (this.pendingTasks.isEmpty()) {
					break;
				}

				Task currentTask = this.pendingTasks.removeFirst();
				Throwable executionFailure = null;

				synchronized (owner) {
					// Checked before each submit, so a cancel between tasks stops the sequence.
					if (!this.running) {
						break;
					}

					owner.currentTask = currentTask;
					this.future = owner.executor.submit(currentTask);
					// Reset under the same lock, so setExecutionError can only record errors for
					// the task just submitted.
					owner.executionError = null;
				}

				try {
					result = (TaskResult) this.future.get();
				}
				catch (InterruptedException e) {
					result = null;
				}
				catch (ExecutionException e) {
					result = null;
					executionFailure = e.getCause();
				}
				catch (CancellationException e) {
					result = null;

					synchronized (owner) {
						// setExecutionError sets the error before cancelling.
						executionFailure = owner.executionError;
					}
				}

				synchronized (owner) {
					// A null result counts as a failure and stops the sequence, as does an
					// interrupt. Once stopped, every stored result is null.
					if (result == null) {
						this.running = false;
					}
					if (!this.running) {
						result = null;
					}
					owner.taskResults.put(currentTask, result);
				}

				// Called for every task that was submitted, even when it failed. handleFailure may
				// throw after this, and run's finally block still executes.
				currentTask.dismissProgress();
				handleFailure(executionFailure);
			} while (true);

			synchronized (owner) {
				// Keep the result of the main task
				this.lastResult = owner.taskResults.get(this.task);
				owner.taskResults.clear();

				owner.currentTask = null;
			}
		}

		/**
		 * Notifies the failure listener of {@code e}, reports task errors to
		 * the user and rethrows anything else.
		 */
		private void handleFailure(Throwable e) {
			if (e != null) {
				TaskFailureListener listener;
				synchronized (owner) {
					listener = owner.failureListener;
				}

				if (listener != null) {
					// The failure listener hears about every failure, before any report or
					// rethrow.
					listener.onTaskFailed(e);
				}

				if (!(e instanceof TaskExecutionException)) {
					if (e instanceof RuntimeException) {
						throw ((RuntimeException) e);
					}
					else {
						throw ((Error) e);
					}
				}
				else {
					TaskExecutionException te = (TaskExecutionException) e;
					Throwable cause = te.getCause();
					// A TaskExecutionException whose cause is an Exception, or that has no cause,
					// is reported to the user. An OutOfMemoryError cause shows a message about
					// archive support instead. Other Errors are rethrown.
					if ((cause == null) || (cause instanceof Exception)) {
						owner.enqueue(new FailureReporter(this, te, (Exception) cause));
					}
					else if (cause instanceof OutOfMemoryError) {
						String archiveName = te.getArchiveName();
						owner.enqueue(new ArchiveSupportToast(this, archiveName, te));
					}
					else {
						throw ((Error) cause);
					}
				}
			}
		}

		/**
		 * Cancels the running task.
		 *
		 * @return whether the task was cancelled.
		 */
		public boolean cancelTask() {
			synchronized (owner) {
				// Cleared even when nothing has been submitted yet, so dispatchTasks stops before
				// its next submit.
				this.running = false;

				if (this.future != null) {
					// Passing true interrupts the executor thread running the task.
					return (this.future.cancel(true));
				} else {
					return (false);
				}
			}
		}

		/** Returns {@code true} once the task sequence has been stopped. */
		public boolean isRunning() {
			synchronized (owner) {
				return (!this.running);
			}
		}

	}

	/** Prepares the archives of a stopped task sequence again. */
	private class ArchiveReloadTask implements Runnable {

		final TaskManagementThread thread;
		final Map paths;

		ArchiveReloadTask(TaskManagementThread thread, Map paths) {
			this.thread = thread;
			this.paths = paths;
		}

		@Override
		public void run() {
			try {
				for (FilePath reloadPath : (Set<FilePath>) this.paths.keySet()) {
					synchronized (this.thread.owner) {
						if ((reloadPath != null)
								&& this.thread.owner.preparedArchives.containsKey(reloadPath)) {
							// required is true so the copy is refreshed even if the source looks
							// unchanged. preparePath waits for any running task, releasing this
							// lock while it waits.
							this.thread.owner.preparePath(reloadPath, (reloadPath == this.thread.archivePath), true, null);
						}
					}
				}
			}
			finally {
				synchronized (this.thread.owner) {
					if (this.thread.owner.destroyed) {
						try {
							// Waits for any preparation this reload started before shutting down
							// the executor and closing the shell.
							this.thread.owner.waitForTask();
						} catch (InterruptedException e) {
							// Resources are released regardless.
						}
						this.thread.owner.releaseResources();
					}

					this.thread.owner.reloadingArchives = false;
				}
			}
		}

	}

	public interface TaskFailureListener {

		void onTaskFailed(Throwable error);

	}

}
