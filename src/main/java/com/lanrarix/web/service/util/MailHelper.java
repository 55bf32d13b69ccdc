package com.lanrarix.web.service.util;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.attachment.AttachmentFile;
import com.lanrarix.web.service.common.destination.DefaultMailSender;
import com.lanrarix.web.service.init.ServiceProperties;

/**
 * Mails notices to the service's administrators through the system mail gateway.
 */
public class MailHelper {

	private static final Logger logger = LogManager.getLogger(MailHelper.class);

	/**
	 * Mail a notice to an administrator. A notice that cannot be sent is logged, never thrown, so
	 * the work that gave rise to it goes on.
	 *
	 * @param adminEmailPropertyKey the setting holding the administrator's address
	 * @param defaultEmail          the address when the setting is empty
	 * @param subject               the subject of the mail
	 * @param body                  the plain text body
	 * @param htmlBody              the HTML body, can be null
	 */
	public static void notifyAdmin(final String adminEmailPropertyKey, final String defaultEmail, final String subject,
			final String body, final String htmlBody) {
		// The default address is used when the setting is empty.
		final String adminEmail = ServiceProperties.get(adminEmailPropertyKey, defaultEmail);
		try {
			// One recipient and no attachments. Any Exception, runtime ones included, is caught
			// and logged with the subject and address, but an Error still propagates.
			new DefaultMailSender().sendAttachments(new AttachmentFile[0], new String[] { adminEmail }, subject, body,
					htmlBody, null, null, null, null);
		} catch (Exception e) {
			logger.error("Unable to mail the notice [" + subject + "] to " + adminEmail, e);
		}
	}
}
