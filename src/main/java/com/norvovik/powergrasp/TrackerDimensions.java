/*
 * Attaches custom dimensions to Google Analytics hit builders: one describing what kind of
 * directory a hit concerns, and one telling whether an archive was loaded. addDimension takes an
 * EventBuilder or a TimingBuilder as a plain Object, sets the dimension and returns the same
 * builder so calls can be chained. The nested enums turn app state into the string keys sent as
 * dimension values. Their static helpers pass the builder through unchanged when given null view
 * elements.
 */
package com.norvovik.powergrasp;

import com.google.android.gms.analytics.HitBuilders;
import com.norvovik.powergrasp.file.ArchiveItemPath;
import com.norvovik.powergrasp.file.ItemPath;

public class TrackerDimensions {

    /**
     * Custom dimension indices as used by the analytics property.
     */
    private static final int DIRECTORY_TYPE = 1;
    private static final int ARCHIVE_LOADING = 2;

    static Object addDimension(Object eventBuilder,
            int dimensionIndex, String value) {
        // Any other builder type throws AssertionError; a null builder also fails, with a
        // NullPointerException from getClass while building the message.
        if (eventBuilder instanceof HitBuilders.EventBuilder) {
            ((HitBuilders.EventBuilder) eventBuilder).setCustomDimension(dimensionIndex, value);
        } else if (eventBuilder instanceof HitBuilders.TimingBuilder) {
            ((HitBuilders.TimingBuilder) eventBuilder).setCustomDimension(dimensionIndex, value);
        } else {
            throw new AssertionError("Unknown builder class: "
                    + eventBuilder.getClass());
        }
        return eventBuilder;
    }

    private TrackerDimensions() {
    }

    /**
     * The kind of folder a hit is about: an archive, or a folder the app can or can't read itself.
     */
    public enum DirectoryType {
        ARCHIVE("archive"), READABLE_FOLDER("readable_folder"), UNREADABLE_FOLDER(
                "unreadable_folder");
        private final String key;

        private DirectoryType(String key) {
            this.key = key;
        }

        public static Object setDimension(Object eventBuilder,
                DirectoryViewElements viewElements) {
            // An archive in the view takes priority; otherwise isRecursive decides between
            // readable and unreadable.
            return viewElements == null ? eventBuilder : addDimension(eventBuilder,
                    DIRECTORY_TYPE, (viewElements.getArchive() != null ? ARCHIVE
                            : viewElements.isRecursive() ? READABLE_FOLDER : UNREADABLE_FOLDER).key);
        }

        public static Object setDimension(Object eventBuilder, ItemPath path,
                boolean readable) {
            // Any ArchiveItemPath counts as an archive, whatever the readable flag says.
            return addDimension(eventBuilder, DIRECTORY_TYPE, (path instanceof ArchiveItemPath
                    ? ARCHIVE : readable ? READABLE_FOLDER : UNREADABLE_FOLDER).key);
        }
    }

    public enum ArchiveLoading {
        WITH_LOADING("with_archive_loading", true), NO_LOADING(
                "no_archive_loading", false);
        private final String key;
        private final boolean loaded;

        private ArchiveLoading(String key, boolean loaded) {
            this.key = key;
            this.loaded = loaded;
        }

        public static Object tag(Object eventBuilder, boolean archiveLoaded) {
            // Both booleans map to a constant: true to with_archive_loading and false to
            // no_archive_loading.
            ArchiveLoading tag = fromLoaded(archiveLoaded);
            if (tag != null) {
                addDimension(eventBuilder, TrackerDimensions.ARCHIVE_LOADING,
                        tag.key);
            }
            return eventBuilder;
        }

        public static Object tagFor(Object eventBuilder,
                DirectoryViewElements viewElements) {
            // Uses isArchiveChanged as the loaded flag, so a hit is tagged as loading whenever the
            // view's archive changed.
            return viewElements == null ? eventBuilder : tag(eventBuilder,
                    viewElements.isArchiveChanged());
        }

        private static ArchiveLoading fromLoaded(boolean archiveLoaded) {
            for (ArchiveLoading loading : values()) {
                if (loading.loaded == archiveLoaded) {
                    return loading;
                }
            }
            return null;
        }
    }
}
