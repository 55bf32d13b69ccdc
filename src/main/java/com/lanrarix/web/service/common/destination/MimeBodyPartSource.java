package com.lanrarix.web.service.common.destination;

import java.util.List;

import jakarta.mail.internet.MimeBodyPart;

/**
 * Supplies ready-built MIME parts to append to a mail after its body.
 */
public interface MimeBodyPartSource {

	/**
	 * Returns the finished parts; each is appended after the body of the mail.
	 */
	List<MimeBodyPart> getParts();
}
