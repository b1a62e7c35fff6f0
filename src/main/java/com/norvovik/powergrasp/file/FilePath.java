/*
 * Names a file on the local filesystem, holding it both as a file-scheme Uri and as a java.io.File
 * made from that Uri's path. Each constructor ends with a Uri whose scheme is "file". Equality,
 * hashing and parceling all go through that Uri, while path strings, names and canonicalization
 * come from the File.
 */
package com.norvovik.powergrasp.file;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FilePath extends ItemPath {

    private final Uri uri;
    private final File file;

    @Override
    public ItemPath resolve(String pathname) {
        return appendPath(pathname);
    }

    @Override
    public ItemPath canonicalize() throws IOException {
        return getCanonicalFilePath();
    }

    public static List<FilePath> fromFiles(Collection<File> files) {
        List<FilePath> paths = new ArrayList<FilePath>(files.size());
        for (File file : files) {
            paths.add(new FilePath(file));
        }
        return paths;
    }

    /**
     * Rejects any URI whose scheme is not "file"; the File is taken from the URI's decoded path.
     */
    public FilePath(Uri uri) {
        if (!uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            throw new IllegalArgumentException(uri + " is not a file");
        }
        this.uri = uri;
        this.file = new File(uri.getPath());
    }

    public FilePath(File file) {
        this(file.getPath());
    }

    public FilePath(String path) {
        this.uri = new Uri.Builder().scheme(ContentResolver.SCHEME_FILE)
                                    .authority("").path(path).build();
        this.file = new File(uri.getPath());
    }

    public FilePath appendPath(String newSegment) {
        return new FilePath(Uri.withAppendedPath(uri, newSegment));
    }

    public FilePath getParent() {
        String parent = file.getParent();
        // Null where File.getParent has no parent, as at the filesystem root.
        return parent == null ? null : new FilePath(parent);
    }

    public File getFile() {
        return file;
    }

    public String getPath() {
        return file.getPath();
    }

    public String getRelativePath(FilePath parent) throws IOException {
        // Both sides are canonicalized before the prefix test, so symlinks and dot segments are
        // resolved first; an IOException from either is passed on.
        String canonicalParentPath = parent.getCanonicalFilePath().getPath();
        String canonicalPath = file.getCanonicalPath();
        String relativePath = null;
        if (canonicalPath.startsWith(canonicalParentPath)) {
            relativePath = canonicalPath.substring(canonicalParentPath.length());
            // Example: parent /sdcard and file /sdcard/Music/a.mp3 leave /Music/a.mp3, trimmed to
            // Music/a.mp3; a file equal to the parent leaves the empty string.
            if (relativePath.startsWith("/")) {
                relativePath = relativePath.substring(1);
            } else if (!relativePath.isEmpty() && !canonicalParentPath.endsWith("/")) {
                relativePath = null;
            }
        }
        return relativePath;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getDisplayName(Context context) {
        return file.getName();
    }

    @Override
    public String getDisplayPath(Context context) {
        return file.getPath();
    }

    @Override
    public int hashCode() {
        // Uses the Uri, as equals does, so two spellings of one file differ unless both are
        // canonicalized first.
        return uri.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof FilePath
                ? uri.equals(((FilePath)obj).uri)
                : false;
    }

    @Override
    public Uri toUri() {
        return uri;
    }

    @Override
    public FilePath asFilePath() {
        return this;
    }

    public FilePath getCanonicalFilePath() throws IOException {
        return new FilePath(file.getCanonicalPath());
    }

    @Override
    public ArchiveItemPath asArchivePath() {
        // Treats this file as an archive and points at its root, marked by the empty entry path.
        return new ArchiveItemPath(this, "");
    }

    public static final Parcelable.Creator<FilePath> CREATOR = new Parcelable.Creator<FilePath>() {

        public FilePath createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public FilePath[] newArray(int size) {
            return createArray(size);
        }

        public FilePath readFromParcel(Parcel in) {
            Uri uri = in.readParcelable(null);
            return new FilePath(uri);
        }

        public FilePath[] createArray(int size) {
            return new FilePath[size];
        }

    };

}
