/*
 * Three points a folder load passes through: one of two kinds of start, then LOADING_FINISHED.
 */
package com.norvovik.powergrasp;

/**
 * Steps of loading a folder into a panel: a full load drops the shown items, a views load keeps
 * them while the loader reruns.
 */
enum DirectoryTraversalEvent {
    FULL_LOADING_STARTED,
    VIEWS_LOADING_STARTED,
    LOADING_FINISHED
}
