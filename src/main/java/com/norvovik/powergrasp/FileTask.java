/*
 * Subclasses do their work in onFilesReady; onFilesUnpacked is where an unpacking task's result
 * arrives, and it forwards the paths that task added.
 */
package com.norvovik.powergrasp;

import com.norvovik.powergrasp.tasks.TaskResult;

import java.util.List;

/**
 * Work on files of the file system: items of an archive are unpacked to the cache first, and the
 * work gets the unpacked files.
 */
abstract class FileTask {
    /**
     * @param files the FilePaths to work on
     */
    protected abstract void onFilesReady(List files);

    /**
     * Takes the files an unpacking task added; a failed task (no result) gives nothing to do.
     */
    void onFilesUnpacked(TaskResult result) {
        if (result != null) {
            onFilesReady(result.getAdded());
        }
    }
}
