package com.norvovik.powergrasp;

class FileObserverLoader$NotifyingFileObserver$LoaderUpdatingThread$1 implements Runnable {
	final FileObserverLoader$NotifyingFileObserver$LoaderUpdatingThread thread;
	
    FileObserverLoader$NotifyingFileObserver$LoaderUpdatingThread$1(FileObserverLoader$NotifyingFileObserver$LoaderUpdatingThread thread) {
    	this.thread = thread;
    }

    public void run() {
        thread.loader.onContentChanged();
    }
}
