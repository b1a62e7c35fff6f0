package com.norvovik.archivetools;

/**
 * The tar header format.
 */
public enum TarHeader$Format {

	/**
	 * The regular tar format. It supports paths up to 100 bytes long.
	 */
	REGULAR,

	/**
	 * The ustar tar format, an extension of the regular format. Longer paths
	 * are split into a prefix of up to 155 bytes and a name of up to 100
	 * bytes.
	 */
	USTAR
}
