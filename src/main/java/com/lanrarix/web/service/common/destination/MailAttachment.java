package com.lanrarix.web.service.common.destination;

import java.io.File;

/**
 * A file attached to a mail content, placed by its disposition: "inline" beside the HTML body
 * (referenced by its content ID) or "attachment".
 */
public interface MailAttachment {

	/**
	 * The gateway uses only "inline" and "attachment", and it switches on this value, so it must
	 * not be null.
	 */
	String getDisposition();

	File getFile();

	String getContentType();

	String getFileName();

	/**
	 * Set on the part exactly as returned; inline parts need it for cid: references.
	 */
	String getContentId();
}
