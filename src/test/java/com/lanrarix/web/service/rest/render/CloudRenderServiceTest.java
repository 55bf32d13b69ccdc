package com.lanrarix.web.service.rest.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanrarix.web.service.init.ServiceLauncher;

import jakarta.mail.internet.MimeMessage;

/**
 * The render endpoint of the cloud deployment: account checks, page usage, the queued
 * multi-template render and data capture.
 */
class CloudRenderServiceTest {

	@RegisterExtension
	static final GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort())
			.withPerMethodLifecycle(false);
	@TempDir
	static File dir;
	static Server server;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		final File accounts = new File(dir, "accounts.json");
		Files.writeString(accounts.toPath(), ("{'accounts': ["
				+ "{'id': 1, 'name': 'Acme', 'environments': [{'id': 11, 'name': 'production', 'pageQuotaEnforced': true, 'pageQuota': 2,"
				+ " 'infrastructureStoragePermitted': true, 'accessKeys': [{'key': 'k-acme'}]}]},"
				+ "{'id': 2, 'expiryDate': '" + LocalDate.now().minusDays(1) + "', 'environments': [{'id': 21, 'accessKeys': [{'key': 'k-expired'}]}]},"
				+ "{'id': 3, 'emailFromAddress': 'docs@acme.example', 'environments': [{'id': 31, 'accessKeys': [{'key': 'k-mail'}], 'mailGateways': [{'name': 'own',"
				+ " 'default': true, 'transportPoolEnabled': true, 'host': '127.0.0.1', 'port': " + greenMail.getSmtp().getPort() + "}]}]}"
				+ "]}").replace('\'', '"'));
		for (final String environment : new String[] { "11", "31" }) {
			final Path template = dir.toPath().resolve("s3/templates/" + environment + "/samples/WelcomeTemplate.docx");
			Files.createDirectories(template.getParent());
			Files.copy(Path.of("templates/samples/WelcomeTemplate.docx"), template, StandardCopyOption.REPLACE_EXISTING);
		}
		System.setProperty("service.cloud", "true");
		System.setProperty("services.rest.allowNonSecure", "true");
		System.setProperty("service.accounts.file", accounts.getPath());
		System.setProperty("s3.root", new File(dir, "s3").getPath());
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
		System.setProperty("render.dataCapture.notifyAdminEmail", "ops@example.test");
		server = ServiceLauncher.start(0);
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/render";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	void queuedRenderIsCapturedAndCountedAgainstThePageQuota() throws Exception {
		final String sample = RenderServiceTest.SAMPLE;
		HttpResponse<byte[]> response = RenderServiceTest.json(url,
				RenderServiceTest.request("k-acme", sample + ";" + sample, "both.pdf").put("requestId", "dm_capture_data-7"));

		assertEquals(200, response.statusCode());
		assertTrue(RenderServiceTest.text(response.body()).startsWith("2 pages: "));
		final File[] captures = new File(dir, "s3/capture").listFiles();
		assertEquals(1, captures.length);
		assertTrue(captures[0].getName().startsWith("render.11.") && captures[0].getName().endsWith(".json"));
		assertTrue(Files.readString(captures[0].toPath()).contains("\"requestId\":\"dm_capture_data-7\""));
		assertTrue(greenMail.waitForIncomingEmail(10000, 1));
		final MimeMessage notice = greenMail.getReceivedMessages()[0];
		assertEquals("ops@example.test", notice.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(notice).contains("User 11 (Acme:production) created a data capture"));

		// the two pages rendered use up the environment's quota
		response = RenderServiceTest.json(url, RenderServiceTest.request("k-acme", sample, "one.pdf"));
		assertEquals(400, response.statusCode());
		assertEquals("Environment has exceeded its hard-limit quota.", RenderServiceTest.message(response));
	}

	@Test
	void mailsThroughTheEnvironmentGatewayFromTheAccountAddressWhenTheGatewayHasNone() throws Exception {
		final HttpResponse<byte[]> response = RenderServiceTest.json(url,
				RenderServiceTest.request("k-mail", RenderServiceTest.SAMPLE, "one.pdf").put("storeTo", "mailto:someone@client.example"));

		assertEquals(200, response.statusCode());
		final MimeMessage[] mails = greenMail.getReceivedMessagesForDomain("client.example");
		assertEquals(1, mails.length);
		assertEquals("docs@acme.example", mails[0].getFrom()[0].toString());
		// the other test counts the mails it receives
		greenMail.purgeEmailFromAllMailboxes();
	}

	@Test
	void refusesAnExpiredAccount() throws Exception {
		final HttpResponse<byte[]> response = RenderServiceTest.json(url,
				RenderServiceTest.request("k-expired", RenderServiceTest.SAMPLE, "one.pdf"));

		assertEquals(400, response.statusCode());
		assertEquals("Your account has expired.", RenderServiceTest.message(response));
	}
}
