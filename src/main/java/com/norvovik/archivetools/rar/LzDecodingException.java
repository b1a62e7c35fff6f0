/*
 * Checked exception, with or without a message, for LZ decoding failures.
 */
package com.norvovik.archivetools.rar;

public class LzDecodingException extends Exception {

    public LzDecodingException() {
        super();
    }

    public LzDecodingException(String message) {
        super(message);
    }
}
