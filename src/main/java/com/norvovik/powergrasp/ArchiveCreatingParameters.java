/*
 * Immutable holder for an archive's command, type, target and options; withTarget is the only way
 * to change the target, and it returns a new holder.
 */
package com.norvovik.powergrasp;

import android.net.Uri;

import java.util.Map;

/**
 * What is needed to create an archive, kept while the user picks where to save it.
 */
class ArchiveCreatingParameters {
    final ItemsCommand command;
    final ArchiveType archiveType;
    final Uri target;
    final Map options;

    ArchiveCreatingParameters(ItemsCommand command, ArchiveType archiveType, Uri target, Map options) {
        this.command = command;
        this.archiveType = archiveType;
        this.target = target;
        this.options = options;
    }

    ArchiveCreatingParameters withTarget(Uri newTarget) {
        // Keeps the command, type and options and replaces only the target, so a holder made
        // before the user picks a location stays as it was.
        return new ArchiveCreatingParameters(command, archiveType, newTarget, options);
    }

    /**
     * The name of the archive file, offered as the document name in the system picker.
     */
    String getFileName() {
        // Takes the last segment of the target Uri, so the target must be set before this is
        // called.
        return target.getLastPathSegment();
    }
}
