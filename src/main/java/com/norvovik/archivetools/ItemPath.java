/*
 * Holds an item path normalized to '/' together with the delimiter it came with, split into
 * segments, a name and a parent string. Constructors collapse repeated delimiters, trim one
 * leading and one trailing delimiter and turn the delimiter into '/'; getNativePath and format
 * convert back. Equality and hashing use only the normalized path, not the delimiter or the raw
 * input.
 */
package com.norvovik.archivetools;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class ItemPath {

	private final String rawPath;
	private final String path;
	private final char delimiter;
	private final List<String> segments;
	private final String parent;
	private final String name;

	ItemPath(String path) {
		this(path, '/');
	}

	ItemPath(String path, char preferredDelimiter) {
		this(path, Arrays.asList(preferredDelimiter));
	}

	/**
	 * With several delimiters, the first one present in the path is chosen, else the first in the
	 * list; for backslash then '/' and the path "x/y" it is '/'.
	 */
	ItemPath(String path, List<Character> preferredDelimiters) {

		char delimiter = preferredDelimiters.get(0);

		if (preferredDelimiters.size() > 1) {

			// Use the first preferred delimiter that occurs in the path

			delimiterLoop: for (char d : preferredDelimiters) {
				if (path.contains(Character.toString(d))) {
					delimiter = d;
					break delimiterLoop;
				}
			}
		}

		this.delimiter = delimiter;
		this.rawPath = path;
		this.path = normalize(path, this.delimiter);

		segments = splitSegments(this.path);
		name = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
		// Parent is the path minus the name and keeps the trailing slash: "a/b/c" gives "a/b/",
		// and "c" gives "".
		parent = this.path.substring(0, this.path.length() - name.length());
	}

	ItemPath(String parent, String name) {
		this(parent, name, '/');
	}

	ItemPath(String parent, String name, char pathDelimiter) {

		delimiter = pathDelimiter;

		// The name is used without normalizing, so it may not contain the delimiter; the parent is
		// normalized and joined to it with '/'.
		if (name.indexOf(delimiter) != -1) {
			throw new IllegalArgumentException("Item name can't contain path delimiters, was " +
					name + ", path delimiter was " + delimiter);
		}

		this.name = name;
		this.parent = normalize(parent, delimiter);

		rawPath = parent + name;

		String path = (this.parent.length() == 0) ? this.name : this.parent + "/" + this.name;
		this.path = path;

		segments = splitSegments(this.path);
	}

	private static List<String> splitSegments(String path) {

		if (path.length() == 0) {
			return Collections.emptyList();
		} else {
			// '/' is not among the listed regex metacharacters, so the pattern stays a bare "/".
			String delimiterRegexp = "" + '/';
			if ("[\\^$.|?*+()".indexOf('/') != -1) {
				delimiterRegexp = "\\" + delimiterRegexp;
			}
			String[] split = path.split(delimiterRegexp);
			return Collections.unmodifiableList(Arrays.asList(split));
		}
	}

	/**
	 * Collapses runs of the delimiter, strips one leading and one trailing, then swaps it for '/':
	 * "//a///b/" with '/' gives "a/b", and "\a\\b" with a backslash gives "a/b". Only the given
	 * delimiter is collapsed.
	 */
	private static String normalize(String path, char desiredDelimiter) {

		StringBuilder sb = new StringBuilder(path);

		String s = String.valueOf(desiredDelimiter);
		for (int index = -1; (index = sb.indexOf(s, index + 1)) != -1;) {
			while (index < sb.length() - 1 && sb.charAt(index + 1) == desiredDelimiter) {
				sb.deleteCharAt(index + 1);
			}
		}

		if (sb.length() > 0 && (sb.charAt(0) == desiredDelimiter)) {
			sb.deleteCharAt(0);
		}

		if (sb.length() > 0 && (sb.charAt(sb.length() - 1) == desiredDelimiter)) {
			sb.deleteCharAt(sb.length() - 1);
		}

		return sb.toString().replace(desiredDelimiter, '/');
	}

	public String getPath() {
		return path;
	}

	public String getNativePath() {
		return path.replace('/', delimiter);
	}

	public String format(boolean trailingSlash, boolean native_) {

		String string = native_ ? getNativePath() : path;

		final char delimiter = native_ ? this.delimiter : '/';
		// The trailing delimiter matches the chosen form: the native delimiter for native output,
		// '/' otherwise.
		if (trailingSlash) {
			string = string + delimiter;
		}

		return string;
	}

	public List<String> getSegments() {
		return segments;
	}

	public char getDelimiter() {
		return delimiter;
	}

	public String getParentPath() {
		return parent;
	}

	/**
	 * Null only when the name is empty; a one-segment path yields the empty path as its parent.
	 */
	public ItemPath getParent() {
		if (name.length() == 0) {
			return null;
		}

		return new ItemPath(parent);
	}

	public String getName() {
		return name;
	}

	public boolean isEmpty() {
		return path.length() == 0;
	}

	/**
	 * @return the path of this item relative to the given ancestor, or null if the given item
	 * isn't an ancestor of this one.
	 */

	public ItemPath relativeTo(ItemPath ancestor) {

		// An ancestor must have strictly fewer segments, so equal paths give null, while the empty
		// path is an ancestor of every non-empty one.
		if (ancestor.segments.size() >= segments.size()) {
			return null;
		}

		int index = 0;
		Iterator<String> mine = segments.iterator();
		Iterator<String> ancestors = ancestor.segments.iterator();
		while (mine.hasNext() && ancestors.hasNext()) {
			if (!mine.next().equals(ancestors.next())) {
				return null;
			}
			index++;
		}

		StringBuilder sb = new StringBuilder();
		// Joins the leftover segments with this path's delimiter, which the constructor normalizes
		// back: "a/b/c" relative to "a" is "b/c".
		for (int i = index; i < segments.size(); i++) {
			String segment = segments.get(i);
			if (i > index) {
				sb.append(delimiter);
			}
			sb.append(segment);
		}
		return new ItemPath(sb.toString(), delimiter);
	}

	@Override
	public String toString() {
		return getPath();
	}

	@Override
	public boolean equals(Object other) {
		if (other == null || !(other instanceof ItemPath)) {
			return false;
		}
		return path.equals(((ItemPath)other).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}
}
