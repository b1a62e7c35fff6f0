/*
 * Holds a fixed copy of an item's name, path, type flags, size and modified time, shared by file
 * and archive snapshots. Subclasses write these fields first through writeFields and read them
 * first through the Parcel constructor, before their own fields, so both sides must keep the same
 * order.
 */
package com.norvovik.powergrasp.file;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class ItemSnapshot implements Parcelable, ItemInfo  {

    private final String name;
    private final String path;
    private final boolean directory;
    private final boolean regularFile;
    private final boolean symbolicLink;
    private final long size;
    private final long modifiedTime;

    ItemSnapshot(String name, String path, boolean directory, boolean regularFile, 
            boolean symbolicLink, long size, long modifiedTime) {
        this.name = name;
        this.path = path;
        this.directory = directory;
        this.regularFile = regularFile;
        this.symbolicLink = symbolicLink;
        this.size = size;
        this.modifiedTime = modifiedTime;
    }

    /**
     * Reads in writeFields order; bit 0 of the flag byte is the symbolic-link flag, bit 1 regular
     * file, bit 2 directory.
     */
    ItemSnapshot(Parcel in) {
        name = in.readString();
        path = in.readString();
        byte booleans = in.readByte();
        symbolicLink = (booleans & 0b1) != 0;
        regularFile = ((booleans >>>= 1) & 0b1) != 0;
        directory = ((booleans >>>= 1) & 0b1) != 0;
        size = in.readLong();
        modifiedTime = in.readLong();
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public boolean isRegularFile() {
        return regularFile;
    }

    @Override
    public boolean isSymbolicLink() {
        return symbolicLink;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public long getModifiedTime() {
        return modifiedTime;
    }

    /**
     * Equality and hash use only the path; both snapshot subclasses replace them.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof ItemSnapshot
                   ? path.equals(((ItemSnapshot)obj).getPath())
                   : false;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }

    /**
     * Writes no type tag; each subclass's CREATOR calls its own constructor.
     */
    public void writeFields(Parcel out) {
        out.writeString(name);
        out.writeString(path);
        // Example: a directory that is neither a regular file nor a link packs to 0b100, which is
        // 4.
        byte booleans = (byte)(directory ? 1 : 0);
        booleans = (byte)((booleans << 1) | (regularFile ? 1 : 0));
        booleans = (byte)((booleans << 1) | (symbolicLink ? 1 : 0));
        out.writeByte(booleans);
        out.writeLong(size);
        out.writeLong(modifiedTime);
    }

}
