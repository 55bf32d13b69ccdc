package com.lanrarix.web.service.common.destination;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.web.service.common.RenderError;
import com.lanrarix.web.service.common.RenderJob;
import com.lanrarix.web.service.common.WebServerContext;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

/**
 * Makes a destination from one entry of the storeTo descriptor:
 * <ul>
 * <li>"stream" or "stream:FORMAT" – back to the caller;</li>
 * <li>"mailto:ADDRESS[,ADDRESS...][,FORMAT]" – mailed to the addresses;</li>
 * <li>"file:PATH" – written to the local file (local deployment);</li>
 * <li>"s3:KEY" – stored in the environment's area of the S3 documents bucket (cloud).</li>
 * </ul>
 * The format of a file or S3 destination is that of its name's extension; without a known
 * extension it gets the job's own output, as do the others without a format.
 */
public class DestinationFactory {

	/**
	 * The descriptor must not be null. Only the first colon splits scheme from target, so the
	 * target may hold more colons: "file:C:/out.pdf" gives scheme "file" and target "C:/out.pdf".
	 */
	public static Destination create(final RenderJob job, final String descriptor, final String fromAddress, final MailSender sender,
			final AccountEnvironment environment) {
		final String desc = descriptor.trim();
		final int colon = desc.indexOf(':');
		final String scheme = (colon < 0 ? desc : desc.substring(0, colon)).trim().toLowerCase(Locale.ROOT);
		final String target = colon < 0 ? "" : desc.substring(colon + 1).trim();
		final boolean cloud = WebServerContext.isCloud();
		if (Destination.STREAM.equals(scheme)) {
			final ConversionFormat format = ConversionFormat.getFormat(target);
			// A bare "stream" has no colon and takes the job's output. Once a colon is present,
			// the text after it must name a known format.
			if (colon >= 0 && format == null) {
				return invalid(job, desc, "Unknown format [" + target + "].");
			}
			return new Destination(Destination.STREAM, format, null);
		}
		if (Destination.MAIL.equals(scheme)) {
			final List<String> recipients = new ArrayList<>();
			ConversionFormat format = null;
			for (final String item : target.split(",")) {
				final String value = item.trim();
				// An item without '@' is taken as the format only when a recipient came before it
				// and no format is set yet. Any other item is checked as an address, so a format
				// in first place, or a second format, is rejected as an invalid address.
				if (!value.contains("@") && format == null && !recipients.isEmpty()) {
					format = ConversionFormat.getFormat(value);
					if (format == null) {
						return invalid(job, desc, "Unknown format [" + value + "].");
					}
				} else {
					try {
						new InternetAddress(value, true);
					} catch (AddressException e) {
						return invalid(job, desc, "Invalid email address [" + value + "].");
					}
					recipients.add(value);
				}
			}
			// Recipients are joined with commas after trimming, so "mailto: a , b" keeps "a,b". A
			// format between addresses is still accepted.
			return new NamedDestination(Destination.MAIL, format, String.join(",", recipients), sender, fromAddress);
		}
		// File and S3 targets are each accepted only on their own deployment; elsewhere they fall
		// through to the final error.
		if (Destination.FILE.equals(scheme) && !cloud) {
			if (target.isEmpty()) {
				return invalid(job, desc, "A file path is needed.");
			}
			return new NamedDestination(Destination.FILE, ConversionFormat.getFormatForFileName(target), target, null, null);
		}
		if (Destination.S3.equals(scheme) && cloud) {
			// Leading slashes are stripped, so "s3:/folder/name.pdf" gives the key
			// "folder/name.pdf".
			final String key = target.replaceFirst("^/+", "");
			// The limit of -1 keeps trailing empty parts, so "folder/" and "a//b" are rejected,
			// and an empty key yields one empty part and is rejected too.
			for (final String part : key.split("/", -1)) {
				if (part.isEmpty() || part.equals(".") || part.equals("..") || part.contains("\\")) {
					return invalid(job, desc, "A key such as s3:/folder/name.pdf is needed.");
				}
			}
			return new NamedDestination(Destination.S3, ConversionFormat.getFormatForFileName(key), key, null, null);
		}
		return invalid(job, desc, "Valid destinations are stream, mailto, " + (cloud ? "s3." : "file."));
	}

	/**
	 * The message quotes the trimmed descriptor and carries code "1001" with the job's request ID.
	 */
	private static Destination invalid(final RenderJob job, final String descriptor, final String reason) {
		return new Destination(null, null, new RenderError(null,
				"\"storeTo\" has an invalid destination [" + descriptor + "].  " + reason, "1001", true, job.getRequestId()));
	}
}
