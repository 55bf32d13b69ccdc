package com.lanrarix.web.service.init;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The service settings. The defaults ship as lanrarix.properties on the class path; a file named
 * by the system property "lanrarix.settings" is layered over them, and a system property of the
 * same name overrides any key.
 */
public class ServiceProperties {

	public static final String SETTINGS_FILE_PROPERTY = "lanrarix.settings";

	private static Properties properties;

	/**
	 * Loaded once, on first use, and then kept. Synchronized so that concurrent first calls do not
	 * load twice. Later changes to the files are not seen.
	 */
	private static synchronized Properties properties() {
		if (properties == null) {
			final Properties loaded = new Properties();
			try (InputStream in = ServiceProperties.class.getResourceAsStream("/lanrarix.properties")) {
				loaded.load(in);
				final String file = System.getProperty(SETTINGS_FILE_PROPERTY);
				if (file != null) {
					// Loaded into the same Properties, so keys in this file replace the class-path
					// defaults.
					try (InputStream fin = new FileInputStream(file)) {
						loaded.load(fin);
					}
				}
			} catch (IOException e) {
				// properties stays null on failure, so every later lookup tries the load again and
				// throws again while the file cannot be read.
				throw new UncheckedIOException("Unable to read the settings", e);
			}
			properties = loaded;
		}
		return properties;
	}

	/** The value of the key, or null when it is not set. */
	public static String get(final String key) {
		// A system property wins over both files. The value is trimmed, so a blank setting becomes
		// empty and the typed getters fall back to their default.
		final String value = System.getProperty(key, properties().getProperty(key));
		return value == null ? null : value.trim();
	}

	public static String get(final String key, final String def) {
		final String value = get(key);
		return value == null || value.isEmpty() ? def : value;
	}

	public static int getInt(final String key, final int def) {
		final String value = get(key);
		// A value that is not a number throws NumberFormatException instead of falling back to the
		// default.
		return value == null || value.isEmpty() ? def : Integer.parseInt(value);
	}

	public static long getLong(final String key, final long def) {
		final String value = get(key);
		return value == null || value.isEmpty() ? def : Long.parseLong(value);
	}

	public static boolean getBoolean(final String key, final boolean def) {
		final String value = get(key);
		// Any value other than "true", in any case, reads as false rather than as the default.
		return value == null || value.isEmpty() ? def : Boolean.parseBoolean(value);
	}

	/** The value split on the separator, or null when it is not set. */
	public static String[] getStringSplit(final String key, final String separator) {
		final String value = get(key);
		// The separator is quoted, so "." or "|" split literally. Trailing empty pieces are
		// dropped: "a,b,," gives two elements.
		return value == null || value.isEmpty() ? null : value.split(java.util.regex.Pattern.quote(separator));
	}
}
