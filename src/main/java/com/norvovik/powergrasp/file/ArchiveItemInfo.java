package com.norvovik.powergrasp.file;

/**
 * Info for an entry inside an archive, which also has a compressed size.
 */
public interface ArchiveItemInfo extends ItemInfo {

    /** 
     * Returns the compressed size of this archive item.
     */
    long getCompressedSize();
    
}
