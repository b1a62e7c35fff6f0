/*
 * Keeps one su process open and runs each command by writing it to stdin along with an echo of a
 * random marker and $?, then reading stdout up to the marker line. open starts su, silences stderr
 * and checks for uid 0; execute is synchronized so threads never interleave their commands or
 * output.
 */
package com.norvovik.powergrasp.nativeio;

import com.norvovik.powergrasp.tasks.TaskFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A su shell kept open for the app's file commands. Each command's output ends with a marker line
 * carrying its exit status. One command runs at a time, so the shell can be shared by threads.
 */
public class RootShell {

	private final Process process;
	private final Writer input;
	private final BufferedReader output;
	private final String marker = UUID.randomUUID().toString();

	private RootShell(Process process) throws IOException {
		this.process = process;
		this.input = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
		this.output = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
	}

	/**
	 * Returns whether an su binary lies on the PATH.
	 */
	public static boolean isSuAvailable() {
		String path = System.getenv("PATH");
		if (path != null) {
			for (String dir : path.split(":")) {
				if (new File(dir, "su").canExecute()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Opens a shell through su and checks that it runs as root. Returns null on failure.
	 */
	public static RootShell open(TaskFragment fragment) {
		RootShell shell = null;
		try {
			shell = new RootShell(new ProcessBuilder("su").start());
			// All later stderr goes to /dev/null, since only stdout is read.
			shell.execute("exec 2>/dev/null");
			List<String> id = shell.execute("id -u");
			// Only a single line "0" passes; any other output or a failed status closes the shell
			// and returns null.
			if (id != null && id.size() == 1 && id.get(0).equals("0")) {
				return shell;
			}
		} catch (IOException e) {
			fragment.reportError("Couldn't open root shell", e);
		}
		if (shell != null) {
			shell.close();
		}
		return null;
	}

	/**
	 * Runs a command and returns its output lines, or null when its exit status is not 0.
	 */
	synchronized List<String> execute(String command) throws IOException {
		input.write(command + "\necho \"" + marker + " $?\"\n");
		input.flush();

		List<String> lines = new ArrayList<String>();
		String line;
		while ((line = output.readLine()) != null) {
			int end = line.indexOf(marker);
			if (end >= 0) {
				// output without a final newline runs into the marker
				if (end > 0) {
					lines.add(line.substring(0, end));
				}
				// The status must be exactly 0: a line ending in " 10" fails because a 1 comes
				// before the 0.
				return line.endsWith(marker + " 0") ? lines : null;
			}
			lines.add(line);
		}
		// End of stream before the marker means su has exited.
		throw new IOException("Root shell closed");
	}

	/**
	 * Quotes a path for the shell.
	 */
	static String quote(String path) {
		// Each ' becomes '\'' (close, escaped quote, reopen), so it's turns into 'it'\''s'.
		return "'" + path.replace("'", "'\\''") + "'";
	}

	public void close() {
		process.destroy();
	}
}
