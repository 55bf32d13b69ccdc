package com.lanrarix.web.service.common.destination;

import java.util.List;

/**
 * The content of a mail: its subject, plain text and HTML bodies, and its inline and regular
 * attachments.
 */
public interface MailContent {

	String getSubject();

	/** @return the HTML body, may be null */
	String getHtmlBody();

	/** @return the plain text body, may be null */
	String getTextBody();

	/**
	 * Iterated without a null check, so return an empty list when there are no attachments.
	 */
	List<MailAttachment> getAttachments();
}
