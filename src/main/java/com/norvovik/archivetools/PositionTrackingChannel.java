/*
 * Contract for objects that report a current long position and may fail with IOException.
 */
package com.norvovik.archivetools;

import java.io.IOException;

public interface PositionTrackingChannel {

    long getPosition() throws IOException;

}
