/*
 * Runs renders with the service switched to its cloud deployment through system properties, using
 * a one-account file and a local folder as the S3 root. Setup writes the account file, looks up
 * the environment for access key "k-1" and uploads the sample template under that environment's
 * id. Each test then builds a JSON request, parses it through the template parser with fixed data,
 * and checks the refusal, or the render and delivery to S3 that follows.
 */
package com.lanrarix.web.service.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanrarix.aws.s3.S3Helper;
import com.lanrarix.document.DocumentRenderResult;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.web.service.rest.render.TemplatePathParser;
import com.lanrarix.web.service.rest.render.TemplatePathParser.ParsedTemplates;

/**
 * Renders in the cloud deployment: templates and deliveries in the S3 store, the environment's
 * mail gateways.
 */
class RenderCloudTest {

	static final String WELCOME = "/samples/WelcomeTemplate.docx";

	@TempDir
	static File dir;

	static AccountEnvironment env;

	@BeforeAll
	static void cloud() throws Exception {
		// Single quotes are swapped for double quotes before writing, so the JSON reads easily in
		// code; the only mail gateway, "old", is disabled.
		final File accounts = new File(dir, "accounts.json");
		Files.writeString(accounts.toPath(), ("{'accounts': [{'id': 1, 'name': 'Acme', 'emailFromAddress': 'docs@acme.example',"
				+ " 'environments': [{'id': 11, 'accessKeys': [{'key': 'k-1'}], 'mailGateways': ["
				+ "  {'name': 'old', 'disabled': true, 'host': '127.0.0.1', 'port': '25'}]}]}]}").replace('\'', '"'));
		System.setProperty("service.cloud", "true");
		System.setProperty("service.accounts.file", accounts.getPath());
		System.setProperty("s3.root", new File(dir, "s3").getPath());
		env = WebServerContext.getAccountEnvironment("k-1").getAccountEnvironment();
		// Uploaded under the key "11/samples/WelcomeTemplate.docx": the environment id followed by
		// the same path the requests name.
		S3Helper.uploadFile("templates", "11" + WELCOME, new File("templates" + WELCOME), false, true, null);
	}

	static ParsedTemplates parse(final JSONObject request) {
		final DataProviderBuilder builder = new DataProviderBuilder();
		// Each request gets the same title, name and message values nested under "data"; put
		// returns the request itself, so the data is added to the caller's object.
		builder.addJSONString(request.put("data", new JSONObject().put("title", "T").put("name", "N").put("message", "M")).toString());
		return TemplatePathParser.parse(builder.getDataProvider(), env);
	}

	@Test
	void refusals() {
		// A disabled gateway and an unknown one are both refused, the message ending in "is
		// disabled" and "not found" respectively.
		for (final String[] gateway : new String[][] { { "old", "is disabled" }, { "new", "not found" } }) {
			final RenderOutcome error = parse(new JSONObject().put("templateName", WELCOME).put("outputName", "w.docx")
					.put("storeTo", "mailto:bob@example.test").put("mailGatewayName", gateway[0])).outcome;
			assertTrue(error.isError() && error.getMessage().contains("Requested mail gateway \"" + gateway[0] + "\" " + gateway[1]),
					error.getMessage());
		}
		final RenderOutcome notFound = parse(new JSONObject().put("templateName", "/samples/Nothing.docx").put("outputName", "w.docx")).outcome;
		// With a single template the parser dispatches at once, so a missing template arrives as
		// the outcome's exception, not as a thrown one.
		assertInstanceOf(TemplateNotFoundException.class, notFound.getException());
		final RenderOutcome file = parse(new JSONObject().put("templateName", WELCOME).put("outputName", "w.docx").put("storeTo", "file:/tmp/w.docx")).outcome;
		// A file destination is refused in the cloud; its list of valid destinations has s3 where
		// the local deployment lists file.
		assertTrue(file.getMessage().contains("Valid destinations are stream, mailto, s3."), file.getMessage());
	}

	@Test
	void multiTemplateJobIsRenderedAsOneAndStoredInS3() throws Exception {
		final ParsedTemplates parsed = parse(new JSONObject().put("templateName", WELCOME + ";" + WELCOME).put("outputName", "letters.docx")
				.put("storeTo", "s3:/out/letters.zip"));
		// Two templates in the cloud are queued as one job, and with the .docx output name the
		// asserted result is that they are not combined into one PDF.
		assertTrue(parsed.isQueued());
		assertFalse(parsed.isCoordinated());

		// The whole-request job is dispatched rather than the split ones, and its result holds one
		// coordinated result per template.
		final RenderOutcome outcome = RenderDispatcher.dispatch(env, parsed.instruction, "u-1", null);
		assertFalse(outcome.isError(), outcome.getMessage());
		final DocumentRenderResult rendered = ((RenderResult) outcome).getRenderResult().getDocumentResult();
		assertTrue(rendered.isCoordinatedRender());
		assertEquals(2, rendered.getCoordinatedResults().size());

		final RenderOutcome delivered = RenderDeliverer.deliver(((RenderResult) outcome).getRenderResult(), parsed.instruction, env, null);
		assertFalse(delivered.isError(), delivered.getMessage());
		// Stored to S3 only, so no file comes back for streaming; the zip is read from the local
		// S3 root under documents/11, the environment id.
		assertNull(delivered.getResultFile());
		try (ZipFile zip = new ZipFile(new File(dir, "s3/documents/11/out/letters.zip"))) {
			// The single output name is numbered per template, as in the parser's split:
			// "letters.docx" gives "letters-1.docx" and "letters-2.docx".
			assertEquals(List.of("letters-1.docx", "letters-2.docx"), Collections.list(zip.entries()).stream().map(ZipEntry::getName).toList());
		}
	}
}
