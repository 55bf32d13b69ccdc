package com.lanrarix.util;

import com.lanrarix.web.service.init.ServiceProperties;

/**
 * Switches of the document engine side of the service, read from the service settings.
 */
public class DMProperties {

	/** False unless the setting is "true". */
	public static boolean getBoolean(final String key) {
		// The default is fixed at false here; callers cannot choose another.
		return ServiceProperties.getBoolean(key, false);
	}
}
