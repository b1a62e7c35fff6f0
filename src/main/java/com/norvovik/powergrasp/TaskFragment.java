/*
 * Runs one background file operation at a time (scanning, moving, importing, extracting, linking,
 * unpacking or copying) on a single-thread executor owned by a retained fragment. Each public
 * operation builds a job and passes it to start. start ignores the request while a Future is still
 * stored; otherwise it makes the job the target for option replies, keeps an optional listener in
 * pending and submits the job. Status updates reach the UI thread through handler posts.
 * Dismissing a dialog or destroying the fragment interrupts the stored Future. onCreate must run
 * before any operation, because it creates the executor and the handler.
 */
package com.norvovik.powergrasp;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskFragment extends Fragment implements DialogInterface.OnCancelListener, TaskCallback {
    private ExecutorService executor;

    /**
     * Busy means a Future is stored; nothing here clears task, so it stays set after the job
     * finishes.
     */
    public final synchronized boolean isRunning() {
        return task != null;
    }

    private TaskCallback callback;

    @Override
    public final synchronized void applyOption(String key, OptionValue value, boolean done) {
        if (isRunning()) {
            callback.applyOption(key, value, done);
        }
    }

    final synchronized void execute(Task task) {
        start(task, null);
    }

    Handler handler;

    Future task;

    /**
     * Listeners for the current job; start clears this list, so listeners from an earlier job
     * never carry over.
     */
    final List pending = new ArrayList();

    public final void scanFiles(List files, File destination) {
        execute(new ScanJob(this, files, destination));
    }

    public final void moveFile(String filename, String from, File destination) {
        execute(new MoveJob(this, filename, from, destination));
    }

    public final void importFile(FileSource source, String filename, File destination) {
        execute(new FileJob(this, source, filename, destination));
    }

    public final void extractArchive(ArchiveSource source, List files,
            File destination) {
        execute(new ExtractJob(this, source, files, destination));
    }

    public final void createLink(String filename, String from, File destination) {
        execute(new LinkJob(this, filename, from, destination));
    }

    public final void unpack(String filename, File wrapper, File destination, Listener listener) {
        start(new UnpackJob(this, filename, wrapper, destination), listener);
    }

    public final void copyFile(File file, File destination) {
        execute(new CopyJob(this, file, destination));
    }

    // Maps every node to the path of its parent, descending into directories.
    // When uniquify is set, the top-level directory names get a number appended.
    private static LinkedHashMap collectEntries(List nodes, final String path, final boolean uniquify) {
        LinkedHashMap entries = new LinkedHashMap(nodes.size());
        List uniqueNames = new ArrayList();
        for (Iterator it = nodes.iterator(); it.hasNext();) {
            FileNode node = (FileNode) it.next();
            entries.put(node, path);
            if (node.isDirectory()) {
                List children = node.getChildren();
                if (children != null) {
                    String childName = node.getName();
                    if (uniquify) {
                        // Tries suffixes from 2 upward until the numbered name is absent both from
                        // the directory's own children and from uniqueNames.
                        for (int n = 2;; n++) {
                            childName = NameGenerator.numbered(node.getName(), n);

                            if (findByName(children, childName) == null && !(uniqueNames.contains(childName))) {
                                break;
                            }
                        }
                    }
                    // Recursion passes false, so only the top level is renamed. For example, with
                    // path "/a", a FolderNode "docs" maps its children to "/a" + File.separator +
                    // "docs". Other node kinds are always joined with "/".
                    entries.putAll(collectEntries(
                            children,
                            path + (node instanceof FolderNode ? File.separator : "/")
                                    + childName, false));
                }
            }
        }
        return entries;
    }

    /**
     * Returns the first match in list order, or null if none matches.
     */
    static FileNode findByName(List files, String name) {
        FileNode result = null;
        for (Iterator iter = files.iterator(); iter.hasNext();) {
            FileNode file = (FileNode) iter.next();
            if (file.getName().equals(name)) {
                result = file;
                break;
            }
        }
        return result;
    }

    private synchronized void start(Task t, Listener listener) {
        // A second request made while busy is silently ignored, and its listener is not added.
        if (!isRunning()) {
            pending.clear();
            if (listener != null) {
                pending.add(listener);
            }
            callback = t;
            task = executor.submit(t);
        }
    }

    private Map describeNode(FileNode node) {
        return NodeDetails.collect(getActivity(), node);
    }

    private void postStatus(int status) {
        handler.post(new PostStatus(this, status));
    }

    private void postStatus(int status, Object[] args) {
        handler.post(new PostFormattedStatus(this, status, args));
    }

    private void importEntry(Entry entry, String name) {
        execute(new FileJob(this, null, entry, name, null, true));
    }

    final synchronized void cancel() {
        if (isRunning()) {
            // Passing true interrupts the worker thread, so the job must respond to interruption
            // to stop early.
            task.cancel(true);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the executor and the running Future alive across
        // configuration changes.
        setRetainInstance(true);
        executor = Executors.newSingleThreadExecutor();
        // The no-argument Handler binds to the Looper of the calling thread, so posted statuses
        // run on the thread that created the fragment.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (this) {
            if (task != null) {
                task.cancel(true);
            }
        }
    }

}
