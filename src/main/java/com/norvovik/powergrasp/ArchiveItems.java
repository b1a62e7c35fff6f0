/*
 * Keeps an archive's path together with an unmodifiable list of entry path strings, so a selection
 * of archive entries can be stored as plain paths. Building from ArchivedFileInfo objects reduces
 * each one to its path. Resolving goes the other way: each path is looked up again in an opened
 * ArchiveFile, and paths that are no longer present are dropped.
 */
package com.norvovik.powergrasp;

import com.norvovik.archivetools.ArchiveFile;
import com.norvovik.archivetools.ArchiveItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ArchiveItems
{
  public final File file;
  public final List items;

  public ArchiveItems(String path, List infos)
  {
    this.file = new File(path);
    // The caller's list is copied before it is wrapped, so later changes to that list do not show
    // here, and callers cannot modify items.
    this.items = Collections.unmodifiableList(new ArrayList(infos));
  }

  public ArchiveItems(File file, List infos)
  {
    this(file.getPath(), toArchiveItems(infos));
  }

  private static List toArchiveItems(List infos)
  {
    List items = new ArrayList(infos.size());
    for (Iterator it = infos.iterator(); it.hasNext();) {
      ArchivedFileInfo info = (ArchivedFileInfo)it.next();
      items.add(info.getPath());
    }

    return items;
  }

  public List resolve(ArchiveFile file)
  {
    return resolveInfos(file, this.items);
  }

  // Paths that are no longer present in the archive are skipped
  public static List resolveInfos(ArchiveFile file, List paths)
  {
    List infos = new ArrayList(paths.size());
    for (Iterator it = paths.iterator(); it.hasNext();) {
      String path = (String)it.next();
      ArchiveItem item = file.getItem(path);
      if (item != null) {
        infos.add(new ArchivedFileInfo(file, item));
      }
    }
    return infos;
  }
}
