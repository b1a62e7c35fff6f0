/*
 * Copies or moves a selection between the filesystem and archive files, in any of the combinations
 * filesystem to filesystem, within one archive, archive to archive, archive to filesystem and
 * filesystem to archive. perform opens the archives, resolves the selection and the target, and
 * refuses a target that lies inside a selected folder. It then asks about folder merges, expands
 * folders into an ordered map from each item to its destination parent, and settles name conflicts
 * before choosing one transfer branch. renamedItems and usedNames are filled while collecting and
 * resolving and are read during the transfer. Each stage checks for thread interruption and then
 * returns null. When moving, sources are deleted afterwards, and added and removed paths are
 * reported through a TaskResult.Builder.
 */
package com.norvovik.powergrasp.tasks;

import com.norvovik.archivetools.ArchiveFile;
import com.norvovik.archivetools.ArchiveItem;
import com.norvovik.archivetools.ArchiveOperationException;
import com.norvovik.archivetools.PackingParameters;
import com.norvovik.powergrasp.PowerGraspActivity;
import com.norvovik.powergrasp.SimpleArchiveType;
import com.norvovik.powergrasp.DialogItemError;
import com.norvovik.powergrasp.file.ArchiveItemPath;
import com.norvovik.powergrasp.file.FileInfo;
import com.norvovik.powergrasp.file.FilePath;
import com.norvovik.powergrasp.file.ItemInfo;
import com.norvovik.powergrasp.file.ItemPath;
import com.norvovik.powergrasp.nativeio.NativeFile;
import com.norvovik.powergrasp.nativeio.RootShell;

import android.support.v4.app.DialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Copies or moves filesystem items and archive items into a filesystem folder or
 * an archive file.
 */
class FileMovementTask extends Task {

    /**
     * Fallback actions passed to showDialog with each kind of prompt. Merging folders and
     * replacing files default to POSITIVE, while replacing the source archive itself, kind
     * conflicts (file against folder) and copy errors default to NEGATIVE, which skips the item.
     */
    private static final Action MERGE_FOLDERS_DEFAULT = Action.POSITIVE;
    private static final Action REPLACE_DEFAULT = Action.POSITIVE;
    private static final Action REPLACE_NO_OVERWRITE_DEFAULT = Action.NEGATIVE;
    private static final Action CONFLICT_DEFAULT = Action.NEGATIVE;
    private static final Action COPY_ERROR_DEFAULT = Action.NEGATIVE;

    /** Maps source items to their new names */
    final Map renamedItems = new HashMap();

    /** List of names used per folder */
    private final Map usedNames = new HashMap();

    /**
     * When null, perform takes the root entries of the source archive instead, so the constructor
     * requires a source archive in that case.
     */
    private final List sourceItems;
    private final ArchiveProvider source;
    private final ItemPath targetPath;
    private final ArchiveProvider dest;
    /**
     * Keyed by archive type; repackArchive looks up the PackingParameters.Builder for the
     * destination archive's class here. The follow-up task created for archive-to-filesystem moves
     * passes null.
     */
    private final Map packingParams;
    private final boolean move;
    /**
     * One 8 KiB buffer reused by every stream copy in copyFileEntry, so a task instance copies
     * only one file at a time.
     */
    private final byte[] copyBuffer = new byte[8 * 1024];

    /**
     * Constructor for copying or moving filesystem items to, from, or within an
     * archive file.
     * 
     * @param fragment
     *            {@link TaskFragment} containing task
     * @param sourceItems
     *            {@code List} of {@link ItemPath}s; if {@code null} source
     *            items are taken from the source archive
     * @param source
     *            source filesystem folder or archive
     * @param targetPath
     *            target filesystem folder path or archive internal path
     * @param dest
     *            target filesystem folder or archive
     * @param packingParams
     *            archive file packing parameters by archive type
     * @param move
     *            if source items should be moved
     * @param overwrite
     *            passed to {@link Task}
     */
    FileMovementTask(TaskFragment fragment, List sourceItems, ArchiveProvider source,
            ItemPath targetPath, ArchiveProvider dest, Map packingParams, boolean move,
            boolean overwrite) {
        super(fragment, overwrite);

        this.sourceItems = sourceItems;
        this.source = source;
        this.targetPath = targetPath;
        this.dest = dest;
        this.packingParams = CollectionUtils.copyOf(packingParams);
        this.move = move;

        // Neither a list of items nor a source archive leaves perform nothing to enumerate, so
        // this combination is rejected up front rather than failing later on listFolder.
        if (sourceItems == null && source.getArchivePath() == null) {
            throw new IllegalArgumentException("Either filesystem items or "
                    + "archive file must be used as source");
        }
    }

    @Override
    TaskResult perform() throws TaskExecutionException {

        FilePath sourceArchive = source.getArchivePath();

        FileItem sourceArchiveItem;
        if (sourceArchive == null) {
            sourceArchiveItem = null;
        } else {
            // Kept as a FileItem so the source archive can be compared with the destination
            // archive and with existing target items during conflict checks.
            sourceArchiveItem = toFileItem(sourceArchive);
        }

        ArchiveFile sourceArchiveFile;
        if (sourceArchive == null) {
            sourceArchiveFile = null;
        } else {
            // The source archive is opened once and reused for lookups, unpacking, copying and
            // deleting entries.
            sourceArchiveFile = openArchive(sourceArchive, 2131689771);
        }

        TaskResult result;
        // Interruption here and at every later stage yields a null result instead of a partial
        // TaskResult.
        if (Thread.currentThread().isInterrupted()) {
            result = null;
        } else {

            FilePath destArchive = dest.getArchivePath();

            FileItem destArchiveItem;
            if (destArchive == null) {
                destArchiveItem = null;
            } else {
                destArchiveItem = toFileItem(destArchive);
            }

            final ArchiveFile destArchiveFile;
            if (destArchive == null) {
                destArchiveFile = null;
            } else if (destArchive.equals(sourceArchive)) {
                destArchiveFile = sourceArchiveFile;
            } else {
                destArchiveFile = openArchive(destArchive, 2131689770);
            }

            if (Thread.currentThread().isInterrupted()) {
                result = null;

            } else {

                // The target folder must resolve in the destination; a missing target aborts with
                // a TaskExecutionException before anything is touched.
                ListableItem target = lookupItem(dest.resolveItem(targetPath), destArchiveFile);
                if (target == null) {
                    throw new TaskExecutionException(2131689755);
                }

                List items;
                if (sourceItems != null) {
                    items = new ArrayList(sourceItems.size());
                    // Source paths that no longer resolve are dropped silently, so the list may
                    // end up shorter than sourceItems.
                    for (ItemPath itemPath : (List<ItemPath>) sourceItems) {

                        ListableItem item = findItem(source.resolveItem(itemPath),
                                sourceArchiveFile, false);
                        if (item != null) {
                            items.add(item);
                        }

                    }
                } else {
                    // The empty path lists the archive's root folder, so every top-level entry
                    // becomes a source item.
                    Collection rootItems = sourceArchiveFile.listFolder("");
                    items = new ArrayList(rootItems.size());
                    for (ArchiveItem archiveItem : (Collection<ArchiveItem>) rootItems) {
                        ListableItem item = lookupItem(new ArchiveItemPath(sourceArchiveFile,
                                archiveItem.getPath()), sourceArchiveFile);
                        if (item != null) {
                            items.add(item);
                        }
                    }
                }

                if (items.isEmpty()) {
                    result = TaskResult.EMPTY;

                } else {

                    // check if target folder is contained in source folders
                    setIndeterminateProgress(2131689739);
                    // Guards against copying a folder into itself or into one of its descendants,
                    // which would recurse without end; the error names the offending item.
                    ListableItem containing = findMatchingItem(items, target, dest);

                    if (containing != null) {

                        String fileName = containing.getName();
                        throw new TaskExecutionException(2131689758,
                                new Object[] { fileName });
                    }

                    // Two archive FileItems are compared rather than the ArchiveFile objects, so
                    // the check holds even if the archives were opened separately.
                    boolean sameArchive = sourceArchiveItem != null
                            && sourceArchiveItem.equals(destArchiveItem);

                    // items are pasted into the folder they came from
                    boolean sameFolder = false;
                    // The same-folder test only makes sense when both sides are plain filesystem
                    // or both are the same archive, and it is decided by the parent of the first
                    // item alone. For example, copying /sdcard/a.txt to /sdcard makes the target
                    // equal the parent, so sameFolder is true.
                    if ((sourceArchiveItem == null && destArchiveFile == null) || sameArchive) {
                        sameFolder = target.equals(lookupParentItem(
                                ((ListableItem) items.get(0)).getItemPath(), sourceArchiveFile));
                    }

                    // Moving items into the folder they already sit in changes nothing, so the
                    // task ends with an empty result.
                    if (sameFolder && move) {
                        result = TaskResult.EMPTY;

                    } else {

                        // Folder merging is only asked about for a different target; in the same
                        // folder, collectItems gives top-level folders unique names instead.
                        if (!sameFolder) {

                            // If any folders with same name, check if they should be merged.
                            List targetChildren = target.listChildren();
                            if (targetChildren == null) {
                                throw new TaskExecutionException(2131689754);
                            }

                            // mergeFolders removes each folder the user declines to merge, so the
                            // list can become empty and is checked again below.
                            mergeFolders(items, targetChildren);

                            if (items.isEmpty()) {
                                return TaskResult.EMPTY;
                            }
                        }

                        if (Thread.currentThread().isInterrupted()) {
                            result = null;

                        } else {

                            setIndeterminateProgress(2131689738);

                            // With a root shell available, remount is called before writing: on
                            // the first source item's path when moving, since sources will be
                            // deleted, and on the target folder when it is on the filesystem.
                            if (fragment.getRootShell() != null) {

                                ListableItem firstItem = (ListableItem) items.get(0);
                                if (firstItem instanceof FileInfo && move) {
                                    remount(firstItem.getItemPath().asFilePath());
                                }

                                if (target instanceof FileInfo) {
                                    remount(((FileInfo) target).getFilePath());
                                }

                                if (Thread.currentThread().isInterrupted()) {
                                    return null;
                                }
                            }

                            /** Stores {@code ListableItem}->{@code ItemPath} */
                            LinkedHashMap directItems = collectItems(items,
                                    target.getItemPath(), destArchiveFile, sameFolder);

                            // directItems holds parents before their contents, an order that
                            // resolveConflicts and copyItems both depend on to skip the children
                            // of a skipped or failed folder.
                            if (Thread.currentThread().isInterrupted()) {
                                result = null;

                            } else {

                                /** Existing target items that are merged or replaced. */
                                Set statsOnly = new HashSet();

                                // May delete entries from directItems, add names to renamedItems,
                                // and fill statsOnly with the existing target items that are
                                // merged or replaced.
                                resolveConflicts(directItems, sourceArchiveItem, destArchiveFile,
                                        sameFolder, statsOnly);

                                if (Thread.currentThread().isInterrupted()) {
                                    result = null;

                                } else if (directItems.isEmpty()) {
                                    result = TaskResult.EMPTY;

                                } else {

                                    Map itemRenames;
                                    // unpack needs new names keyed by the source entry's internal
                                    // path, so renamedItems, keyed by item, is converted here; it
                                    // is only needed when the source is an archive.
                                    if (sourceArchiveFile != null && !renamedItems.isEmpty()) {

                                        itemRenames = new HashMap(renamedItems.size());

                                        for (Map.Entry renamed : (Set<Map.Entry>) renamedItems
                                                .entrySet()) {
                                            itemRenames.put(((ListableItem) renamed.getKey())
                                                    .getPath(), renamed.getValue());
                                        }
                                    } else {
                                        itemRenames = null;
                                    }

                                    if (Thread.currentThread().isInterrupted()) {
                                        result = null;
                                    } else {

                                        TaskResult.Builder builder = new TaskResult.Builder();

                                        // Neither side is an archive: files are renamed or copied
                                        // directly on the filesystem.
                                        if (sourceArchiveFile == null && destArchiveItem == null) {

                                            // filesystem to filesystem

                                            Set movedItems = new HashSet();
                                            // movedItems receives the sources that were moved by a
                                            // rename, so addRemovedItems does not try to delete
                                            // them a second time.
                                            List completedPaths = copyItems(directItems,
                                                    movedItems);
                                            addRemovedItems(directItems, statsOnly,
                                                    movedItems, builder);
                                            builder.withAdded(FileItem.toPaths(completedPaths));

                                        } else if (sourceArchiveFile != null
                                                && toFileItem(sourceArchiveFile.getFile()).equals(
                                                        destArchiveItem)) {

                                            // within the same archive

                                            List movedPaths = new ArrayList(directItems.size());
                                            for (Map.Entry entry : (Set<Map.Entry>) directItems
                                                    .entrySet()) {

                                                if (Thread.currentThread().isInterrupted()) {
                                                    return null;
                                                }

                                                try {
                                                    // copyItem takes the entry path, the destination
                                                    // parent path and the new name, or null to keep the
                                                    // name, and returns the new entry path that is
                                                    // reported as added.
                                                    movedPaths.add(sourceArchiveFile.copyItem(
                                                            ((ListableArchiveItem) entry.getKey())
                                                                    .getPath(),
                                                            ((ArchiveItemPath) entry.getValue())
                                                                    .getPath(),
                                                            (String) renamedItems.get(entry
                                                                    .getKey())));
                                                } catch (ArchiveOperationException ex) {
                                                    throw new TaskExecutionException(2131689751, ex);
                                                }
                                            }

                                            // repack is true so the archive is rebuilt with its
                                            // packing parameters even for a plain copy, where no
                                            // entries are deleted.
                                            removeArchiveItems(sourceArchiveFile, new ArrayList(
                                                    directItems.keySet()), statsOnly, true, builder);

                                            builder.withAdded(ArchiveItemPath.fromNames(
                                                    sourceArchiveFile, movedPaths));

                                        } else if (sourceArchiveFile != null
                                                && destArchiveFile != null) {

                                            // archive to another archive

                                            File tempPath = PowerGraspActivity
                                                    .getCacheSubdirectory(getContext());

                                            // Without a cache folder there is nowhere to stage the
                                            // entries, so the task fails.
                                            if (tempPath == null) {
                                                throw new TaskExecutionException(2131689765);
                                            }

                                            // copy all selected to temp folder
                                            FilePath uploadPath = new FilePath(tempPath)
                                                    .appendPath(FileUtils.randomName());

                                            /** Contains path Strings */
                                            Map fileTargets = new LinkedHashMap(
                                                    directItems.size());

                                            for (Map.Entry entry : (Set<Map.Entry>) directItems
                                                    .entrySet()) {

                                                // Each entry is unpacked beneath the staging root at
                                                // its destination parent's path relative to the
                                                // target. For a destination parent of target/sub,
                                                // the entry goes under <staging>/sub, so the staged
                                                // tree mirrors the layout inside the destination.
                                                FilePath newFile = uploadPath
                                                        .appendPath(((ArchiveItemPath) entry
                                                                .getValue())
                                                                .relativePathTo((ArchiveItemPath) target
                                                                        .getItemPath()));

                                                fileTargets.put(
                                                        ((ListableArchiveItem) entry.getKey())
                                                                .getPath(), newFile.getPath());
                                            }

                                            if (Thread.currentThread().isInterrupted()) {
                                                return null;
                                            }

                                            // perform unpacking
                                            final Map unpackedFiles;
                                            try {
                                                // unpack returns, per source entry path, the File it
                                                // produced. Running out of memory is wrapped like an
                                                // IOException, so the task reports an error instead
                                                // of crashing.
                                                unpackedFiles = sourceArchiveFile.unpack(fileTargets,
                                                        itemRenames,
                                                        new UnpackingCallbackProviderImpl(this,
                                                                sourceArchive, sourceArchiveFile,
                                                                2131689779));
                                            } catch (IOException ex) {
                                                throw new TaskExecutionException(2131689750,
                                                        sourceArchiveFile.getFile().getName(), ex);
                                            } catch (OutOfMemoryError ex) {
                                                throw new TaskExecutionException(2131689750,
                                                        sourceArchiveFile.getFile().getName(), ex);
                                            }

                                            if (Thread.currentThread().isInterrupted()) {
                                                return null;
                                            }

                                            // add unpacked files to the destination archive
                                            List extractedNames = addItemsToArchive(directItems,
                                                    new ArchiveItemAddingTask() {
                                                        @Override
                                                        public String add(ListableItem item,
                                                                String itemPath)
                                                                throws ArchiveOperationException {

                                                            // Items for which unpack produced no file yield null
                                                            // here instead of being added.
                                                            File unpackedFile = (File) unpackedFiles
                                                                    .get(((ListableArchiveItem) item)
                                                                            .getPath());

                                                            if (unpackedFile == null) {
                                                                return null;
                                                            } else {
                                                                return destArchiveFile.addFile(
                                                                        itemPath, unpackedFile);
                                                            }
                                                        }
                                                    });

                                            if (Thread.currentThread().isInterrupted()) {
                                                return null;
                                            }

                                            // The destination is rebuilt only if at least one
                                            // entry was added.
                                            if (!extractedNames.isEmpty()) {
                                                repackArchive(destArchiveFile);
                                            }

                                            if (Thread.currentThread().isInterrupted()) {
                                                return null;
                                            }

                                            // Only entries that were actually unpacked are removed
                                            // from the source archive. repack is false, so the
                                            // source is saved with saveArchive rather than
                                            // rebuilt.
                                            removeArchiveItems(
                                                    sourceArchiveFile,
                                                    ListableArchiveItem
                                                            .fromNames(
                                                                    sourceArchiveFile,
                                                                    new ArrayList(
                                                                            unpackedFiles
                                                                                    .keySet())),
                                                    statsOnly, false, builder);

                                            builder.withAdded(extractedNames);

                                        } else if (sourceArchiveFile != null) {

                                            // destination is filesystem
                                            // source is archive

                                            /** Contains path Strings */
                                            Map fileTargets = new LinkedHashMap(
                                                    directItems.size());

                                            /** {@code null} if unpacking directly into the target. */
                                            FilePath uploadPath;

                                            // Entries are unpacked straight into the target only
                                            // when it is writable and isPathUsable reports false
                                            // for the target path; otherwise they are staged in
                                            // the cache and moved in a follow-up task.
                                            if (((FileInfo) target).isWritable()
                                                    && !fragment.isPathUsable(targetPath)) {

                                                for (Map.Entry entry : (Set<Map.Entry>) directItems
                                                        .entrySet()) {

                                                    fileTargets
                                                            .put(((ListableArchiveItem) entry
                                                                    .getKey()).getPath(),
                                                                    ((FilePath) entry.getValue())
                                                                            .getPath());
                                                }

                                                uploadPath = null;

                                            } else {

                                                // unpack to a temporary folder first
                                                try {
                                                    // The canonical path is taken so that the parent
                                                    // comparison against uploadPath further down matches
                                                    // the unpacked files' parents.
                                                    uploadPath = new FilePath(
                                                            PowerGraspActivity
                                                                    .getCacheSubdirectory(getContext()))
                                                            .getCanonicalFilePath();

                                                    for (Map.Entry entry : (Set<Map.Entry>) directItems
                                                            .entrySet()) {

                                                        // The destination parent relative to targetPath
                                                        // keeps subfolders in place: a parent of
                                                        // targetPath/sub maps to <cache>/sub.
                                                        FilePath newFile = uploadPath
                                                                .appendPath(((FilePath) entry
                                                                        .getValue())
                                                                        .getRelativePath((FilePath) targetPath));

                                                        fileTargets.put(
                                                                ((ListableArchiveItem) entry
                                                                        .getKey()).getPath(),
                                                                newFile.getPath());
                                                    }

                                                } catch (IOException ex) {
                                                    throw new TaskExecutionException(2131689750,
                                                            sourceArchiveFile.getFile().getName(), ex);
                                                }
                                            }

                                            // perform unpacking
                                            Map unpackedFiles;
                                            try {
                                                unpackedFiles = sourceArchiveFile.unpack(fileTargets,
                                                        itemRenames,
                                                        new UnpackingCallbackProviderImpl(this,
                                                                sourceArchive, sourceArchiveFile,
                                                                2131689779));
                                            } catch (IOException ex) {
                                                throw new TaskExecutionException(2131689750,
                                                        sourceArchiveFile.getFile().getName(), ex);
                                            } catch (OutOfMemoryError ex) {
                                                throw new TaskExecutionException(2131689750,
                                                        sourceArchiveFile.getFile().getName(), ex);
                                            }

                                            if (Thread.currentThread().isInterrupted()) {
                                                return null;
                                            }

                                            // Only files directly under the staging root are
                                            // top-level items; nested ones travel with their
                                            // folders when the follow-up task expands them through
                                            // collectItems.
                                            if (uploadPath != null) {

                                                // move from temp folder to target in a follow-up task
                                                List extractedFiles = new ArrayList();
                                                for (File unpackedFile : (Collection<File>) unpackedFiles
                                                        .values()) {

                                                    FilePath unpackedPath = new FilePath(unpackedFile);
                                                    if (unpackedPath.getParent().equals(uploadPath)) {
                                                        extractedFiles.add(unpackedPath);
                                                    }
                                                }

                                                if (!extractedFiles.isEmpty()) {

                                                    // The follow-up task moves the staged items from the
                                                    // cache to the target, with overwrite set and empty
                                                    // providers on both sides, making it a
                                                    // filesystem-to-filesystem move.
                                                    builder.withFollowUpTask(
                                                            new FileMovementTask(
                                                                    this.fragment, extractedFiles,
                                                                    ArchiveProvider.empty(),
                                                                    targetPath,
                                                                    ArchiveProvider.empty(),
                                                                    null, true, true));

                                                }

                                            }

                                            // As in the archive-to-archive branch, only entries
                                            // that unpack produced are deleted from the source
                                            // archive, which is then saved.
                                            removeArchiveItems(
                                                    sourceArchiveFile,
                                                    ListableArchiveItem
                                                            .fromNames(
                                                                    sourceArchiveFile,
                                                                    new ArrayList(
                                                                            unpackedFiles
                                                                                    .keySet())),
                                                    statsOnly, false, builder);

                                            builder.withAdded(FilePath.fromFiles(unpackedFiles
                                                    .values()));

                                        } else if (destArchiveFile != null) {

                                            // destination is archive
                                            // source is filesystem

                                            List extractedNames = addItemsToArchive(
                                                    directItems,
                                                    new ArchiveItemAddingTask() {
                                                        @Override
                                                        public String add(ListableItem item,
                                                                String itemPath)
                                                                throws ArchiveOperationException {
                                                            return destArchiveFile.addFile(itemPath,
                                                                    ((FileItem) item).getFile(),
                                                                    (String) renamedItems.get(item));
                                                        }
                                                    });

                                            if (Thread.currentThread().isInterrupted()) {
                                                return null;
                                            }

                                            // The destination archive is always rebuilt with its
                                            // packing parameters after adding.
                                            repackArchive(destArchiveFile);

                                            // No source was moved by renaming, so an empty set is
                                            // passed and, when moving, every source not in
                                            // statsOnly is deleted.
                                            addRemovedItems(directItems, statsOnly,
                                                    Collections.emptySet(), builder);

                                            builder.withAdded(extractedNames);
                                        }

                                        result = builder.build();

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Deletes moved filesystem items, except the ones already handled, and reports
     * them as removed.
     * 
     * @param items
     *            {@code Map} with the moved {@code ListableItem}s as keys
     * @param movedItems
     *            {@code Set} of items that must not be deleted
     * @param skippedItems
     *            {@code Set} of items that must not be deleted
     */
    private void addRemovedItems(Map items, Set movedItems, Set skippedItems,
            TaskResult.Builder builder) {

        // Runs only for a move that was not interrupted. Sources in movedItems or skippedItems are
        // excluded, and the paths returned by deleteItems are reported as removed.
        if (move && !Thread.currentThread().isInterrupted()) {

            Set removedItems = new LinkedHashSet(items.keySet());

            removedItems.removeAll(movedItems);
            removedItems.removeAll(skippedItems);
            List removedFiles = FileItem.toPaths(deleteItems(new ArrayList(removedItems),
                    2131689743));

            builder.withRemoved(removedFiles);
        }
    }

    /**
     * Rebuilds archive with the packing parameters for its type.
     * 
     * @param archiveFile
     *            {@code ArchiveFile} instance
     */
    private void repackArchive(ArchiveFile archiveFile) throws TaskExecutionException {

        // The packing builder is chosen by the archive's runtime class, so each archive type is
        // rebuilt with its own settings.
        SimpleArchiveType type = SimpleArchiveType.fromClass(archiveFile.getClass());
        saveArchive(archiveFile, null, (PackingParameters.Builder) packingParams
                .get(type));
    }

    /**
     * Removes moved items from the archive and then saves it, or deletes the archive
     * file if no entries remain.
     * 
     * @param archiveFile
     *            {@code ArchiveFile} instance
     * @param items
     *            {@code List} of {@link ListableArchiveItem}s
     * @param skippedItems
     *            {@code Set} of {@link ListableArchiveItem}s that should not be
     *            removed
     * @param repack
     *            if archive should be rebuilt with the packing parameters even if
     *            items are not moved
     */
    private void removeArchiveItems(ArchiveFile archiveFile, List items,
            Set skippedItems, boolean repack, TaskResult.Builder builder)
            throws TaskExecutionException {

        // Does nothing if interrupted or with no items. For a plain copy with repack false,
        // neither deletion nor saving happens.
        if (!Thread.currentThread().isInterrupted() && !items.isEmpty()) {

            if (move) {

                setDeterminateProgress(2131689743, items.size(), 0);

                List itemsByDepth = new ArrayList(items);

                // Paths are sorted in descending order so entries inside a folder are deleted
                // before the folder: "a/b" compares greater than its prefix "a", so after negation
                // "a/b" comes first.
                Collections.sort(itemsByDepth, new Comparator() {
                    public int compare(Object lhs, Object rhs) {
                        return compareItems((ListableArchiveItem) lhs,
                                (ListableArchiveItem) rhs);
                    }

                    private int compareItems(ListableArchiveItem lhs, ListableArchiveItem rhs) {
                        return -lhs.getPath().compareTo(rhs.getPath());
                    }
                });

                // Existing target items that were merged or replaced are kept out of deletion.
                itemsByDepth.removeAll(skippedItems);

                for (ListableArchiveItem entry : (List<ListableArchiveItem>) itemsByDepth) {

                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    // Each deletion advances the determinate progress started above, labelled with
                    // the entry's name.
                    startStep(entry.getName());
                    archiveFile.deleteItem(entry.getPath());
                }
            }

            if (move || repack) {

                // An archive left without entries is deleted as a file and reported as removed,
                // rather than being rebuilt empty.
                if (archiveFile.isEmpty()) {

                    // avoid rebuilding archive if empty
                    archiveFile.getFile().delete();
                    builder.withRemoved(Arrays.asList(new FilePath(archiveFile.getFile())));

                } else {

                    if (repack) {
                        repackArchive(archiveFile);
                    } else {
                        saveArchive(archiveFile);
                    }

                    if (move) {
                        builder.withRemoved(ListableArchiveItem.toArchivePaths(items));
                    }
                }
            }
        }
    }

    /**
     * Finds a source item that is the target folder itself or one of its parents.
     * 
     * @param items
     *            {@code List} of {@code ListableItem}s
     * @param item
     *            target {@code ListableItem}
     * @param provider
     *            {@code ArchiveProvider} of the target
     * @return matching {@code ListableItem} or {@code null}
     */
    private ListableItem findMatchingItem(List items, ListableItem item,
            ArchiveProvider provider) {

        // Returns the first selected item that is the target or one of its ancestors, or null.
        // Interruption returns null as well.
        ListableItem match = null;
        for (ListableItem item2 : (List<ListableItem>) items) {

            if (Thread.currentThread().isInterrupted()) {
                return null;
            }

            if (item2 instanceof FileItem) {

                // When the destination provider has a root path, the check uses that path instead
                // of the target item itself.
                FilePath targetParent = provider.getRootPath();
                FileItem targetItem;
                if (targetParent == null) {
                    targetItem = (FileItem) item;
                } else {
                    targetItem = FileItem.fromFilePath(targetParent, fragment.getRootShell());
                }

                try {

                    // A filesystem item matches when it is the target or one of its parents. An
                    // IOException from isParentOf stops the search with no match.
                    if (((FileItem) item2).isParentOf(targetItem) || item2.equals(targetItem)) {
                        match = item2;
                        break;
                    }
                } catch (IOException e) {
                    break;
                }
            } else if (item instanceof ListableArchiveItem) {

                // Archive items are matched with isParentOf against the target item.
                if (((ListableArchiveItem) item2).isParentOf(item)) {
                    match = item2;
                    break;
                }
            } else {
                break;
            }
        }
        return match;
    }

    /**
     * Finds conflicting folders for merging and prompts user for what to do.
     * 
     * @param sourceItems
     *            {@code List} of {@code ListableItem}s
     * @param targetItems
     *            {@code List} of {@code ListableItem}s
     */
    private void mergeFolders(List sourceItems, List targetItems) {

        // Maps each selected folder to a same-named folder already in the target. Same-named
        // files, and pairs where only one side is a folder, are left to resolveConflicts.
        final Map folderPairs = new HashMap();

        for (ListableItem item : (List<ListableItem>) sourceItems) {

            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            if (item.isDirectory()) {

                ListableItem existingItem = findItemByName(targetItems, item.getName());

                if (existingItem != null) {
                    if (existingItem.isDirectory()) {
                        folderPairs.put(item, existingItem);
                    }
                }
            }
        }

        int pending = folderPairs.size();
        for (Map.Entry entry : (Set<Map.Entry>) folderPairs.entrySet()) {

            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            final ListableItem key = (ListableItem) entry.getKey();
            final ListableItem value = (ListableItem) entry.getValue();

            // The count passed to the dialog is decremented first, so with three pairs the dialogs
            // show 2, 1 and 0 remaining.
            pending--;
            final int conflictsLeft = pending;

            Action result = showDialog(
                    new DialogCreator(this, "FolderMegingFragment") {
                        @Override
                        DialogFragment createDialog() {

                            return DialogItemError.newMergeFoldersDialog(FileMovementTask.this.fragment,
                                    describeItem(value), describeItem(key), conflictsLeft);
                        }
                    }, MERGE_FOLDERS_DEFAULT);

            // POSITIVE keeps the folder so its contents merge into the existing one, NEGATIVE
            // drops it from the selection, and CANCEL records a null execution error and stops
            // asking.
            switch (result) {
            case POSITIVE:
                break;

            case NEGATIVE:
                sourceItems.remove(key);
                break;

            case CANCEL:
                setExecutionError((TaskExecutionException) null);
                return;

            default:
                throw new AssertionError("Unknown action: " + result);
            }

        }
    }

    /**
     * Builds a list of items to copy into a {@code LinkedHashMap}, including the
     * contents of folders.
     * 
     * @param fromItems
     *            {@code List} of items being copied
     * @param intoPath
     *            {@code ItemPath} of destination parent folder
     * @param archiveFile
     *            {@code ArchiveFile} of destination or {@code null} if filesystem item
     *            is being used
     * @param preserveStructure
     *            if top-level folders should get new unique names
     * @return {@code LinkedHashMap} of {@code ListableItem}/{@code ItemPath}
     *         entries
     * @throws TaskExecutionException
     */
    private LinkedHashMap collectItems(List fromItems, ItemPath intoPath,
            ArchiveFile archiveFile, boolean preserveStructure)
            throws TaskExecutionException {

        // Maps every item to the parent path it will be copied into, recursing into folders. For
        // "docs" holding "a.txt" copied into /t, the entries are docs to /t, then a.txt to
        // /t/docs. Insertion order keeps each folder ahead of its contents.
        LinkedHashMap results = new LinkedHashMap(fromItems.size());
        String newName;

        for (ListableItem item : (List<ListableItem>) fromItems) {

            // A filesystem item headed for an archive must be readable, since it will be read into
            // the archive; otherwise the whole task fails.
            if (archiveFile != null && item instanceof FileItem
                    && !((FileInfo) item).isReadable()) {

                throw new TaskExecutionException(2131689769);
            }

            results.put(item, intoPath);

            // Symbolic links to folders are mapped themselves but not descended into.
            if (item.isDirectory() && !item.isSymbolicLink()
            /* don't follow symbolic links for recursion */) {

                // Used when pasting into the source folder: a top-level folder gets a unique name
                // in its destination parent, and its contents are collected under that new name.
                // The recursive call passes false, so only top-level folders are renamed.
                if (preserveStructure) {

                    ListableItem destParent = lookupItem(intoPath, archiveFile);
                    newName = nameFor(item.getName(), destParent, true);
                    recordRename(item, newName, destParent);

                } else {
                    newName = item.getName();
                }

                // full path to where children should be copied
                ItemPath itemPath = intoPath.resolve(newName);
                List keys = item.listChildren();

                if (keys != null) {
                    results.putAll(collectItems(keys, itemPath, archiveFile, false));
                }
            }
        }

        return results;
    }

    /**
     * Checks the items to copy for name conflicts with existing target items and
     * prompts user for what to do.
     * 
     * @param sourcePaths
     *            {@code LinkedHashMap} of {@code ListableItem}/{@code ItemPath} entries
     * @param sourceArchiveItem
     *            {@code FileItem} of the source archive or {@code null}
     * @param destArchive
     *            {@code ArchiveFile} of destination or {@code null} if filesystem item
     *            is being used
     * @param flatten
     *            if conflicting items should be renamed without asking
     * @param statsOnly
     *            {@code Set} that will receive the existing target items that are
     *            merged or replaced
     */
    private void resolveConflicts(LinkedHashMap sourcePaths, FileItem sourceArchiveItem,
            ArchiveFile destArchive, boolean flatten, Set statsOnly) {

        // First pass: for each entry, looks for a same-named item in its destination parent.
        // Second pass: asks about each file-level conflict. conflictingItems keeps source items
        // paired with the existing items they clash with, in order.
        LinkedHashMap conflictingItems = new LinkedHashMap();

        // folder that was skipped, its contents are skipped too
        ListableItem skippedFolder = null;

        for (Iterator i = sourcePaths.entrySet().iterator(); i.hasNext();) {

            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            Map.Entry entry = (Map.Entry) i.next();

            ListableItem item = (ListableItem) entry.getKey();

            // removeIfParent is handed the iterator and the current skipped folder; when it
            // returns true the entry is not checked further. Because folders precede their
            // contents, entries following a skipped folder are tested against it.
            if (removeIfParent(skippedFolder, item, i)) {
                continue;
            }
            // The first entry not handled by removeIfParent ends the run of a skipped folder's
            // contents.
            skippedFolder = null;

            ListableItem item2;

            item2 = lookupItem((ItemPath) entry.getValue(), destArchive);
            if (item2 == null) {
                continue;
            }

            List targetChildren = item2.listChildren();
            if (targetChildren == null) {
                continue;
            }

            item2 = findItemByName(targetChildren, item.getName());
            if (item2 == null) {
                continue;
            }

            // Items of the same kind either merge (two folders) or become replace candidates (two
            // non-folders).
            if (item.isDirectory() == item2.isDirectory()
                    && item.isSymbolicLink() == item2.isSymbolicLink()) {

                if (item.isDirectory() && item2.isDirectory()) {
                    // folders are merged
                    statsOnly.add(item2);
                    continue;
                }

                conflictingItems.put(item, item2);
                continue;
            }

            // can't overwrite non-file with file or vice versa

            final ListableItem key = item;
            final ListableItem value = item2;

            // A file and a folder (or a link and a non-link) with the same name cannot replace
            // each other. The dialog's only effect is CANCEL versus skipping the source item; a
            // skipped folder also has its contents skipped.
            Action result = showDialog(
                    new DialogCreator(this, "NameConflictFragment") {
                        @Override
                        DialogFragment createDialog() {
                            return DialogItemError.newNameConflictDialog(FileMovementTask.this.fragment,
                                    describeItem(key), describeItem(value));
                        }
                    }, CONFLICT_DEFAULT);

            if (result == Action.CANCEL) {
                setExecutionError((TaskExecutionException) null);
                return;
            }

            i.remove();
            if (item.isDirectory()) {
                skippedFolder = item;
            }
        }

        String newName;

        int pending = conflictingItems.size();
        for (Iterator i = conflictingItems.entrySet().iterator(); i.hasNext();) {

            Map.Entry entry = (Map.Entry) i.next();
            final ListableItem item = (ListableItem) entry.getKey();
            final ListableItem value = (ListableItem) entry.getValue();

            // The suggested name must be unique in the existing item's parent, which is also where
            // renamed names are recorded.
            ListableItem parent = lookupParentItem(value.getItemPath(), destArchive);
            newName = nameFor(item.getName(), parent, false);
            // conflictsLeft is captured before the decrement, so three conflicts show 3, 2 and 1
            // remaining.
            final int conflictsLeft = pending;
            pending--;

            Action result;

            if (!flatten) {

                // the source archive itself can't be overwritten
                boolean selfConflict = sourceArchiveItem != null
                        && sourceArchiveItem.equals(value);

                final String newName2 = newName;
                result = showDialog(selfConflict ?

                        new DialogCreator(this, "FileReplacementFragmentNoOverwrite") {
                            @Override
                            DialogFragment createDialog() {

                                return DialogItemError.newReplaceFilesNoOverwriteDialog(
                                        FileMovementTask.this.fragment,
                                        FileMovementTask.this.getString(2131689643),
                                        describeItem(item), newName2, 0);
                            }
                        } :

                        new DialogCreator(this, "FileReplacementFragment") {
                            @Override
                            DialogFragment createDialog() {
                                return DialogItemError.newReplaceFilesDialog(FileMovementTask.this.fragment,
                                        null, describeItem(value), describeItem(item), newName2,
                                        conflictsLeft);

                            }
                        }

                , selfConflict ? REPLACE_NO_OVERWRITE_DEFAULT : REPLACE_DEFAULT);

                // POSITIVE replaces the existing item and keeps it out of removal; NEGATIVE drops
                // the source item; NEUTRAL copies it under the suggested name; CANCEL records a
                // null execution error and stops.
                switch (result) {
                case POSITIVE:
                    statsOnly.add(value);
                    break;

                case NEGATIVE:
                    sourcePaths.remove(item);
                    break;

                case CANCEL:
                    setExecutionError((TaskExecutionException) null);
                    return;

                case NEUTRAL:
                    recordRename(item, newName, parent);
                    break;

                default:
                    throw new AssertionError("Unknown action: " + result);
                }

            } else {
                // In flatten mode (pasting into the same folder) every clashing item is renamed
                // without asking.
                recordRename(item, newName, parent);
            }
        }
    }

    /**
     * Passes uniqueName the names already handed out in destParent during this task, so two
     * renames into the same folder cannot pick the same name.
     */
    private String nameFor(String originalName, ListableItem destParent,
            boolean destParentEmpty) {
        return uniqueName(originalName, destParent, (List) usedNames
                .get(destParent), destParentEmpty);
    }

    /**
     * Records the new name for the source item and reserves it under destParent in usedNames,
     * which is keyed by the parent item and so relies on ListableItem equality.
     */
    private void recordRename(ListableItem sourceItem, String newName, ListableItem destParent) {

        renamedItems.put(sourceItem, newName);

        List newNames = (List) usedNames.get(destParent);
        if (newNames == null) {
            newNames = new ArrayList();
            usedNames.put(destParent, newNames);
        }

        newNames.add(newName);
    }

    private ListableItem lookupItem(ItemPath target, ArchiveFile targetArchive) {
        return findItem(target, targetArchive, false);
    }

    private ListableItem lookupParentItem(ItemPath itemPath, ArchiveFile archiveFile) {
        return findItem(itemPath, archiveFile, true);
    }

    /**
     * Archive paths are looked up in archiveFile and return null when the entry, or its parent, is
     * missing. Filesystem paths become FileItems using the fragment's root shell, and parentItem
     * gives the parent when asked.
     */
    private ListableItem findItem(ItemPath itemPath, ArchiveFile archiveFile,
            boolean parent /* lookup parent */) {

        ListableItem result;
        if (itemPath instanceof ArchiveItemPath) {
            String name = ((ArchiveItemPath) itemPath).getPath();

            ArchiveItem item;
            if (parent) {
                item = archiveFile.getParentItem(name);
            } else {
                item = archiveFile.getItem(name);
            }
            result = item == null ? null : new ListableArchiveItem(archiveFile, item);

        } else {

            RootShell rootShell = fragment.getRootShell();
            result = FileItem.fromFilePath((FilePath) itemPath, rootShell);

            if (parent) {
                result = ((FileItem) result).parentItem();
            }

        }
        return result;
    }

    /**
     * Copies or moves filesystem items to their destination folders.
     * 
     * @param sourcePaths
     *            {@code LinkedHashMap} of {@code FileItem}/{@code FilePath} entries to
     *            copy
     * @param skippedItems
     *            {@code Set} that receives the items that were moved by renaming, or
     *            {@code null}
     * @return {@code List} of {@code FileItem}s containing completed copy destinations
     *         or {@code null} if cancelled
     */
    private List copyItems(LinkedHashMap sourcePaths, Set skippedItems) {

        // Each entry maps a source FileItem to its destination parent folder. Returns the
        // completed destination items, or null after interruption or a cancelled error.
        setDeterminateProgress(2131689772, sourcePaths.size(), 1);

        List results = new ArrayList(sourcePaths.size());

        FileItem previousItem = null;
        for (Iterator i = sourcePaths.entrySet().iterator(); i.hasNext();) {

            if (Thread.currentThread().isInterrupted()) {
                return null;
            }

            Map.Entry entry = (Map.Entry) i.next();

            final FileItem key = (FileItem) entry.getKey();
            final FilePath fileItemPath = (FilePath) entry.getValue();

            FileItem value = FileItem.fromFilePath(fileItemPath, fragment.getRootShell());

            // check if native copy is appropriate
            boolean directCopyOnly = !(key.isReadable() && value.isWritable()
                    && !fragment.isPathUsable((ItemPath) value.getFilePath()));

            long size;
            if (directCopyOnly) {
                size = -1;
            } else {
                size = key.getSize();
            }

            boolean counting = size > 0;
            setSubProgress(0, size, key.getName());

            // previousItem holds the last item that failed, so removeIfParent can drop the
            // contents of a failed folder, which follow it in the map.
            if (removeIfParent(previousItem, key, i)) {
                continue;
            }

            String newName = (String) renamedItems.get(key);
            FileItem targetPath;
            if (newName == null) {
                targetPath = FileItem.fromChild(value, key.getName());
            } else {
                targetPath = FileItem.fromChild(value, newName);
            }

            int result = 0;
            IOException cause = null;

            // A missing destination parent is created first; failing to create it counts as an
            // error for this item.
            if (!value.exists()) {

                if (!value.mkdirs()) {
                    result = 2131689761;
                }

            }

            if (result == 0) {

                boolean success = false;

                // A regular file being moved is first renamed, which needs no data copy. The
                // rename is attempted only when the target is absent or is itself a regular file,
                // and a failed rename falls back to copying.
                if (move && key.isRegularFile()
                        && (!targetPath.exists() || targetPath.isRegularFile())) {
                    success = key.renameTo(targetPath);

                }

                if (!success) {

                    try {
                        result = copyFileEntry(key, targetPath, directCopyOnly, counting);

                    } catch (IOException e) {
                        result = 2131689751;
                        cause = e;
                    }

                } else if (skippedItems != null) {
                    // Sources moved by renaming are reported to the caller so they are not deleted
                    // again.
                    skippedItems.add(key);
                }
            }

            if (result == 0) {
                results.add(targetPath);
                previousItem = null;

            } else {

                // The failed entry is removed from sourcePaths, so a later addRemovedItems call
                // will not delete a source that was not copied.
                previousItem = (FileItem) entry.getKey();
                i.remove();

                final int errorResource = result;
                final FileItem item = previousItem;

                Action response = showDialog(
                        new DialogCreator(this, "FileCopyingErrorFragment") {
                            @Override
                            DialogFragment createDialog() {
                                return DialogItemError.newItemErrorDialog(FileMovementTask.this.fragment,
                                        errorResource, describeItem((ItemInfo) item));
                            }
                        }, COPY_ERROR_DEFAULT);

                // Any answer other than CANCEL skips this item and continues with the next; CANCEL
                // stores the error with its cause and returns null.
                if (response == Action.CANCEL) {
                    setExecutionError(new TaskExecutionException(result, cause));
                    return null;
                }
            }
        }

        return results;

    }

    /**
     * Returns 0 on success or a nonzero code for the error dialog; I/O failures during a stream
     * copy are thrown instead.
     */
    private int copyFileEntry(FileItem sourceItem, FileItem targetPath,
            boolean directCopyOnly, boolean counting) throws IOException {

        if (sourceItem.isDirectory()) {

            // A folder replaces a non-folder of the same name: the existing item is deleted and a
            // folder is created in its place. An existing folder is reused as is.
            if (!targetPath.isDirectory()) {

                if (!deleteRecursively(targetPath)) {
                    return 2131689766;
                }

                if (!targetPath.mkdir()) {
                    return 2131689756;
                }
            }

        } else {

            boolean itemExists = targetPath.exists();
            FileItem targetDestination;
            // An existing file is not overwritten in place. The data goes to an unused random
            // sibling name first, and the old item is only deleted once the copy is complete, so a
            // failed copy leaves the old file intact.
            if (itemExists) {

                // copy to a temporary name next to the existing item first
                targetDestination = targetPath;
                while (targetDestination.exists()) {
                    targetDestination = FileItem.fromChild(targetPath.parentItem(),
                            FileUtils.randomName());
                }

            } else {
                targetDestination = targetPath;
            }

            NativeFile nativeSourceItem = sourceItem.getNativeFile();

            // The native copy is used only when stream copying was ruled out and the source
            // provides a NativeFile; otherwise the buffered stream copy runs.
            if (directCopyOnly && nativeSourceItem != null) {

                if (!nativeSourceItem.copy(targetDestination.getFile())) {
                    return 2131689751;
                }

            } else {

                FileInputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {

                    try {

                        inputStream = new FileInputStream(sourceItem.getFile());
                        outputStream = new FileOutputStream(targetDestination.getFile());

                        while (true) {

                            // Interruption stops the loop; the partial file is then deleted
                            // further down.
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }

                            int byteCount = inputStream.read(copyBuffer);

                            if (byteCount != -1) {

                                outputStream.write(copyBuffer, 0, byteCount);

                                // Byte progress is advanced only when a positive size was set for
                                // this item.
                                if (counting) {
                                    advanceSubProgress(0, byteCount);
                                }

                            } else {
                                break;
                            }
                        }

                    } catch (IOException e) {
                        // delete destination if incomplete
                        targetDestination.delete();

                        throw e;
                    }

                } finally {

                    if (inputStream != null) {
                        inputStream.close();
                    }

                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
            }

            // After an uninterrupted copy over an existing item, the old item is deleted and the
            // temporary file renamed into its place. Each step that fails returns its own code.
            if (!Thread.currentThread().isInterrupted()) {

                if (itemExists) {

                    if (!deleteRecursively(targetPath)) {
                        return 2131689766;
                    } else if (!targetDestination.renameTo(targetPath)) {
                        return 2131689768;
                    }
                }

            } else {
                // On interruption the partly written destination is removed; when no item existed
                // before, this is the target path itself.
                targetDestination.delete();
            }
        }

        return 0;
    }

}
