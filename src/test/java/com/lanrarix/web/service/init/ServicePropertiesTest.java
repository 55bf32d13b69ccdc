/*
 * Checks the layering of ServiceProperties: the file named by SETTINGS_FILE_PROPERTY overrides the
 * built-in defaults, and a system property overrides both.
 */
package com.lanrarix.web.service.init;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServicePropertiesTest {

	private static Path settings;

	@BeforeAll
	static void settings() throws IOException {
		// set before the first read: the settings are loaded once per JVM
		settings = Files.createTempFile("lanrarix", ".properties");
		Files.writeString(settings, "server.name=from-file\nserver.port=9090\ntest.list= a,b \n");
		System.setProperty(ServiceProperties.SETTINGS_FILE_PROPERTY, settings.toString());
		// The system property value 7070 must win over the file's 9090.
		System.setProperty("server.port", "7070");
	}

	@AfterAll
	static void cleanup() throws IOException {
		Files.deleteIfExists(settings);
	}

	@Test
	void fileOverDefaultsAndSystemPropertyOverAll() {
		assertEquals("from-file", ServiceProperties.get("server.name"));
		assertEquals(7070, ServiceProperties.getInt("server.port", 0));
		// Neither the file nor a system property sets this key, so "local" comes from the built-in
		// defaults.
		assertEquals("local", ServiceProperties.get("server.environment"));
		// The default false wins over the true passed as the fallback, so the fallback applies
		// only to keys with no value anywhere.
		assertFalse(ServiceProperties.getBoolean("service.cloud", true));
		// The surrounding spaces in " a,b " are trimmed before splitting.
		assertArrayEquals(new String[] { "a", "b" }, ServiceProperties.getStringSplit("test.list", ","));
		assertNull(ServiceProperties.get("test.unset"));
		// An unset key gives null, or the fallback when one is passed.
		assertEquals("def", ServiceProperties.get("test.unset", "def"));
	}
}
