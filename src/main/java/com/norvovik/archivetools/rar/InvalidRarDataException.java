/*
 * Signals invalid RAR compressed data, handing a message, a stream position and an optional cause
 * to the shared invalid-data exception.
 */
package com.norvovik.archivetools.rar;

import com.norvovik.archivetools.InvalidCompressedDataException;

public class InvalidRarDataException extends InvalidCompressedDataException {

  public InvalidRarDataException(String message, long position) {
    super(message, position);
  }

  public InvalidRarDataException(String message, long position, Exception cause) {
    super(message, position, cause);
  }

}
