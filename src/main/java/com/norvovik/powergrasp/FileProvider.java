/*
 * Read-only content provider that exposes files by URI path. query resolves the path to a
 * FileItem, passing the TaskFragment's root shell when a TaskFragment instance exists, and returns
 * a one-row cursor with the data path, display name and size. openFile delegates to
 * ContentProvider.openFileHelper, which opens the file named in the data column returned by query.
 * getType derives the MIME type from the path, and every write throws
 * UnsupportedOperationException.
 */
package com.norvovik.powergrasp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.norvovik.powergrasp.tasks.FileItem;
import com.norvovik.powergrasp.tasks.TaskFragment;

import java.io.FileNotFoundException;

public class FileProvider extends ContentProvider {

    /**
     * This order fixes the indexes FileCursor uses: 0 is the data path, 1 the display name, 2 the
     * size.
     */
    final static String[] projectionColumns =
            {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.SIZE};

    @Override
    public boolean onCreate() {
        // There is nothing to set up; returning true reports the provider as loaded.
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {

        // Projection, selection, arguments and sort order are ignored; the cursor always has all
        // three columns and one row.
        final String uriPath = uri.getPath();
        final TaskFragment taskFragment = TaskFragment.getInstance();
        final FileItem fileItem = FileItem.fromPath(uriPath,
                taskFragment == null ? null : taskFragment.getRootShell());

        return new FileCursor(this, fileItem.getPath(), fileItem.getName(), fileItem.getSize());
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode)
            throws FileNotFoundException {

        return openFileHelper(uri, mode);
    }

    @Override
    public String getType(final Uri uri) {
        return ItemType.mimeTypeOf(uri.getPath());
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException(
                "It is not possible to modify file system through the content provider");
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException(
                "It is not possible to modify file system through the content provider");
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        throw new UnsupportedOperationException(
                "It is not possible to modify file system through the content provider");
    }

    /**
     * Single-row cursor backed by three fields.
     */
    static class FileCursor extends AbstractCursor {

    	final FileProvider provider;
    	final String name;
    	final String displayName;
    	final long size;

    	FileCursor(FileProvider provider, String name, String displayName, long size) {
    		this.provider = provider;
    		this.name = name;
    		this.displayName = displayName;
    		this.size = size;
    	}

        public int getCount() {
            return 1;
        }

        public String[] getColumnNames() {
            return FileProvider.projectionColumns;
        }

        /**
         * The size is returned as decimal text, e.g. 1024 gives "1024".
         */
        public String getString(int column) {
        	final String value;
            switch(column) {
                case 0:
                    value = name;
                    break;
                case 1:
                    value = displayName;
                    break;
                case 2:
                    value = Long.toString(size);
                    break;
                default:
                    throw new IllegalArgumentException("Column " + column + " doesn\'t exist");
            }

            return value;
        }

        public short getShort(int column) {
            // Goes through getLong, so only column 2 is numeric. A size above Short.MAX_VALUE
            // wraps when narrowed here.
            return (short)((int)this.getLong(column));
        }

        public int getInt(int column) {
            // A size above Integer.MAX_VALUE wraps when narrowed here.
            return (int)this.getLong(column);
        }

        /**
         * Column 2 returns the size. Columns 0 and 1 hold text and throw, and any other index is
         * reported as missing.
         */
        public long getLong(int column) {
        	final long value;
            if(column == 2) {
                value = size;
            } else if(column < FileProvider.projectionColumns.length) {
                throw new IllegalArgumentException("Column " + column + " doesn\'t contain number values");
            } else {
                throw new IllegalArgumentException("Column " + column + " doesn\'t exist");
            }

            return value;
        }

        public float getFloat(int column) {
            return (float)this.getLong(column);
        }

        public double getDouble(int column) {
            return (double)this.getLong(column);
        }

        public boolean isNull(int column) {
            // No column ever reports null, since all three are filled from fields.
            return false;
        }
    }
}
