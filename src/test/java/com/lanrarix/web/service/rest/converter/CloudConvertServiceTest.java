package com.lanrarix.web.service.rest.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.LocalDate;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.usage.UsageCounters;
import com.lanrarix.service.usage.UsageKey;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.init.ServiceLauncher;

/**
 * The convert endpoint of the cloud deployment: account checks and usage.
 */
class CloudConvertServiceTest {

	@TempDir
	static File dir;
	static Server server;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		final File accounts = new File(dir, "accounts.json");
		Files.writeString(accounts.toPath(), ("{'accounts': ["
				+ "{'id': 1, 'expiryDate': '" + LocalDate.now() + "', 'environments': ["
				+ " {'id': 11, 'accessKeys': [{'key': 'k-ok'}]},"
				+ " {'id': 12, 'disabled': true, 'accessKeys': [{'key': 'k-envoff'}]}]},"
				+ "{'id': 2, 'expiryDate': '" + LocalDate.now().minusDays(1) + "', 'environments': [{'id': 21, 'accessKeys': [{'key': 'k-expired'}]}]}"
				+ "]}").replace('\'', '"'));
		System.setProperty("service.cloud", "true");
		System.setProperty("services.rest.allowNonSecure", "true");
		System.setProperty("service.accounts.file", accounts.getPath());
		server = ServiceLauncher.start(0);
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/convert";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	void countsUsageOfAnAcceptedConversion() throws Exception {
		final HttpResponse<byte[]> response = ConvertServiceTest.post(url, "a.docx", ConvertServiceTest.docx("x"), "outputName", "x.pdf", "accessKey", "k-ok");

		assertEquals(200, response.statusCode());
		final AccountEnvironment environment = WebServerContext.getAccountEnvironment("k-ok").getAccountEnvironment();
		assertEquals(1, UsageCounters.get(environment, UsageKey.ENVIRONMENT_PAGES_USED));
	}

	@Test
	void refusesExpiredAccountAndDisabledEnvironment() throws Exception {
		HttpResponse<byte[]> response = ConvertServiceTest.post(url, "a.docx", ConvertServiceTest.docx("x"), "outputName", "x.pdf", "accessKey", "k-expired");
		assertEquals(400, response.statusCode());
		assertEquals("Your account has expired.", ConvertServiceTest.message(response));

		response = ConvertServiceTest.post(url, "a.docx", ConvertServiceTest.docx("x"), "outputName", "x.pdf", "accessKey", "k-envoff");
		assertEquals(400, response.statusCode());
		assertEquals("Environment is disabled.", ConvertServiceTest.message(response));
	}
}
