package com.lanrarix.web.service.common.destination;

import java.io.IOException;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.web.service.common.attachment.AttachmentFile;

import jakarta.mail.MessagingException;

/**
 * Sends the rendered files of a mail destination through a mail gateway.
 */
public interface MailSender {

	/**
	 * Send an email with the files attached
	 *
	 * @param attachments   the files to attach, in order
	 * @param toEmails      the recipients of the email
	 * @param subject       the subject of the mail
	 * @param body          the plain text version of the body, can be null
	 * @param htmlBody      the html version of the mail body, can be null
	 * @param fromEmail     the address to send under; null uses the gateway's default address
	 * @param accountEnv    the account environment (for the gateway's custom headers), can be null
	 * @param ccs           the CC recipients, can be null
	 * @param bccs          the BCC recipients, can be null
	 * @throws MessagingException   if the mail cannot be built or sent
	 * @throws IOException  if an attachment cannot be read
	 */
	void sendAttachments(AttachmentFile[] attachments, String[] toEmails, String subject, String body, String htmlBody,
			String fromEmail, AccountEnvironment accountEnv, String[] ccs, String[] bccs)
			throws MessagingException, IOException;
}
