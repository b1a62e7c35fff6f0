/*
 * Gives FileObserver a java.nio WatchService that exists only from startWatching to stopWatching.
 * The constructor keeps the first file and the event mask. startWatching registers the folder, or
 * a file's parent folder, and starts a thread that turns each create, delete or modify event into
 * onEvent on the real observer. stopWatching closes the service, which ends that thread. Both are
 * synchronized, so they never interleave on the service field.
 */
package com.norvovik.powergrasp;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;

/**
 * FileObserver's shadow (robolectric.properties names it) with a WatchService from startWatching
 * to stopWatching. Robolectric's own opens one per FileObserver and never closes it, so a run of
 * the suite reaches the user's limit of inotify instances (128 by default).
 */
@Implements(FileObserver.class)
public class ClosingFileObserverShadow {
    /**
     * The FileObserver this shadow acts for; events are passed to its onEvent.
     */
    @RealObject
    private FileObserver observer;
    private File file;
    private int mask;
    private WatchService service;

    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        // Only the first file of the list is ever watched.
        this.file = files.get(0);
        this.mask = mask;
    }

    /** A folder reports its entries; anything else is watched in its folder by name. */
    @Implementation
    protected synchronized void startWatching() throws IOException {
        // A second start while watching changes nothing, so no second service or thread is made.
        if (service != null) {
            return;
        }
        boolean folder = file.isDirectory();
        // A local until registration succeeds: after a failed start the field stays null, and a
        // later start tries again.
        WatchService service = FileSystems.getDefault().newWatchService();
        try {
            (folder ? file : file.getAbsoluteFile().getParentFile()).toPath()
                    .register(service, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
        } catch (IOException e) {
            // nothing to watch, as inotify_add_watch fails on a device
            service.close();
            return;
        }
        this.service = service;
        // A null name lets every entry of the folder through; for a file only events naming it
        // pass.
        String name = folder ? null : file.getName();
        // The thread runs until the service is closed.
        new Thread(() -> watch(service, name), "FileObserver " + file).start();
    }

    private void watch(WatchService service, String name) {
        try {
            while (true) {
                // take blocks until a key is signalled; closing the service makes it throw, which
                // ends the loop.
                WatchKey key = service.take();
                for (WatchEvent<?> event : key.pollEvents()) {
                    // Kinds other than these three map to 0 and never pass the mask test.
                    int type = event.kind() == ENTRY_CREATE ? FileObserver.CREATE
                            : event.kind() == ENTRY_DELETE ? FileObserver.DELETE
                            : event.kind() == ENTRY_MODIFY ? FileObserver.MODIFY : 0;
                    // The context is the entry's path relative to the watched folder, so its text
                    // is the bare name.
                    String path = String.valueOf(event.context());
                    if ((mask & type) != 0 && (name == null || name.equals(path))) {
                        observer.onEvent(type, path);
                    }
                }
                // Without a reset the key sends no further events, and the next take would block
                // forever.
                key.reset();
            }
        } catch (InterruptedException | ClosedWatchServiceException e) {
            // stopped
        }
    }

    @Implementation
    protected synchronized void stopWatching() throws IOException {
        if (service != null) {
            // Closing wakes the thread out of take; the null lets startWatching start again.
            service.close();
            service = null;
        }
    }
}
