/*
 * Base checked exception for RAR processing, carrying an optional message and cause.
 */
package com.norvovik.archivetools.rar;

public class RarException extends Exception {

  public RarException() {
  }

  public RarException(String message) {
    super(message);
  }

  public RarException(String message, Throwable cause) {
    super(message, cause);
  }

}
