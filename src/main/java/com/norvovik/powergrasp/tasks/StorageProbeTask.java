/*
 * Probes the device from a thread that TaskFragment.onCreate starts and waits on for at most 500
 * ms. It counts CPU core entries through the fragment's root shell. On API 19 and later it also
 * tests whether a file can be created on the first storage root, then publishes that flag and both
 * path lists to the fragment.
 */
package com.norvovik.powergrasp.tasks;

import android.os.Build;
import android.util.Log;

import com.norvovik.powergrasp.file.FilePath;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

class StorageProbeTask implements Runnable {

	final TaskFragment fragment;
	final List storageRoots;
	final List packageDirs;

	StorageProbeTask(TaskFragment fragment, List allowedPaths, List excludedPaths) {
		this.fragment = fragment;
		this.storageRoots = allowedPaths;
		this.packageDirs = excludedPaths;
	}

	@Override
	public void run() {
		List cpuCoreFiles = FileItem.fromPath("/sys/devices/system/cpu/", this.fragment.rootShell).listChildren();
		if (cpuCoreFiles != null) {
			// Only count the entries named like CPU cores.
			Iterator fileIter = cpuCoreFiles.iterator();

			while (fileIter.hasNext()) {
				FileItem coreFile = (FileItem) fileIter.next();
				// The pattern must match the whole name, so of the entries cpu0, cpu1, cpufreq and
				// online only the first two remain, giving a count of 2.
				if (!coreFile.getName().matches("cpu\\d+")) {
					fileIter.remove();
				}
			}
			if (!cpuCoreFiles.isEmpty()) {
				// compareAndSet keeps whichever value is set first; if this thread is still
				// running when onCreate's wait ends, onCreate stores availableProcessors instead.
				this.fragment.cpuCount.compareAndSet(-1, cpuCoreFiles.size());
			}
		}

		if (Build.VERSION.SDK_INT >= 19 && !this.storageRoots.isEmpty()) {
			boolean tempFileWritable = false;
			FilePath primaryRoot = (FilePath) this.storageRoots.get(0);

			// Loop until we find a file name that doesn't exist.
			File tempFile;
			do {
				tempFile = primaryRoot.appendPath(UUID.randomUUID().toString()).getFile();
			} while (tempFile.exists());

			// Check whether files can be created on this storage root.
			try {
				tempFileWritable = tempFile.createNewFile();
			} catch (IOException e) {
				Log.e("TaskFragment", tempFile + " could not be created", e);
			}
			finally {
				if (tempFileWritable) {
					tempFile.delete();
				}
			}

			// Written under the fragment lock because isPathUsable reads these fields while
			// synchronized.
			synchronized (this.fragment) {
				this.fragment.tempFileWritable = tempFileWritable;

				this.fragment.allowedPaths.clear();
				this.fragment.allowedPaths.addAll(this.storageRoots);

				this.fragment.excludedPaths.clear();
				this.fragment.excludedPaths.addAll(this.packageDirs);
			}
		}
	}
}
