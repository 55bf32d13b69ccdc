package com.lanrarix.web.service.common;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import com.lanrarix.document.DocumentRenderResult;
import com.lanrarix.util.FileUtilities;

/**
 * A rendered document: the render's details, the result file and the name it is delivered
 * under. A render into several formats also keeps the document of each format, from which the
 * result zip was made, for destinations that ask for one format.
 */
public class DocumentResult {

	private final DocumentRenderResult documentResult;
	private final File resultFile;
	private final String outputName;
	/**
	 * Maps a format name such as "pdf" to its file. It must not be null, because getFormatFile and
	 * deleteExcept read it directly.
	 */
	private final Map<String, File> formatFiles;

	/**
	 * A document whose name follows from the job that delivers it.
	 */
	public DocumentResult(final DocumentRenderResult documentResult, final File resultFile) {
		// An empty map means getFormatFile returns null for every format, and deleteExcept removes
		// only the result file.
		this(documentResult, resultFile, null, Collections.emptyMap());
	}

	/**
	 * @param outputName  the name the result file is delivered under, or null to take it from the job
	 * @param formatFiles the document of each rendered format by format name, such as "pdf"
	 */
	public DocumentResult(final DocumentRenderResult documentResult, final File resultFile, final String outputName,
			final Map<String, File> formatFiles) {
		this.documentResult = documentResult;
		this.resultFile = resultFile;
		this.outputName = outputName;
		this.formatFiles = formatFiles;
	}

	public DocumentRenderResult getDocumentResult() {
		return documentResult;
	}

	public File getResultFile() {
		return resultFile;
	}

	/** The name the result file is delivered under, or null when the job decides it. */
	public String getOutputName() {
		return outputName;
	}

	/** The document rendered in the format, or null when there is none. */
	public File getFormatFile(final String formatName) {
		// Lookup is by the exact format name key, as stored by RenderDispatcher.renderTemplate.
		return formatFiles.get(formatName);
	}

	/** Deletes the result file and the format documents, all but the one to keep (may be null). */
	void deleteExcept(final File keep) {
		// The kept file is compared by identity, so it must be the same File object that was
		// handed out, such as the stream file.
		if (resultFile != keep) {
			FileUtilities.delete(resultFile);
		}
		// With a single job format the result file is also one of the format files, so the same
		// File can reach FileUtilities.delete twice.
		for (final File file : formatFiles.values()) {
			if (file != keep) {
				FileUtilities.delete(file);
			}
		}
	}
}
