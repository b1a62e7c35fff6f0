/*
 * Test helpers shared by the archive engine tests. run starts an external program and returns its
 * merged output, resource copies a classpath file into a temporary folder, names and everything
 * walk an ArchiveFile through listFolder, and Callbacks records what an unpack reports. The map
 * that everything returns is the destination argument that unpack takes.
 */
package com.norvovik.archivetools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import com.norvovik.archivetools.ArchiveFile.StreamOperationsCallback;
import com.norvovik.archivetools.ArchiveFile.UnpackingCallback;
import com.norvovik.archivetools.ArchiveFile.UnpackingCallbackProvider;

/**
 * What the engine tests share: test archives, listings and unpacking callbacks.
 */
final class EngineTesting {
	private EngineTesting() {
	}

	/** Copies src/test/resources/path into the folder. */
	/** Runs the program with the arguments in dir and returns its output; it must succeed. */
	static String run(File dir, String program, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(program));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout leaves one stream to read, and reading it to the end before
		// waitFor keeps the process from blocking on a full pipe.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
		// The output is the assertion message, so a failing program's own words show up in the
		// test report.
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	static File resource(String path, File folder) throws IOException {
		// Only the last name is kept, so rar/unicode.rar lands as folder/unicode.rar and replaces
		// any earlier copy.
		File file = new File(folder, new File(path).getName());
		try (InputStream in = EngineTesting.class.getResourceAsStream("/" + path)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** Names in the archive's folder, folders ending in '/'. */
	static TreeSet<String> names(ArchiveFile archive, String folder) {
		TreeSet<String> names = new TreeSet<>();
		for (ArchiveItem item : archive.listFolder(folder)) {
			names.add(item.getName() + (item.isDirectory() ? "/" : ""));
		}
		return names;
	}

	/** Every item of the archive, each to its place under out, for unpack(). */
	static Map<String, String> everything(ArchiveFile archive, File out) {
		Map<String, String> destinations = new TreeMap<>();
		collect(archive, "", out, destinations);
		return destinations;
	}

	private static void collect(ArchiveFile archive, String folder, File out, Map<String, String> destinations) {
		for (ArchiveItem item : archive.listFolder(folder)) {
			// Example: item d/a.txt maps to out/d and item d maps to out itself, so unpacking
			// recreates the archive's tree under out.
			destinations.put(item.getPath(), new File(out, item.getPath()).getParent());
			if (item.isDirectory()) {
				// Folders are listed recursively by their full path.
				collect(archive, item.getPath(), out, destinations);
			}
		}
	}

	/**
	 * Counts the bytes reported, collects the items reported with a checksum failure
	 * or an error, and answers each password request with the password.
	 */
	static class Callbacks implements UnpackingCallbackProvider {
		final AtomicLong bytes = new AtomicLong();
		/**
		 * Unpacking may report from several threads, hence the atomic counter and the synchronized
		 * lists.
		 */
		final List<String> checksumFailures = Collections.synchronizedList(new ArrayList<String>());
		final List<IOException> errors = Collections.synchronizedList(new ArrayList<IOException>());
		private final String password;
		/** When set, the unpacking thread interrupts itself (the app's Cancel) after its first bytes. */
		boolean cancelAtFirstBytes;

		Callbacks(String password) {
			this.password = password;
		}

		@Override
		public List<StreamOperationsCallback> getCallbacks(int callbackCount) {
			return null;
		}

		@Override
		public List<UnpackingCallback> getCallbacks(int fileCount, int callbackCount) {
			// nCopies repeats one anonymous callback callbackCount times, so every slot shares the
			// same counters and lists; a null password gives a null reply.
			return Collections.nCopies(callbackCount, new UnpackingCallback() {
				public void onBytesTransferred(long count) {
					bytes.addAndGet(count);
					if (cancelAtFirstBytes) {
						// While the flag is enabled, this interrupts on every report, not only the
						// first.
						Thread.currentThread().interrupt();
					}
				}

				public char[] requestPassword(List<ItemHeader> items) {
					return password == null ? null : password.toCharArray();
				}

				public void onChecksumMismatch(ItemHeader item) {
					checksumFailures.add(item.getPath());
				}

				public void onItemFinished(ItemHeader item, boolean uncompleted, long size) {
				}

				public void onItemError(ItemHeader item, IOException e, int okCount) {
					errors.add(e);
				}
			});
		}
	}
}
