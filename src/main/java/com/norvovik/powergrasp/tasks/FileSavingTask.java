/*
 * Reads the display name and size of the URI's content from its provider, then streams the bytes
 * through ContentResolver into a new file in the destination folder. The name and the destination
 * folder are passed to uniqueName, and its result becomes the file name. A positive size gives
 * determinate progress advanced per chunk, and any other size gives indeterminate progress. The
 * new file's path is returned as added.
 */
package com.norvovik.powergrasp.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.norvovik.powergrasp.R;
import com.norvovik.powergrasp.file.FilePath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;

/**
 * Copies the content behind a URI into the given folder.
 */
class FileSavingTask extends Task {
	
	/**
	 * A single 8 KiB buffer is reused for every read of this task.
	 */
	private final byte[] buffer = new byte[8192];
	
	private final Uri uri;
	
	private final FilePath destination;

	FileSavingTask(final TaskFragment taskFragment, final Uri uri, final FilePath destination) {
		super(taskFragment);
		this.uri = uri;
		this.destination = destination;
	}

	@Override
	TaskResult perform() throws TaskExecutionException {
		final ContentResolver contentResolver = getContext().getContentResolver();
		final Cursor cursor = contentResolver.query(uri, new String[] { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE }, null, null, null);
		
		// The size stays -1 when the provider returns no row or no size value, which selects
		// indeterminate progress.
		int size = -1;
		String name = null;
		if (cursor != null && cursor.moveToFirst()) {
			try {
				final ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, values);
				
				name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
				final Integer sizeValue = values.getAsInteger(MediaStore.MediaColumns.SIZE);
				size = sizeValue != null ? sizeValue : -1;
			} finally {
				cursor.close();
			}
		}
		
		// A size of zero is also treated as unknown.
		final boolean sized = size > 0;	
		
		if (sized) {
			setDeterminateProgress(R.string.Copying, 1, 1);
			setSubProgressValue(0, size);
		} else {
			setIndeterminateProgress(R.string.Copying);
		}
		
		final String fileName = uniqueName(name, FileItem.fromFilePath(destination, fragment.getRootShell()), Collections.emptyList(), false);
		
		final File file = new File(destination.getFile(), fileName);
		
		InputStream in = null;
		OutputStream out = null;
		try {
			in = contentResolver.openInputStream(uri);
			out = new FileOutputStream(file);
			// The interrupt check comes before each read, so a cancelled copy stops within one
			// buffer of data.
			for (int bytesRead; !Thread.currentThread().isInterrupted() && (bytesRead = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, bytesRead);
				
				if (sized) {
					// Progress advances by the bytes actually read, since the last chunk can be
					// shorter than the buffer.
					advanceSubProgress(0, bytesRead);
				}
			}
		} catch (IOException e) {
			throw new TaskExecutionException(R.string.error_copy_failed, e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		
		return new TaskResult.Builder().withAdded(Arrays.asList(new FilePath(file))).build();
	}
}
