/*
 * Defines the orders a file listing can be sorted by, with each constant supplying its own
 * compareItems over ItemInfo. comparator wraps a constant and a direction in a SortTypeComparator,
 * which adds directory-first grouping, a name tiebreak and reversal on top of compareItems.
 * fromLabel and fromId look constants up by display label or numeric id and return null when none
 * matches.
 */
package com.norvovik.powergrasp;

import com.norvovik.powergrasp.file.ItemInfo;

import java.text.Collator;
import java.util.Comparator;

public enum SortType {
    BY_NAME("Name", 0) {
        // Created once for the enum in the default locale at class initialization; PRIMARY
        // strength ignores case and accent differences, so "File" and "file" compare equal.
        private final Collator collator = Collator.getInstance();
        {
            collator.setStrength(Collator.PRIMARY);
        }
        int compareItems(ItemInfo lhs, ItemInfo rhs) {
            return collator.compare(lhs.getName(), rhs.getName());
        }
    },
    BY_SIZE("Size", 1) {
        int compareItems(ItemInfo lhs, ItemInfo rhs) {
            long leftValue = lhs.getSize();
            long rightValue = rhs.getSize();
            // Compares explicitly instead of subtracting the longs, whose difference could
            // overflow or not fit in an int.
            return leftValue == rightValue ? 0 : leftValue < rightValue ? -1 : 1;
        }
    },
    BY_DATE("Date", 2) {
        int compareItems(ItemInfo lhs, ItemInfo rhs) {
            long left = lhs.getModifiedTime();
            long right = rhs.getModifiedTime();
            return left == right ? 0 : left < right ? -1 : 1;
        }
    },
    BY_TYPE("Type", 3) {
        int compareItems(ItemInfo lhs, ItemInfo rhs) {
            // Compares only the extensions, ignoring case; items with equal extensions are left to
            // the comparator's name tiebreak.
            return FileNameUtils.getExtension(lhs.getName()).compareToIgnoreCase(
                    FileNameUtils.getExtension(rhs.getName()));
        }
    };
    final String label;
    final int id;

    private SortType(String label, int id) {
        this.label = label;
        this.id = id;
    }

    public Comparator comparator(SortDirection sortDirection) {
        return new SortTypeComparator(this, sortDirection);
    }

    public static SortType fromLabel(String label) {
        for (SortType sortType : values()) {
            if (sortType.label.equals(label)) {
                return sortType;
            }
        }
        return null;
    }

    static SortType fromId(int id) {
        for (SortType sortType : values()) {
            if (sortType.id == id) {
                return sortType;
            }
        }
        return null;
    }

    abstract int compareItems(ItemInfo lhs, ItemInfo rhs);
}
