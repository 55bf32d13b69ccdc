package com.lanrarix.util;

import java.util.Base64;

/**
 * Base64 encoding and decoding.
 */
public class Base64Helper {

	public static String toBase64(final byte[] bytes) {
		// Standard alphabet with padding and no line breaks; e.g. bytes {1, 2, 3} give "AQID".
		return Base64.getEncoder().encodeToString(bytes);
	}

	/** Line breaks and spaces are ignored; anything else that is not base64 gives IllegalArgumentException. */
	public static byte[] toBytes(final String base64) {
		// "\\s" strips spaces, tabs and line breaks before decoding. A null string throws
		// NullPointerException.
		return Base64.getDecoder().decode(base64.replaceAll("\\s", ""));
	}
}
