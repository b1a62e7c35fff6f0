/*
 * Wraps a java.io.File together with an optional NativeFile for the same path, and picks plain
 * file access or the root shell on each call. Queries go through NativeFile when needsRoot finds
 * the parent folder not executable. Delete, mkdir and renameTo go through it when needsShell finds
 * the parent not writable or TaskFragment reports the path usable. Owner, group, attributes and
 * properties exist only with a shell and are null otherwise. Children, parent and canonical items
 * carry the same shell, so root access extends to every item derived from this one.
 */
package com.norvovik.powergrasp.tasks;

import android.util.Log;

import com.norvovik.archivetools.UnixAttributes;
import com.norvovik.powergrasp.file.FileInfo;
import com.norvovik.powergrasp.file.FilePath;
import com.norvovik.powergrasp.file.ItemInfo;
import com.norvovik.powergrasp.file.ItemPath;
import com.norvovik.powergrasp.nativeio.NativeFile;
import com.norvovik.powergrasp.nativeio.RootShell;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileItem implements FileInfo, ListableItem {
	
	@Override
	public ItemPath getItemPath() {
		return getFilePath();
	}
	
	public static FileItem fromChild(final FileItem parentItem, final String name) {
		// The child gets the parent's shell, or none if the parent has none.
		return fromFile(new File(parentItem.file, name), parentItem.getShell());
	}

	public static FileItem fromParentAndName(final String path, final String name, final RootShell shell) {
		return fromFile(new File(path, name), shell);
	}

	public static FileItem fromItemInfo(final ItemInfo itemInfo, final RootShell shell) {
		return fromPath(itemInfo.getPath(), shell);
	}

	public static FileItem fromFilePath(final FilePath filePath, final RootShell shell) {
		return fromPath(filePath.getPath(), shell);
	}

	public static FileItem fromFilePathAndName(final FilePath filePath, final String name, final RootShell shell) {
		return fromParentAndName(filePath.getPath(), name, shell);
	}
	
	public static FileItem fromPath(final String path, final RootShell shell) {
		return fromFile(new File(path), shell);
	}
	
	public static FileItem fromFile(final File file, final RootShell shell) {
		// A null file gives a null item instead of a FileItem.
		return file == null ? null : new FileItem(file, shell);
	}
	
	private final File file;
	
	private final NativeFile nativeFile;

	private FileItem(final File file, final RootShell shell) {
		this.file = file;
		// Without a shell there is no NativeFile, and each shell-based branch below falls back to
		// java.io.File or returns null or false.
		this.nativeFile = shell == null ? null : new NativeFile(shell, file);
	}

	@Override
	public List listChildren() {
		File[] children = file.listFiles();
		
		// listFiles gives null for a non-directory or an unreadable folder. Only then is the shell
		// asked for names, and the result is null if there is no shell or the shell can't list the
		// folder either.
		if (children == null) {
			if (nativeFile == null) {
				return null;
			}
			
			final List<String> names = nativeFile.listDirectory();
			if (names == null) {
				return null;
			}
			
			children = new File[names.size()];
			for (int c = 0; c < children.length; c++) {
				children[c] = new File(file, names.get(c));
			}
		}
		
		final List childFiles = new ArrayList(children.length);
		for (File child : children) {
			// Each child is built with the same shell, so listing it can also fall back to root.
			childFiles.add(new FileItem(child, getShell()));
		}
		
		return childFiles;
	}

	public FileItem parentItem() {
		final File parent = file.getParentFile();
		return parent == null ? null : new FileItem(parent, getShell());
	}

	@Override
	public boolean isRegularFile() {
		return needsRoot() ? nativeFile.isRegularFile() : file.isFile();
	}

	@Override
	public boolean isDirectory() {
		return needsRoot() ? nativeFile.isDirectory() : file.isDirectory();
	}

	@Override
	public String getOwner() {
		return nativeFile == null ? null : nativeFile.getOwner();
	}

	@Override
	public String getGroup() {
		return nativeFile == null ? null : nativeFile.getGroup();
	}

	@Override
	public UnixAttributes getAttributes() {
		return nativeFile == null ? null : nativeFile.getUnixAttributes();
	}

	public boolean setAttributes(final UnixAttributes newUnixAttributes) {
		// Changing permissions needs the shell, and without one the change is reported as failed.
		return nativeFile == null ? false : nativeFile.chmod(newUnixAttributes);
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
	public long getSize() {
		return needsRoot() ? nativeFile.getLength() : file.length();
	}

	@Override
	public long getModifiedTime() {
		return needsRoot() ? nativeFile.getLastModified() : file.lastModified();
	}

	public boolean exists() {
		return needsRoot() ? nativeFile.exists() : file.exists();
	}
	
	@Override
	public boolean isParentOf(final ListableItem nested) throws IOException {
		// Canonical paths resolve symlinks and '..' before the prefix test. The appended separator
		// keeps /a/bc from counting as inside /a/b, and an item is never its own parent.
		return (nested instanceof FileItem && file.isDirectory()) ? 
				((FileItem) nested).file.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator) : false;
	}
	
	/**
	 * Returns true if the item is a symlink.
	 */
	@Override
	public boolean isSymbolicLink() {
		return isSymlink(file);
	}

	/**
	 * Returns true if the item is a symlink.
	 */
	public static boolean isSymlink(final File file) {
		try {
			// Only the parent is made canonical first, so a link in some ancestor folder doesn't
			// make this item look like a link. The two paths differ only when the last name itself
			// resolves elsewhere.
			final File absoluteFile = absoluteWithCanonicalParent(file);
			final File canonicalFile = absoluteFile.getCanonicalFile();
			return !canonicalFile.equals(absoluteFile);
		} catch (final IOException e) {
			Log.d("TaskFragment", "Couldn't determine if " + file.getName() + " is a symlink", e);
			// A failure while resolving counts as "not a link", so collectFiles will descend into
			// such an item.
			return false;
		}
	}

	/**
	 * Returns the target path of the symlinked item, or null if the item
	 * isn't a symlink.
	 */
	@Override
	public FilePath getSymlinkTarget() {
		FilePath symlinkTarget = null;
	
		// Without a shell the target comes from the same canonical-path comparison used by
		// isSymlink, and an I/O error leaves it null. With a shell, NativeFile reports the target.
		if (nativeFile == null) {
			try {
				final File absoluteFile = absoluteWithCanonicalParent(file);
				final File canonicalFile = absoluteFile.getCanonicalFile();
				if (!absoluteFile.equals(canonicalFile)) {
					symlinkTarget = new FilePath(canonicalFile);
				}
			} catch (final IOException e) {
			}
		} else {
			symlinkTarget = nativeFile.getLinkTarget();
		}
		
		return symlinkTarget;
	}

	private static File absoluteWithCanonicalParent(final File file) throws IOException {
		// A file without a parent is only made absolute
		if (file.getParent() == null) {
			return file.getAbsoluteFile();
		} else {
			final File canonicalParent = file.getParentFile().getCanonicalFile();
			return new File(canonicalParent, file.getName()).getAbsoluteFile();
		}
	}
	
	public FileItem canonicalItem() throws IOException {
		return new FileItem(file.getCanonicalFile(), getShell());
	}

	@Override
	public FilePath getFilePath() {
		return new FilePath(file);
	}

	public static List toPaths(final List<FileItem> items) {
		final List paths = new ArrayList(items.size());
		for (FileItem item : items) {
			paths.add(item.getFilePath());
		}
		return paths;
	}

	@Override
	public NativeFile.Properties getProperties() {
		return nativeFile == null ? null : nativeFile.getProperties();
	}

	public boolean isHidden() {
		return file.isHidden();
	}

	public boolean delete() {
		return needsShell() ? nativeFile.delete() : file.delete();
	}
	
	public boolean renameTo(final FileItem item) {
		return (needsShell() || item.needsShell())
				? (nativeFile != null ? nativeFile : new NativeFile(item.getShell(), file)).rename(item.file)
				: file.renameTo(item.file);
	}
	
	public boolean mkdir() {
		return needsShell() ? nativeFile.makeDirectory() : file.mkdir();
	}
	
	public boolean mkdirs() {
		// java.io.File is tried first. With a shell, an item that already exists gives false, as
		// File.mkdirs does. Otherwise a single mkdir is tried, and if that fails too, the
		// canonical parent chain is created recursively before the folder itself. An I/O error
		// leaves the result false.
		boolean exists = file.mkdirs();
		if (!exists && nativeFile != null) {
			if (exists()) {
				exists = false;
			} else {
				exists = mkdir();
				if (!exists) {
					try {
						final FileItem canonicalItem = canonicalItem();
						final FileItem parentDirItem = canonicalItem.parentItem();
						if (parentDirItem != null && (parentDirItem.exists() || parentDirItem.mkdirs()) && canonicalItem.mkdir()) {
							exists = true;
						}
					} catch (IOException e) {
					}
				}
			}
		}
		
		return exists;
	}
	
	public File getFile() {
		return file;
	}
	
	public NativeFile getNativeFile() {
		return nativeFile;
	}
	
	private RootShell getShell() {
		return nativeFile == null ? null : nativeFile.getShell();
	}

	private boolean needsRoot() {
		// Without a shell, java.io.File is always used.
		if (nativeFile != null) {
			final FileItem parent = parentItem();
			// Without search permission on the parent folder, java.io.File can't read the item's
			// metadata, so the shell reads it instead.
			if (parent != null && !parent.file.canExecute()) {
				return true;
			}
		}
		
		return false;
	}

	private boolean needsShell() {
		if (nativeFile != null) {
			final TaskFragment taskFragment = TaskFragment.getInstance();
			// With no TaskFragment instance, only the parent's writability decides.
			return !parentWritable() || (taskFragment != null && taskFragment.isPathUsable((ItemPath) getFilePath()));
		}
		
		return false;
	}

	@Override
	public boolean isReadable() {
		return file.canRead();
	}

	@Override
	public boolean isExecutable() {
		return file.canExecute();
	}

	/**
	 * Returns true if neither java.io.File nor a root shell can delete the item.
	 */
	public boolean isUndeletable() {
		return nativeFile == null && !parentWritable();
	}
	
	/**
	 * Returns true if the item can be written to; a directory
	 * must also be executable.
	 */
	@Override
	public boolean isWritable() {
		return file.canWrite() && (!file.isDirectory() || file.canExecute());
	}
	
	public boolean parentWritable() {
		final FileItem parent = parentItem();
		// An item with no parent counts as having an unwritable parent.
		return parent != null && parent.isWritable();
	}
	
	@Override
	public boolean equals(final Object o) {
		// Equality and hash depend only on the File, so two items for the same path, one with a
		// shell and one without, are equal.
		return (o == null || !(o instanceof FileItem)) ? false : file.equals(((FileItem) o).file);
	}
	
	@Override
	public int hashCode() {
		return 445 + (file == null ? 0 : file.hashCode());
	}
	
	@Override
	public String toString() {
		return file.toString();
	}
}
