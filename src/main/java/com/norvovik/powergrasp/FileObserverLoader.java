package com.norvovik.powergrasp;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.content.AsyncTaskLoader;

import com.norvovik.powergrasp.file.FilePath;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Loader which listens to changes in file system with {@link android.os.FileObserver}
 */
public abstract class FileObserverLoader extends AsyncTaskLoader {

    private static final Map<FilePath, WeakReference<FileObserverLoader$NotifyingFileObserver>> observersByPath;
    static {
        observersByPath = new HashMap<>();
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        started = true;
        if (cachedResult != null) {
            deliverResult(cachedResult);
        }
        if (takeContentChanged() || cachedResult == null) {
            forceLoad();
        }
        if (fileObserver != null) {
            fileObserver.addLoader(this);
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to abandon the Loader.
     */
    @Override
    protected void onAbandon() {
        stopObserving();
    }

    @Override
    protected void onReset() {
        stopObserving();
        cachedResult = null;
    }

    private void stopObserving() {
        started = false;
        if (fileObserver != null) {
            fileObserver.removeLoader(this);
        }
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override
    public void deliverResult(final Object data) {
        if (isReset()) {
            // An async query came in while the loader is reset.  We
            // don't need the result.
            return;
        } else {
            cachedResult = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }
    }

    @Override
    public final Object loadInBackground() {
        try {
            synchronized (this) {
                loadInProgress = true;
            }
            return loadData();
        } finally {
            synchronized (this) {
                loadInProgress = false;
                lastLoadTime = SystemClock.uptimeMillis();
                //Wake any threads waiting for load to finish
                this.notifyAll();
            }
        }
    }

    boolean loadInProgress = false;
    long lastLoadTime = 0;
    volatile Object cachedResult;

    private FileObserverLoader$NotifyingFileObserver fileObserver;
    private boolean started;

    final int eventMask;

    abstract boolean matchesEvent(int event, String name);

    protected abstract Object loadData();

    public FileObserverLoader(final Context context, final int eventMask) {
        super(context);
        this.eventMask = eventMask;
    }

    protected void observePath(final FilePath path) {
        final FileObserverLoader$NotifyingFileObserver oldFileObserver = fileObserver;

        if (path != null) {
            if (observersByPath.containsKey(path) && observersByPath.get(path).get() != null) {
                fileObserver = observersByPath.get(path).get();
                fileObserver.addEventMask(eventMask);
            } else {
                fileObserver = new FileObserverLoader$NotifyingFileObserver(path, eventMask);
                observersByPath.put(path, new WeakReference<>(fileObserver));
            }
            if (started) {
                fileObserver.addLoader(this);
            }
        } else {
            fileObserver = null;
        }

        if (fileObserver != oldFileObserver && oldFileObserver != null) {
            oldFileObserver.removeLoader(this);
        }
    }
}
