package com.norvovik.powergrasp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a java.io.File. Equality, hash code and the string form all come from that file.
 */
public class FileInfo implements ItemInfo {

	private final File file;

	@Override
	public Object getSource() {
		return getFile();
	}

	/**
	 * Initialises with the specified file.
	 * 
	 * @param f
	 *            the specified file.
	 */
	public FileInfo(File f) {
		super();

		// A null file fails here at construction instead of on first use.
		if (f == null) {
			throw new NullPointerException("File can't be null");
		}

		this.file = f;
	}

	@Override
	public List listChildren() {
		File[] children = file.listFiles();
		final List info;
		// listFiles gives null when the file is not a directory or cannot be read. Then null is
		// returned, not an empty list.
		if (children == null) {
			info = null;
		} else {
			info = new ArrayList(children.length);
			for (int i = 0; i < children.length; i++) {
				info.add(new FileInfo(children[i]));
			}
		}
		return info;
	}

	@Override
	public boolean isFile() {
		return file.isFile();
	}

	@Override
	public boolean isDirectory() {
		return file.isDirectory();
	}

	@Override
	public String getPath() {
		return file.getPath();
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public long getLength() {
		return file.length();
	}

	@Override
	public long getLastModified() {
		return file.lastModified();
	}

	/**
	 * @return the file.
	 */
	public File getFile() {
		return file;
	}

	/**
	 * @param other
	 *            is another FileInfo instance.
	 * @return true if and only if the File of this instance is a directory and
	 *         the canonical path name of the other File begins with the
	 *         canonical path name of the File of this instance plus the
	 *         platform's path separator; false otherwise.
	 * @throws IOException
	 *             if an I/O exception occurs.
	 */
	public boolean isParentOf(FileInfo other) throws IOException {
		boolean result = false;
		if (file.isDirectory()) {
			// The appended separator stops "/a/bc" from matching "/a/b". A directory is never its
			// own parent.
			final String path = file.getCanonicalPath() + File.separator;
			result = other.file.getCanonicalPath().startsWith(path);
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof FileInfo)) {
			return false;
		}
		return this.file.equals(((FileInfo) o).file);
	}

	@Override
	public int hashCode() {
		// file is never null here because the constructor rejects null.
		int result = file != null ? file.hashCode() : 0;
		result += 445;
		return result;
	}

	@Override
	public String toString() {
		return file.toString();
	}
}
