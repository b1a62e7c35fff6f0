package com.norvovik.powergrasp;

import android.os.SystemClock;

class FileObserverLoader$NotifyingFileObserver$LoaderUpdatingThread extends Thread {
	final FileObserverLoader$NotifyingFileObserver observer;
    final FileObserverLoader loader;
    private boolean updatePending = false;

    FileObserverLoader$NotifyingFileObserver$LoaderUpdatingThread(FileObserverLoader$NotifyingFileObserver observer, FileObserverLoader loader) {
        super();
        this.observer = observer;
        this.loader = loader;
        setDaemon(true);
    }

    public void run() {
        while(true) {
            while(true) {
                synchronized(this) {
                    if(this.updatePending) {
                        break;
                    }

                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }

            long timeBetweenLoads;
            synchronized(loader) {
                while(loader.loadInProgress) {
                    try {
                    	loader.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }

                timeBetweenLoads = loader.lastLoadTime + 200L - SystemClock.uptimeMillis();
            }

            if(timeBetweenLoads > 0L) {
                try {
                    sleep(timeBetweenLoads);
                } catch (InterruptedException e) {
                    return;
                }
            }

            if(this.interrupted()) {
                return;
            }

            synchronized(observer) {
                this.updatePending = false;
                observer.handler.post(new FileObserverLoader$NotifyingFileObserver$LoaderUpdatingThread$1(this));
            }
        }
    }

    synchronized void requestUpdate() {
        this.updatePending = true;
        this.notifyAll();
    }
}
