/*
 * Describes a browsable item: its source object, path, name, kind, size, modification time and
 * child list.
 */
package com.norvovik.powergrasp;

import java.util.List;

public interface ItemInfo {

	public Object getSource();

	public String getPath();

	public String getName();

	public boolean isDirectory();

	public boolean isFile();

	public long getLength();

	public long getLastModified();

	public List listChildren();
}
