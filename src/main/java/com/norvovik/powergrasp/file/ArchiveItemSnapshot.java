/*
 * Holds a fixed copy of one archive entry's attributes, taken from an ArchiveItem together with
 * the FilePath of the archive that holds it. fromArchive and fromFile both lead to fromFilePath,
 * which copies the entry's values once, so later changes to the archive are not reflected. It
 * parcels the shared ItemSnapshot fields first and then its own, and it identifies an entry by
 * archive file plus entry path.
 */
package com.norvovik.powergrasp.file;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvovik.archivetools.ArchiveFile;
import com.norvovik.archivetools.ArchiveItem;

import java.io.File;

public class ArchiveItemSnapshot extends ItemSnapshot
                                 implements ArchiveItemInfo {

    private final FilePath file;
    private final long compressedSize;

    @Override
    public ItemPath getItemPath() {
        return getArchiveItemPath();
    }

    public static ArchiveItemSnapshot fromArchive(ArchiveFile archiveFile,
            ArchiveItem archiveItem) {
        return fromFile(archiveFile.getFile(), archiveItem);
    }

    public static ArchiveItemSnapshot fromFile(File file, 
            ArchiveItem archiveItem) {
        return fromFilePath(new FilePath(file.getPath()), archiveItem);
    }

    public static ArchiveItemSnapshot fromFilePath(FilePath file, 
            ArchiveItem item) {
        String name = item.getName();
        String path = item.getPath();
        boolean directory = item.isDirectory();
        boolean regularFile = item.isFile();
        // Entries are always recorded as not being symbolic links, whatever the archive item
        // holds.
        boolean symbolicLink = false;
        long size = item.getSize();
        long compressedSize = item.getPackedSize();
        // An entry with no timestamp gets 0 instead of failing on the null time.
        long modifiedTime = (item.getTime() == null) 
                                ? 0 
                                : item.getTime().toMillis();
        return new ArchiveItemSnapshot(file, name, path, directory, 
                regularFile, symbolicLink, size, compressedSize, modifiedTime);
    }

    private ArchiveItemSnapshot(FilePath file, String name, String path, 
            boolean directory, boolean regularFile, boolean symbolicLink, 
            long size, long compressedSize, long modifiedTime) {
        super(name, path, directory, regularFile, symbolicLink, size, 
              modifiedTime);
        this.file = file;
        this.compressedSize = compressedSize;
    }

    /**
     * Must read in the order writeToParcel writes: the base fields through super, then the archive
     * file, then the compressed size.
     */
    public ArchiveItemSnapshot(Parcel in) {
        super(in);
        file = in.readParcelable(FilePath.class.getClassLoader());
        compressedSize = in.readLong();
    }

    public FilePath getFile() {
        return file;
    }

    @Override
    public long getCompressedSize() {
        return compressedSize;
    }

    @Override
    public boolean equals(Object obj) {
        // Two snapshots are equal when they name the same entry path in an equal archive file;
        // sizes and times are ignored, so an old snapshot equals a new one of the same entry.
        return obj != null && obj instanceof ArchiveItemSnapshot
                    ? file.equals(((ArchiveItemSnapshot)obj).file)
                            && getPath().equals(((ArchiveItemSnapshot)obj).getPath())
                    : false;
    }

    @Override
    public int hashCode() {
        // Combines the archive file and entry path, the same two values equals compares.
        return 97 * (679 + file.hashCode()) + getPath().hashCode();
    }

    @Override
    public String toString() {
        return file + ": " + getPath();
    }

    /**
     * Builds a new path object on each call from the stored file, path and name.
     */
    public ArchiveItemPath getArchiveItemPath() {
        return new ArchiveItemPath(getFile(), getPath(), getName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeFields(out);
        out.writeParcelable(file, 0);
        out.writeLong(compressedSize);
    }

    public static final Parcelable.Creator<ArchiveItemSnapshot> CREATOR 
            = new Parcelable.Creator<ArchiveItemSnapshot>() {

        public ArchiveItemSnapshot createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public ArchiveItemSnapshot[] newArray(int size) {
            return createArray(size);
        }

        public ArchiveItemSnapshot readFromParcel(Parcel in) {
            return new ArchiveItemSnapshot(in);
        }

        public ArchiveItemSnapshot[] createArray(int size) {
            return new ArchiveItemSnapshot[size];
        }

    };

}
