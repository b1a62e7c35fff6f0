/*
 * Runs java.io.File-style queries and changes on one path as commands in a shared RootShell. Every
 * operation goes through run, which appends the quoted path and any extra targets to the command
 * and turns a failed exit status or an IOException into null; stat reads one formatted field, and
 * getProperties reads several at once.
 */
package com.norvovik.powergrasp.nativeio;

import android.content.Context;

import com.norvovik.archivetools.UnixAttributes;
import com.norvovik.powergrasp.file.FilePath;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A file reached through the root shell's commands, for paths the app can't reach itself. As
 * with java.io.File, a failed command gives false, null or 0.
 */
public class NativeFile {

	private final RootShell shell;
	private final File file;

	public NativeFile(RootShell shell, File file) {
		this.shell = shell;
		this.file = file;
	}

	/**
	 * No helper binary is needed: the shell's own commands do the work.
	 */
	public static boolean installTools(RootShell shell, Context context) throws IOException {
		return true;
	}

	public RootShell getShell() {
		return shell;
	}

	private List<String> run(String command, File... files) {
		StringBuilder line = new StringBuilder(command);
		// Only paths are quoted, so the command text may carry shell operators; run("mv", t) gives
		// mv 'this' 't'.
		line.append(' ').append(RootShell.quote(file.getPath()));
		for (File f : files) {
			line.append(' ').append(RootShell.quote(f.getPath()));
		}
		try {
			return shell.execute(line.toString());
		} catch (IOException e) {
			return null;
		}
	}

	private String stat(String format) {
		// -L follows symbolic links, so these values describe the link's target.
		List<String> lines = run("stat -L -c " + format);
		return lines == null || lines.isEmpty() ? null : lines.get(0);
	}

	public List<String> listDirectory() {
		// -1A gives one name per line, without . and ..
		return isDirectory() ? run("ls -1A") : null;
	}

	public boolean exists() {
		// test prints nothing; only the exit status, seen as null or an empty list, carries the
		// answer.
		return run("test -e") != null;
	}

	public boolean isDirectory() {
		return run("test -d") != null;
	}

	public boolean isRegularFile() {
		return run("test -f") != null;
	}

	public long getLength() {
		String size = stat("%s");
		return size == null ? 0 : Long.parseLong(size);
	}

	public long getLastModified() {
		String time = stat("%Y");
		return time == null ? 0 : Long.parseLong(time) * 1000;
	}

	public String getOwner() {
		return stat("%U");
	}

	public String getGroup() {
		return stat("%G");
	}

	public UnixAttributes getUnixAttributes() {
		String mode = stat("%f");
		return mode == null ? null : new UnixAttributes(Integer.parseInt(mode, 16));
	}

	public boolean chmod(UnixAttributes attributes) {
		// The mask keeps the permission, setuid, setgid and sticky bits and drops the file type,
		// so 0100644 becomes chmod 644.
		return run("chmod " + Integer.toOctalString(attributes.getBits() & 07777)) != null;
	}

	/**
	 * Returns the canonical target of a symbolic link, or null for any other file.
	 */
	public FilePath getLinkTarget() {
		// run appends the path again, giving test -L 'p' && readlink -f 'p', so a non-link fails
		// and yields null.
		List<String> target = run("test -L " + RootShell.quote(file.getPath()) + " && readlink -f");
		return target == null || target.isEmpty() ? null : new FilePath(target.get(0));
	}

	public boolean delete() {
		// This becomes rm 'p' || rmdir 'p', so an empty directory is removed once rm refuses it.
		return run("rm " + RootShell.quote(file.getPath()) + " || rmdir") != null;
	}

	public boolean rename(File target) {
		return run("mv", target) != null;
	}

	public boolean makeDirectory() {
		return run("mkdir") != null;
	}

	public boolean copy(File target) {
		return run("cp", target) != null;
	}

	/**
	 * Reads every property with one stat call. A symbolic link keeps its own type and owner.
	 */
	public Properties getProperties() {
		// Without -L the fields describe a link itself; the single quotes keep the format one
		// shell word.
		List<String> lines = run("stat -c '%f %s %Y %U %G'");
		if (lines == null || lines.isEmpty()) {
			return null;
		}
		String[] fields = lines.get(0).split(" ");
		// A second shell call adds the link target; the mode is hex and the time is in seconds, as
		// in getUnixAttributes and getLastModified.
		return new Properties(new UnixAttributes(Integer.parseInt(fields[0], 16)), getLinkTarget(),
				Long.parseLong(fields[1]), Long.parseLong(fields[2]) * 1000, fields[3], fields[4]);
	}

	public static class Properties {

		private final UnixAttributes attributes;
		private final FilePath linkTarget;
		private final long size;
		private final long mtime;
		private final String owner;
		private final String group;

		Properties(UnixAttributes attributes, FilePath linkTarget, long size, long mtime,
				String owner, String group) {
			this.attributes = attributes;
			this.linkTarget = linkTarget;
			this.size = size;
			this.mtime = mtime;
			this.owner = owner;
			this.group = group;
		}

		public UnixAttributes getAttributes() {
			return attributes;
		}

		public FilePath getLinkTarget() {
			return linkTarget;
		}

		public long getSize() {
			return size;
		}

		public long getMtime() {
			return mtime;
		}

		public String getOwner() {
			return owner;
		}

		public String getGroup() {
			return group;
		}
	}
}
