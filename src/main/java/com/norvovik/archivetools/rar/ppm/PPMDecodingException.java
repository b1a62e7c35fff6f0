/*
 * Signals a PPM decoding failure and records how many bytes had been processed since the last
 * restart, a count that is also appended to the message.
 */
package com.norvovik.archivetools.rar.ppm;

import com.norvovik.archivetools.rar.RarException;

public class PPMDecodingException extends RarException {

    private final long bytesProcessed;

    public PPMDecodingException(String msg, long bytesProcessed,
            Exception e) {
        // A null message becomes an empty string, so the text then starts with " after
        // processing".
        super((msg == null ? "" : msg) + " after processing "
                + bytesProcessed + " bytes since restart", e);
        this.bytesProcessed = bytesProcessed;
    }

    public PPMDecodingException(String msg, long bytesProcessed) {
        this(msg, bytesProcessed, null);
    }
}
