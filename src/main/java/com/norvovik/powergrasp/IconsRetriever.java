package com.norvovik.powergrasp;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;

import com.norvovik.powergrasp.file.FileSnapshot;
import com.norvovik.powergrasp.tasks.FileUtils;
import com.norvovik.powergrasp.tasks.TaskFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IconsRetriever {

	private static final String DATABASE_NAME = "cache";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_THUMBNAILS = "thumbnails";
	private static final String[] ALL_COLUMNS = { "file", "modification_time", "cached_thumbnail", "decodable" };

	private ExecutorService executor;
	private final Paint paint = new Paint();
	private final int threadCount;
	private final int iconSize;
	private final int iconPadding;
	final int contentSize;
	final int screenDensity;
	private final ThumbnailDeliveryTask deliveryTask = new ThumbnailDeliveryTask(this);
	final Handler handler = new Handler();

	// guarded by synchronization on the IconsRetriever object
	SQLiteDatabase database;
	final Set<FileSnapshot> inProgress = new HashSet<>();
	final Map<FileSnapshot, Bitmap> pendingThumbnails = new HashMap<>();
	/**
	 * LruCache counts entries here, so at most 128 thumbnails are kept.
	 */
	final LruCache<File, Bitmap> thumbnailCache = new LruCache<>(128);

	final BrowserFragment fragment;
	final DatabaseHelper databaseHelper;
	final PackageManager packageManager;

	public IconsRetriever(BrowserFragment fragment) {
		this.fragment = fragment;
		packageManager = fragment.getActivity().getPackageManager();
		databaseHelper = new DatabaseHelper(fragment.getActivity());

		TaskFragment taskFragment = (TaskFragment) fragment.getFragmentManager().findFragmentByTag(
				"TaskFragment");
		// Without a TaskFragment the work runs on one thread; otherwise there is one thread per
		// CPU reported by it.
		threadCount = taskFragment == null ? 1 : taskFragment.getCpuCount();

		final SharedPreferences preferences = fragment.getActivity().getPreferences(Context.MODE_PRIVATE);
		final long lastDatabaseCleanupTime = preferences.getLong("LastDatabaseCleanupTime", 0L);
		final long now = System.currentTimeMillis();
		// Cleanup runs at most once a week, and on the very first run because the default time is
		// 0. The time is stored before the cleanup is queued, so a cleanup that fails is not
		// retried until a week later.
		if (now - lastDatabaseCleanupTime >= DateUtils.WEEK_IN_MILLIS) {
			preferences.edit().putLong("LastDatabaseCleanupTime", now).apply();
			scheduleCacheCleanup();
		}

		final Resources resources = fragment.getResources();
		final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		screenDensity = displayMetrics.densityDpi;

		iconSize = resources.getDimensionPixelSize(R.dimen.file_icon_size);
		iconPadding = resources.getDimensionPixelSize(R.dimen.file_icon_padding);
		// The space left for the image inside the padding. For example, an icon size of 48 with
		// padding 4 gives 36.
		contentSize = iconSize - 2 * iconPadding;

		int[] attrs = { R.attr.borderBackgroundColor };
		TypedArray typedArray = fragment.getActivity().obtainStyledAttributes(attrs);
		int bgColor = typedArray.getColor(0, Color.TRANSPARENT);
		typedArray.recycle();
		paint.setColor(bgColor);
	}

	/**
	 * The pool is created lazily because cancelAll drops it, and the next submission then starts a
	 * fresh one. Synchronized so that two callers never create two pools.
	 */
	private synchronized void submitTask(Runnable runnable) {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(threadCount);
		}
		executor.submit(runnable);
	}

	public void analyzeFiles(List<FileSnapshot> files, boolean databaseReadOnly) {

		final FragmentActivity activity = fragment.getActivity();
		// The directory is null when the fragment is no longer attached to an activity.
		final File thumbnailDirectory = activity == null ? null : PowerGraspActivity.getThumbnailDir(activity);

		synchronized (this) {

			submitTask(new FileAnalyzingTask(this, files, databaseReadOnly, thumbnailDirectory));
		}
	}

	// If the thumbnail is in the cache, return it.
	public synchronized Bitmap getThumbnail(File file) {
		return thumbnailCache.get(file);
	}

	/**
	 * shutdownNow interrupts running tasks and discards queued ones. Clearing inProgress lets the
	 * same snapshots be queued again by a later analyzeFiles.
	 */
	public synchronized void cancelAll() {
		if (executor != null) {
			// interrupt any thread that is still running
			executor.shutdownNow();
			executor = null;
		}
		inProgress.clear();
	}

	/**
	 * After this the shared database is closed, and saveToDatabase then writes nothing because it
	 * checks isOpen.
	 */
	public synchronized void close() {
		cancelAll();
		databaseHelper.close();
	}

	/**
	 * Drops every row whose file no longer exists or whose modification time differs from the
	 * stored one, and deletes the cached thumbnail files those rows point to.
	 */
	private void scheduleCacheCleanup() {
		submitTask(new Runnable() {

			@Override
			public void run() {

				SQLiteDatabase database = null;

				try {

					database = databaseHelper.getWritableDatabase();
					// The helper hands out the shared connection, so a reference of its own is
					// taken here and released by the close below, leaving the connection open.
					database.acquireReference();

					final List<String> filesToDelete = new ArrayList<>();
					final List<File> cachedThumbnailsToDelete = new ArrayList<>();

					Cursor cursor = null;

					try {

						cursor = database.query(TABLE_THUMBNAILS, new String[] { "file",
								"modification_time", "cached_thumbnail" }, null, null, null,
								null, null);

						if (cursor == null) {
							return;
						}

						// collect the rows whose file is gone or has changed since
						cursor.moveToFirst();
						while (cursor.isAfterLast() == false) {

							final String fileName = cursor.getString(0);
							final File file = new File(fileName);
							final long databaseModificationTime = cursor.getLong(1);

							if (file.exists() == false || file.lastModified() != databaseModificationTime) {
								filesToDelete.add(fileName);

								final String cachedThumbnailPath = cursor.getString(2);
								if (cachedThumbnailPath != null) {
									cachedThumbnailsToDelete.add(new File(cachedThumbnailPath));
								}
							}
							cursor.moveToNext();
						}

					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}

					// With nothing to drop the clause is "file IN ()", which SQLite accepts and
					// which matches no row.
					database.delete(TABLE_THUMBNAILS,
							buildInPlaceholders("file", filesToDelete.size()),
							filesToDelete.toArray(new String[0]));

					for (File cachedThumbnailFile : cachedThumbnailsToDelete) {
						cachedThumbnailFile.delete();
					}

				} finally {
					if (database != null) {
						database.close();
					}
				}
			}
		});
	}

	// Batches delivered thumbnails; the first one in an empty batch schedules the delivery.
	private synchronized void queueDelivery(FileSnapshot snapshot, Bitmap thumbnail) {
		if (pendingThumbnails.isEmpty()) {
			handler.postDelayed(deliveryTask, 50L);
		}
		pendingThumbnails.put(snapshot, thumbnail);
	}

	static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			// ON CONFLICT REPLACE makes the insertOrThrow in saveToDatabase replace the existing
			// row for a path instead of failing, so a regenerated thumbnail overwrites its stale
			// row.
			database.execSQL("CREATE TABLE thumbnails (file TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, modification_time INTEGER NOT NULL, cached_thumbnail TEXT, decodable INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		}
	}

	/**
	 * For example, ("file", 3) gives "file IN (?,?,?)" and ("file", 0) gives "file IN ()".
	 */
	static String buildInPlaceholders(String fieldName, int itemCount) {
		StringBuilder result = new StringBuilder().append(fieldName).append(" IN (");
		for (int i = 0; i < itemCount; i++) {
			if (i > 0) {
				result.append(",");
			}
			result.append("?");
		}
		return result.append(")").toString();
	}

	// This class looks up the files in the database, and determines which thumbnails are no
	// longer up-to-date. For the ones that are out-of-date, it queues tasks to make them
	// current. The ones that are current and are already in the cache, are sent back to
	// the BrowserFragment via the handler.
	//
	// IconResizingTask and IconRetrievingTask will notify their snapshot to the handler when they
	// create a thumbnail image.
	static class FileAnalyzingTask implements Runnable {

		private final List<FileSnapshot> files;
		private final boolean databaseReadOnly;
		private final File thumbnailDirectory;
		final IconsRetriever retriever;

		FileAnalyzingTask(IconsRetriever retriever, List<FileSnapshot> files, boolean databaseReadOnly,
				File thumbnailDirectory) {
			this.retriever = retriever;
			this.files = files;
			this.databaseReadOnly = databaseReadOnly;
			this.thumbnailDirectory = thumbnailDirectory;
		}

		@Override
		public void run() {

			// if this directory doesn't exist, then we can't store thumbnails to cache them,
			// so exit before making any threads or database connections
			if (thumbnailDirectory.exists() == false && thumbnailDirectory.mkdirs() == false) {
				return;
			}

			// the snapshots whose icons aren't already in progress, keyed by path
			final Map<String, FileSnapshot> remainingSnapshots = new LinkedHashMap<>();
			for (FileSnapshot snapshot : files) {
				// The interrupt flag is read under the lock so that a cancelAll cannot slip
				// between the check and the use of inProgress.
				synchronized (retriever) {
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					// skip snapshots whose icons are already queued
					if (retriever.inProgress.contains(snapshot) == false) {
						remainingSnapshots.put(snapshot.getPath(), snapshot);
					}
				}
			}

			// thumbnails that are already in the memory cache
			final Map<FileSnapshot, Bitmap> snapshotsWithThumbnails = Collections.synchronizedMap(new HashMap<FileSnapshot, Bitmap>());

			// the tasks to submit, per snapshot
			final Map<FileSnapshot, Runnable> tasks = new LinkedHashMap<>();

			Cursor cursor = null;

			try {

				// the database is opened lazily and shared by the tasks
				synchronized (retriever) {

					// One connection is shared by all tasks and is only opened here. It is no
					// longer open after close(), and then nothing is looked up.
					if (retriever.database == null) {
						retriever.database = retriever.databaseHelper.getWritableDatabase();
					}

					if (retriever.database.isOpen() == false) {
						return;
					}

					cursor = retriever.database.query(TABLE_THUMBNAILS, ALL_COLUMNS,
							buildInPlaceholders("file", files.size()),
							remainingSnapshots.keySet().toArray(new String[0]), null, null, null);
				}

				if (cursor != null) {

					cursor.moveToFirst();
					while (cursor.isAfterLast() == false) {

						final String fileName = cursor.getString(0);
						final long databaseModificationTime = cursor.getLong(1);
						String cachedThumbnailName = cursor.getString(2);
						final boolean decodable = cursor.getInt(3) > 0;

						// what remains in the map afterwards are the files that are not in the database
						final FileSnapshot clientSnapshot = remainingSnapshots.remove(fileName);

						// get the thumbnail or queue a task to generate it
						final File file = clientSnapshot.toFile();
						// Any difference counts as out of date, including a time older than the
						// stored one.
						if (databaseModificationTime != file.lastModified()) {
							// the row is out-of-date, so drop the thumbnail from the memory cache
							// and queue a task to regenerate it
							synchronized (retriever) {
								retriever.thumbnailCache.remove(file);
							}
							if (databaseReadOnly == false) {
								// The recorded thumbnail name is passed on, so the regenerated
								// thumbnail overwrites the same file instead of leaving the old
								// one behind.
								tasks.put(clientSnapshot,
										new IconResizingTask(retriever, clientSnapshot, thumbnailDirectory, cachedThumbnailName));
							}
						} else if (decodable) {
							// the row is current

							// check if it's in the in-memory cache
							Bitmap bitmap;
							synchronized (retriever) {
								bitmap = retriever.thumbnailCache.get(file);
							}
							if (bitmap != null) {
								// it's in the cache
								snapshotsWithThumbnails.put(clientSnapshot, bitmap);
							} else {
								// it's not in the cache, so queue a task to load and potentially
								// re-generate it

								// A file that is itself in the thumbnail directory is read directly.
								// Otherwise the recorded cached thumbnail is read, or, if there is
								// none, the thumbnail is generated from the original file.
								if (databaseReadOnly == false) {
									final Runnable task;
									// A file inside the thumbnail directory is itself a thumbnail,
									// so it is decoded as it is.
									if (thumbnailDirectory.equals(file.getParentFile())) {
										task = new IconRetrievingTask(retriever, clientSnapshot, thumbnailDirectory,
												file.getPath());
									} else if (cachedThumbnailName != null) {
										task = new IconRetrievingTask(retriever, clientSnapshot, thumbnailDirectory,
												cachedThumbnailName);
									} else {
										task = new IconResizingTask(retriever, clientSnapshot, thumbnailDirectory);
									}
									tasks.put(clientSnapshot, task);
								}
							}
						}

						cursor.moveToNext();
					}
				}

				// queue tasks for the files that were not in the database
				if (databaseReadOnly == false) {
					for (FileSnapshot snapshot : remainingSnapshots.values()) {
						final File file = snapshot.toFile();
						tasks.put(snapshot,
								thumbnailDirectory.equals(file.getParentFile()) ? new IconRetrievingTask(retriever, snapshot,
										thumbnailDirectory, file.getPath()) : new IconResizingTask(retriever, snapshot,
										thumbnailDirectory));
					}
				}

			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// submit tasks to load/generate the thumbnails
			for (final Map.Entry<FileSnapshot, Runnable> entry : tasks.entrySet()) {
				// Submitting and adding to inProgress happen under one lock. A task removes its
				// snapshot under the same lock, so it cannot do so before the add.
				synchronized (retriever) {
					// stop if the tasks have been cancelled in the meantime
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					retriever.submitTask(entry.getValue());
					retriever.inProgress.add(entry.getKey());
				}
			}

			// send the existing thumbnails to the UI
			if (snapshotsWithThumbnails.isEmpty() == false) {
				// Posted so that applyIconResults runs on the handler's thread, not on the pool
				// thread.
				retriever.handler.post(new Runnable() {
					@Override
					public void run() {
						retriever.fragment.applyIconResults(snapshotsWithThumbnails);
					}
				});
			}
		}
	}

	// This class loads an already stored thumbnail from a file. If it can't be decoded and the
	// file is not itself in the thumbnail directory, the thumbnail is generated anew.
	static class IconRetrievingTask implements Runnable {

		private final FileSnapshot snapshot;
		private final File thumbnailDirectory;
		private final String path;
		final IconsRetriever retriever;

		IconRetrievingTask(IconsRetriever retriever, FileSnapshot snapshot, File thumbnailDirectory, String path) {
			this.retriever = retriever;
			this.snapshot = snapshot;
			this.thumbnailDirectory = thumbnailDirectory;
			this.path = path;
		}

		@Override
		public void run() {

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inTargetDensity = retriever.screenDensity;
			final Bitmap decoded = BitmapFactory.decodeFile(path, options);
			if (decoded == null) {
				// Regeneration is only possible for a file outside the thumbnail directory,
				// because only such a file is the source of a thumbnail.
				if (thumbnailDirectory.equals(snapshot.toFile().getParentFile()) == false) {
					synchronized (retriever) {
						// make sure the tasks have not been cancelled before adding a new one
						if (Thread.currentThread().isInterrupted() == false) {
							retriever.submitTask(new IconResizingTask(retriever, snapshot, thumbnailDirectory));
						}
					}
				}
			} else {
				final Bitmap composed = retriever.composeThumbnail(decoded);
				synchronized (retriever) {
					retriever.thumbnailCache.put(snapshot.toFile(), composed);
					retriever.inProgress.remove(snapshot);
					retriever.queueDelivery(snapshot, composed);
				}
			}
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + " for " + snapshot;
		}
	}

	// This class loads thumbnails from files, resizes them as necessary, and writes
	// the resized version of the thumbnails to files in the cache directory.
	static class IconResizingTask implements Runnable {

		private final FileSnapshot snapshot;
		private final File thumbnailDirectory;
		private final String cachedThumbnail;
		final IconsRetriever retriever;

		IconResizingTask(IconsRetriever retriever, FileSnapshot snapshot, File thumbnailDirectory) {
			this(retriever, snapshot, thumbnailDirectory, null);
		}

		IconResizingTask(IconsRetriever retriever, FileSnapshot snapshot, File thumbnailDirectory,
				String cachedThumbnail) {
			this.retriever = retriever;
			this.snapshot = snapshot;
			this.thumbnailDirectory = thumbnailDirectory;
			this.cachedThumbnail = cachedThumbnail;
		}

		@Override
		public void run() {

			final File file = snapshot.toFile();
			long modificationTime = file.lastModified();
			Bitmap bitmap;

			final ItemType type = ItemType.typeOf(snapshot);
			switch (type) {
			case APPLICATION:
				String packageFile = snapshot.getPath();
				PackageInfo packageInfo = retriever.packageManager.getPackageArchiveInfo(packageFile,
						PackageManager.GET_ACTIVITIES);
				if (packageInfo == null) {
					// Recording the file as not decodable with its current time means later
					// analyses skip it until the file changes.
					saveToDatabase(snapshot, modificationTime, null, false);
					return;
				}
				ApplicationInfo applicationInfo = packageInfo.applicationInfo;
				// the icon is loaded from the archive itself
				applicationInfo.sourceDir = packageFile;
				applicationInfo.publicSourceDir = packageFile;
				Drawable icon = applicationInfo.loadIcon(retriever.packageManager);
				if (icon == null) {
					bitmap = null;
				} else {
					bitmap = toBitmap(icon);
				}
				break;
			case IMAGE:
				// read only the bounds first, so that the image can be subsampled while it is decoded;
				// composeThumbnail does the exact scaling afterwards
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(snapshot.getPath(), options);
				// the bounds couldn't be read, so the file can't be decoded
				if (options.outWidth == -1 || options.outHeight == -1) {
					saveToDatabase(snapshot, modificationTime, null, false);
					return;
				}
				int scale = 1;
				int maxDimension = Math.max(options.outWidth, options.outHeight);
				// This finds the largest power of two that still keeps the longer side above
				// contentSize. For example, with contentSize 48 and a 1000 px side, scale goes 2,
				// 4, 8, 16 and stops because 1000/32 = 31. The image is then decoded at about 62
				// px and scaled exactly later.
				while ((maxDimension / (scale * 2)) > retriever.contentSize) {
					scale *= 2;
				}
				final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
				decodeOptions.inSampleSize = scale;
				decodeOptions.inTargetDensity = retriever.screenDensity;
				bitmap = BitmapFactory.decodeFile(snapshot.getPath(), decodeOptions);
				break;
			case VIDEO:
				bitmap = ThumbnailUtils.createVideoThumbnail(snapshot.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
				break;
			default:
				retriever.handler.post(new Runnable() {
					@Override
					public void run() {
						String message = "Thumbnails can't be generated for type " + type;
						ExceptionReporter.logException(retriever.fragment.getActivity(), message, new IllegalArgumentException(message));
					}
				});
				bitmap = null;
			}

			if (bitmap == null) {
				// that means not decodable
				saveToDatabase(snapshot, modificationTime, null, false);
			} else {
				boolean diskCached = false;
				File cachedThumbnailFile = null;
				if (thumbnailDirectory != null) {
					if (cachedThumbnail == null) {
						// make up a filename that doesn't exist yet
						do {
							cachedThumbnailFile = new File(thumbnailDirectory, FileUtils.randomName());
						} while (cachedThumbnailFile.exists());
					} else {
						// The existing name is reused, so the old thumbnail file is replaced in
						// place.
						cachedThumbnailFile = new File(cachedThumbnail);
					}
					// cache the thumbnail on disk, so that it can be read back later
					FileOutputStream cachedThumbnailStream = null;
					try {
						cachedThumbnailStream = new FileOutputStream(cachedThumbnailFile);
						// JPEG stores no alpha channel, so transparent areas do not survive in the
						// disk copy. The in-memory thumbnail is built from the original bitmap.
						diskCached = bitmap.compress(Bitmap.CompressFormat.JPEG, 50, cachedThumbnailStream);
					} catch (FileNotFoundException ignored) {
						// the thumbnail is then just not cached on disk
					} finally {
						try {
							FileUtils.closeIfOpen(cachedThumbnailStream);
						} catch (IOException ignored) {
						}
					}
				}
				// scale the thumbnail to be displayed
				final Bitmap composed = retriever.composeThumbnail(bitmap);
				// cache the thumbnail in memory. this allows it to be
				// accessed directly via IconsRetriever.getThumbnail.
				synchronized (retriever) {
					retriever.thumbnailCache.put(snapshot.toFile(), composed);
				}
				// The path is recorded only if the write succeeded. Otherwise the row has no
				// cached thumbnail, and a later load generates it again from the original file.
				saveToDatabase(snapshot, modificationTime, diskCached ? cachedThumbnailFile.getPath() : null, true);
				retriever.queueDelivery(snapshot, composed);
			}
		}

		private Bitmap toBitmap(final Drawable icon) {
			final Bitmap bitmap;
			if (icon instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) icon).getBitmap();
			} else {
				int width = icon.getIntrinsicWidth();
				// Drawables without an intrinsic size report -1, and they are then drawn at
				// contentSize.
				if (width < 0) {
					width = retriever.contentSize;
				}
				int height = icon.getIntrinsicHeight();
				if (height < 0) {
					height = retriever.contentSize;
				}
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				final Canvas canvas = new Canvas(bitmap);
				icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				icon.draw(canvas);
			}
			return bitmap;
		}

		private void saveToDatabase(FileSnapshot snapshot, long modificationTime, String cachedThumbnail,
				boolean decodable) {
			synchronized (retriever) {
				// Once close() has run the database is closed, and the result is then neither
				// stored nor taken out of inProgress.
				if (retriever.database.isOpen()) {

					final ContentValues values = new ContentValues();
					values.put("file", snapshot.getPath());
					values.put("modification_time", modificationTime);
					values.put("cached_thumbnail", cachedThumbnail);
					values.put("decodable", decodable);
					retriever.database.insertOrThrow(TABLE_THUMBNAILS, null, values);
					retriever.inProgress.remove(snapshot);
				}
			}
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + " for " + snapshot;
		}
	}

	// This class hands the thumbnails collected in 'pendingThumbnails' to the fragment
	// in one batch.
	static class ThumbnailDeliveryTask implements Runnable {

		final IconsRetriever retriever;

		ThumbnailDeliveryTask(IconsRetriever retriever) {
			this.retriever = retriever;
		}

		@Override
		public final void run() {
			final Map<FileSnapshot, Bitmap> pending;
			synchronized (retriever) {
				// The map is copied and cleared under the lock, so the next queueDelivery finds it
				// empty and posts a new delivery. The fragment is called outside the lock.
				pending = new HashMap<>(retriever.pendingThumbnails);
				retriever.pendingThumbnails.clear();
			}
			retriever.fragment.applyIconResults(pending);
		}
	}

	private Bitmap composeThumbnail(Bitmap thumbnail) {

		// The result is always iconSize square. The scaled image is centred, over a background
		// rectangle that extends iconPadding beyond it on every side. For example, with iconSize
		// 48 and padding 4 (contentSize 40), a 40x20 image sits at (4, 14) and its background
		// spans (0, 10) to (48, 38).
		final Bitmap result = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(result);
		final Bitmap scaledBitmap = scaleBitmap(thumbnail);
		final float thumbnailLeft = (iconSize - scaledBitmap.getWidth()) / 2f;
		final float thumbnailTop = (iconSize - scaledBitmap.getHeight()) / 2f;
		final RectF thumbnailBounds = new RectF(thumbnailLeft, thumbnailTop, thumbnailLeft + scaledBitmap.getWidth(),
				thumbnailTop + scaledBitmap.getHeight());
		final RectF thumbnailBoundsWithPadding = new RectF(thumbnailBounds);
		thumbnailBoundsWithPadding.inset(-iconPadding, -iconPadding);
		canvas.drawRect(thumbnailBoundsWithPadding, paint);
		canvas.drawBitmap(scaledBitmap, null, thumbnailBounds, null);
		return result;
	}

	private Bitmap scaleBitmap(Bitmap thumbnail) {

		final Bitmap result;

		if (thumbnail == null) {
			result = null;
		} else {
			final int thumbnailWidth = thumbnail.getWidth();
			final int thumbnailHeight = thumbnail.getHeight();
			// Images smaller than contentSize on both sides are kept as they are. Otherwise the
			// longer side becomes contentSize and the other side keeps the aspect ratio,
			// truncated. For example, 200x100 with contentSize 40 gives 40x20. A square image
			// takes the else branch.
			if (thumbnailWidth >= contentSize || thumbnailHeight >= contentSize) {
				final int scaledWidth;
				final int scaledHeight;
				if (thumbnailWidth > thumbnailHeight) {
					scaledWidth = contentSize;
					scaledHeight = thumbnailHeight * scaledWidth / thumbnailWidth;
				} else {
					scaledHeight = contentSize;
					scaledWidth = thumbnailWidth * scaledHeight / thumbnailHeight;
				}
				result = Bitmap.createScaledBitmap(thumbnail, scaledWidth, scaledHeight, true);
			} else {
				result = thumbnail;
			}
		}
		return result;
	}

	public interface CachePresenceCheckingListener {

		void onPresenceChecked(boolean present);
	}

	public static class CachePresenceCheckingTask extends AsyncTask<Void, Void, Boolean> {

		private final DatabaseHelper databaseHelper;
		private final CachePresenceCheckingListener listener;

		public CachePresenceCheckingTask(Context context, CachePresenceCheckingListener listener) {
			this.databaseHelper = new DatabaseHelper(context);
			this.listener = listener;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			SQLiteDatabase database = null;

			boolean present = false;

			try {
				database = databaseHelper.getReadableDatabase();
				// The cache counts as present if the table holds at least one row.
				final Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + TABLE_THUMBNAILS, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						if (cursor.getInt(0) > 0) {
							present = true;
						}
					}
				}
			} finally {
				if (database != null) {
					database.close();
				}
			}

			return present;
		}

		@Override
		protected void onPostExecute(Boolean present) {
			listener.onPresenceChecked(present);
		}
	}

	public static class CacheCleaningTask extends AsyncTask<Void, Void, Void> {

		private final DatabaseHelper databaseHelper;
		private final File cacheDirectory;
		private final Runnable callback;

		public CacheCleaningTask(Context context, Runnable callback) {
			databaseHelper = new DatabaseHelper(context);
			cacheDirectory = PowerGraspActivity.getThumbnailDir(context);
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void... params) {

			SQLiteDatabase database = null;

			try {
				database = databaseHelper.getWritableDatabase();
				// All rows are dropped before the files, so no row is left pointing at a deleted
				// thumbnail.
				database.execSQL("DELETE FROM " + TABLE_THUMBNAILS);
			} finally {
				if (database != null) {
					database.close();
				}
			}

			if (cacheDirectory != null) {
				deleteRecursively(cacheDirectory);
			}

			return null;
		}

		/**
		 * Empties the directory but keeps the directory itself. Subdirectories are emptied first
		 * because File.delete fails on a directory that is not empty.
		 */
		private void deleteRecursively(File directory) {
			File[] children = directory.listFiles();
			if (children != null) {
				for (File child : children) {
					if (child.isDirectory()) {
						deleteRecursively(child);
					}
					child.delete();
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if (callback != null) {
				callback.run();
			}
		}
	}
}
