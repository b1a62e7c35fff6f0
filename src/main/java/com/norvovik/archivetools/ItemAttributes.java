/*
 * Holds an unmodifiable copy of an item's attribute flags, each of which supplies its own bit.
 * getBits ORs them into one mask, so flags with bits 1 and 4 give 5, and equality compares the
 * flag sets.
 */
package com.norvovik.archivetools;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ItemAttributes {

	private final Set<BitFlag> flags;

	ItemAttributes(Set<? extends BitFlag> flags) {
		this.flags = Collections.unmodifiableSet(new HashSet<BitFlag>(flags));
	}

	public Set<BitFlag> getFlags() {
		return flags;
	}

	public int getBits() {
		int bits = 0;
		for (BitFlag flag : flags) {
			bits = bits | flag.getBit();
		}
		return bits;
	}

	@Override
	public int hashCode() {
		return flags.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (other == null || !(other instanceof ItemAttributes)) {
			return false;
		}
		return flags.equals(((ItemAttributes)other).flags);
	}

	public interface BitFlag {
		public int getBit();
	}
}
