package com.lanrarix.web.service.common.destination;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.web.service.common.RenderError;

/**
 * One place a rendered document is delivered to, from an entry of the storeTo descriptor:
 * "stream" (back to the caller), "mailto", "file" (local deployment) or "s3" (cloud). It may
 * ask for one format of the document; an entry that cannot be used carries its error instead.
 */
public class Destination {

	/**
	 * These names are compared with schemes that DestinationFactory has trimmed and lower-cased.
	 * The match therefore ignores case in the descriptor but needs these exact lower-case
	 * constants.
	 */
	public static final String STREAM = "stream";
	public static final String MAIL = "mailto";
	public static final String FILE = "file";
	public static final String S3 = "s3";

	private final String name;
	private final ConversionFormat format;
	private final RenderError error;

	/**
	 * @param name   the kind of destination, such as {@link #STREAM}
	 * @param format the format asked for, or null for the job's own output
	 * @param error  why the entry cannot be used, or null when it can
	 */
	public Destination(final String name, final ConversionFormat format, final RenderError error) {
		this.name = name;
		this.format = format;
		this.error = error;
	}

	/**
	 * Entries made for an error have a null name and format, so check this before reading either.
	 */
	public boolean isValid() {
		return error == null;
	}

	public RenderError getError() {
		return error;
	}

	/** The kind of destination: stream, mailto, file or s3. */
	public String getName() {
		return name;
	}

	/** The format asked for, or null for the job's own output. */
	public ConversionFormat getFormat() {
		return format;
	}

	/**
	 * The constant is compared first, so an invalid entry's null name gives false rather than
	 * throwing.
	 */
	public boolean isStream() {
		return STREAM.equals(name);
	}

	public boolean isMail() {
		return MAIL.equals(name);
	}
}
