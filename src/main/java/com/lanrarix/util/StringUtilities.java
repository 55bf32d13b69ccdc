package com.lanrarix.util;

import java.util.List;

/**
 * String helpers shared by the service.
 */
public class StringUtilities {

	/** True for null, empty or blank text. */
	public static boolean isEmpty(final String s) {
		// trim removes only characters up to U+0020, so text made of other whitespace, such as a
		// no-break space, counts as a value.
		return s == null || s.trim().isEmpty();
	}

	public static boolean hasValue(final String s) {
		return !isEmpty(s);
	}

	/** True for "true", "yes", "y", "on" or "1", in any case and trimmed. */
	public static boolean isAffirmative(final String s) {
		if (s == null) {
			return false;
		}
		final String v = s.trim().toLowerCase();
		// Any other text, including "false", "no" or "2", gives false.
		return v.equals("true") || v.equals("yes") || v.equals("y") || v.equals("on") || v.equals("1");
	}

	/** The default stands when the value is empty. */
	public static boolean isAffirmative(final String s, final boolean def) {
		// Blank text also takes the default: "  " with def true gives true, while "no" gives
		// false.
		return isEmpty(s) ? def : isAffirmative(s);
	}

	/** Joins the values with the separator; null for a null list. */
	public static String listToString(final List<String> values, final String separator) {
		// A null element becomes "null"; an empty list gives "".
		return values == null ? null : String.join(separator, values);
	}

	/** The last part of a path, after any '/' or '\'. */
	public static String stripDirectoryFromPath(final String path) {
		if (path == null) {
			return null;
		}
		// e.g. "a/b\\c.txt" gives "c.txt". With no separator both indexes are -1 and the whole
		// path comes back; a trailing separator gives "".
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}

	/** Escapes text for XML and HTML content and attribute values; null gives "". */
	public static String escapeParsedXmlChars(final String s) {
		if (s == null) {
			return "";
		}
		final StringBuilder sb = new StringBuilder(s.length());
		for (final char c : s.toCharArray()) {
			// Already escaped text is escaped again, e.g. "&lt;" becomes "&amp;lt;".
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
