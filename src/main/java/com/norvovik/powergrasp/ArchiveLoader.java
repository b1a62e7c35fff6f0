/*
 * Builds the listing of one folder inside an archive for the browser and watches the archive file
 * so that changes lead to a reload. setItemPath records the target and asks the TaskFragment to
 * prepare the archive. The preparation callback fills in the FileItem and releases the latch that
 * loadElements waits on. loadElements then reuses the archive held by the cached result or opens
 * it, and wraps the folder's children as snapshots. Fields shared by the callback and the loading
 * code are read and written under the loader's monitor.
 */
package com.norvovik.powergrasp;

import android.content.SharedPreferences;
import android.os.FileObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;

import com.norvovik.archivetools.ArchiveFile;
import com.norvovik.archivetools.ArchiveItem;
import com.norvovik.powergrasp.file.ArchiveItemPath;
import com.norvovik.powergrasp.file.ArchiveItemSnapshot;
import com.norvovik.powergrasp.file.FilePath;
import com.norvovik.powergrasp.tasks.ArchivePreparationListener;
import com.norvovik.powergrasp.tasks.FileItem;
import com.norvovik.powergrasp.tasks.TaskFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ArchiveLoader extends FileObserverLoader
{
    private final TaskFragment taskFragment;
    private FileItem currentItem;
    private String currentName;
    /**
     * Guarded by the loader's monitor. It is read both by the preparation callback and by
     * loadElements.
     */
    ArchiveItemPath currentItemPath;
    private final Handler handler = new Handler();
    /**
     * Its count is 1, so only the first preparation callback releases it. After that, await
     * returns at once.
     */
    final CountDownLatch latch = new CountDownLatch(1);
    final BrowserFragment fragment;
    private final SharedPreferences preferences;
    
    public ArchiveLoader(final FragmentActivity activity, final BrowserFragment fragment, final SharedPreferences prefs) {
        super(activity, 4042);
        this.fragment = fragment;
        this.taskFragment = (TaskFragment)activity.getSupportFragmentManager().findFragmentByTag("TaskFragment");
        this.preferences = prefs;
    }
    
    public synchronized void setItemPath(final ArchiveItemPath itemPath) {
        // The cache is cleared only when the archive file itself changes. Moving between folders
        // of the same archive keeps the cached result, so its open archive is reused.
        if (this.currentItemPath != null && !itemPath.asFilePath().equals(this.currentItemPath.asFilePath())) {
            this.cachedResult = null;
        }
        // This is false for the first path ever set. After that it is true for any change,
        // including a different folder within the same archive.
        final boolean shouldReload = !itemPath.equals(this.currentItemPath) && this.currentItemPath != null;
        this.currentItemPath = itemPath;
        // Clearing the item first means a load that passes the latch before preparation finishes
        // finds no item and returns null.
        this.updateFileItem(null);
        this.taskFragment.prepareArchive(itemPath.asFilePath(), new ArchivePreparationListener() {
            @Override
            public void onArchivePrepared(final FilePath filePath, final FilePath id) {
                try {
                    FilePath path;
                    synchronized (ArchiveLoader.this) {
                        // Read under the lock because a newer setItemPath may have replaced the
                        // path while preparation ran.
                        path = ArchiveLoader.this.currentItemPath.asFilePath();
                    }
                    // Ignore results for an archive that is no longer the current one
                    if (!id.equals(path)) {
                        return;
                    }
                    // A null result leaves the item cleared. The finally block still releases the
                    // latch.
                    if (filePath == null) {
                        return;
                    }
                    ArchiveLoader.this.updateFileItem(filePath);
                    // A reload is forced only when this call replaced an earlier path.
                    if (shouldReload) {
                        ArchiveLoader.this.forceLoad();
                    }
                }
                finally {
                    // The finally block makes sure the latch is released even on an early return
                    // or an exception, so loadElements cannot wait forever on the first
                    // preparation.
                    ArchiveLoader.this.latch.countDown();
                }
            }
        });
    }
    
    final synchronized void updateFileItem(final FilePath filePath) {
        // Passing null clears the name as well, so matchesEvent rejects every event until a new
        // file is set.
        if (filePath == null) {
            this.currentItem = null;
            this.currentName = null;
            this.observePath((FilePath)null);
        }
        else if (this.currentItem == null || !filePath.equals(this.currentItem.getFilePath())) {
            this.currentItem = FileItem.fromFilePath(filePath, this.taskFragment.getRootShell());
            this.currentName = filePath.getName();
            // The parent directory is observed. matchesEvent narrows events to currentName.
            this.observePath(filePath.getParent());
        }
    }
    
    @Override
    public void onContentChanged() {
        // The cache is dropped before notifying, so the next load reopens the changed archive
        // instead of reusing the old ArchiveFile.
        this.cachedResult = null;
        super.onContentChanged();
    }
    
    @Override
    protected Object loadData() {
        return this.loadElements();
    }
    
    protected DirectoryViewElements loadElements() {
        try {
            this.latch.await();
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag and gives up without a result.
            Thread.currentThread().interrupt();
            return null;
        }
        FilePath filePath = null;
        FileItem archiveItem;
        // Both values are copied under the lock, and the slow archive work then runs outside it.
        synchronized (this) {
            if (this.currentItemPath == null || this.currentItem == null) {
                return null;
            }
            filePath = this.currentItemPath.asFilePath();
            archiveItem = this.currentItem;
        }
        // Recursive operations are allowed only when the directory holding the archive file is
        // readable.
        final boolean allowRecursive = archiveItem.parentItem().isReadable();
        final DirectoryViewElements oldResult = (DirectoryViewElements)this.cachedResult;
        ArchiveFile archive;
        if (oldResult != null) {
            archive = oldResult.getArchive();
        }
        else {
            archive = this.openArchive(archiveItem);
        }
        if (archive == null) {
            return null;
        }
        String path;
        // Read again under the lock, so this may reflect a newer setItemPath than filePath above.
        synchronized (this) {
            path = this.currentItemPath.getPath();
        }
        final ArchiveItem ai = archive.getItem(path);
        // A path that is not found in the archive falls back to the archive root.
        final ArchiveItemSnapshot currentItem = ArchiveItemSnapshot.fromFilePath(filePath, (ai == null) ? archive.getRoot() : ai);
        final List<ArchiveItemSnapshot> currentItems = new ArrayList<ArchiveItemSnapshot>();
        for (final ArchiveItem child : archive.listFolder(path)) {
            currentItems.add(ArchiveItemSnapshot.fromFilePath(filePath, child));
        }
        // Settings that are missing reach fromLabel and fromSymbol as null.
        final String sortTypeString = this.preferences.getString("SortType", null);
        final String sortDirString = this.preferences.getString("SortDirection", null);
        return new DirectoryViewElements(this.getContext(), archive, currentItem, allowRecursive, currentItems, true, SortType.fromLabel(sortTypeString), SortDirection.fromSymbol(sortDirString), oldResult);
    }
    
    private ArchiveFile openArchive(final FileItem item) {
        ArchiveFile archive = null;
        if (item == null) {
            return archive;
        }
        // A file that is not there yet gets one more check after 300 ms before the load gives up.
        if (!item.exists()) {
            // Check once more after a short delay
            SystemClock.sleep(300L);
            if (!item.exists()) {
                return archive;
            }
        }
        final SimpleArchiveType archiveType = SimpleArchiveType.fromItem(item);
        try {
            archive = archiveType.openPath(item.getFilePath(), new ArchiveFile.PasswordCallback() {
                @Override
                public char[] requestPassword(final List names) {
                    // Asks the fragment to prompt for this archive's password, then returns
                    // whatever the fragment currently holds.
                    ArchiveLoader.this.fragment.requestPassword(ArchiveLoader.this.currentItemPath.asFilePath());
                    return ArchiveLoader.this.fragment.getPassword();
                }
            });
        }
        catch (final IOException e) {
            // The error is shown through the handler, and archive stays null, so the load yields
            // no result.
            this.handler.post(new Runnable() {
                final IOException exception = e;
                
                @Override
                public void run() {
                    ExceptionReporter.logAndShowError(ArchiveLoader.this.getContext(), "Exception while loading archive", this.exception);
                }
            });
        }
        catch (final RuntimeException e2) {
            // Rethrow on the main thread
            this.handler.post(new Runnable() {
                final RuntimeException exception = e2;
                
                @Override
                public void run() {
                    throw this.exception;
                }
            });
        }
        return archive;
    }
    
    /**
     * DELETE_SELF and MOVE_SELF match whatever the path. Other events match only when path equals the
     * current file name, because the parent directory is what is observed.
     */
    @Override
    boolean matchesEvent(final int event, final String path) {
        String name;
        synchronized (this) {
            name = this.currentName;
        }
        // When no file is set, nothing is being observed and no event matches.
        if (name == null) {
            return false;
        }
        switch (event) {
            case FileObserver.MOVE_SELF:
            case FileObserver.DELETE_SELF: {
                return true;
            }
            default: {
                return name.equals(path);
            }
        }
    }
}
