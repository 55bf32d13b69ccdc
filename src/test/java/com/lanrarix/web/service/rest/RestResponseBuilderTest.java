/*
 * Tests RestResponseBuilder, whose fluent calls collect a status, message, request id, headers and
 * result fields and then render them as JSON, XML or an HTML table. Ready-made refusals (413, 403)
 * come out as full responses. writeBase64Result writes a file's Base64 contents into a result
 * document on disk. forEnvironment and errorBody record non-200 responses against an account
 * environment.
 */
package com.lanrarix.web.service.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.service.account.error.AccountEnvironmentError.ApplicationArea;
import com.lanrarix.service.account.error.AccountEnvironmentErrorRecorder;
import com.lanrarix.web.service.init.ServerInfo;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

class RestResponseBuilderTest {

	/**
	 * Parses XML text and returns its root element so that the rendered attributes can be read.
	 */
	private static Element xml(final String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	@Test
	void bodiesAndHeadersInEachFormat() throws Exception {
		// The "&" in the message checks that it survives JSON rendering unchanged.
		Response r = RestResponseBuilder.ok().message("done & dusted").requestId("r1")
				.headers(new String[][] { { "X-Extra", "1" } }).build();
		assertEquals(200, r.getStatus());
		assertEquals(MediaType.APPLICATION_JSON_TYPE, r.getMediaType());
		JSONObject json = new JSONObject((String) r.getEntity());
		assertTrue(json.getBoolean("succeeded"));
		assertEquals("done & dusted", json.getString("shortMsg"));
		assertEquals("r1", json.getString("requestId"));
		// The request id is written both into the body and as a response header.
		assertEquals("r1", r.getHeaderString("requestId"));
		assertEquals(ServerInfo.getServerHeaderValue(), r.getHeaderString(RestResponseBuilder.HEADER_SERVER));
		assertEquals("1", r.getHeaderString("X-Extra"));

		// only 200 counts as succeeded; no request id gives no header
		r = RestResponseBuilder.status(Status.BAD_REQUEST).message("bad <input>").buildXml();
		assertEquals(MediaType.APPLICATION_XML_TYPE, r.getMediaType());
		Element root = xml((String) r.getEntity());
		assertEquals("false", root.getAttribute("succeeded"));
		// "<input>" reads back intact as an attribute, so markup in a message is escaped in XML.
		assertEquals("bad <input>", root.getAttribute("shortMsg"));
		assertNull(r.getHeaderString("requestId"));

		// json with TEXT_HTML renders each field as a table row; 201 is not 200, so succeeded is
		// false.
		r = RestResponseBuilder.status(Status.CREATED).message("made").json(MediaType.TEXT_HTML_TYPE);
		String html = (String) r.getEntity();
		assertTrue(html.contains("<tr><td>succeeded</td><td>false</td></tr>"), html);
		assertTrue(html.contains("<tr><td>shortMsg</td><td>made</td></tr>"), html);

		// an entity is sent as is, and a caller's content type replaces the builder's
		r = RestResponseBuilder.ok().headers(new String[][] { { "Content-Type", "application/pdf" } }).body("raw").build();
		assertEquals("raw", r.getEntity());
		assertEquals("application/pdf", r.getHeaderString("Content-Type"));
	}

	@Test
	void readyMadeRefusals() throws Exception {
		// The Content-Length value 999 is quoted in the message, and with a true first argument
		// the body is JSON.
		Response r = RestResponseBuilder.payloadTooLarge(true, null, ApplicationArea.CONVERT_FILE, TestHeaders.of("content-length", "999"));
		assertEquals(413, r.getStatus());
		assertTrue(new JSONObject((String) r.getEntity()).getString("shortMsg").contains("999"));

		r = RestResponseBuilder.insecure(false, "key", ApplicationArea.RENDER);
		assertEquals(403, r.getStatus());
		// With a false first argument the refusal body is XML.
		assertEquals("false", xml((String) r.getEntity()).getAttribute("succeeded"));
	}

	@Test
	void base64ResultIsSplicedIn(@TempDir final File dir) throws Exception {
		final File data = new File(dir, "doc.pdf");
		Files.writeString(data.toPath(), "%PDF-hello");
		final File out = new File(dir, "out.json");
		// pages and size come back as strings next to the Base64 of the file, here 3 and 10.
		RestResponseBuilder.ok().requestId("r2").pages(3).size(10).writeBase64Result(MediaType.APPLICATION_JSON_TYPE, out, data);
		final JSONObject json = new JSONObject(Files.readString(out.toPath()));
		assertEquals("%PDF-hello", new String(Base64.getDecoder().decode(json.getString("resultFile"))));
		assertEquals("3", json.getString("pages"));
		assertEquals("10", json.getString("size"));
		assertTrue(json.getBoolean("succeeded"));

		final File outXml = new File(dir, "out.xml");
		RestResponseBuilder.ok().pages(1).writeBase64Result(MediaType.APPLICATION_XML_TYPE, outXml, data);
		// In XML, pages is an attribute of the root while resultFile is a child element holding
		// the Base64 text.
		final Element root = xml(Files.readString(outXml.toPath()));
		assertEquals("1", root.getAttribute("pages"));
		assertEquals("%PDF-hello", new String(Base64.getDecoder().decode(
				root.getElementsByTagName("resultFile").item(0).getTextContent())));
	}

	@Test
	void onlyFailedResponsesAreRecorded() {
		// An environment with id 77 belonging to account 7, built directly rather than looked up.
		final AccountEnvironment env = new AccountEnvironment(new JSONObject().put("id", 77), 7L);
		// A 200 response is not recorded.
		RestResponseBuilder.ok().message("fine").forEnvironment(env, ApplicationArea.RENDER, "u0");
		assertTrue(AccountEnvironmentErrorRecorder.getRecent(env).isEmpty());

		RestResponseBuilder.status(Status.BAD_REQUEST).message("nope").requestId("q1").forEnvironment(env, ApplicationArea.CONVERT_FILE, "u1");
		RestResponseBuilder.status(Status.INTERNAL_SERVER_ERROR).message("broke").forEnvironment(env, ApplicationArea.RENDER, "u2");
		final List<AccountEnvironmentError> errors = AccountEnvironmentErrorRecorder.getRecent(env);
		assertEquals(2, errors.size());
		// Errors come back oldest first, carrying message, request id and area; 400 counts as a
		// client error and 500 does not.
		assertEquals("nope", errors.get(0).getErrorMessageShort());
		assertEquals("q1", errors.get(0).getCustomerRequestId());
		assertEquals(ApplicationArea.CONVERT_FILE, errors.get(0).getArea());
		assertTrue(errors.get(0).isClientError());
		assertFalse(errors.get(1).isClientError());

		// locally an access key names no environment, so nothing is recorded
		RestResponseBuilder.status(Status.BAD_REQUEST).message("local").errorBody("any", ApplicationArea.RENDER, null);
		// The dummy environment's recent errors stay empty after the local call.
		assertTrue(AccountEnvironmentErrorRecorder.getRecent(AccountEnvironment.DUMMY_ACCOUNT_ENV).isEmpty());
	}
}
