/*
 * Names one entry inside an archive by pairing the archive's FilePath with the entry's path inside
 * it and a name. Resolving, canonicalizing and lookups against an ArchiveFile return new objects
 * that keep the same archive file. toUri stores the archive file as the URI path and the entry
 * path and name as query parameters, and fromUri2 reads them back. Parceling goes through that
 * same URI via the inherited writeToParcel and this CREATOR. Equality and hashing use the archive
 * file and entry path, not the name.
 */
package com.norvovik.powergrasp.file;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvovik.archivetools.ArchiveFile;
import com.norvovik.archivetools.ArchiveItem;
import com.norvovik.powergrasp.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ArchiveItemPath extends ItemPath {

    private final FilePath file;
    private final String path;
    private final String name;

    @Override
    public ItemPath resolve(String pathname) {
        return resolveChild(pathname);
    }

    @Override
    public ItemPath canonicalize() throws IOException {
        return getCanonicalArchivePath();
    }

    public static List<ArchiveItemPath> fromNames(ArchiveFile archiveFile,
            List<String> names) {
        List<ArchiveItemPath> items = new ArrayList<ArchiveItemPath>(names.size());
        for (String name : names) {
            items.add(new ArchiveItemPath(archiveFile, name));
        }
        return items;
    }

    /**
     * Returns null for an empty list or when the first item is not an archive item; otherwise the
     * archive file of that first item, without checking the rest.
     */
    public static FilePath firstFileOf(List<? extends ItemPath> items) {
        return items.isEmpty() ? null 
                               : fileOf(items.get(0));
    }

    public static FilePath fileOf(ItemPath item) {
        return item instanceof ArchiveItemPath ? item.asFilePath() : null;
    }

    /**
     * All three values must be non-null; the single-argument constructor uses an empty path for
     * the archive itself.
     */
    public ArchiveItemPath(FilePath file, String path, String name) {
        if (file == null || path == null || name == null) {
            throw new NullPointerException("Arguments can't be null");
        }
        this.file = file;
        this.path = path;
        this.name = name;
    }

    public ArchiveItemPath(ArchiveFile file, String path) {
        this(new FilePath(file.getFile()), path, ArchiveFile.getFileName(path));
    }

    public ArchiveItemPath(FilePath file, String path) {
        this(file, path, ArchiveFile.getFileName(path));
    }

    public ArchiveItemPath(FilePath file) {
        this(file, "");
    }

    /**
     * Inverse of toUri: the URI path becomes the archive's FilePath and the path and name query
     * parameters become the entry. A missing parameter comes back as null and makes the
     * constructor throw NullPointerException; any scheme other than "archive" is rejected.
     */
    public static ArchiveItemPath fromUri2(Uri uri) {
        String scheme = uri.getScheme();
        if (!scheme.equals("archive")) {
            throw new IllegalArgumentException("Invalid scheme: " + scheme);
        }
        String path = uri.getQueryParameter("path");
        String name = uri.getQueryParameter("name");
        return new ArchiveItemPath(new FilePath(uri.getPath()), path, name);
    }

    public ArchiveItemPath withFile(FilePath file) {
        return new ArchiveItemPath(file, getPath(), getName());
    }

    public FilePath getFile() {
        return file;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName(Context context) {
        // An empty name means the archive itself, shown by its file name alone; otherwise the
        // entry name and the archive's display name are combined through the item_path string
        // resource.
        if (name.isEmpty()) {
            return file.getName();
        } else {
            String fileDisplayName = file.getDisplayName(context);
            return context.getResources().getString(R.string.item_path, 
                                                    name, fileDisplayName);
        }
    }

    @Override
    public String getDisplayPath(Context context) {
        // Same rule as getDisplayName, keyed on the path: the entry path is combined with the
        // archive's display path unless it is empty.
        if (path.isEmpty()) {
            return file.getName();
        } else {
            String filePath = file.getDisplayPath(context);
            return context.getResources().getString(R.string.item_path, 
                                                    path, filePath);
        }
    }

    /**
     * Joins the child onto this item's path inside the same archive; the archive file is
     * unchanged.
     */
    public ArchiveItemPath resolveChild(String childPath) {
        String newChildPath = ArchiveFile.joinPaths(getPath(), childPath);
        return new ArchiveItemPath(file, newChildPath, childPath);
    }

    /**
     * Looks this path up in the given archive and rebuilds the item from the entry's own path and
     * name, or returns null when the archive has no such entry.
     */
    public ArchiveItemPath ofItem(ArchiveFile archive) {
        ArchiveItem item = archive.getItem(path);
        return item == null ? null
                            : new ArchiveItemPath(file, item.getPath(), 
                                                  item.getName());
    }

    /**
     * Returns the path of the enclosing folder in the archive, or null above the archive's root.
     */
    public ArchiveItemPath getParent(ArchiveFile archive) {
        ArchiveItem parent = archive.getParentItem(path);
        return parent == null ? null
                              : new ArchiveItemPath(file, parent.getPath(),
                                                    parent.getName());
    }

    @Override
    public Uri toUri() {
        // Reuses the archive file's URI and only swaps its scheme, so the archive location stays
        // in the URI path, where fromUri2 reads it.
        return file.toUri().buildUpon().scheme("archive")
                   .appendQueryParameter("path", path)
                   .appendQueryParameter("name", name).build();
    }

    @Override
    public FilePath asFilePath() {
        return getFile();
    }

    @Override
    public ArchiveItemPath asArchivePath() {
        return this;
    }

    /**
     * Canonicalizes only the archive file on disk; the entry path is kept as given.
     */
    public ArchiveItemPath getCanonicalArchivePath() throws IOException {
        return new ArchiveItemPath(file.getCanonicalFilePath(), path, name);
    }

    /**
     * Computed by ArchiveFile from the two entry paths alone; the archive files are not compared.
     */
    public String relativePathTo(ArchiveItemPath canonicalParent) {
        return ArchiveFile.getRelativePath(path, canonicalParent.path);
    }

    @Override
    public int hashCode() {
        // Name is left out to match equals, so items differing only in name share a hash.
        int hash = 5;
        hash = 83 * hash + file.hashCode();
        hash = 83 * hash + path.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        boolean eq = false;
        if (obj != null && obj instanceof ArchiveItemPath) {
            ArchiveItemPath that = (ArchiveItemPath)obj;
            eq = (this.file == that.file || this.file.equals(that.file))
                    && this.path.equals(that.path);
        }
        return eq;
    }

    public static final Parcelable.Creator<ArchiveItemPath> CREATOR 
            = new Parcelable.Creator<ArchiveItemPath>() {

        public ArchiveItemPath createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public ArchiveItemPath[] newArray(int size) {
            return createArray(size);
        }

        // Reads the single Uri written by the inherited writeToParcel and rebuilds the item from
        // it.
        public ArchiveItemPath readFromParcel(Parcel in) {
            return ArchiveItemPath.fromUri2(in.<Uri>readParcelable(null));
        }

        public ArchiveItemPath[] createArray(int size) {
            return new ArchiveItemPath[size];
        }

    };

}
