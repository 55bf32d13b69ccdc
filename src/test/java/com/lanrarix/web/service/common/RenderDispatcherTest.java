/*
 * Renders the shipped welcome sample with the local dummy environment and checks the outcome, its
 * delivery to stream, mail and file destinations, validation refusals and the splitting of
 * multi-template requests. A GreenMail SMTP server on a free port receives the mails; setup points
 * the mail settings at it and sets the admin address for virus notices. Jobs are built from a JSON
 * request as the service builds them, with template data nested under "data". The mail server
 * lives for the whole class, so mails pile up across tests and each check finds its mail by
 * recipient.
 */
package com.lanrarix.web.service.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError.ApplicationArea;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.web.service.rest.render.TemplatePathParser;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import jakarta.ws.rs.core.Response;

/**
 * Renders of the shipped sample template in the local deployment, and their delivery.
 */
class RenderDispatcherTest {

	static final AccountEnvironment ENV = AccountEnvironment.DUMMY_ACCOUNT_ENV;
	static final String WELCOME = "/samples/WelcomeTemplate.docx";

	/**
	 * Port 0 with dynamicPort lets the server take any free port, which setup reads back into the
	 * SMTP port property.
	 */
	@RegisterExtension
	static final GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort())
			.withPerMethodLifecycle(false);

	@TempDir
	static File dir;

	@BeforeAll
	static void settings() {
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
		System.setProperty("mail.smtp.from", "render@example.test");
		System.setProperty("mail.retry.delayMS", "10");
		System.setProperty("data.einvoice.attachment.virusscan.notifyAdminEmail", "ops@example.test");
	}

	/** A job built as the render service builds it: the request keys, the data nested under "data". */
	static RenderJob job(final String template, final String outputName, final String extra, final JSONObject data) {
		// The extra JSON is the base, so templateName and outputName always replace any values of
		// those keys in it; null extra means no further keys.
		final JSONObject request = new JSONObject(extra == null ? "{}" : extra).put("templateName", template).put("outputName", outputName);
		// Null data leaves the request without a "data" key, as the validation and parsing checks
		// use it.
		if (data != null) {
			request.put("data", data);
		}
		final DataProviderBuilder builder = new DataProviderBuilder();
		builder.addJSONString(request.toString());
		return new RenderJob(builder.getDataProvider());
	}

	static JSONObject welcomeData() {
		return new JSONObject().put("title", "Hello Ada").put("name", "Ada Lovelace").put("message", "Your account is ready.");
	}

	static List<MimeMessage> mailTo(final String address) throws Exception {
		final List<MimeMessage> found = new ArrayList<>();
		// Only the first recipient of each message is compared, which suffices since every mail
		// here goes to one address.
		for (final MimeMessage message : greenMail.getReceivedMessages()) {
			if (message.getAllRecipients()[0].toString().equals(address)) {
				found.add(message);
			}
		}
		return found;
	}

	@Test
	void rendersAPdfAndDeliversItToEachDestination() throws Exception {
		final File copy = new File(dir, "copy.pdf");
		// Three destinations separated by ';': a stream back to the caller, a mail to bob and a
		// file copy in the temp folder.
		final RenderJob job = job(WELCOME, "welcome.pdf", new JSONObject().put("storeTo", "stream;mailto:bob@example.test;file:" + copy)
				.put("mailSubject", "Your letter").put("requestId", "r-1").toString(), welcomeData());

		// Dispatch and delivery are two calls: a successful dispatch yields a RenderResult whose
		// render result is handed to deliver; here it must be one page with no document errors on
		// the job.
		final RenderOutcome outcome = RenderDispatcher.dispatch(ENV, job, "u-1", null);
		assertFalse(outcome.isError(), outcome.getMessage());
		assertEquals(1, outcome.getPagesRendered());
		assertFalse(job.isDocumentErrorsDetected());

		final RenderOutcome delivered = RenderDeliverer.deliver(((RenderResult) outcome).getRenderResult(), job, ENV, null);
		assertFalse(delivered.isError(), delivered.getMessage());
		assertEquals("welcome.pdf", delivered.getOutputName());
		try (PDDocument pdf = PDDocument.load(delivered.getResultFile())) {
			final String text = new PDFTextStripper().getText(pdf);
			assertTrue(text.contains("Hello Ada") && text.contains("Dear Ada Lovelace,") && text.contains("Your account is ready."), text);
		}
		// The file copy and the streamed file have the same size, a cheap check that both hold the
		// same document.
		assertEquals(Files.size(delivered.getResultFile().toPath()), Files.size(copy.toPath()));

		// The mail is awaited for up to five seconds; its body part 1 carries the attached PDF
		// under the output name.
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		final MimeMessage mail = mailTo("bob@example.test").get(0);
		assertEquals("Your letter", mail.getSubject());
		assertEquals("welcome.pdf", ((Multipart) mail.getContent()).getBodyPart(1).getFileName());

		final File streamed = delivered.getResultFile();
		// Cleanup deletes the streamed file, so the File is kept beforehand to check that it is
		// gone afterwards.
		RenderOutcome.cleanup(delivered);
		assertFalse(streamed.exists());
	}

	@Test
	void severalFormatsAreZippedAndMailedSeparatelyOnRequest() throws Exception {
		// Two formats with an output name without extension: the stream gets welcome.zip holding
		// welcome.pdf and welcome.docx. The ",docx" suffix limits joe's mail to the docx, and
		// mailNoZipAttachments sends amy the files unzipped.
		final RenderJob job = job(WELCOME, "welcome", new JSONObject().put("outputFormat", "pdf;docx")
				.put("storeTo", "stream;mailto:amy@example.test;mailto:joe@example.test,docx").put("mailNoZipAttachments", "true").toString(),
				welcomeData());
		final RenderOutcome delivered = RenderDeliverer.deliver(((RenderResult) RenderDispatcher.dispatch(ENV, job, null, null)).getRenderResult(),
				job, ENV, null);
		assertFalse(delivered.isError(), delivered.getMessage());
		assertEquals("welcome.zip", delivered.getOutputName());
		try (ZipFile zip = new ZipFile(delivered.getResultFile())) {
			assertEquals(2, zip.size());
			assertTrue(zip.getEntry("welcome.pdf") != null && zip.getEntry("welcome.docx") != null);
		}
		assertTrue(greenMail.waitForIncomingEmail(5000, 2));
		// amy's mail holds one part besides the two files, so the count minus one gives 2, one
		// attachment per format.
		assertEquals(2, ((Multipart) mailTo("amy@example.test").get(0).getContent()).getCount() - 1);
		final Multipart joe = (Multipart) mailTo("joe@example.test").get(0).getContent();
		// joe's mail holds two parts, the second being the only attachment, welcome.docx.
		assertEquals(2, joe.getCount());
		assertEquals("welcome.docx", joe.getBodyPart(1).getFileName());
		RenderOutcome.cleanup(delivered);
	}

	@Test
	void renderFailures() {
		// a field without a value fails in production mode, and is left and counted in dev mode
		final JSONObject partial = welcomeData();
		partial.remove("message");
		final RenderOutcome failed = RenderDispatcher.dispatch(ENV, job(WELCOME, "w.docx", null, partial), null, null);
		assertTrue(failed.isError() && failed.isClientError());
		assertTrue(failed.getMessage().contains("message"), failed.getMessage());

		// The extra JSON uses single quotes, which the org.json parser accepts as string
		// delimiters.
		final RenderJob dev = job(WELCOME, "w.docx", "{'devMode': 'true'}", partial);
		final RenderOutcome counted = RenderDispatcher.dispatch(ENV, dev, null, null);
		assertFalse(counted.isError(), counted.getMessage());
		assertEquals(1, counted.getErrorCount());
		assertTrue(dev.isDocumentErrorsDetected());
		RenderOutcome.cleanup(counted);

		// a template that is not in the template folder, also by a path leading out of it
		for (final String missing : new String[] { "/samples/Nothing.docx", "/../../pom.xml" }) {
			final RenderOutcome notFound = RenderDispatcher.dispatch(ENV, job(missing, "w.pdf", null, welcomeData()), null, null);
			assertTrue(notFound.isClientError());
			assertInstanceOf(TemplateNotFoundException.class, notFound.getException());
		}
	}

	@Test
	void validationRefusals() throws Exception {
		final String xml = Base64.getEncoder().encodeToString("<Invoice/>".getBytes(StandardCharsets.UTF_8));
		final String eicar = Base64.getEncoder().encodeToString(("X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*")
				.getBytes(StandardCharsets.US_ASCII));
		// Each row holds the extra request keys, the expected error code and part of the message;
		// 1001 marks every input refusal, 2001 only the virus.
		final String[][] refused = {
				{ "{'outputFormat': 'pdf;xyz'}", "1001", "invalid format [xyz]" },
				{ "{'pdfVersion': 'A-9'}", "1001", "Unknown pdfVersion" },
				{ "{'pdfEInvoiceSpec': 'ZUGFeRDv2', 'pdfEInvoiceAttachment': '" + xml + "'}", "1001", "only valid for single output renders" },
				{ "{'pdfEInvoiceSpec': 'ZUGFeRDv2', 'pdfVersion': 'A-3b', 'pdfEInvoiceAttachment': '%%%'}", "1001", "Unable to decode" },
				{ "{'pdfEInvoiceSpec': 'ZUGFeRDv2', 'pdfVersion': 'A-3b', 'pdfEInvoiceAttachment': '" + eicar + "'}", "2001", "Virus detected" },
				{ "{'storeTo': 'stream;stream:docx'}", "1001", "At most one \"stream\"" },
				{ "{'storeTo': 'stream;ftp://host/x'}", "1001", "invalid destination [ftp://host/x]" },
				{ "{'storeTo': 'mailto:bob@example.test,xyz'}", "1001", "Unknown format [xyz]" },
				{ "{'storeTo': 's3:/out/w.pdf'}", "1001", "Valid destinations are stream, mailto, file." } };
		// A null error is compared as a null code, so a row that passes validation fails the
		// equality check with its keys as message instead of a NullPointerException.
		for (final String[] refusal : refused) {
			final RenderError error = job(WELCOME, "w.pdf", refusal[0], welcomeData()).validate(ENV);
			assertEquals(refusal[1], error == null ? null : error.getErrorCode(), refusal[0]);
			assertTrue(error.getMessage().contains(refusal[2]), error.getMessage());
		}
		// the virus detection is told to the admin
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		// Exactly one admin mail, for the single virus row, arrives at the address set in setup.
		assertEquals(1, mailTo("ops@example.test").size());

		// names: paths and several joined by ';' pass, other characters are refused part by part
		assertNull(job(WELCOME + ";/samples/Other.docx", "a.pdf;b.pdf", null, null).validate(ENV));
		// The message quotes only the offending part of the path, here the file name.
		assertTrue(job("/samples/We|come.docx", "w.pdf", null, null).validate(ENV).getMessage().contains("[We|come.docx]"));
		assertTrue(job(WELCOME, "w?.pdf", null, null).validate(ENV).getMessage().contains("\"outputName\" has an invalid value"));

		// the error's status response, recorded against the environment
		final Response response = job(WELCOME, "w.pdf", "{'requestId': 'r-9', 'outputFormat': 'xyz'}", null).validate(ENV)
				.toResponse(true, ENV, ApplicationArea.RENDER, "u-9", new String[][] { { "X-Test", "1" } });
		assertEquals(400, response.getStatus());
		assertEquals("r-9", response.getHeaderString("requestId"));
		assertEquals("1", response.getHeaderString("X-Test"));
		final JSONObject body = new JSONObject((String) response.getEntity());
		assertFalse(body.getBoolean("succeeded"));
		assertTrue(body.getString("shortMsg").contains("invalid format [xyz]"));
	}

	@Test
	void multiTemplateRequestsAreSplitInTemplateOrder() {
		final DataProviderBuilder builder = new DataProviderBuilder();
		// The space after ';' is trimmed by parseNames, so the second name is
		// "/samples/Second.docx".
		builder.addJSONString(new JSONObject().put("templateName", WELCOME + "; /samples/Second.docx").put("outputName", "both.pdf").toString());
		final TemplatePathParser.ParsedTemplates parsed = TemplatePathParser.parse(builder.getDataProvider(), ENV);
		// A single PDF output name in the local deployment: the jobs are combined into one PDF but
		// not queued as one cloud job.
		assertTrue(parsed.isMulti() && parsed.isCoordinated());
		assertFalse(parsed.isQueued());
		assertEquals(List.of(WELCOME, "/samples/Second.docx"), parsed.instructions.stream().map(RenderJob::getTemplateName).toList());
		// One output name for two templates is numbered before its extension: "both.pdf" gives
		// "both-1.pdf" and "both-2.pdf".
		assertEquals(List.of("both-1.pdf", "both-2.pdf"), parsed.instructions.stream().map(RenderJob::getOutputName).toList());

		// a zip of named outputs, one for each template, is not combined
		final TemplatePathParser.ParsedTemplates named = TemplatePathParser.parse(job(WELCOME + ";" + WELCOME, "a.pdf;b.pdf", null, null)
				.getInstructionData(), ENV);
		assertFalse(named.isCoordinated());
		assertEquals(List.of("a.pdf", "b.pdf"), named.instructions.stream().map(RenderJob::getOutputName).toList());
	}
}
