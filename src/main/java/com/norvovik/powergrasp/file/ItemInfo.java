package com.norvovik.powergrasp.file;

/**
 * Read-only attributes shared by files and archive entries.
 */
public interface ItemInfo {

    ItemPath getItemPath();
    String getPath();
    String getName();
    boolean isDirectory();
    boolean isRegularFile();
    boolean isSymbolicLink();

    /** 
     * Returns the size of this item.
     */
    long getSize();

    /**
     * Returns the modified time of this item.
     */
    long getModifiedTime();

}
