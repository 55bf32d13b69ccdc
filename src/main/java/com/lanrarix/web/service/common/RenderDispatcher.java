package com.lanrarix.web.service.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.lanrarix.aws.s3.S3Helper;
import com.lanrarix.document.DocumentRenderException;
import com.lanrarix.document.DocumentRenderResult;
import com.lanrarix.document.DocumentRenderer;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.destination.Destination;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.rest.render.TemplatePathParser;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Renders a job. The job is validated, its template found (in the template folder, or in the
 * cloud in the S3 store) and rendered by the document engine in each format the job and its
 * destinations ask for. The job's formats are zipped when there are several, or one with
 * compressSingleFormat. A job naming several templates separated by ';' renders each one in
 * order as a part and gives a coordinated result: the zip of the parts.
 */
public class RenderDispatcher {

	private static final Logger LOGGER = LogManager.getLogger(RenderDispatcher.class);

	private static final String PROP_TEMPLATES_FOLDER = "render.templates.folder";

	/**
	 * @param uniqueRenderId the service's id of the request, for the log; may be null
	 * @param request        the HTTP request, may be null
	 * @return the rendered document, or the error that stopped it, with the duration set
	 */
	public static RenderOutcome dispatch(final AccountEnvironment environment, final RenderJob job, final String uniqueRenderId,
			final HttpServletRequest request) {
		// Timing starts before validation, so the reported duration includes validation, template
		// lookup and rendering.
		final long start = System.currentTimeMillis();
		RenderOutcome outcome = job.validate(environment);
		// A null from validate means the job is usable. Otherwise its error becomes the outcome
		// and no render is attempted.
		if (outcome == null) {
			try {
				// More than one ';'-separated template name makes the job a multi-part render.
				outcome = TemplatePathParser.parseNames(job.getTemplateName()).length > 1 ? renderParts(environment, job)
						: renderSingle(environment, job);
			} catch (TemplateNotFoundException e) {
				// Codes 1001 and 2002 mark the caller's request as at fault. Code 3000 marks a
				// service-side failure.
				outcome = new RenderError(e, e.getMessage(), "1001", true, job.getRequestId());
			} catch (DocumentRenderException e) {
				outcome = new RenderError(e, "The document could not be rendered. " + e.getMessage(), "2002", true, job.getRequestId());
			} catch (ConverterPoolException | IOException e) {
				outcome = new RenderError(e, "Unable to render the document", "3000", false, job.getRequestId());
			}
		}
		// Document errors from a render that otherwise succeeded are recorded on the job, so
		// isDocumentErrorsDetected reports them.
		if (!outcome.isError() && outcome.getErrorCount() > 0) {
			job.setDocumentErrorsDetected(true);
		}
		// The duration is set on errors as well as on results.
		outcome.setDuration(System.currentTimeMillis() - start);
		LOGGER.info("Render uid=[" + uniqueRenderId + "] requestId=[" + job.getRequestId() + "] template=[" + job.getTemplateName()
				+ "] formats=[" + job.getOutputFormats() + "] " + (outcome.isError() ? "failed: " + outcome.getMessage()
						: "pages=" + outcome.getPagesRendered() + " documentErrors=" + outcome.getErrorCount())
				+ " duration=" + outcome.getDuration() + " ms");
		return outcome;
	}

	/**
	 * The name a job's whole result is delivered under: the zip's for several formats,
	 * compressSingleFormat or several templates that are not combined into one PDF, otherwise the
	 * output name with the extension of its format.
	 */
	static String outputName(final RenderJob job) {
		final ConversionInstruction instruction = job.getMutable();
		final ConversionFormat[] formats = instruction.getConversionFormats();
		// Example: outputName "report.docx" with pdf;odt gives "report.zip", and with pdf alone
		// gives "report.pdf".
		if (formats.length > 1 || instruction.compressSingleDocument()
				|| (TemplatePathParser.parseNames(job.getTemplateName()).length > 1 && !TemplatePathParser.isCoordinated(job))) {
			return nameFor(job.getOutputName(), "zip");
		}
		// formats[0] is present here, because validate rejects a job without any format.
		return nameFor(job.getOutputName(), formats[0].getFormatName());
	}

	/**
	 * The output name with the extension: a known format's extension it ends in is replaced, and
	 * of names joined by ';' the first is taken.
	 */
	static String nameFor(final String outputName, final String extension) {
		// For several ';'-separated names only the first one is used, as in a multi-part job.
		final String name = outputName.contains(";") ? TemplatePathParser.parseNames(outputName)[0] : outputName;
		// The comparison ignores case, so "report.PDF" with extension pdf is returned unchanged.
		if (name.toLowerCase(Locale.ROOT).endsWith("." + extension)) {
			return name;
		}
		// Only a known format's extension is replaced. Example: "report.docx" with pdf gives
		// "report.pdf", and "report" gives "report.pdf".
		return (ConversionFormat.getFormatForFileName(name) == null ? name : name.substring(0, name.lastIndexOf('.'))) + "." + extension;
	}

	private static RenderResult renderSingle(final AccountEnvironment environment, final RenderJob job)
			throws TemplateNotFoundException, DocumentRenderException, ConverterPoolException, IOException {
		// Passing true also renders the formats that destinations ask for, so the deliverer can
		// hand those out.
		final DocumentResult result = renderTemplate(environment, job, true);
		return new RenderResult(result, job.getRequestId(), result.getDocumentResult().getDocumentPageCount(), job.getTemplateName(), null);
	}

	/** Renders the parts of a multi-template job in template order into a zip. */
	private static RenderOutcome renderParts(final AccountEnvironment environment, final RenderJob job)
			throws TemplateNotFoundException, DocumentRenderException, ConverterPoolException, IOException {
		final List<DocumentRenderResult> results = new ArrayList<>();
		final Map<String, File> parts = new LinkedHashMap<>();
		int pages = 0;
		int errors = 0;
		// The job is split into one job per template, in template order.
		final List<RenderJob> jobs = TemplatePathParser.split(job);
		try {
			for (final RenderJob part : jobs) {
				// Each part is validated on its own. The first failing part's error is returned,
				// and the finally block deletes the parts already rendered.
				final RenderError error = part.validate(environment);
				if (error != null) {
					return error;
				}
				// Passing false means a part renders only its own formats and none for
				// destinations.
				final DocumentResult result = renderTemplate(environment, part, false);
				// Only the part's result file is kept; with several formats that is the zip. Parts
				// of equal name are prefixed by position, so two "report.pdf" parts become
				// "report.pdf" and "2-report.pdf".
				result.deleteExcept(result.getResultFile());
				// parts of the same name are told apart by their position
				parts.put(parts.containsKey(result.getOutputName()) ? (parts.size() + 1) + "-" + result.getOutputName()
						: result.getOutputName(), result.getResultFile());
				results.add(result.getDocumentResult());
				pages += result.getDocumentResult().getDocumentPageCount();
				errors += result.getDocumentResult().getErrorCount();
			}
			// Entries go into the zip in part order, because the map keeps insertion order.
			final File zip = FileUtilities.zip(parts);
			// Pages and document errors are the sums over all parts, and the per-part results are
			// kept on the combined result.
			final DocumentRenderResult coordinated = new DocumentRenderResult(true, pages, errors);
			coordinated.setCoordinatedResults(results);
			return new RenderResult(new DocumentResult(coordinated, zip, nameFor(job.getOutputName(), "zip"), Collections.emptyMap()),
					job.getRequestId(), pages, job.getTemplateName(), null);
		} finally {
			// This also runs on success, since the zip already holds the parts' content.
			for (final File part : parts.values()) {
				FileUtilities.delete(part);
			}
			// Each part's validate may have built its own mail gateway, so every part's gateway is
			// shut down here.
			jobs.forEach(RenderJob::shutdownMailGateway);
		}
	}

	/**
	 * Renders the job's template in each of its formats and, with destinationFormats, in the
	 * formats its destinations ask for.
	 */
	private static DocumentResult renderTemplate(final AccountEnvironment environment, final RenderJob job, final boolean destinationFormats)
			throws TemplateNotFoundException, DocumentRenderException, ConverterPoolException, IOException {
		final ConversionInstruction instruction = job.getMutable();
		// The formats are copied into a mutable list so destination formats can be appended after
		// the job's own.
		final List<ConversionFormat> formats = new ArrayList<>(Arrays.asList(instruction.getConversionFormats()));
		// This count marks where the job's own formats end, so only those go into the zip and not
		// the extra destination formats.
		final int jobFormats = formats.size();
		if (destinationFormats) {
			for (final Destination destination : job.getDestinations()) {
				// A format is rendered only once, even when both the job and several destinations
				// ask for it.
				if (destination.getFormat() != null && !formats.contains(destination.getFormat())) {
					formats.add(destination.getFormat());
				}
			}
		}
		final boolean cloud = WebServerContext.isCloud();
		// In the cloud this is a temporary copy, which the finally block deletes.
		final File template = findTemplate(job, cloud);
		final Map<String, File> files = new LinkedHashMap<>();
		boolean done = false;
		try {
			int pages = 0;
			int errors = 0;
			for (final ConversionFormat format : formats) {
				final File out = FileUtilities.createTempFile("dmrender", "." + format.getFormatName());
				// The file is registered before rendering, so the temp file of a failed render is
				// still deleted.
				files.put(format.getFormatName(), out);
				final DocumentRenderResult rendered = DocumentRenderer.render(template, job.getDataProvider(), format, instruction,
						job.isDevMode(), out);
				// Pages are the highest count of any format, while errors are taken from the last
				// format rendered.
				pages = Math.max(pages, rendered.getDocumentPageCount());
				errors = rendered.getErrorCount();
			}
			final File result;
			// Example: pdf;odt zips "report.pdf" and "report.odt", and pdf with
			// compressSingleFormat zips "report.pdf" alone.
			if (jobFormats > 1 || instruction.compressSingleDocument()) {
				final Map<String, File> entries = new LinkedHashMap<>();
				for (final ConversionFormat format : formats.subList(0, jobFormats)) {
					entries.put(nameFor(job.getOutputName(), format.getFormatName()), files.get(format.getFormatName()));
				}
				result = FileUtilities.zip(entries);
			} else {
				// With one job format the result file is that format's file, which also stays in
				// the format map.
				result = files.get(formats.get(0).getFormatName());
			}
			// From here on the files belong to the returned DocumentResult, and its deleteExcept
			// removes them.
			done = true;
			return new DocumentResult(new DocumentRenderResult(false, pages, errors), result, outputName(job), files);
		} finally {
			if (cloud) {
				// Only the cloud copy is deleted. The local template file is never removed here.
				FileUtilities.delete(template);
			}
			if (!done) {
				for (final File file : files.values()) {
					FileUtilities.delete(file);
				}
			}
		}
	}

	/**
	 * The job's template: in the cloud a temporary copy from the S3 store, otherwise the file in
	 * the template folder.
	 */
	private static File findTemplate(final RenderJob job, final boolean cloud) throws TemplateNotFoundException, IOException {
		final String notFound = "Template not found [" + job.getTemplateName() + "]";
		if (cloud) {
			// The copy is deleted here when the template is not found, and otherwise by
			// renderTemplate.
			final File copy = FileUtilities.createTempFile("dmtemplate", ".tpl");
			try {
				S3Helper.downloadFile(job.getS3FileId(), copy);
				return copy;
			} catch (FileNotFoundException e) {
				FileUtilities.delete(copy);
				throw new TemplateNotFoundException(notFound, e);
			}
		}
		// Both paths are made canonical, so ".." segments and links are resolved before the
		// containment check.
		final File folder = new File(ServiceProperties.get(PROP_TEMPLATES_FOLDER, "templates")).getCanonicalFile();
		// Path.startsWith compares whole path elements, so a sibling folder such as "templates2"
		// is not inside "templates".
		final File template = new File(folder, job.getTemplateIdentifier().getPath()).getCanonicalFile();
		// a path leading out of the folder names no template
		if (!template.toPath().startsWith(folder.toPath()) || !template.isFile()) {
			throw new TemplateNotFoundException(notFound);
		}
		return template;
	}
}
