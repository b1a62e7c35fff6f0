/*
 * Builds everything a directory listing needs from a list of item snapshots, all inside the
 * constructor. It drops dot-named items unless hidden ones are shown, then sorts and records a
 * MIME type per item. It then builds one column-to-text map per item and records the longest text
 * for each labelled column. A previous instance can be passed in to detect an archive change and,
 * when the snapshot is equal, to reuse its already built rows. The static describe methods build a
 * single row on their own.
 */
package com.norvovik.powergrasp;

import android.content.Context;
import android.text.format.DateUtils;

import com.norvovik.archivetools.ArchiveFile;
import com.norvovik.archivetools.UnixAttributes;
import com.norvovik.powergrasp.file.ArchiveItemInfo;
import com.norvovik.powergrasp.file.FileInfo;
import com.norvovik.powergrasp.file.ItemInfo;
import com.norvovik.powergrasp.file.ItemSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DirectoryViewElements {

	/**
	 * These keys are the column names used in row maps. They also decide which columns
	 * longestValues tracks; "Icon" is not among them.
	 */
	public static final Map<String, Integer> columnLabelIds;

	static {
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put ("Name", Integer.valueOf (R.string.column_label_name));
		map.put ("Mode", Integer.valueOf (R.string.column_label_mode));
		map.put ("Size", Integer.valueOf (R.string.column_label_size));
		map.put ("CompressedSize", Integer.valueOf (R.string.column_label_compressed));
		map.put ("Time", Integer.valueOf (R.string.column_label_time));
		map.put ("Owner", Integer.valueOf (R.string.column_label_owner));
		map.put ("Group", Integer.valueOf (R.string.column_label_group));
		columnLabelIds = Collections.unmodifiableMap (map);
	}

	private final ArchiveFile archive;
	private final ItemSnapshot snapshot;
	private final boolean recursive;
	private final boolean archiveChanged;
	private final List allItems;
	private final List<ItemSnapshot> items;
	private final Map snapshotsByKey;
	private final Map itemTypes;
	private final List rows;
	private final Map longestValues;

	public DirectoryViewElements (Context context, ArchiveFile archive, ItemSnapshot snapshot, boolean recursive,
								  List allItems, boolean showHidden, SortType sortType, SortDirection sortDir,
								  DirectoryViewElements old) {

		this.archive = archive;
		this.snapshot = snapshot;
		this.recursive = recursive;
		this.allItems = allItems;

		// archiveChanged is false when there is no archive. It is true when there is no earlier
		// archive; otherwise it is true only if the archive files differ. For example, old file A
		// and new file A give false.
		archiveChanged = (archive == null) ? false : ((old == null || old.getArchive() == null) ? true : !old.getArchive().getFile().equals (archive.getFile()));

		// Indexes every item in allItems, hidden ones included, by item path. If two items share a
		// path, the later one wins.
		if (allItems == null) {
			snapshotsByKey = null;
		} else {
			Map tmpMap = new HashMap();
			for (Iterator i = allItems.iterator(); i.hasNext();) {
				ItemSnapshot item = (ItemSnapshot) i.next();
                tmpMap.put (item.getItemPath(), item);
			}
            snapshotsByKey = Collections.unmodifiableMap (tmpMap);
		}

		List tmpItems;

		if (allItems == null) {
			tmpItems = null;
		} else if (showHidden) {
			// Copies the list so that sorting never reorders the caller's list.
			tmpItems = new ArrayList (allItems);
		} else {
			tmpItems = new ArrayList (allItems);
			for (Iterator i = tmpItems.iterator(); i.hasNext(); ) {
				ItemSnapshot item = (ItemSnapshot) i.next();
				// Names starting with '.' count as hidden and are removed here.
				if (item.getName().charAt (0) == '.') {
					i.remove();
				}
			}
		}

		if (tmpItems != null) {
			// Defaults to BY_NAME and ASCENDING when either argument is null.
			Collections.sort (
				tmpItems,
				(sortType == null ? SortType.BY_NAME : sortType).comparator (sortDir == null ? SortDirection.ASCENDING : sortDir)
			);
		}

		items = tmpItems;

		itemTypes = buildItemTypes (items);

		// buildRows reads items, so it must run after items is assigned.
		rows = buildRows (context, old);

		// Longest displayed text per column, starting from empty strings
		final Map tmpLongestValues = new HashMap();
		// Every labelled column starts with "", so a column with no values still has an entry.
		for (int i = 0; i < columnLabelIds.size(); i++) {
			tmpLongestValues.put (columnLabelIds.keySet().toArray()[i], "");
		}
		for (final Iterator i = rows.iterator(); i.hasNext();) {
			Map row = (Map) i.next();
			for (Iterator j = row.entrySet().iterator(); j.hasNext();) {
				Map.Entry entry = (Map.Entry) j.next();
				String key = (String) entry.getKey();
				String currentVal = (String) tmpLongestValues.get (key);
				// Keys with no entry, such as "Icon", are skipped. For "Name" values "a.txt" and
				// "readme.md", "readme.md" is kept.
				if (currentVal != null) {
					String val = entry.getValue().toString();
					// A strictly longer value is needed, so on a tie the first row's text stays.
					if (currentVal.length() < val.length()) {
						tmpLongestValues.put (key, val);
					}
				}
			}
		}
		longestValues = Collections.unmodifiableMap (tmpLongestValues);

	}

	private static Map buildItemTypes (List items) {

		if (items == null) {
			return Collections.emptyMap();
		}

		Map itemTypes = new HashMap (items.size());

		for (Iterator i = items.iterator(); i.hasNext();) {
			ItemInfo item = (ItemInfo) i.next();
			itemTypes.put (item, ItemType.mimeTypeOf (item.getName()));
		}

		return itemTypes;

	}

	private List buildRows (Context context, DirectoryViewElements old) {

		if (items == null) {
			return Collections.emptyList();
		}

		List rows = new ArrayList (items.size());

        // Builds every row afresh when there is no previous instance or the snapshot differs.
        if (old == null || !old.getSnapshot().equals (snapshot)) {
			for (Iterator i = items.iterator(); i.hasNext(); ) {
				ItemSnapshot item = (ItemSnapshot) i.next();
				rows.add (describeItem (context, item));
			}
		}

		else {
			// Same snapshot as before: reuse the rows already built for unchanged items
			final Map itemsCache = new HashMap (items.size());
			// old.items and old.rows are parallel, index for index, so each old item is mapped to
			// its own row. Lookups then go by item equality.
			for (int k = 0; k < old.items.size(); k++)
				itemsCache.put (old.items.get (k), old.rows.get (k));
			for (Iterator i = items.iterator(); i.hasNext(); ) {
				ItemSnapshot item = (ItemSnapshot) i.next();
				Map row = (Map) itemsCache.get (item);
				// Items with no equal match in the old list get a freshly built row.
				if (row == null)
					row = describeItem (context, item);
				rows.add (row);
			}
		}

		return Collections.unmodifiableList (rows);

	}

	/**
	 * Builds a row with forLayout false; fileType is null in both public paths.
	 */
	public static Map<String, Object> describeItem (Context context, ItemInfo item) {
		return describeItemWithUnits (context, item, false);
	}

	public static Map<String, Object> describeItemWithUnits (Context context, ItemInfo item, boolean forLayout) {
		return buildDescription (context, item, forLayout, null) ;
	}

	private static Map<String, Object> buildDescription (Context context, ItemInfo item, boolean forLayout, String fileType) {

		Map<String, Object> map = new HashMap<String, Object>();

		map.put ("Name", item.getName());

		long modTime = item.getModifiedTime();
		if (modTime != 0)
			map.put ("Time", DateUtils.formatDateTime (context, modTime, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_24HOUR));
		else
			map.put ("Time", "");

		// Holds the compressed size only for regular files that are ArchiveItemInfo. Every other
		// case uses -1, which leaves the compressed column empty.
		long packedSize = item.isRegularFile() ? ((item instanceof ArchiveItemInfo) ? ((ArchiveItemInfo) item).getCompressedSize() : -1) : -1;
		if (item.isRegularFile()) {
			if (packedSize >= 0)
				map.put ("CompressedSize", Formatter.formatSize (context, packedSize, forLayout));
			else
                map.put ("CompressedSize", "");
			String str = Formatter.formatSize (context, item.getSize(), forLayout);
			// With a known compressed size, the plain size is bracketed: a formatted size S
			// becomes "(S)".
			if (packedSize >= 0)
				str = "(" + str + ")";
			map.put ("Size", str);
		} else {
			map.put ("CompressedSize", "");
			map.put ("Size", "");
		}

		String owner = null, group = null;
		UnixAttributes attrs = null;
		// Only FileInfo items supply owner, group and mode; all other items get empty strings.
		if (item instanceof FileInfo) {
			FileInfo file = (FileInfo) item;
			owner = file.getOwner();
			group = file.getGroup();
			attrs = file.getAttributes();
		}

		map.put ("Owner", (owner == null) ? "" : owner);
		map.put ("Group", (group == null) ? "" : group);
		map.put ("Mode", (attrs == null) ? "" : attrs.toString());

		// The icon is stored beside the text columns but has no label, so longestValues ignores
		// it.
		map.put ("Icon", ItemType.iconFor (item, fileType));

		// Rows are read-only, so rows reused by a later instance cannot be changed through either
		// one.
		return Collections.unmodifiableMap (map);

	}

	public ItemSnapshot getSnapshot() {
		return snapshot;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public ArchiveFile getArchive() {
		return archive;
	}

	public boolean isArchiveChanged() {
		return archiveChanged;
	}

	public List<ItemSnapshot> getItems() {
		return items;
	}

	public List getAllItems() {
		return allItems;
	}

	public Map getSnapshotsByKey() {
		return snapshotsByKey;
	}

	public List getRows() {
		return rows;
	}

	public Map getLongestValues() {
		return longestValues;
	}

}
