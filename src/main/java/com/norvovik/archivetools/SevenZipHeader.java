/*
 * Immutable per-item header adding 7z fields to ItemHeader: the stream folder and substream index,
 * anti flag, creation and access times, and Windows attributes. Builder is filled either from a
 * file stub or by copying an existing header, and setFolder then takes size, CRC, packed size and
 * offset from the folder's substream. The constructor reconciles the builder's directory flag with
 * its attributes, and ordering, hashing and equality all use the substream index.
 */
package com.norvovik.archivetools;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Metadata about an item within an archive. Extends {@link ItemHeader} with
 * attributes that are specific to the file format.
 */
public class SevenZipHeader extends ItemHeader {
  final SevenZipStreamFolder streamFolder;
  /**
   * Position of this item's substream within streamFolder, set by setFolder and 0 otherwise.
   */
  final int index;
  final boolean anti;
  final Time creationTime;
  final Time lastAccessTime;
  final WindowsAttributes attributes;

  SevenZipHeader(Builder builder) {
    super(builder);
    this.streamFolder = builder.streamFolder;
    this.index = builder.folderIndex;
    this.anti = builder.anti;
    this.creationTime = builder.creationTime;
    this.lastAccessTime = builder.lastAccessTime;

    // if inconsistent, the directory flag of the builder overrides the attributes
    if (builder.attributes == null) {
      // Without attributes a directory gets attributes holding only DIRECTORY and a file gets
      // null.
      this.attributes = builder.directory ? new WindowsAttributes(EnumSet.of(WindowsAttributes.Flag.DIRECTORY)) : null;
    } else {
      boolean builderAttributesDirectory = builder.attributes.getFlags().contains(WindowsAttributes.Flag.DIRECTORY);
      if (builder.directory != builderAttributesDirectory) {
        // Flags are copied into a new set, so the builder's attributes object is not changed.
        Set<WindowsAttributes.Flag> flags = EnumSet.copyOf((Set) builder.attributes.getFlags());
        if (builder.directory) {
          flags.add(WindowsAttributes.Flag.DIRECTORY);
        } else {
          flags.remove(WindowsAttributes.Flag.DIRECTORY);
        }
        this.attributes = new WindowsAttributes(flags);
      } else {
        this.attributes = builder.attributes;
      }
    }
  }

  SevenZipHeader asSevenZipHeader() {
    return this;
  }

  @Override
  ItemHeader toItemHeader() {
    return asSevenZipHeader();
  }

  public Time getCreationTime() {
    return creationTime;
  }

  public Time getLastAccessTime() {
    return lastAccessTime;
  }

  /**
   * A copy of this header that belongs to no stream folder.
   */
  SevenZipHeader emptyCopy() {
    // Builder(this) copies every field except streamFolder and folderIndex, which stay at null and
    // 0.
    return new Builder(this).build();
  }

  @Override
  public int compareFolderIndex(ItemHeader header) {
    // The argument must resolve to a SevenZipHeader through toItemHeader, or the cast throws
    // ClassCastException.
    SevenZipHeader otherSevenZipHeader = (SevenZipHeader) header.toItemHeader();
    // Folders are compared by reference; items of the same folder are ordered by substream index,
    // others are left to the superclass.
    if (streamFolder == otherSevenZipHeader.streamFolder) {
      return index < otherSevenZipHeader.index ? -1 : index > otherSevenZipHeader.index ? 1 : 0;
    }
    return super.compareFolderIndex(header);
  }

  @Override
  public int hashCode() {
    int hash = super.hashCode();
    // Mixing in index matches equals, which also requires equal indexes.
    hash = hash * 73 + index;
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj) && obj instanceof SevenZipHeader && index == ((SevenZipHeader)obj).index;
  }

  static class Builder extends ItemHeader.Builder {
    SevenZipStreamFolder streamFolder = null;
    int folderIndex = 0;
    boolean anti = false;
    WindowsAttributes attributes = null;
    Time creationTime = null;
    Time lastAccessTime = null;

    Builder() { }

    Builder(FileItemStub stub) {
      // Offset -1, packed size 0 and CRC 0 mark an item not yet placed in a folder; setFolder
      // fills these in later.
      super(stub.path, stub.directory, -1, 0, stub.getSize(), 0, stub.getTime());
      attributes = WindowsAttributes.fromFile(stub.file);
    }

    Builder(SevenZipHeader entry, ItemPath itemPath) {
      // The entry's folder and index are not copied; call setFolder to place the new header.
      super(itemPath, entry.directory, entry.offset, entry.packedSize, entry.size, entry.crc, entry.time);
      anti = entry.anti;
      attributes = entry.attributes;
      creationTime = entry.creationTime;
      lastAccessTime = entry.lastAccessTime;
    }

    Builder(SevenZipHeader entry) {
      this(entry, entry.path);
    }

    public void setFolder(SevenZipStreamFolder folder, int index) {
      this.streamFolder  = folder;
      this.folderIndex  = index;

      List<SevenZipStreamFolder.UnpackedSubStream> subStreams = folder.getSubstreams();
      SevenZipStreamFolder.UnpackedSubStream subStream = subStreams.get(index);

      size = subStream.size;
      // Masks the CRC to its unsigned value, so an int CRC of -1 becomes 0xFFFFFFFF.
      crc = ((long) subStream.crc) & 0xFFFFFFFFl;
      // Packed size is set only when the folder holds one substream, summing every packed stream;
      // with several substreams packedSize keeps whatever value the builder already had.
      if (subStreams.size() == 1) {
        // only stream in folder
        packedSize = 0;
        for (SevenZipStreamFolder.PackedStream packedStream : folder.getPackedStreams()) {
          packedSize += packedStream.size;
        }
      }

      // An empty packed stream list leaves offset at its earlier value.
      if (!folder.getPackedStreams().isEmpty()) {
        offset = folder.getPackedStreams().get(0).offset;
      }
    }

    SevenZipHeader build() {
      return new SevenZipHeader(this);
    }
  }
}
