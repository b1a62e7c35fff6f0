/*
 * Maps the single bytes that mark 7z header sections and properties to constants. fromValue scans
 * the constants linearly and returns null for an unknown byte, which SevenZipDataReader.readId
 * turns into an error unless allowEnd is set.
 */
package com.norvovik.archivetools;

/** 7-Zip file format special bytes, used to denote sections of archives and
 * their content.
 */
enum SevenZipId {

  /**
   * Zero closes a section or list of properties.
   */
  END (0x00),

  HEADER_REGULAR(0x01),
  HEADER_COMPRESSED(0x17),

  ARCHIVE_PROPERTIES (0x02),

  ADDITIONAL_STREAMS_INFO(0x03),
  MAIN_STREAMS_INFO(0x04),
  FILE_INFO (0x05),

  PACKED_STREAMS_INFO (0x06),
  UNPACKED_STREAMS_INFO (0x07),
  UNPACKED_SUBSTREAMS_INFO (0x08),

  SIZE (0x09),
  CRC32 (0x0A),

  FOLDER (0x0B),

  CODERS_UNPACK_SIZE (0x0C),
  UNPACKED_STREAMS_COUNT (0x0D),

  EMPTY_STREAMS (0x0E),
  EMPTY_FILES (0x0F),
  ANTI_FILES (0x10),

  NAMES (0x11),
  CREATION_TIMES (0x12),
  LAST_ACCESS_TIMES (0x13),
  LAST_MODIFICATION_TIMES (0x14),
  WINDOWS_ATTRIBUTES (0x15),
  COMMENT (0x16);

  private int value;

  SevenZipId(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Returns null, not an exception, when no constant has the given value.
   */
  public static SevenZipId fromValue(int value) {
    for (SevenZipId id : values()) {
      if (id.value == value) {
        return id;
      }
    }
    return null;
  }

}
