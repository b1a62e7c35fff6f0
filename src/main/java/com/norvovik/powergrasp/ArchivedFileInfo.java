/*
 * Adapts one entry of an ArchiveFile to the ItemInfo interface. Most queries go straight to the
 * ArchiveItem, while the archive is kept so that children can be listed and wrapped the same way.
 * Equality and hashing depend on the item alone, not on the archive.
 */
package com.norvovik.powergrasp;

import com.norvovik.archivetools.ArchiveFile;
import com.norvovik.archivetools.ArchiveItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ArchivedFileInfo
  implements ItemInfo
{
  private final ArchiveFile archive;
  private final ArchiveItem item;

  @Override
  public Object getSource()
  {
    return getItem();
  }

  public ArchivedFileInfo(ArchiveFile archive, ArchiveItem item)
  {
    // Later methods dereference both references, so a null fails here at construction rather than
    // on first use.
    if ((archive == null) || (item == null)) {
      throw new NullPointerException("File or archive can't be null");
    }
    this.archive = archive;
    this.item = item;
  }

  @Override
  public String getPath() {
    return this.item.getPath();
  }

  @Override
  public String getName() {
    return this.item.getName();
  }

  @Override
  public boolean isDirectory() {
    return this.item.isDirectory();
  }

  @Override
  public boolean isFile() {
    return this.item.isFile();
  }

  @Override
  public long getLength() {
    return this.item.getSize();
  }

  @Override
  public long getLastModified() {
    // An entry without a timestamp reports 0 instead of failing, because getTime is null-checked
    // before toMillis is called.
    return this.item.getTime() == null ? 0L : this.item.getTime().toMillis();
  }

  @Override
  public List listChildren()
  {
    Collection children = this.archive.listFolder(this.item.getPath());
    List out;
    // A null from listFolder is passed on as null, not as an empty list, so callers must check
    // for it.
    if (children == null) {
      out = null;
    } else {
      out = new ArrayList(children.size());
      for (Iterator it = children.iterator(); it.hasNext();) {
        ArchiveItem child = (ArchiveItem)it.next();
        // Each child gets the same archive reference, so listChildren can be called again on a
        // child to walk the tree.
        out.add(new ArchivedFileInfo(this.archive, child));
      }
    }
    return out;
  }

  public ArchiveFile getArchive() {
    return this.archive;
  }

  public ArchiveItem getItem() {
    return this.item;
  }

  public boolean contains(ArchivedFileInfo other) {
    // Returns false whenever other is not a directory. Otherwise it is a plain string prefix test
    // on the two entry paths, with no check for a separator after the prefix.
    return !other.isDirectory() ? false : other.item.getPath().startsWith(this.item.getPath());
  }

  @Override
  public boolean equals(Object o)
  {
    boolean equals;
    if ((o == null) || (!(o instanceof ArchivedFileInfo))) {
      equals = false;
    } else {
      ArchivedFileInfo other = (ArchivedFileInfo)o;
      equals = this.item.equals(other.item);
    }
    return equals;
  }

  @Override
  public int hashCode()
  {
    // Derived only from item.hashCode, which matches equals comparing only the items.
    return this.item.hashCode() + 145;
  }

  @Override
  public String toString() {
    return this.item.toString();
  }
}
