/*
 * A FileObserverLoader that watches one folder and, on each load, lists it through FileItem,
 * snapshots the folder and every child, and wraps them in DirectoryViewElements. The sort order
 * and direction are read from the activity's preferences on every load, so a changed order shows
 * on the next reload. The context must be an Activity, because the constructor casts it to get
 * those preferences.
 */
package com.norvovik.powergrasp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.FileObserver;

import com.norvovik.powergrasp.file.FileInfo;
import com.norvovik.powergrasp.file.FilePath;
import com.norvovik.powergrasp.file.FileSnapshot;
import com.norvovik.powergrasp.nativeio.RootShell;
import com.norvovik.powergrasp.tasks.FileItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists a folder of the file system (through the root shell where java.io can't read it) and
 * lists it again whenever its contents change.
 */
class RegularDirectoryLoader extends FileObserverLoader {
    /**
     * Covers children created, deleted, moved in or out, written and closed, or with changed
     * attributes, plus the folder itself being deleted or moved.
     */
    private static final int EVENTS = FileObserver.CREATE | FileObserver.DELETE
            | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CLOSE_WRITE
            | FileObserver.ATTRIB | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF;

    private final RootShell rootShell;
    private final FilePath path;
    private final boolean showHidden;
    /** The activity's preferences, where DialogSorting keeps the sort order. */
    private final SharedPreferences preferences;

    RegularDirectoryLoader(Context context, RootShell rootShell, FilePath path, boolean showHidden) {
        super(context, EVENTS);
        this.rootShell = rootShell;
        this.path = path;
        this.showHidden = showHidden;
        preferences = ((Activity) context).getPreferences(Context.MODE_PRIVATE);
        observePath(path);
    }

    @Override
    boolean matchesEvent(int event, String name) {
        // Every event and name matches, so any of EVENTS triggers a reload.
        return true;
    }

    /**
     * Items are null when the folder can't be listed. Rows are built anew each time, since a
     * changed file keeps its path.
     */
    @Override
    protected Object loadData() {
        final FileItem folder = FileItem.fromFilePath(path, rootShell);
        final List children = folder.listChildren();
        // items stays null when listChildren gives null, which differs from an empty folder's
        // empty list.
        List<FileSnapshot> items = null;
        if (children != null) {
            items = new ArrayList<FileSnapshot>(children.size());
            for (Object child : children) {
                items.add(FileSnapshot.fromFileInfo((FileInfo) child));
            }
        }
        return new DirectoryViewElements(getContext(), null, FileSnapshot.fromFileInfo(folder),
                folder.isReadable(), items, showHidden,
                SortType.fromLabel(preferences.getString("SortType", null)),
                SortDirection.fromSymbol(preferences.getString("SortDirection", null)), null);
    }
}
