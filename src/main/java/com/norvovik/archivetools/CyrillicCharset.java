/*
 * Looks up the IBM866 charset once, when the class loads, and hands out that shared instance; if
 * the charset is unsupported, loading the class fails.
 */
package com.norvovik.archivetools;

import java.nio.charset.Charset;

/**
 * The DOS Cyrillic code page (IBM866) that ZIP tools use for names without the Unicode flag.
 */
class CyrillicCharset {

	private static final Charset instance = Charset.forName("IBM866");

	static Charset getInstance() {
		return instance;
	}
}
