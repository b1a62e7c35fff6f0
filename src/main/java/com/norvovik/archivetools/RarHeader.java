/*
 * Item header built from a parsed file block. It passes path, directory flag, data offset, sizes,
 * CRC and modification time to ItemHeader, and copies the remaining fields. The split, password,
 * solid and old-version flags become booleans. Raw attributes are wrapped according to the host
 * system. Os and Compression map stored codes to constants and return null for unknown codes.
 */
package com.norvovik.archivetools;

import java.util.Arrays;
import java.util.List;

public class RarHeader extends ItemHeader {

    /**
     * Entry names are split into path parts on either backslash or slash.
     */
    private static final List separators = Arrays.asList('\\', '/');

    final boolean splitBefore;
    final boolean splitAfter;
    final boolean encrypted;
    final boolean solid;
    final boolean oldVersion;
    final int dictionarySize;

    // Platform specific stuff
    final RarHeader.Os hostOs;
    final ItemAttributes attributes;

    final long position;
    final int version;
    final Compression compression;
    final Time creationTime;
    final Time accessTime;
    final Time archiveTime;
    final byte[] salt;

    @Override
    ItemHeader toItemHeader() {
        return asRarHeader();
    }

    RarHeader(RarFileBlockHeader header) {
        // The directory flag uses the three-bit DIRECTORY test, so all of bits 5 to 7 must be set.
        super(new ItemPath(header.name, separators),
                header.flags2.contains(RarDataBlockHeader.Flag.DIRECTORY),
                header.dataStart, header.packedSize, header.unpackedSize,
                header.crc, header.modificationTime);

        splitBefore = header.flags2.contains(
                RarDataBlockHeader.Flag.SPLIT_BEFORE);
        splitAfter = header.flags2.contains(
                RarDataBlockHeader.Flag.SPLIT_AFTER);
        encrypted = header.flags2.contains(
                RarDataBlockHeader.Flag.PASSWORD);
        solid = header.flags2.contains(
                RarDataBlockHeader.Flag.SOLID);
        oldVersion = header.flags2.contains(
                RarDataBlockHeader.Flag.OLD_VERSION);
        dictionarySize = header.dictionarySize;

        hostOs = header.hostOs;
        // hostOs must be non-null: Os.fromCode returns null for unknown codes, and switching on
        // null throws NullPointerException.
        attributes = createAttributes(header.attributes, header.hostOs);

        position = header.position;
        version = header.version;
        compression = header.compression;
        creationTime = header.creationTime;
        accessTime = header.accessTime;
        archiveTime = header.archiveTime;
        salt = header.salt;
    }

    /**
     * DOS, OS/2, Win32 and Mac OS codes get Windows-style attributes, while Unix and BeOS get
     * Unix-style ones. With the six Os constants shown, the AssertionError is unreachable.
     */
    private static ItemAttributes createAttributes(int attributes, Os os) {
        switch (os) {
        case DOS:
        case OS2:
        case WIN32:
        case MAC_OS:
            return new WindowsAttributes(attributes);
        case UNIX:
        case BEOS:
            return new UnixAttributes(attributes);
        }
        throw new AssertionError("Unknown OS: " + os);
    }

    RarHeader asRarHeader() {
        return this;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public int getVersion() {
        return version;
    }

    public Time getCreationTime() {
        return creationTime;
    }

    public Time getAccessTime() {
        return accessTime;
    }

    public Time getArchiveTime() {
        return archiveTime;
    }

    enum Os {

        DOS(0), OS2(1), WIN32(2), UNIX(3), MAC_OS(4), BEOS(5);

        private final int code;

        private Os(int code) {
            this.code = code;
        }

        static Os fromCode(int code) {
            for (Os os : values()) {
                if (code == os.code) {
                    return os;
                }
            }

            return null;
        }

    }

    enum Compression {

        /**
         * Codes 0x30 to 0x35; STORING is 0x30, the same value as the literal 48 in the comment
         * block.
         */
        STORING(0x30),
        FASTEST(0x31),
        FAST(0x32),
        NORMAL(0x33),
        GOOD(0x34),
        BEST(0x35);

        private final int code;

        private Compression(int code) {
            this.code = code;
        }

        static Compression fromCode(int code) {
            for (Compression compression : values()) {
                if (code == compression.code) {
                    return compression;
                }
            }

            return null;
        }

    }

}
