package com.lanrarix.util;

/**
 * JSON text helpers.
 */
public class JSONUtilities {

	/**
	 * True when the text looks cut off: it ends inside a string, or an object or array is left
	 * open.
	 */
	public static boolean isJSONTruncated(final String json) {
		if (json == null) {
			return false;
		}
		// Brackets count only outside strings, so braces inside values such as "a{b" do not change
		// depth.
		int depth = 0;
		boolean inString = false;
		for (int i = 0; i < json.length(); i++) {
			final char c = json.charAt(i);
			if (inString) {
				if (c == '\\') {
					// Skips the escaped character, so \" does not end the string and \\ does not
					// escape the quote after it.
					i++;
				} else if (c == '"') {
					inString = false;
				}
			} else if (c == '"') {
				inString = true;
			} else if (c == '{' || c == '[') {
				depth++;
			} else if (c == '}' || c == ']') {
				depth--;
			}
		}
		// e.g. {"a":[1 ends at depth 2 and gives true; {"a":"x ends inside a string. Extra closing
		// brackets drive depth negative and give false. Empty text also gives false.
		return inString || depth > 0;
	}
}
