/*
 * Tests MailGateway against an in-process GreenMail SMTP server on a free loopback port. A static
 * block installs a random AES key under "mail.custom.password.key" and sets retry properties
 * before any gateway exists. encrypt produces passwords in the IV-plus-ciphertext Base64 form the
 * gateway must decrypt to log in. settings builds the gateway's JSON configuration, and collect
 * flattens received messages so their bodies and attachments can be compared byte for byte. The
 * tests cover pooled and unpooled sending, authentication, refusal outside initialise/shutdown and
 * retry timing against a closed port.
 */
package com.lanrarix.web.service.common.destination;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanrarix.web.service.common.attachment.AttachmentFile;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

class MailGatewayTest {

	/**
	 * The components are named getX so that the record accessors themselves implement the
	 * interface's getter methods.
	 */
	record Content(String getSubject, String getHtmlBody, String getTextBody, List<MailAttachment> getAttachments) implements MailContent {
	}

	record Attachment(String getDisposition, File getFile, String getContentType, String getFileName, String getContentId)
			implements MailAttachment {
	}

	/**
	 * 16 bytes, giving an AES-128 key.
	 */
	private static final byte[] KEY = new byte[16];

	static {
		// The static block precedes the extension field, so the properties are set before
		// GreenMail starts or any gateway reads them.
		new SecureRandom().nextBytes(KEY);
		System.setProperty("mail.custom.password.key", Base64.getEncoder().encodeToString(KEY));
		System.setProperty("mail.retry.count", "1");
		System.setProperty("mail.retry.delayMS", "50");
	}

	/**
	 * Port 0 with dynamicPort picks a free port; the tests read it back through
	 * getSmtp().getPort().
	 */
	@RegisterExtension
	static final GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());

	@TempDir
	Path dir;

	/**
	 * Authentication is switched on only when a user is given, so null user and password give an
	 * unauthenticated gateway.
	 */
	private static MailSystemGatewayProperties settings(final int port, final String user, final String password) {
		return new MailSystemGatewayProperties(new JSONObject().put("name", "test").put("host", "127.0.0.1")
				.put("port", String.valueOf(port)).put("defaultFromAddr", "Render Service <render@example.test>")
				.put("timeout", "5000").put("auth", user != null).put("username", user).put("password", password));
	}

	/**
	 * Returns a random 16-byte IV followed by the CBC ciphertext under KEY, Base64 encoded. A
	 * fresh IV means one password encrypts differently each call; a 5-byte password pads to 16
	 * bytes, giving 32 bytes and 44 Base64 characters.
	 */
	private static String encrypt(final String password) throws Exception {
		final byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
		final byte[] enc = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
		// copyOf keeps the IV in the first 16 bytes and zero-fills the rest, which arraycopy then
		// overwrites with the ciphertext.
		final byte[] all = Arrays.copyOf(iv, iv.length + enc.length);
		System.arraycopy(enc, 0, all, iv.length, enc.length);
		return Base64.getEncoder().encodeToString(all);
	}

	/** The leaf parts of a message: body parts by content type, attachments by file name. */
	private static void collect(final Part part, final Map<String, byte[]> into) throws Exception {
		// Recurses through nested multiparts, such as alternative bodies inside a mixed message,
		// down to the leaf parts.
		if (part.getContent() instanceof Multipart multipart) {
			for (int i = 0; i < multipart.getCount(); i++) {
				collect(multipart.getBodyPart(i), into);
			}
		} else {
			try (InputStream in = part.getInputStream()) {
				// Leaves are keyed by file name when there is one, else by content type with
				// parameters such as charset removed. Two bodies of the same type would therefore
				// overwrite each other.
				into.put(part.getFileName() != null ? part.getFileName() : part.getContentType().split(";")[0], in.readAllBytes());
			}
		}
	}

	@Test
	void pooledCustomGatewayDeliversBodiesRecipientsAndAttachments() throws Exception {
		final MailGateway gateway = new MailGateway(settings(greenMail.getSmtp().getPort(), null, null), 2, 1000, true);
		gateway.initialise();
		// Random binary bytes only compare equal if the attachment is transfer-encoded losslessly.
		final byte[] binary = new byte[70000];
		new SecureRandom().nextBytes(binary);
		final File pdf = Files.write(dir.resolve("r1.tmp"), binary).toFile();
		// The umlauts and CRLF check that a text attachment is neither re-encoded nor line-ending
		// normalised.
		final File txt = Files.writeString(dir.resolve("r2.tmp"), "Grüße\r\n").toFile();
		// Accented Latin, a symbol and CJK characters force the subject through MIME encoded
		// words.
		final String subject = "Rechnung für Jürgen ✓ 請求書";

		new MailSenderAdapter(gateway).sendAttachments(
				new AttachmentFile[] { new AttachmentFile(pdf, "report.pdf"), new AttachmentFile(txt, "notes.txt") },
				new String[] { "to@example.test" }, subject, "Plain ✓ body", "<p>HTML ✓ body</p>",
				"Sender Name <sender@example.test>", null, new String[] { "cc@example.test" },
				new String[] { "bcc@example.test" });
		// GreenMail keeps one copy per recipient mailbox, so the to, cc and bcc recipients give
		// three messages.
		assertTrue(greenMail.waitForIncomingEmail(5000, 3));
		final MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(3, received.length);
		final MimeMessage m = received[0];
		assertEquals(subject, m.getSubject());
		// The "Name <address>" sender string is parsed down to its address.
		assertEquals("sender@example.test", ((InternetAddress) m.getFrom()[0]).getAddress());
		assertEquals("to@example.test", ((InternetAddress) m.getRecipients(RecipientType.TO)[0]).getAddress());
		assertEquals("cc@example.test", ((InternetAddress) m.getRecipients(RecipientType.CC)[0]).getAddress());
		// The bcc recipient received a copy (one of the three) but no Bcc header is visible in the
		// message.
		assertNull(m.getHeader("Bcc"));
		final Map<String, byte[]> parts = new HashMap<>();
		collect(m, parts);
		assertEquals("Plain ✓ body", new String(parts.get("text/plain"), StandardCharsets.UTF_8));
		assertEquals("<p>HTML ✓ body</p>", new String(parts.get("text/html"), StandardCharsets.UTF_8));
		// The attachment arrives under the name given in AttachmentFile, not the temp file's name.
		assertArrayEquals(binary, parts.get("report.pdf"));
		assertEquals("Grüße\r\n", new String(parts.get("notes.txt"), StandardCharsets.UTF_8));

		// HTML only, from the gateway's default address, over the same pooled connection
		greenMail.purgeEmailFromAllMailboxes();
		gateway.sendTextFull(new String[] { "to@example.test" }, "second", null, "<b>only</b>", null, null, null, null);
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		final MimeMessage second = greenMail.getReceivedMessages()[0];
		// With a null sender the gateway's defaultFromAddr is used, display name included.
		assertEquals("Render Service <render@example.test>", second.getFrom()[0].toString());
		parts.clear();
		collect(second, parts);
		assertEquals("<b>only</b>", new String(parts.get("text/html"), StandardCharsets.UTF_8));
		// A null plain body produces no text/plain part at all.
		assertFalse(parts.containsKey("text/plain"));

		// an inline part keeps its declared content type
		greenMail.purgeEmailFromAllMailboxes();
		gateway.sendContent(new String[] { "to@example.test" }, new Content("inline", "<img src=\"cid:logo\">", null,
				List.of(new Attachment("inline", txt, "image/png", "logo", "<logo>"))), null, null, null);
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		// The raw message is searched, because collect would key this part by its file name rather
		// than its type.
		assertTrue(GreenMailUtil.getWholeMessage(greenMail.getReceivedMessages()[0]).contains("Content-Type: image/png"));
		gateway.shutdown();
	}

	@Test
	void authenticatesWithTheDecryptedPassword() throws Exception {
		// Registers the login the server will accept for this test.
		greenMail.setUser("mailer@example.test", "mailer", "s3cret");
		final int port = greenMail.getSmtp().getPort();

		// The password is passed encrypted, so the login only succeeds if the gateway decrypts it
		// with KEY.
		final MailGateway gateway = new MailGateway(settings(port, "mailer", encrypt("s3cret")), 1, 1000, true);
		gateway.initialise();
		gateway.sendText(new String[] { "to@example.test" }, "auth", "logged in", null, null);
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		gateway.shutdown();

		// a pooled gateway logs in when it starts, so a wrong password stops initialise
		final MailGateway wrong = new MailGateway(settings(port, "mailer", encrypt("wrong")), 1, 1000, true);
		assertThrows(AuthenticationFailedException.class, wrong::initialise);
		assertFalse(wrong.isInitialised());
		// without a pool the login happens at the send, after the retries
		final MailGateway unpooled = new MailGateway(settings(port, "mailer", encrypt("wrong")), 1, 1000, false);
		unpooled.initialise();
		assertThrows(AuthenticationFailedException.class,
				() -> unpooled.sendText(new String[] { "to@example.test" }, "auth", "refused", null, null));
		// Only the first, authenticated message reached the server.
		assertEquals(1, greenMail.getReceivedMessages().length);
	}

	@Test
	void refusesToSendOutsideItsLifeAndGivesUpAfterRetries() throws Exception {
		final String[] to = { "to@example.test" };
		// No retries, no delay, and a null pooling flag, which lets initialise succeed without
		// connecting.
		final MailGateway gateway = new MailGateway(settings(greenMail.getSmtp().getPort(), null, null), 0, 0L, null);
		assertThrows(MessagingException.class, () -> gateway.sendText(to, "early", "text", null, null));
		gateway.initialise();
		gateway.sendText(to, "live", "text", null, null);
		gateway.shutdown();
		assertThrows(MessagingException.class, () -> gateway.sendText(to, "late", "text", null, null));
		// Only the send made between initialise and shutdown was delivered.
		assertEquals(1, greenMail.getReceivedMessages().length);

		final int downPort;
		// Binding and immediately closing a socket leaves a loopback port with nothing listening,
		// so connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			downPort = socket.getLocalPort();
		}
		final MailGateway down = new MailGateway(settings(downPort, null, null), 2, 300L, null);
		down.initialise();
		final long begin = System.currentTimeMillis();
		assertThrows(MessagingException.class, () -> down.sendText(to, "down", "text", null, null));
		// With two retries 300 ms apart the failure cannot come sooner than 2 × 300 = 600 ms.
		assertTrue(System.currentTimeMillis() - begin >= 600, "two retries, 300ms apart");
		down.shutdown();
		// a pooled gateway connects when it starts
		final MailGateway pooled = new MailGateway(settings(downPort, null, null), 1, 1000, true);
		assertThrows(MessagingException.class, pooled::initialise);
		assertFalse(pooled.isInitialised());
	}
}
