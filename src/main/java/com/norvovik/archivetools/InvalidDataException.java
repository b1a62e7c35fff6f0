/*
 * Archive error that carries the byte offset where the bad data was found.
 */
package com.norvovik.archivetools;

public class InvalidDataException extends ArchiveException {

    private final long offset;

    public InvalidDataException(final String message, final long offset) {
        this(message, offset, null);
    }

    public InvalidDataException(final String message, final long offset,
            final Throwable cause) {

        // The offset is also appended to the message text, for example "bad header (offset: 42)".
        super(message + " (offset: " + offset + ")", cause);

        this.offset = offset;
    }

    public long getOffset() {
        return this.offset;
    }
}
