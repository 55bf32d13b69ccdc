package com.lanrarix.web.service.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError.ApplicationArea;
import com.lanrarix.service.stats.StatKey;
import com.lanrarix.service.stats.StatsRecorder;
import com.lanrarix.util.logging.LogManager;

class RestUtilsTest {

	static {
		// read once, when RestUtils is first used
		System.setProperty("services.rest.http.headers.extraToCollect", "x-trace&logOnly;x-client");
	}

	@Test
	void fieldsAreFoundWithoutParsing() {
		assertEquals("abc", RestUtils.attemptToExtractFieldFromJson("{\"accessKey\": \"abc\", \"x\":\"y\"}", "accessKey"));
		assertNull(RestUtils.attemptToExtractFieldFromJson("{\"x\":\"y\"}", "accessKey"));
		assertNull(RestUtils.attemptToExtractFieldFromJson("{\"x\":\"accessKey\"}", "accessKey"));

		assertEquals("k1", RestUtils.attemptToExtractFieldFromXML("<r accessKey=\"k1\"/>", "accessKey"));
		assertEquals("k2", RestUtils.attemptToExtractFieldFromXML("<r><accessKey>k2</accessKey></r>", "accessKey"));
		assertEquals("k2", RestUtils.attemptToExtractFieldFromXML("<r><accessKey>k2</accessKey><x a=\"q\"/></r>", "accessKey"));

		assertEquals("abcdefghijkl", RestUtils.attemptToExtractFieldFromText("accessKey=abcdefghijkl&x=1", "accessKey"));
		assertEquals("1", RestUtils.attemptToExtractFieldFromText("a=1&b=2&c=3", "a"));
		assertNull(RestUtils.attemptToExtractFieldFromText("accessKey=abcdef", "accessKey"));

		assertEquals("k3", RestUtils.attemptToExtractFieldFromJsonOrXML("<r><accessKey>k3</accessKey></r>", "accessKey"));
		assertEquals("k4", RestUtils.attemptToExtractFieldFromTextJsonOrXML("{\"accessKey\":\"k4\"}", "accessKey"));
	}

	@Test
	void headerStatisticsHonourLogOnly() {
		final AccountEnvironment env = new AccountEnvironment(new JSONObject().put("id", 501), 5L);
		RestUtils.recordPayloadStats(env, ApplicationArea.RENDER, TestHeaders.of("user-agent", "curl/8", "x-trace", "t1",
				"x-client", "c1", "content-type", "multipart/form-data; boundary=abc", "content-length", "123"));
		final StatKey endpoint = StatKey.of(StatKey.ENDPOINT, "RENDER");
		assertEquals(1, StatsRecorder.get(env, StatKey.of(endpoint, "user-agent=curl/8")));
		assertEquals(1, StatsRecorder.get(env, StatKey.of(endpoint, "x-client=c1")));
		assertEquals(1, StatsRecorder.get(env, StatKey.of(endpoint, "content-type=multipart/form-data")));
		assertEquals(0, StatsRecorder.get(env, StatKey.of(endpoint, "x-trace=t1")));
		assertEquals(123, StatsRecorder.get(env, StatKey.of(endpoint, "payloadBytes")));
	}

	@Test
	void destinationUrls() {
		assertNull(RestUtils.validateDestinationUrl(null));
		assertNull(RestUtils.validateDestinationUrl("https://hooks.render-service.example/x"));
		assertEquals("only http/https allowed", RestUtils.validateDestinationUrl("ftp://hooks.render-service.example/x"));
		assertEquals("not directed to *.render-service.example", RestUtils.validateDestinationUrl("https://render-service.example/"));
		assertEquals("not directed to *.render-service.example", RestUtils.validateDestinationUrl("http://other.example/"));
		assertEquals("bad format", RestUtils.validateDestinationUrl("http://a b/"));
		System.setProperty("server.localDev", "true");
		try {
			assertNull(RestUtils.validateDestinationUrl("http://localhost:8080/hook"));
			assertEquals("local dev environment not recognized", RestUtils.validateDestinationUrl("https://hooks.render-service.example/x"));
		} finally {
			System.clearProperty("server.localDev");
		}
	}

	@Test
	void compressedStringsRoundTrip() {
		final String text = "{\"data\":\"" + "abc".repeat(200) + "\"}";
		final String packed = RestUtils.compressString(text);
		assertTrue(packed.length() < text.length());
		assertEquals(text, RestUtils.decompressString(packed));
	}

	@Test
	void payloadLimitComesFromTheStatedSize() {
		System.setProperty("services.rest.payload.maxBytes", "100");
		try {
			final ApplicationArea area = ApplicationArea.CONVERT_FILE;
			final com.lanrarix.util.logging.Logger log = LogManager.getLogger(RestUtilsTest.class);
			assertTrue(PayloadStats.exceedsLimit(TestHeaders.of("content-length", "101"), area, log));
			assertFalse(PayloadStats.exceedsLimit(TestHeaders.of("content-length", "100"), area, log));
			assertFalse(PayloadStats.exceedsLimit(TestHeaders.of(), area, log));
			System.setProperty("services.rest.payload.maxBytes", "-1");
			assertFalse(PayloadStats.exceedsLimit(TestHeaders.of("content-length", "999999999"), area, log));
		} finally {
			System.clearProperty("services.rest.payload.maxBytes");
		}
	}
}
