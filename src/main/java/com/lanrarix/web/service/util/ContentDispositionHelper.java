package com.lanrarix.web.service.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds Content-Disposition header values for documents sent back to the caller.
 */
public class ContentDispositionHelper {

	/**
	 * An attachment with the file name, plain for old clients and UTF-8 encoded for the rest.
	 */
	public static String build(final String fileName) {
		// Anything outside printable ASCII and every quote or backslash becomes '_', so the quoted
		// name stays valid.
		final String plain = fileName.replaceAll("[^\\x20-\\x7e]|[\"\\\\]", "_");
		// URLEncoder writes spaces as '+', so they are turned into %20.
		return "attachment; filename=\"" + plain + "\"; filename*=UTF-8''"
				+ URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
