package com.bravivex.lib;

import java.util.Arrays;

/**
 * Standard Base64 encoding (RFC 4648 alphabet, padded, no line breaks).
 */
public class Base64 {

	/**
	 * Encodes len bytes of source starting at off.
	 */
	public static String encodeBytes(byte[] source, int off, int len) {
		// A len of 0 gives an empty string; a negative len makes copyOfRange throw
		// IllegalArgumentException.
		return java.util.Base64.getEncoder().encodeToString(Arrays.copyOfRange(source, off, off + len));
	}
}
