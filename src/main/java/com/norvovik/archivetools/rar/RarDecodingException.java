/*
 * Checked RAR exception for data that cannot be decoded, with an optional message.
 */
package com.norvovik.archivetools.rar;

public class RarDecodingException extends RarException {

  public RarDecodingException() {
  }

  public RarDecodingException(String message) {
    super(message);
  }

}
