package com.lanrarix.web.service.common;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Locale;

import com.lanrarix.aws.s3.S3Helper;
import com.lanrarix.document.DocumentRenderResult;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.attachment.AttachmentFile;
import com.lanrarix.web.service.common.destination.Destination;
import com.lanrarix.web.service.common.destination.NamedDestination;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.rest.RestUtils;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Delivers a rendered document to each destination of its job, in the order of storeTo: back to
 * the caller (stream), by mail, into a local file or into the environment's area of the S3
 * documents bucket. A destination asking for one format gets the document of that format. The
 * document's files are deleted afterwards, all but the one to stream back.
 */
public class RenderDeliverer {

	private static final Logger LOGGER = LogManager.getLogger(RenderDeliverer.class);

	private static final String PROP_DOCUMENTS_BUCKET = "s3.bucket.documents";

	/**
	 * @param result  the rendered document
	 * @param job     the validated job
	 * @param request the HTTP request, may be null
	 * @return the delivered document, whose result file and output name are those to stream back
	 *         (no file when the job has no stream destination), or the error of the first
	 *         delivery that failed
	 */
	public static RenderOutcome deliver(final DocumentResult result, final RenderJob job, final AccountEnvironment environment,
			final HttpServletRequest request) {
		// A name set on the result, such as that of a multi-part zip, takes priority over the one
		// derived from the job's formats.
		final String outputName = result.getOutputName() != null ? result.getOutputName() : RenderDispatcher.outputName(job);
		File streamFile = null;
		String streamName = outputName;
		// Set only after every destination has succeeded. The finally block keeps the stream file
		// only in that case, so on any error it is deleted as well.
		boolean delivered = false;
		// Held outside the loop so the catch block can name the destination that failed.
		Destination destination = null;
		try {
			for (final Destination each : job.getDestinations()) {
				destination = each;
				File file = result.getResultFile();
				String fileName = outputName;
				final String format = destination.getFormat() == null ? null : destination.getFormat().getFormatName();
				// a document of one format only, such as a combined PDF, is its own document of that format
				if (format != null && !outputName.toLowerCase(Locale.ROOT).endsWith("." + format)) {
					// Example: outputName "report.pdf" with formats pdf;odt gives the result name
					// "report.zip". A destination asking for odt then gets "report.odt" and the
					// separately rendered odt file.
					fileName = RenderDispatcher.nameFor(job.getOutputName(), format);
					file = result.getFormatFile(format);
					if (file == null) {
						// A multi-part result carries an empty format map, so any destination
						// asking for a format fails here with a client error.
						return new RenderError(null, "The document was not rendered as " + destination.getFormat() + " for the \""
								+ destination.getName() + "\" destination", "1001", true, job.getRequestId());
					}
				}
				if (destination.isStream()) {
					// A stream is not sent anywhere here. Its file and name are handed back to the
					// caller to write into the response.
					streamFile = file;
					streamName = fileName;
					continue;
				}
				// This cast relies on every destination that is not a stream being a
				// NamedDestination.
				final NamedDestination named = (NamedDestination) destination;
				if (destination.isMail()) {
					final AttachmentFile[] attachments = attachments(result, job, destination, file, fileName);
					// The target name may hold several comma-separated recipients, and each one
					// gets the same mail.
					named.getMailSender().sendAttachments(attachments, named.getTargetName().split(","), job.getMailSubject(),
							job.getMailBodyText(), job.getMailBodyHtml(), named.getFromAddress(), environment, null, null);
					// The new name is used only for the log line below.
					fileName = attachments.length == 1 ? fileName : attachments.length + " attachments";
				} else if (Destination.FILE.equals(destination.getName())) {
					// Any existing file at the target path is overwritten.
					Files.copy(file.toPath(), Paths.get(named.getTargetName()), StandardCopyOption.REPLACE_EXISTING);
				} else {
					// The key is prefixed with the environment id, so each environment writes
					// under its own area of the bucket. If the setting is absent, the bucket name
					// is "documents".
					S3Helper.uploadFile(ServiceProperties.get(PROP_DOCUMENTS_BUCKET, "documents"), environment.getId() + "/" + named.getTargetName(),
							file, false, true, RestUtils.getContentTypeWithOctetDefault(fileName));
				}
				LOGGER.info("Delivered " + fileName + " to " + destination.getName() + ":" + named.getTargetName() + " requestId=["
						+ job.getRequestId() + "]");
			}
			final DocumentRenderResult rendered = result.getDocumentResult();
			delivered = true;
			// The returned result holds only the stream file, and its format map is empty because
			// the finally block deletes all the other files.
			return new RenderResult(new DocumentResult(rendered, streamFile, streamName, Collections.emptyMap()), job.getRequestId(),
					rendered == null ? 0 : rendered.getDocumentPageCount(), job.getTemplateName(), null);
		} catch (Exception e) {
			// Any failure stops the remaining destinations, while deliveries already made stay
			// done. Code 5001 marks this as a service error, not the caller's.
			return new RenderError(e, "Unable to deliver the document to \"" + destination.getName() + "\"", "5001", false, job.getRequestId());
		} finally {
			// This runs on every exit, including the early error return for a missing format. No
			// file survives except the stream file of a delivery that fully succeeded.
			result.deleteExcept(delivered ? streamFile : null);
		}
	}

	/**
	 * The mail attachments: the document, or with mailNoZipAttachments the document of each of
	 * the job's formats instead of their zip.
	 */
	private static AttachmentFile[] attachments(final DocumentResult result, final RenderJob job, final Destination destination,
			final File file, final String fileName) {
		final ConversionInstruction instruction = job.getMutable();
		final ConversionFormat[] formats = instruction.getConversionFormats();
		// Separate attachments are sent only when the destination takes the whole result and that
		// result is a zip, meaning several formats or compressSingleFormat.
		if (destination.getFormat() == null && job.isMailNoZipAttachments() && (formats.length > 1 || instruction.compressSingleDocument())) {
			// One attachment is made per job format, in the order of the instruction's formats.
			final AttachmentFile[] attachments = new AttachmentFile[formats.length];
			for (int i = 0; i < formats.length; i++) {
				final File formatFile = result.getFormatFile(formats[i].getFormatName());
				if (formatFile == null) {
					// If any format file is missing, as for a multi-part result, the single result
					// file is attached instead of an incomplete set.
					return new AttachmentFile[] { new AttachmentFile(file, fileName) };
				}
				attachments[i] = new AttachmentFile(formatFile, RenderDispatcher.nameFor(job.getOutputName(), formats[i].getFormatName()));
			}
			return attachments;
		}
		return new AttachmentFile[] { new AttachmentFile(file, fileName) };
	}
}
