package com.lanrarix.web.service.common.destination;

import com.lanrarix.document.converter.ConversionFormat;

/**
 * A destination with a target: the mail recipients (comma-separated), a local file path or a
 * key in the environment's area of the S3 documents bucket. A mail destination also has the
 * sender and from-address to mail with.
 */
public class NamedDestination extends Destination {

	/**
	 * Comma-separated recipients for a mail, a file path, or a key within the environment's area
	 * of the S3 documents bucket.
	 */
	private final String targetName;
	/**
	 * Only a mail destination needs this and the from-address; other kinds of destination can hold
	 * null here.
	 */
	private final MailSender mailSender;
	private final String fromAddress;

	public NamedDestination(final String name, final ConversionFormat format, final String targetName, final MailSender mailSender,
			final String fromAddress) {
		super(name, format, null);
		this.targetName = targetName;
		this.mailSender = mailSender;
		this.fromAddress = fromAddress;
	}

	public String getTargetName() {
		return targetName;
	}

	public MailSender getMailSender() {
		return mailSender;
	}

	/** The address to mail from, or null for the gateway's default. */
	public String getFromAddress() {
		return fromAddress;
	}
}
