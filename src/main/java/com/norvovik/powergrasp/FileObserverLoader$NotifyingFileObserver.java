package com.norvovik.powergrasp;

import android.os.FileObserver;
import android.os.Handler;

import com.norvovik.powergrasp.file.FilePath;

import java.util.HashMap;
import java.util.Map;

class FileObserverLoader$NotifyingFileObserver {
	private FileObserver fileObserver;
    private int eventMask;
    private boolean watching = false;
    private final FilePath path;
    final Handler handler = new Handler();
    final Map loaderThreads = new HashMap();

    FileObserverLoader$NotifyingFileObserver(FilePath path, int eventMask) {
        this.path = path;
        startObserving(path, eventMask);
    }

    public synchronized void addEventMask(int eventMask) {
        int newMask = this.eventMask | eventMask;
        if(newMask != this.eventMask) {
            startObserving(path, newMask);
        }

    }

    private synchronized void startObserving(FilePath path, int eventMask) {
        this.eventMask = eventMask;
        FileObserver oldFileObserver = fileObserver;
        fileObserver = new FileObserverLoader$NotifyingFileObserver$1(this, path.getPath(), eventMask);
        if(watching) {
            fileObserver.startWatching();
        }

        if(oldFileObserver != null) {
            oldFileObserver.stopWatching();
        }

    }

    synchronized void addLoader(FileObserverLoader loader) {
        if(loaderThreads.isEmpty()) {
            watching = true;
            fileObserver.startWatching();
        }

        Thread loaderUpdatingThread = new FileObserverLoader$NotifyingFileObserver$LoaderUpdatingThread(this, loader);
        loaderUpdatingThread.start();
        Thread oldLoaderUpdatingThread = (Thread)loaderThreads.put(loader, loaderUpdatingThread);
        if(oldLoaderUpdatingThread != null) {
            oldLoaderUpdatingThread.interrupt();
        }
    }

    synchronized void removeLoader(FileObserverLoader loader) {
        Thread loaderUpdatingThread = (Thread)loaderThreads.remove(loader);
        if(loaderUpdatingThread != null) {
            loaderUpdatingThread.interrupt();
        }

        if(loaderThreads.isEmpty()) {
            watching = false;
            fileObserver.stopWatching();
        }

    }
}
