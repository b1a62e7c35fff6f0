package com.norvovik.powergrasp;

import android.database.AbstractCursor;

class FileProvider$1 extends AbstractCursor {

	final FileProvider provider;
	final String name;
	final String displayName;
	final long size;
	
	FileProvider$1(FileProvider provider, String name, String displayName, long size) {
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
        return (short)((int)this.getLong(column));
    }

    public int getInt(int column) {
        return (int)this.getLong(column);
    }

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
        return false;
    }
}
