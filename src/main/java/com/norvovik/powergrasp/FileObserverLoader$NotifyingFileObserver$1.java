package com.norvovik.powergrasp;

import android.os.FileObserver;

import java.util.Iterator;

class FileObserverLoader$NotifyingFileObserver$1 extends FileObserver {
	final FileObserverLoader$NotifyingFileObserver observer;
	
    FileObserverLoader$NotifyingFileObserver$1(FileObserverLoader$NotifyingFileObserver observer, String path, int mask) {
        super(path, mask);
        this.observer = observer;
    }

    public void onEvent(final int event, final String path) {
        synchronized(observer) {
            final Iterator iterator = observer.loaderThreads.keySet().iterator();

            while(iterator.hasNext()) {
                FileObserverLoader loader = (FileObserverLoader)iterator.next();
                if((loader.eventMask & event) != 0 && loader.matchesEvent(event, path)) {
                    ((FileObserverLoader$NotifyingFileObserver$LoaderUpdatingThread)observer.loaderThreads.get(loader)).requestUpdate();
                }
            }

        }
    }
}
