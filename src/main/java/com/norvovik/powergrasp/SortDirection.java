/*
 * Names the two sort orders and maps each one to and from a short text symbol and an int code;
 * both lookups return null when nothing matches.
 */
package com.norvovik.powergrasp;

public enum SortDirection {
    ASCENDING("Asc", 0xFFFF_FFFF), DESCENDING("Desc", 0xFFFF_FFFE);
    final String symbol;
    private final int value;

    private SortDirection(String symbol, int value) {
        this.symbol = symbol;
        this.value = value;
    }

    /**
     * Symbols match case-sensitively, so "asc" yields null.
     */
    public static SortDirection fromSymbol(String sortSymbol) {
        for (SortDirection sortDirection : values()) {
            if (sortDirection.symbol.equals(sortSymbol)) {
                return sortDirection;
            }
        }
        return null;
    }

    static SortDirection fromValue(int value) {
        for (SortDirection sortDirection : values()) {
            if (sortDirection.value == value) {
                return sortDirection;
            }
        }
        return null;
    }
}
