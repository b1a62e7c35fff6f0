/*
 * Common base for paths that name either a local file or an entry inside an archive, each encoded
 * as a Uri. fromUri picks the subclass from the URI scheme. Parceling writes only toUri and reads
 * it back through fromUri, so a parceled ItemPath comes back as the same subclass.
 */
package com.norvovik.powergrasp.file;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

public abstract class ItemPath implements Parcelable {

    public static ItemPath fromUri(Uri uri) {
        String scheme = uri.getScheme();
        ItemPath path;
        // A URI without a scheme is handed to FilePath like a file URI; any scheme other than file
        // or archive throws IllegalArgumentException.
        if (scheme == null || scheme.equals(ContentResolver.SCHEME_FILE)) {
            path = new FilePath(uri);
        } else if (scheme.equals("archive")) {
            path = ArchiveItemPath.fromUri2(uri);
        } else {
            throw new IllegalArgumentException("Invalid scheme: " + scheme);
        }
        return path;
    }

    public abstract ItemPath resolve(String pathname);
    public abstract ItemPath canonicalize() throws IOException;
    public abstract String getName();
    public abstract String getDisplayName(Context context);
    public abstract String getDisplayPath(Context context);
    public abstract Uri toUri();
    public abstract FilePath asFilePath();
    public abstract ArchiveItemPath asArchivePath();

    @Override
    public String toString() {
        // Uses the Uri form, so the text matches what parceling stores.
        return toUri().toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(toUri(), 0);
    }

    public static final Parcelable.Creator<ItemPath> CREATOR 
            = new Parcelable.Creator<ItemPath>() {

        public ItemPath createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public ItemPath[] newArray(int size) {
            return createArray(size);
        }

        public ItemPath readFromParcel(Parcel in) {
            return ItemPath.fromUri(in.<Uri>readParcelable(null));
        }

        public ItemPath[] createArray(int size) {
            return new ItemPath[size];
        }

    };

}
