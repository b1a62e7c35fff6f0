/*
 * Static helpers shared by the tasks: flattening a tree into a list, creating folders with
 * failures reported as TaskExecutionException, closing a stream that may be null, and making short
 * random names.
 */
package com.norvovik.powergrasp.tasks;

import com.norvovik.powergrasp.R;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class FileUtils {
	
	private FileUtils() {
	}

	public static void collectFiles(final File file, final List<File> o) {
		// Each entry is added before its children, in pre-order. Symlinks are listed but not
		// entered, so link cycles can't recurse without end.
		o.add(file);
		if (!FileItem.isSymlink(file)) {
			final File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					collectFiles(f, o);
				}
			}
		}
	}
	
	public static void collectItems(final FileItem file, final List<FileItem> o) {
		o.add(file);
		if (!file.isSymbolicLink()) {
			final List<FileItem> files = file.listChildren();
			if (files != null) {
				for (FileItem f : files) {
					collectItems(f, o);
				}
			}
		}
	}
	
	public static void ensureDirectory(final FileItem folderItem) throws TaskExecutionException {
		if (!folderItem.exists()) {
			final FileItem parentItem = folderItem.parentItem();
			if (parentItem != null) {
				// Ancestors are created from the top down, so each mkdir finds its parent already
				// there. A failure at any level aborts with an error.
				ensureDirectory(parentItem);
			}

			if (!folderItem.mkdir()) {
				throw new TaskExecutionException(R.string.E_cannot_create_folder);
			}
		}
	}

	public static void checkCreatable(final FileItem fileItem) throws TaskExecutionException {
		// Only one level is created. An existing item passes, even if it is a plain file.
		if (!fileItem.exists() && !fileItem.mkdir()) {
			throw new TaskExecutionException(R.string.E_cannot_create_folder_base);
		}
	}
	
	public static void closeIfOpen(final Closeable closeable) throws IOException {
		if (closeable != null) {
			closeable.close();
		}
	}

	/**
	 * @return the last 12 characters of a random UUID
	 */
	public static String randomName() {
		final String unique = UUID.randomUUID().toString();
		// The last group of a UUID string is exactly 12 hex digits, so the name contains no dash.
		return unique.substring(unique.length() - 12);
	}
}
