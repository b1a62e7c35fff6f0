/*
 * Finds the mount in /proc/mounts that holds a path and, when it is read-only, remounts it
 * read-write through a RootShell after a ConfirmationListener agrees. remountReadWrite decodes
 * each mount point with unescape and tests it with isWithin before the confirm-and-remount step.
 */
package com.norvovik.powergrasp.nativeio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

/**
 * Makes the file system holding a path writable.
 */
public class Mount {

	public interface ConfirmationListener {

		/**
		 * Asks whether the given mount point may be remounted read-write.
		 */
		boolean confirm(String mountPoint);
	}

	/**
	 * Finds the mount point of path in /proc/mounts. A read-only one is remounted read-write once
	 * the listener confirms. Returns whether the file system is writable afterwards.
	 */
	public static boolean remountReadWrite(RootShell shell, String path,
			ConfirmationListener listener) throws IOException, InterruptedException {
		// Canonical form resolves symbolic links and "..", so the path is matched where it really
		// lies.
		String canonicalPath = new File(path).getCanonicalPath();
		String mountPoint = null;
		boolean readOnly = false;

		BufferedReader mounts = new BufferedReader(new FileReader("/proc/mounts"));
		try {
			String line;
			while ((line = mounts.readLine()) != null) {
				// A /proc/mounts line holds device, mount point, type and options, separated by
				// spaces.
				String[] fields = line.split(" ");
				String point = unescape(fields[1]);
				// the longest mount point containing the path wins; later lines cover earlier ones
				if (isWithin(canonicalPath, point)
						&& (mountPoint == null || point.length() >= mountPoint.length())) {
					mountPoint = point;
					readOnly = Arrays.asList(fields[3].split(",")).contains("ro");
				}
			}
		} finally {
			mounts.close();
		}

		if (mountPoint == null) {
			return false;
		}
		if (!readOnly) {
			return true;
		}
		boolean confirmed = listener.confirm(mountPoint);
		// confirm may wait on the user; an interrupt in the meantime becomes InterruptedException
		// here, which clears the flag, instead of leading to a remount.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		return confirmed
				&& shell.execute("mount -o remount,rw " + RootShell.quote(mountPoint)) != null;
	}

	private static boolean isWithin(String path, String mountPoint) {
		// Root holds every path, and the added slash keeps /system from claiming /system2.
		return path.equals(mountPoint) || mountPoint.equals("/")
				|| path.startsWith(mountPoint + "/");
	}

	/**
	 * /proc/mounts writes space, tab, newline and backslash as octal escapes such as \040.
	 */
	private static String unescape(String field) {
		StringBuilder result = new StringBuilder(field.length());
		for (int i = 0; i < field.length(); i++) {
			char c = field.charAt(i);
			if (c == '\\' && i + 3 < field.length()) {
				// Example: \040 takes the three digits 040 in base 8, giving char 32.
				result.append((char) Integer.parseInt(field.substring(i + 1, i + 4), 8));
				i += 3;
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}
}
