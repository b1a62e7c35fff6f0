/*
 * Orders ItemInfo objects for a listing by a SortType in a SortDirection. It casts its raw Object
 * arguments to ItemInfo, so elements of any other type fail with ClassCastException.
 */
package com.norvovik.powergrasp;

import com.norvovik.powergrasp.file.ItemInfo;

import java.util.Comparator;

class SortTypeComparator implements Comparator {
    final SortType type;
    final SortDirection direction;

    SortTypeComparator(SortType type, SortDirection direction) {
        this.type = type;
        this.direction = direction;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareInfos((ItemInfo) lhs, (ItemInfo) rhs);
    }

    public int compareInfos(ItemInfo lhs, ItemInfo rhs) {
        // Directories come first in both directions, because this return happens before the
        // reversal below.
        if (lhs.isDirectory() != rhs.isDirectory()) {
            return lhs.isDirectory() ? -1 : 1;
        }
        int result = type.compareItems(lhs, rhs);
        if (result == 0) {
            // Ties fall back to name, and the negation below reverses that tiebreak too: two
            // 10-byte files "a" and "b" sorted by size descending come out "b" before "a".
            result = SortType.BY_NAME.compareItems(lhs, rhs);
        }
        if (direction != SortDirection.ASCENDING) {
            result = -result;
        }
        return result;
    }
}
