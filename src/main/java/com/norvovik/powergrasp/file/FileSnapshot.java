/*
 * Holds a fixed copy of a local file's type, size, time, permissions, ownership, Unix attributes
 * and link target, taken from a FileInfo. When the info carries native properties, fromFileInfo
 * takes type, size, time, owner, group, attributes and link target from them. The info's own
 * getters supply the permission flags, and everything else when properties are absent. A snapshot
 * reports no native properties itself, so one fed back into fromFileInfo is copied from its
 * getters. Parceling writes the ItemSnapshot fields first, then a flag byte, owner, group,
 * attribute bits and link target.
 */
package com.norvovik.powergrasp.file;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvovik.archivetools.UnixAttributes;
import com.norvovik.archivetools.UnixAttributes.FileType;
import com.norvovik.powergrasp.nativeio.NativeFile;
import com.norvovik.powergrasp.nativeio.RootShell;
import com.norvovik.powergrasp.tasks.FileItem;

import java.io.File;

public class FileSnapshot extends ItemSnapshot implements FileInfo {

    private final boolean readable;
    private final boolean writable;
    private final boolean executable;
    private final String owner;
    private final String group;
    private final UnixAttributes attributes;
    private final FilePath symlinkTarget;

    @Override
    public ItemPath getItemPath() {
        return getFilePath();
    }

    /**
     * Reads the file's current state through FileItem with the given root shell and copies it into
     * a snapshot.
     */
    public static FileSnapshot fromPath(FilePath path, RootShell rootShell) {
        return fromFileInfo(FileItem.fromFilePath(path, rootShell));
    }

    public static FileSnapshot fromFileInfo(FileInfo info) {
        return fromFileInfo(info, true);
    }

    /**
     * groupLinks only matters when the info has no native properties: true takes the info's link
     * target, false records the item as not a link.
     */
    public static FileSnapshot fromFileInfo(FileInfo info, boolean groupLinks) {
        NativeFile.Properties properties = info.getProperties();
        FileType fileType = properties == null ? null
                                               : properties.getAttributes()
                                                           .getFileType();
        String name = info.getName();
        FilePath symlinkTarget;
        if (properties != null) {
            symlinkTarget = properties.getLinkTarget();
        } else if (groupLinks) {
            symlinkTarget = info.getSymlinkTarget();
        } else {
            symlinkTarget = null;
        }
        // The snapshot counts as a symbolic link exactly when a target was found above.
        boolean symbolicLink = symlinkTarget != null;
        String path = info.getPath();
        // A known native file type decides directory and regular-file status; without one the
        // info's own answers are used.
        boolean directory = fileType == null ? info.isDirectory() 
                                             : fileType == FileType.DIRECTORY;
        boolean regularFile = fileType == null ? info.isRegularFile() 
                                               : fileType == FileType.REGULAR_FILE;
        // Permission flags always come from the info, even when native properties exist.
        boolean readable = info.isReadable();
        boolean writable = info.isWritable();
        boolean executable = info.isExecutable();
        long size = properties == null ? info.getSize() 
                                       : properties.getSize();
        long modifiedTime = properties == null ? info.getModifiedTime() 
                                               : properties.getMtime();
        String owner = properties == null ? info.getOwner() 
                                          : properties.getOwner();
        String group = properties == null ? info.getGroup() 
                                          : properties.getGroup();
        UnixAttributes attributes = properties == null ? info.getAttributes() 
                                                       : properties.getAttributes();
        return new FileSnapshot(name, path, directory, regularFile, 
                symbolicLink, readable, writable, executable, size, modifiedTime, 
                owner, group, attributes, symlinkTarget);
    }

    private FileSnapshot(String name, String path, boolean directory, 
            boolean regularFile, boolean symbolicLink, boolean readable, 
            boolean writable, boolean executable, long size, long modifiedTime, 
            String owner, String group, UnixAttributes attributes, 
            FilePath symlinkTarget) {
        super(name, path, directory, regularFile, symbolicLink, size, 
              modifiedTime);
        this.readable = readable;
        this.writable = writable;
        this.executable = executable;
        this.owner = owner;
        this.group = group;
        this.attributes = attributes;
        this.symlinkTarget = symlinkTarget;
    }

    FileSnapshot(Parcel in) {
        super(in);
        byte booleans = in.readByte();
        // Bit 0 is executable, bit 1 readable, bit 2 writable, matching writeToParcel; each
        // unsigned shift moves the next flag into bit 0.
        executable = (booleans & 0b1) != 0;
        readable = ((booleans >>>= 1) & 0b1) != 0;
        writable = ((booleans >>>= 1) & 0b1) != 0;
        owner = in.readString();
        group = in.readString();
        int bits = in.readInt();
        attributes = bits == -1 ? null : new UnixAttributes(bits);
        symlinkTarget = in.readParcelable(FilePath.class.getClassLoader());
    }

    public File toFile() {
        return new File(getPath());
    }

    /** Returns whether the other file is the same file as this file. */
    @Override
    public boolean equals(Object obj) {
        // Snapshots are equal when their paths match; every other field, including size and time,
        // is ignored.
        return obj != null && obj instanceof FileSnapshot 
                    ? getPath().equals(((FileInfo)obj).getPath())
                    : false;
    }

    @Override
    public int hashCode() {
        return getPath().hashCode();
    }

    @Override
    public String toString() {
        return getPath();
    }

    @Override
    public FilePath getFilePath() {
        // Built anew from the stored path on every call.
        return new FilePath(getPath());
    }

    @Override
    public NativeFile.Properties getProperties() {
        // A snapshot never holds native properties, so fromFileInfo on a snapshot takes every
        // value from its getters.
        return null;
    }

    @Override
    public boolean isReadable() {
        return readable;
    }

    @Override
    public boolean isWritable() {
        return writable;
    }

    @Override
    public boolean isExecutable() {
        return executable;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public UnixAttributes getAttributes() {
        return attributes;
    }

    @Override
    public FilePath getSymlinkTarget() {
        return symlinkTarget;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeFields(out);
        // Packs three flags into one byte with writable highest: writable and readable set with
        // executable clear gives 0b110, which is 6.
        byte booleans = (byte)(writable ? 1 : 0);
        booleans = (byte)((booleans << 1) | (readable ? 1 : 0));
        booleans = (byte)((booleans << 1) | (executable ? 1 : 0));
        out.writeByte(booleans);
        out.writeString(owner);
        out.writeString(group);
        // Attribute bits are written as an int, with -1 standing for null attributes, as the
        // Parcel constructor expects.
        out.writeInt(attributes == null ? -1 : attributes.getBits());
        out.writeParcelable(symlinkTarget, 0);
    }

    public static final Parcelable.Creator<FileSnapshot> CREATOR 
            = new Parcelable.Creator<FileSnapshot>() {

        public FileSnapshot createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public FileSnapshot[] newArray(int size) {
            return createArray(size);
        }

        public FileSnapshot readFromParcel(Parcel in) {
            return new FileSnapshot(in);
        }

        public FileSnapshot[] createArray(int size) {
            return new FileSnapshot[size];
        }

    };

}
