/*
 * String helpers for file names: they extract the extension after the last dot, and add or strip a
 * " (n)" duplicate counter while keeping the extension. A ".tar" directly before the last
 * extension counts as part of it, so "a.tar.gz" splits as "a" and ".tar.gz".
 */
package com.norvovik.powergrasp;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileNameUtils {

    /**
     * Matches a space, parenthesized digits and the end of the string, e.g. " (3)" in "report
     * (3)".
     */
    private static final Pattern duplicateSuffixPattern = Pattern.compile(" \\(\\d+\\)$");

    private FileNameUtils() {
    }

    /**
     * Includes the dot: "a.b.txt" gives ".txt", and a name without a dot gives "". A leading dot
     * counts, so ".profile" returns ".profile".
     */
    public static String getExtension(final String name) {
        final String extension;

        final int lastDotPosition = name.lastIndexOf('.');
        if (lastDotPosition == -1) {
            extension = "";
        } else {
            extension = name.substring(lastDotPosition);
        }

        return extension;
    }

    /**
     * With withDot false the dot is dropped: "x.tar.gz" gives "gz", and a name ending in "." gives
     * "".
     */
    public static String getExtension(final String name, final boolean withDot) {
        final String extension;

        final int lastDotPosition = name.lastIndexOf('.');
        if (lastDotPosition == -1) {
            extension = "";
        } else {
            extension = name.substring(withDot ? lastDotPosition : lastDotPosition + 1);
        }

        return extension;
    }

    /**
     * Puts the counter before the extension: "a.tar.gz" with 2 gives "a (2).tar.gz". With
     * ignoreComplexExtension set, or with no usable dot, it goes at the end: "a" with 2 gives "a
     * (2)". Locale.ENGLISH keeps the digits ASCII.
     */
    public static String createNumberedName(final String name, final int number,
            final boolean ignoreComplexExtension) {
        String extension = null;
        String filename = name;

        // Names of at most one character, and names whose only dot is at index 0, keep the counter
        // at the end, so ".bashrc" becomes ".bashrc (1)".
        if (!ignoreComplexExtension && name.length() > 1) {
            final int lastDot = name.lastIndexOf('.');
            if (lastDot != -1 && lastDot > 0) {
                final int extensionIndex = findExtensionIndex(name);
                if (extensionIndex != -1) {
                    extension = name.substring(extensionIndex);
                    filename = name.substring(0, extensionIndex);
                }
            }
        }

        final String numberedName = String.format(Locale.ENGLISH, "%s (%d)", filename, number);

        return extension != null ? numberedName + extension : numberedName;
    }

    public static String removeDuplicateSuffix(final String name,
            final boolean ignoreComplexExtension) {
        String filename = name;
        String extension = "";

        if (!ignoreComplexExtension) {
            final int extensionIndex = findExtensionIndex(name);
            if (extensionIndex != -1) {
                extension = name.substring(extensionIndex);
                filename = name.substring(0, extensionIndex);
            }
        }

        // The suffix is searched for only in the part before the extension: "a (2).tar.gz" gives
        // "a.tar.gz", while "a.gz (2)" is returned unchanged unless ignoreComplexExtension is set,
        // in which case it gives "a.gz".
        final Matcher matcher = duplicateSuffixPattern.matcher(filename);
        if (matcher.find()) {
            final String simpleFileName = filename.substring(0, matcher.start());
            filename = simpleFileName + extension;
        } else {
            filename = name;
        }

        return filename;
    }

    private static int findExtensionIndex(final String filename) {
        int extensionIndex;

        final int lastDot = filename.lastIndexOf('.');
        // A dot at index 0 marks a hidden-file name, not an extension, so -1 is returned.
        if (lastDot <= 0) {
            extensionIndex = -1;
        } else {
            extensionIndex = lastDot;

            // a ".tar" before the last extension is treated as part of it
            final int extension2Py = filename.lastIndexOf('.', lastDot - 1);
            // The ">0" test skips a leading dot, so ".tar.gz" keeps just ".gz" as its extension.
            // The comparison ignores case, so "A.TAR.GZ" splits at index 1.
            if (extension2Py > 0) {
                final String extension2 = filename.substring(extension2Py, lastDot);
                if (extension2.equalsIgnoreCase(".tar")) {
                    extensionIndex = extension2Py;
                }
            }
        }

        return extensionIndex;
    }

}
