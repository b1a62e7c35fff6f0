/*
 * An IndexOutOfBoundsException that records a bad pointer and its upper bound and builds its
 * message from them, optionally after a text prefix; e.g. ptr 12 with bound 10 gives "(12 >= 10)"
 * and ptr -1 gives "(-1 <  0)".
 */
package com.norvovik.archivetools.rar.ppm;

public class IllegalPointerException extends IndexOutOfBoundsException {

    private final int ptr;
    private final int maxOffset;

    IllegalPointerException(int ptr, int maxOffset) {
        this(null, ptr, maxOffset);
    }

    IllegalPointerException(String message, int ptr, int maxOffset) {
        super(buildMessage(message, ptr, maxOffset));
        this.ptr = ptr;
        this.maxOffset = maxOffset;
    }

    private static String buildMessage(String message, int ptr, int maxOffset) {
        StringBuilder sb = new StringBuilder();
        if (message != null && message.length() > 0) {
            sb.append(message).append(" ");
        }
        if (ptr < 0) {
            sb.append("(").append(ptr).append(" <  0)");
        } else if (ptr < maxOffset) {
            // A pointer inside [0, maxOffset) is rejected: building the message throws
            // IllegalArgumentException, so the constructor never completes, e.g. ptr 3 with bound
            // 10.
            throw new IllegalArgumentException("Pointer " + ptr + " doesn't appear to be illegal (upper boundary is " + maxOffset + ")");
        } else {
            sb.append("(").append(ptr).append(" >= ").append(maxOffset).append(")");
        }
        return sb.toString();
    }

}
