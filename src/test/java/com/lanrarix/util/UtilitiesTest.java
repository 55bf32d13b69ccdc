/*
 * Checks small helpers for strings, Base64, JSON and files with fixed inputs, each test covering
 * what one helper accepts and what it refuses.
 */
package com.lanrarix.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilitiesTest {

	@Test
	void isAffirmative() {
		// Case and surrounding spaces are ignored; the second argument only decides for null or
		// empty input, as the checks with true below show.
		for (final String yes : new String[] { "true", " Yes ", "y", "ON", "1" }) {
			assertTrue(StringUtilities.isAffirmative(yes), yes);
			assertTrue(StringUtilities.isAffirmative(yes, false), yes);
		}
		for (final String no : new String[] { null, "", "false", "no", "0", "maybe" }) {
			assertFalse(StringUtilities.isAffirmative(no), String.valueOf(no));
		}
		assertTrue(StringUtilities.isAffirmative(null, true));
		assertTrue(StringUtilities.isAffirmative("", true));
		assertFalse(StringUtilities.isAffirmative("no", true));
	}

	@Test
	void escapeParsedXmlChars() {
		assertEquals("&lt;a href=&quot;x&quot;&gt;Tom &amp; &apos;Jerry&apos;&lt;/a&gt; ä",
				StringUtilities.escapeParsedXmlChars("<a href=\"x\">Tom & 'Jerry'</a> ä"));
		// Null gives an empty string rather than null.
		assertEquals("", StringUtilities.escapeParsedXmlChars(null));
	}

	@Test
	void base64ToBytesRejectsBadInput() {
		// Line breaks inside the Base64 text are accepted, while characters outside the alphabet
		// throw IllegalArgumentException.
		assertEquals("hello", new String(Base64Helper.toBytes("aGVs\r\nbG8="), StandardCharsets.US_ASCII));
		assertThrows(IllegalArgumentException.class, () -> Base64Helper.toBytes("not base64!"));
	}

	@Test
	void isJSONTruncated() {
		assertTrue(JSONUtilities.isJSONTruncated("{\"a\":[1,2"));
		assertTrue(JSONUtilities.isJSONTruncated("{\"a\":\"cut"));
		// Braces, brackets and an escaped quote inside a string do not count, so this closed
		// object is not truncated; a malformed but closed object is not reported either.
		assertFalse(JSONUtilities.isJSONTruncated("{\"a\":\"}\\\"[\"}"));
		assertFalse(JSONUtilities.isJSONTruncated("{\"a\" 1}"));
		assertFalse(JSONUtilities.isJSONTruncated(null));
	}

	@Test
	void readIntoMemoryLimit(@TempDir final Path dir) throws IOException {
		final File file = Files.write(dir.resolve("ten"), "0123456789".getBytes(StandardCharsets.US_ASCII)).toFile();
		// The second argument acts as a size limit on the ten-byte file: -1 reads all ten bytes,
		// 10 reads exactly ten, and 9 throws.
		assertEquals("0123456789", new String(FileUtilities.readIntoMemory(file, -1, 3), StandardCharsets.US_ASCII));
		assertEquals(10, FileUtilities.readIntoMemory(file, 10, 4).length);
		assertThrows(IOException.class, () -> FileUtilities.readIntoMemory(file, 9, 4));
	}
}
