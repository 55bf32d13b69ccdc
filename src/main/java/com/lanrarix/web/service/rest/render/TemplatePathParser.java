package com.lanrarix.web.service.rest.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.web.service.common.RenderDispatcher;
import com.lanrarix.web.service.common.RenderError;
import com.lanrarix.web.service.common.RenderJob;
import com.lanrarix.web.service.common.RenderOutcome;
import com.lanrarix.web.service.common.WebServerContext;

/**
 * Reads the templates of a render request. A templateName may name several templates separated
 * by ';': such a request is split into one job per template, in order. A single template is
 * rendered here at once.
 */
public class TemplatePathParser {

	/**
	 * The jobs of a render request.
	 */
	public static class ParsedTemplates {

		/** The job of the whole request. */
		public final RenderJob instruction;

		/** The outcome of a single template's render, or of a multi-template request that failed validation; null otherwise. */
		public final RenderOutcome outcome;

		/** The job of each template, in template order. */
		public final List<RenderJob> instructions;

		ParsedTemplates(final RenderJob instruction, final RenderOutcome outcome, final List<RenderJob> instructions) {
			this.instruction = instruction;
			this.outcome = outcome;
			this.instructions = instructions;
		}

		/** Whether several templates are still to be rendered. */
		public boolean isMulti() {
			// Only a multi-template request that passed validation leaves the outcome null.
			return outcome == null;
		}

		/** Whether the templates are rendered as one job (the cloud), rather than one by one. */
		public boolean isQueued() {
			return isMulti() && WebServerContext.isCloud();
		}

		/** Whether the templates' documents are combined into one PDF. */
		public boolean isCoordinated() {
			return isMulti() && TemplatePathParser.isCoordinated(instruction);
		}
	}

	/**
	 * Parses the request provider into its jobs. A single template is rendered at once; a
	 * request naming several is validated as a whole and split.
	 */
	public static ParsedTemplates parse(final DataProvider requestData, final AccountEnvironment environment) {
		final RenderJob job = new RenderJob(requestData);
		// parseNames drops blank parts and gives nothing for null, so "a;" or a missing
		// templateName also takes this single path and is dispatched at once.
		if (parseNames(job.getTemplateName()).length <= 1) {
			return new ParsedTemplates(job, RenderDispatcher.dispatch(environment, job, null, null), Collections.singletonList(job));
		}
		// The whole request is validated once, before splitting; on failure no jobs are returned
		// and isMulti is false.
		final RenderError error = job.validate(environment);
		if (error != null) {
			return new ParsedTemplates(job, error, Collections.emptyList());
		}
		return new ParsedTemplates(job, null, split(job));
	}

	/**
	 * One job for each template of a validated multi-template job, in template order. With as
	 * many output names (separated by ';') as templates each job gets its own, otherwise each
	 * gets the first one numbered, such as "letters-2.pdf".
	 */
	public static List<RenderJob> split(final RenderJob job) {
		final String[] names = parseNames(job.getTemplateName());
		final String[] outputNames = parseNames(job.getOutputName());
		final DataProvider requestData = job.getInstructionData();
		final List<RenderJob> jobs = new ArrayList<>();
		for (int i = 0; i < names.length; i++) {
			// With three templates and outputName "letters.pdf" the jobs get letters-1.pdf,
			// letters-2.pdf and letters-3.pdf; "x.pdf;y.pdf" gives x-1.pdf to x-3.pdf. When the
			// counts differ, at least one output name is needed, since outputNames[0] is read.
			final String outputName = outputNames.length == names.length ? outputNames[i] : numbered(outputNames[0], i + 1);
			// Every job shares the request data and its outputFormat; only the name and output
			// name differ.
			jobs.add(new RenderJob(requestData, names[i], outputName, requestData.getString("outputFormat")));
		}
		return jobs;
	}

	/**
	 * Whether the documents of a validated multi-template job are combined into one PDF: a
	 * single output name asking for PDF only.
	 */
	public static boolean isCoordinated(final RenderJob job) {
		final ConversionFormat[] formats = job.getMutable().getConversionFormats();
		// The raw name is checked, so "letters.pdf;" has one output name after parseNames but is
		// still not coordinated.
		return formats.length == 1 && formats[0].equals(ConversionFormat.FORMAT_PDF) && !job.getOutputName().contains(";");
	}

	/** The non-empty parts of a '/'-separated template path. */
	public static String[] splitPath(final String path) {
		return split(path, "/", false);
	}

	/** The template names of a templateName, separated by ';'; empty for null. */
	public static String[] parseNames(final String templateName) {
		return split(templateName, ";", true);
	}

	/** The name with the number before a known format's extension: "letters.pdf" and 2 give "letters-2.pdf". */
	private static String numbered(final String name, final int number) {
		final int dot = name.lastIndexOf('.');
		// Without a known format extension the number goes at the end: "letters" and 2 give
		// "letters-2".
		return ConversionFormat.getFormatForFileName(name) == null ? name + "-" + number
				: name.substring(0, dot) + "-" + number + name.substring(dot);
	}

	private static String[] split(final String value, final String separator, final boolean trim) {
		final List<String> parts = new ArrayList<>();
		if (value != null) {
			// String.split takes a regex, and ';' and '/' match themselves; whitespace-only parts
			// are skipped.
			for (final String part : value.split(separator)) {
				if (!part.trim().isEmpty()) {
					// Path parts keep their spaces: "a /b" gives "a " and "b".
					parts.add(trim ? part.trim() : part);
				}
			}
		}
		return parts.toArray(new String[0]);
	}
}
