/*
 * Checks that MailHelper.notifyAdmin mails the address held in the named system property, and the
 * given fallback address when that property is unset, using an in-process GreenMail SMTP server.
 * The mail settings are written as system properties once, before the test runs. The test then
 * checks the recipient, subject, sender and body of the received messages, and stops the server to
 * show that a send with no server does not throw.
 */
package com.lanrarix.web.service.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

class MailHelperTest {

	/**
	 * One server serves the whole class, since the per-method lifecycle is off; port 0 with
	 * dynamicPort lets it take a free local port.
	 */
	@RegisterExtension
	static final GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort())
			.withPerMethodLifecycle(false);

	@BeforeAll
	static void settings() {
		System.setProperty("mail.smtp.host", "127.0.0.1");
		// The port is read from the running server, so it is only known here.
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
		System.setProperty("mail.smtp.from", "notices@example.test");
		System.setProperty("mail.retry.delayMS", "10");
		System.setProperty("test.notify.adminEmail", "ops@example.test");
	}

	@Test
	void notifiesTheConfiguredAdminThroughTheSystemGateway() throws Exception {
		MailHelper.notifyAdmin("test.notify.adminEmail", "fallback@example.test", "Virus found", "Env 7 sent a virus.", null);
		// This property is never set, so the fallback address must be used.
		MailHelper.notifyAdmin("test.notify.unset", "fallback@example.test", "Data capture", "Stored.", null);
		// Waits up to 5000 ms for both messages.
		assertTrue(greenMail.waitForIncomingEmail(5000, 2));
		final MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals("ops@example.test", received[0].getAllRecipients()[0].toString());
		assertEquals("Virus found", received[0].getSubject());
		assertEquals("notices@example.test", received[0].getFrom()[0].toString());
		assertTrue(GreenMailUtil.getBody(received[0]).contains("Env 7 sent a virus."));
		assertEquals("fallback@example.test", received[1].getAllRecipients()[0].toString());

		// a notice that cannot be sent is not the caller's failure
		greenMail.stop();
		// The test passes only if this call returns normally.
		MailHelper.notifyAdmin("test.notify.adminEmail", "fallback@example.test", "Lost", "No server.", null);
	}
}
