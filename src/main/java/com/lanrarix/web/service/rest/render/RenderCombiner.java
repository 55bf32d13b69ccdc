package com.lanrarix.web.service.rest.render;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;

import com.lanrarix.document.DocumentRenderResult;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.web.service.common.DocumentResult;
import com.lanrarix.web.service.common.RenderJob;
import com.lanrarix.web.service.common.RenderResult;

/**
 * Makes the one document of a multi-template render: the parts' PDFs merged into one PDF, or the
 * parts' documents in a zip.
 */
public class RenderCombiner {

	/**
	 * Merges the PDFs of the parts, in order, into one PDF; with compressSingleDocument the PDF is
	 * zipped on its own, under the request's output name.
	 */
	public static DocumentResult combine(final MultiResultSource source, final ConversionOptions options) throws IOException {
		// Sources are added in part order, which fixes the page order of the merged PDF.
		final PDFMergerUtility merger = new PDFMergerUtility();
		for (final byte[] part : source.readParts()) {
			merger.addSource(new ByteArrayInputStream(part));
		}
		final File merged = FileUtilities.createTempFile("dmcombined", "." + options.getFormat().getFormatName());
		try {
			merger.setDestinationFileName(merged.getPath());
			// The merge is held in main memory rather than in scratch files.
			merger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
			final int pages;
			// The merged file is loaded again only to count its pages.
			try (PDDocument document = PDDocument.load(merged)) {
				pages = document.getNumberOfPages();
			}
			File result = merged;
			if (source.isCompressSingleDocument()) {
				final Map<String, File> entries = new LinkedHashMap<>();
				entries.put(nameFor(options), merged);
				result = FileUtilities.zip(entries);
				// Once the PDF is zipped, the plain PDF is deleted and only the zip is returned.
				FileUtilities.delete(merged);
			}
			return new DocumentResult(new DocumentRenderResult(true, pages, 0), result);
		} catch (IOException e) {
			// On failure the merged file is deleted. On success the caller owns the returned file.
			FileUtilities.delete(merged);
			throw e;
		}
	}

	/**
	 * Zips the documents of the child renders in template order, each under its output name
	 * (names that repeat are told apart by their position).
	 */
	public static DocumentResult combineAll(final Map<RenderJob, RenderResult> results) throws IOException {
		final Map<String, File> entries = new LinkedHashMap<>();
		final List<DocumentRenderResult> parts = new ArrayList<>();
		int pages = 0;
		int errors = 0;
		for (final RenderResult result : results.values()) {
			final String name = result.getOutputName();
			// A repeated name gets its position as a prefix. For example, a second "a.pdf" becomes
			// "2-a.pdf" and a third becomes "3-a.pdf".
			entries.put(entries.containsKey(name) ? (entries.size() + 1) + "-" + name : name, result.getResultFile());
			parts.add(result.getRenderResult().getDocumentResult());
			// Page and error counts are totals over all the child renders.
			pages += result.getPagesRendered();
			errors += result.getErrorCount();
		}
		final DocumentRenderResult combined = new DocumentRenderResult(true, pages, errors);
		combined.setCoordinatedResults(parts);
		return new DocumentResult(combined, FileUtilities.zip(entries));
	}

	/** The request's (first) output name with the extension of the format. */
	private static String nameFor(final ConversionOptions options) {
		final String[] names = TemplatePathParser.parseNames(options.getInstructionData().getString("outputName"));
		final String name = names.length == 0 ? "document" : names[0];
		// With a format named pdf, "q3.docx" becomes "q3.pdf" when .docx is a known format,
		// "notes" becomes "notes.pdf", and no names at all gives "document.pdf".
		return (ConversionFormat.getFormatForFileName(name) == null ? name : name.substring(0, name.lastIndexOf('.'))) + "."
				+ options.getFormat().getFormatName();
	}
}
