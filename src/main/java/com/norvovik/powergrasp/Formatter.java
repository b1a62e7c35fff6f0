/*
 * Chooses between Android's long and short file size formatters, so callers pick the form with a
 * flag instead of by method.
 */
package com.norvovik.powergrasp;

import android.content.Context;

/**
 * Formats sizes in bytes for display.
 */
public final class Formatter {
    private Formatter() {
    }

    /**
     * forLayout asks for the full form shown in dialog layouts; otherwise the short form of lists
     * and spinners is given.
     */
    public static String formatSize(Context context, long size, boolean forLayout) {
        return forLayout ? android.text.format.Formatter.formatFileSize(context, size)
                : android.text.format.Formatter.formatShortFileSize(context, size);
    }
}
