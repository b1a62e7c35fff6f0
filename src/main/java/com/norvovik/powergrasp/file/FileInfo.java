package com.norvovik.powergrasp.file;

import com.norvovik.archivetools.UnixAttributes;
import com.norvovik.powergrasp.nativeio.NativeFile;

/**
 * Info for a file on the device, adding permissions, ownership, Unix attributes and symlink
 * target. getProperties may return null.
 */
public interface FileInfo extends ItemInfo {

    /** Returns whether the file is readable. */
    boolean isReadable();

    /** Returns whether the file is writable. */
    boolean isWritable();

    /** Returns whether the file is executable. */
    boolean isExecutable();

    /** Returns the name of the file's owner. */
    String getOwner();

    /** Returns the name of the file's group. */
    String getGroup();

    /** Returns the Unix file attributes of the file. */
    UnixAttributes getAttributes();

    /** Returns the symbolic link target, or null if not a symlink. */
    FilePath getSymlinkTarget();

    /**
     * Returns the native file properties, or null if there are none.
     */
    NativeFile.Properties getProperties();

    /** Returns the FilePath of the file. */
    FilePath getFilePath();

}
