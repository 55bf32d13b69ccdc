package com.lanrarix.web.service.rest.render.params;

import com.lanrarix.web.service.common.RenderRequest;

/**
 * The names under which request parameters are kept in the provider-specific data.
 */
public class ParamKeys {

	/**
	 * The key of a raw parameter name: trimmed, and spelt as the known render field it names when it
	 * differs from one only in case (e.g. "TemplateName" gives "templateName"); any other name is
	 * kept as given.
	 *
	 * @throws ExtractionException for a name that is empty once trimmed
	 */
	public static String normalise(final String rawKey) throws ExtractionException {
		// Null is treated as a blank name and refused.
		final String key = rawKey == null ? "" : rawKey.trim();
		if (key.isEmpty()) {
			throw new ExtractionException("parameter without a name");
		}
		// The first field equal to the key ignoring case is returned in its own spelling.
		for (final String field : RenderRequest.getFields()) {
			if (field.equalsIgnoreCase(key)) {
				return field;
			}
		}
		return key;
	}
}
