package com.norvovik.powergrasp;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * An {@link InputFilter} which removes a specified array of characters from the input.
 */
public class CharacterArrayInputFilter implements InputFilter {
  private final char[] forbiddenChars;

  /**
   * Creates an {@link InputFilter} which removes the specified {@code String} of characters
   * from the input.
   *
   * @param forbiddenChars the {@code String} of characters for which to search
   */
  public CharacterArrayInputFilter(String forbiddenChars) {
    this(forbiddenChars.toCharArray());
  }

  /**
   * Creates an {@link InputFilter} which removes the specified array of characters from the
   * input.
   *
   * @param forbiddenChars the array of characters for which to search
   */
  public CharacterArrayInputFilter(char[] forbiddenChars) {
    this.forbiddenChars = forbiddenChars;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
      int dend) {
    // Find the first forbidden character.
    int start2;
    // Every character before the first forbidden one is kept, so that prefix needs no further
    // checks.
    for (start2 = start; start2 < end; ++start2) {
      if (isAllowedChar(source.charAt(start2))) {
      } else {
        break;
      }
    }

    // Returning null keeps the source unchanged. A single forbidden character is replaced with the
    // empty string without building a copy.
    if (start2 == end) {
        return null;
    } else if (end - start == 1) {
        return "";
    } else {
      // Copying into a SpannableStringBuilder keeps any spans of the source on the kept
      // characters.
      SpannableStringBuilder filtered = new SpannableStringBuilder(source, start, end);
      int dstOffset = 0;
      // Deleting from the end backwards keeps the indices of characters still to be checked valid.
      // For example, "a/b/" with '/' forbidden loses index 3, then 1, leaving "ab".
      for (int i = end - 1; i >= start2; --i) {
        if (!isAllowedChar(source.charAt(i))) {
          filtered.delete(i - start + dstOffset, i - start + dstOffset + 1);
        }
      }
      return filtered;
    }
  }

  /**
   * An empty forbidden array allows every character.
   */
  private boolean isAllowedChar(char c) {
    for (char cChar : forbiddenChars) {
      if (c == cChar) {
        return false;
      }
    }
    return true;
  }
}
