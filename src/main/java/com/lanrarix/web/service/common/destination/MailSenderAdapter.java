package com.lanrarix.web.service.common.destination;

import java.io.IOException;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.web.service.common.attachment.AttachmentFile;

import jakarta.mail.MessagingException;

/**
 * A mail sender over one mail gateway, such as an account's custom gateway.
 */
public class MailSenderAdapter implements MailSender {

	private final MailGateway gateway;

	/**
	 * The adapter keeps no state of its own. Every send goes to this one gateway, with the
	 * arguments unchanged and in the same order.
	 */
	public MailSenderAdapter(final MailGateway gateway) {
		this.gateway = gateway;
	}

	/** Initialises the gateway first if it is not yet initialised. */
	@Override
	public void sendAttachments(final AttachmentFile[] attachments, final String[] toEmails, final String subject,
			final String body, final String htmlBody, final String fromEmail, final AccountEnvironment accountEnv,
			final String[] ccs, final String[] bccs) throws MessagingException, IOException {
		// The gateway is initialised again on every call, before the message is handed to it.
		gateway.initialise();
		gateway.sendAttachments(attachments, toEmails, subject, body, htmlBody, fromEmail, accountEnv, ccs, bccs);
	}
}
