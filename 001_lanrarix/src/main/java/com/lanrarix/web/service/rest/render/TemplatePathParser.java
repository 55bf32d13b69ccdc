package com.lanrarix.web.service.rest.render;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads template names: the parts of a template path, and the templates of a multi-template
 * request, whose names are separated by ';'.
 */
public class TemplatePathParser {

	/** The non-empty parts of a '/'-separated template path. */
	public static String[] splitPath(final String path) {
		return split(path, "/", false);
	}

	/** The template names of a templateName, separated by ';'; empty for null. */
	public static String[] parseNames(final String templateName) {
		return split(templateName, ";", true);
	}

	private static String[] split(final String value, final String separator, final boolean trim) {
		final List<String> parts = new ArrayList<>();
		if (value != null) {
			for (final String part : value.split(separator)) {
				if (!part.trim().isEmpty()) {
					parts.add(trim ? part.trim() : part);
				}
			}
		}
		return parts.toArray(new String[0]);
	}
}
