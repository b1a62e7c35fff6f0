/*
 * Raw-typed copy helpers for maps and lists, so that a holder keeps its own snapshot, which later
 * changes to the caller's collection don't reach.
 */
package com.norvovik.powergrasp.tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * An unmodifiable copy; null gives an empty map.
	 */
	static Map copyOf(Map map) {
		// copyOf never returns null, unlike the two list helpers.
		return map == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap(map));
	}

	/**
	 * A copy; null stays null.
	 */
	static List copyList(List list) {
		return list == null ? null : new ArrayList(list);
	}

	/**
	 * An unmodifiable copy; null stays null.
	 */
	static List toUnmodifiableList(List list) {
		return list == null ? null : Collections.unmodifiableList(new ArrayList(list));
	}
}
