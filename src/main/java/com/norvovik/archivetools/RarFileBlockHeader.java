/*
 * File entry header: data-block fields plus the stored name and raw attribute bits.
 */
package com.norvovik.archivetools;

class RarFileBlockHeader extends RarDataBlockHeader {

    String name;
    int attributes;

    RarFileBlockHeader(int flags, int flags2, long dataStart, long position) {
        super(RarBlockHeader.Type.FILE_HEADER, flags, flags2, dataStart, position);
    }

}
