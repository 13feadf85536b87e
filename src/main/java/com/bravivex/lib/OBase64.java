package com.bravivex.lib;

/**
 * Base64 decoding with android.util.Base64's flags (0 = DEFAULT).
 */
public class OBase64 {

	public static byte[] decode(String str, int flags) {
		return android.util.Base64.decode(str, flags);
	}
}
