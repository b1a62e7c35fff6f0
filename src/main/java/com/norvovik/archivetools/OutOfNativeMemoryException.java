/*
 * Checked IOException carrying the UsedByNativeCode annotation, with an optional message.
 */
package com.norvovik.archivetools;

import java.io.IOException;

@UsedByNativeCode
public class OutOfNativeMemoryException extends IOException {

    public OutOfNativeMemoryException() {}

    public OutOfNativeMemoryException(String message) {
        super(message);
    }

}
