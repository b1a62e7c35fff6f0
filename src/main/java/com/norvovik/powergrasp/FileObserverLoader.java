/*
 * Loads data on a background thread and reloads it when a watched path changes. Loaders watching
 * the same path share one NotifyingFileObserver through a static map, and the observer's mask is
 * the union of their event masks. It watches only while at least one loader is registered. Each
 * event that a loader accepts, by mask and then matchesEvent, wakes that loader's own daemon
 * thread. The thread waits for any running load, spaces reloads at least 200 ms after the last
 * finished load, and posts onContentChanged to the observer's Handler. Subclasses pick the path
 * with observePath and supply loadData.
 */
package com.norvovik.powergrasp;

import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.AsyncTaskLoader;

import com.norvovik.powergrasp.file.FilePath;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Loader which listens to changes in file system with {@link android.os.FileObserver}
 */
public abstract class FileObserverLoader extends AsyncTaskLoader {

    /**
     * Shared by all loaders. The weak values let an observer be collected once no loader holds it,
     * and observePath replaces a cleared reference with a new observer.
     */
    private static final Map<FilePath, WeakReference<NotifyingFileObserver>> observersByPath;
    static {
        observersByPath = new HashMap<>();
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        // Redelivers the cached result at once, and loads again if content changed while stopped
        // or nothing has been loaded yet. addLoader starts a fresh updating thread and interrupts
        // any earlier one for this loader, so repeated starts leave a single thread.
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
        // Unregistering ends this loader's updating thread and, for the last loader on the path,
        // stops the file watch.
        stopObserving();
    }

    @Override
    protected void onReset() {
        stopObserving();
        // With the cache cleared, the next start always triggers a full load.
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
        // Every result that arrives while not reset is cached, even while stopped, so
        // onStartLoading can deliver it later.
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
        // Both flags are written under this loader's monitor, which LoaderUpdatingThread waits on.
        // The notifyAll in finally wakes it even when loadData throws, and lastLoadTime starts the
        // 200 ms spacing.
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

    /**
     * Read by LoaderUpdatingThread under this loader's monitor to hold off updates while a load
     * runs and to time the next one.
     */
    boolean loadInProgress = false;
    long lastLoadTime = 0;
    volatile Object cachedResult;

    private NotifyingFileObserver fileObserver;
    private boolean started;

    /**
     * The event bits this loader reacts to. They are merged into the shared observer's mask and
     * tested against each incoming event.
     */
    final int eventMask;

    /**
     * Decides whether an event for the given name should trigger a reload; it is consulted only
     * after the event has passed the mask test.
     */
    abstract boolean matchesEvent(int event, String name);

    protected abstract Object loadData();

    public FileObserverLoader(final Context context, final int eventMask) {
        super(context);
        this.eventMask = eventMask;
    }

    /**
     * Switches to the observer for the given path. A live shared observer is reused with its mask
     * widened; otherwise a new one is created and stored. The loader registers only if started,
     * then leaves the previous observer. A null path stops observing.
     */
    protected void observePath(final FilePath path) {
        final NotifyingFileObserver oldFileObserver = fileObserver;

        if (path != null) {
            if (observersByPath.containsKey(path) && observersByPath.get(path).get() != null) {
                fileObserver = observersByPath.get(path).get();
                fileObserver.addEventMask(eventMask);
            } else {
                fileObserver = new NotifyingFileObserver(path, eventMask);
                observersByPath.put(path, new WeakReference<>(fileObserver));
            }
            if (started) {
                fileObserver.addLoader(this);
            }
        } else {
            fileObserver = null;
        }

        // Removal runs after the new registration and only when the observer actually changed, so
        // observing the same path again keeps the loader registered.
        if (fileObserver != oldFileObserver && oldFileObserver != null) {
            oldFileObserver.removeLoader(this);
        }
    }

    /**
     * One per watched path. It owns the FileObserver, a Handler bound to the looper of the
     * creating thread, and a map from loader to updating thread, all guarded by this object's
     * monitor.
     */
    static class NotifyingFileObserver {
    	private FileObserver fileObserver;
        private int eventMask;
        private boolean watching = false;
        private final FilePath path;
        final Handler handler = new Handler();
        final Map loaderThreads = new HashMap();

        NotifyingFileObserver(FilePath path, int eventMask) {
            this.path = path;
            startObserving(path, eventMask);
        }

        public synchronized void addEventMask(int eventMask) {
            // Masks only grow. A new bit swaps in a new FileObserver: a current mask of 0x2
            // combined with 0x100 gives 0x102 and a new observer, while combining with 0x2 again
            // changes nothing.
            int newMask = this.eventMask | eventMask;
            if(newMask != this.eventMask) {
                startObserving(path, newMask);
            }

        }

        private synchronized void startObserving(FilePath path, int eventMask) {
            this.eventMask = eventMask;
            FileObserver oldFileObserver = fileObserver;
            // The new observer starts before the old one stops, so no gap opens between them. When
            // not watching, the new one stays idle until addLoader starts it.
            fileObserver = new UpdateRequestingObserver(this, path.getPath(), eventMask);
            if(watching) {
                fileObserver.startWatching();
            }

            if(oldFileObserver != null) {
                oldFileObserver.stopWatching();
            }

        }

        synchronized void addLoader(FileObserverLoader loader) {
            // The first registered loader turns the watch on.
            if(loaderThreads.isEmpty()) {
                watching = true;
                fileObserver.startWatching();
            }

            Thread loaderUpdatingThread = new LoaderUpdatingThread(this, loader);
            loaderUpdatingThread.start();
            // If the loader was already registered, its earlier thread is interrupted, which makes
            // that thread's run return.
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

            // The last loader turns the watch off. The FileObserver object is kept, so a later
            // addLoader can start it again.
            if(loaderThreads.isEmpty()) {
                watching = false;
                fileObserver.stopWatching();
            }

        }

        static class UpdateRequestingObserver extends FileObserver {
        	final NotifyingFileObserver observer;

            UpdateRequestingObserver(NotifyingFileObserver observer, String path, int mask) {
                super(path, mask);
                this.observer = observer;
            }

            /**
             * Runs on FileObserver's event thread. Holding the observer's monitor keeps the map
             * steady while it is iterated, and only the threads of matching loaders are woken.
             */
            public void onEvent(final int event, final String path) {
                synchronized(observer) {
                    final Iterator iterator = observer.loaderThreads.keySet().iterator();

                    while(iterator.hasNext()) {
                        FileObserverLoader loader = (FileObserverLoader)iterator.next();
                        if((loader.eventMask & event) != 0 && loader.matchesEvent(event, path)) {
                            ((LoaderUpdatingThread)observer.loaderThreads.get(loader)).requestUpdate();
                        }
                    }

                }
            }
        }

        static class LoaderUpdatingThread extends Thread {
        	final NotifyingFileObserver observer;
            final FileObserverLoader loader;
            private boolean updatePending = false;

            LoaderUpdatingThread(NotifyingFileObserver observer, FileObserverLoader loader) {
                super();
                this.observer = observer;
                this.loader = loader;
                setDaemon(true);
            }

            /**
             * Waits for a pending request, then for any load in progress, then sleeps out the rest
             * of the 200 ms after the last load. An interrupt during any wait ends the thread.
             */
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

                        // Example: a last load at 1000 ms uptime and now at 1050 ms give 150, so
                        // the thread sleeps 150 ms. A load that ended 200 ms or more ago gives
                        // zero or less, so there is no sleep.
                        timeBetweenLoads = loader.lastLoadTime + 200L - SystemClock.uptimeMillis();
                    }

                    if(timeBetweenLoads > 0L) {
                        try {
                            sleep(timeBetweenLoads);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }

                    // interrupted() also clears the flag. It catches a stop request that arrived
                    // while the thread was not blocked.
                    if(this.interrupted()) {
                        return;
                    }

                    // Events that arrived before this point are folded into this single update.
                    // Later events set the flag again and cause another pass.
                    synchronized(observer) {
                        this.updatePending = false;
                        observer.handler.post(new ContentChangeNotifier(this));
                    }
                }
            }

            /**
             * Called from onEvent while it holds the observer's monitor; it sets the flag and
             * wakes run.
             */
            synchronized void requestUpdate() {
                this.updatePending = true;
                this.notifyAll();
            }

            static class ContentChangeNotifier implements Runnable {
            	final LoaderUpdatingThread thread;

                ContentChangeNotifier(LoaderUpdatingThread thread) {
                	this.thread = thread;
                }

                /**
                 * Runs on the Handler's thread, so onContentChanged is never called from the
                 * updating thread.
                 */
                public void run() {
                    thread.loader.onContentChanged();
                }
            }
        }
    }
}
