package com.lanrarix.web.service.rest.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.text.PDFTextStripper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanrarix.web.service.init.ServiceLauncher;

import jakarta.mail.internet.MimeMessage;

/**
 * The render endpoint of the local deployment, over HTTP against the started server, with the
 * shipped sample template.
 */
class RenderServiceTest {

	static final String KEY = "k-render-test";
	static final String SAMPLE = "/samples/WelcomeTemplate.docx";

	@RegisterExtension
	static final GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort())
			.withPerMethodLifecycle(false);
	static Server server;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("service.accessKey", KEY);
		System.setProperty("services.rest.payload.maxBytes", "100000");
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
		server = ServiceLauncher.start(0);
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/render";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/** A JSON request for the sample template: the key, template, output name and data. */
	static JSONObject request(final String key, final String templateName, final String outputName) {
		return new JSONObject().put("accessKey", key).put("templateName", templateName).put("outputName", outputName)
				.put("data", new JSONObject().put("title", "Greetings").put("name", "Ada Lovelace").put("message", "Welcome aboard."));
	}

	static HttpResponse<byte[]> post(final String url, final String contentType, final String body) throws IOException, InterruptedException {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", contentType)
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	static HttpResponse<byte[]> json(final String url, final JSONObject request) throws IOException, InterruptedException {
		return post(url, "application/json", request.toString());
	}

	static String message(final HttpResponse<byte[]> response) {
		return new JSONObject(new String(response.body(), StandardCharsets.UTF_8)).getString("shortMsg");
	}

	static String header(final HttpResponse<byte[]> response, final String name) {
		return response.headers().firstValue(name).orElse(null);
	}

	static String text(final byte[] pdf) throws IOException {
		try (PDDocument document = PDDocument.load(pdf)) {
			return document.getNumberOfPages() + " pages: " + new PDFTextStripper().getText(document);
		}
	}

	@Test
	void rendersEachRequestFormIntoAPdfOfTheData() throws Exception {
		HttpResponse<byte[]> response = json(url, request(KEY, SAMPLE, "welcome.pdf"));
		assertEquals(200, response.statusCode());
		assertEquals("application/pdf", header(response, "Content-Type"));
		assertEquals("1", header(response, "X-Lanrarix-PagesRendered"));
		assertTrue(header(response, "Content-Disposition").contains("filename=\"welcome.pdf\""));
		String text = text(response.body());
		assertTrue(text.contains("Greetings") && text.contains("Dear Ada Lovelace,") && text.contains("Welcome aboard."), text);

		response = post(url, "application/xml", "<render accessKey=\"" + KEY + "\" templateName=\"" + SAMPLE + "\" outputName=\"w.pdf\">"
				+ "<data><title>From XML</title><name>Grace</name><message>Hello.</message></data></render>");
		assertTrue(text(response.body()).contains("Dear Grace,"));

		// a form field that is no render parameter is data when strictParams is false
		final List<String> form = new ArrayList<>();
		for (final String[] field : new String[][] { { "accessKey", KEY }, { "templateName", SAMPLE }, { "outputName", "w.pdf" },
				{ "strictParams", "false" }, { "title", "From a form" }, { "name", "Alan" }, { "message", "Fields as data." } }) {
			form.add(field[0] + "=" + URLEncoder.encode(field[1], StandardCharsets.UTF_8));
		}
		response = post(url, "application/x-www-form-urlencoded", String.join("&", form));
		assertTrue(text(response.body()).contains("Dear Alan,"));

		final StringBuilder multipart = new StringBuilder();
		for (final String[] field : new String[][] { { "accessKey", KEY }, { "templateName", SAMPLE }, { "outputName", "w.pdf" },
				{ "data", "{\"title\":\"Multipart\",\"name\":\"Edsger\",\"message\":\"Parts.\"}" } }) {
			multipart.append("--b1\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n");
		}
		response = post(url, "multipart/form-data; boundary=b1", multipart + "--b1--\r\n");
		assertTrue(text(response.body()).contains("Dear Edsger,"));
	}

	@Test
	void streamResultInResponseGivesTheDocumentBase64InTheJson() throws Exception {
		final HttpResponse<byte[]> response = json(url, request(KEY, SAMPLE, "welcome.pdf").put("streamResultInResponse", "true"));

		assertEquals(200, response.statusCode());
		assertEquals("application/json", header(response, "Content-Type"));
		final JSONObject body = new JSONObject(new String(response.body(), StandardCharsets.UTF_8));
		assertTrue(text(Base64.getDecoder().decode(body.getString("resultFile"))).contains("Dear Ada Lovelace,"));
	}

	@Test
	void mailsTheDocumentAndAnswersWithAStatus() throws Exception {
		final HttpResponse<byte[]> response = json(url, request(KEY, SAMPLE, "welcome.pdf").put("storeTo", "mailto:jo@example.test")
				.put("mailSubject", "Your letter"));

		assertEquals(200, response.statusCode());
		assertTrue(new String(response.body(), StandardCharsets.UTF_8).contains("\"succeeded\":true"));
		assertTrue(greenMail.waitForIncomingEmail(10000, 1));
		final MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("Your letter", mail.getSubject());
		assertEquals("jo@example.test", mail.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getWholeMessage(mail).contains("welcome.pdf"));
	}

	@Test
	void severalTemplatesGiveOneCombinedPdfOrAZip() throws Exception {
		HttpResponse<byte[]> response = json(url, request(KEY, SAMPLE + ";" + SAMPLE, "both.pdf"));
		assertEquals(200, response.statusCode());
		final String text = text(response.body());
		assertTrue(text.startsWith("2 pages: ") && text.indexOf("Dear Ada") != text.lastIndexOf("Dear Ada"), text);

		response = json(url, request(KEY, SAMPLE + ";" + SAMPLE, "both.docx"));
		assertEquals("true", header(response, "X-Lanrarix-Zip-Created"));
		final List<String> names = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.body()))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				names.add(entry.getName());
			}
		}
		assertEquals(List.of("both-1.docx", "both-2.docx"), names);
	}

	@Test
	void attachesAnEInvoiceToAPdfA3() throws Exception {
		final byte[] invoice = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rsm:CrossIndustryInvoice "
				+ "xmlns:rsm=\"urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100\"><rsm:ID>INV-7</rsm:ID></rsm:CrossIndustryInvoice>")
				.getBytes(StandardCharsets.UTF_8);
		final HttpResponse<byte[]> response = json(url, request(KEY, SAMPLE, "invoice.pdf").put("pdfVersion", "A-3b")
				.put("pdfEInvoiceSpec", "ZUGFeRDv2").put("pdfEInvoiceAttachment", Base64.getEncoder().encodeToString(invoice)));

		assertEquals(200, response.statusCode());
		try (PDDocument pdf = PDDocument.load(response.body())) {
			final PDComplexFileSpecification file = pdf.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().get("factur-x.xml");
			assertArrayEquals(invoice, file.getEmbeddedFile().toByteArray());
			final String xmp = new String(pdf.getDocumentCatalog().getMetadata().toByteArray(), StandardCharsets.UTF_8);
			assertTrue(xmp.contains("<pdfaid:part>3</pdfaid:part>"), xmp);
		}
	}

	@Test
	void refusals() throws Exception {
		HttpResponse<byte[]> response = json(url, request(KEY, SAMPLE, "w.pdf").put("bogus", "1"));
		assertEquals(400, response.statusCode());
		assertTrue(message(response).startsWith("Unknown render parameter: bogus. Valid params:[accessKey, templateName"));

		response = post(url, "application/json", "{\"templateName\":");
		assertEquals(400, response.statusCode());
		assertTrue(message(response).startsWith("JSON data truncated"));

		response = post(url, "application/xml", "<render templateName=\"x\"><data></render>");
		assertEquals(400, response.statusCode());
		assertEquals("application/xml", header(response, "Content-Type"));
		assertTrue(new String(response.body(), StandardCharsets.UTF_8).contains("shortMsg=\"XML data format is invalid"));

		assertEquals("You must specify templateName", message(json(url, request(KEY, null, "w.pdf"))));
		assertEquals("Template not found [/samples/None.docx]", message(json(url, request(KEY, "/samples/None.docx", "w.pdf"))));
		assertEquals("Invalid accessKey", message(json(url, request("k-wrong", SAMPLE, "w.pdf"))));

		response = json(url, request(KEY, SAMPLE, "w.pdf").put("tags", "x".repeat(100001)));
		assertEquals(413, response.statusCode());

		// with no free place in the queue a multi-template render is refused before any template is rendered
		System.setProperty(QueueDefenceManager.PROP_QUEUE_SIZE, "0");
		try {
			response = json(url, request(KEY, SAMPLE + ";" + SAMPLE, "both.pdf"));
		} finally {
			System.clearProperty(QueueDefenceManager.PROP_QUEUE_SIZE);
		}
		assertEquals(400, response.statusCode());
		assertEquals("true", header(response, "X-Lanrarix-Queue-Rejected"));
		assertEquals("The render queue is full. Please try again later.", message(response));
	}
}
