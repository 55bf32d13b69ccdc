// Stand-in for the document engine (outside code): the result of a render.
package com.lanrarix.document;

import java.util.ArrayList;
import java.util.List;

/**
 * What a render produced: its page count, the document errors it left in the document (dev
 * mode) and, for a render coordinated from several parts, the results of the parts.
 */
public class DocumentRenderResult {

	private final boolean coordinatedRender;
	private final int documentPageCount;
	private final int errorCount;
	private List<DocumentRenderResult> coordinatedResults = new ArrayList<>();

	/**
	 * @param documentPageCount
	 *            the PDF page count; 0 for a format that does not tell
	 * @param errorCount
	 *            the number of document errors left visible in the document
	 */
	public DocumentRenderResult(final boolean coordinatedRender, final int documentPageCount, final int errorCount) {
		this.coordinatedRender = coordinatedRender;
		this.documentPageCount = documentPageCount;
		this.errorCount = errorCount;
	}

	public boolean isCoordinatedRender() {
		return coordinatedRender;
	}

	public boolean isErrorsDetectedInDocument() {
		return errorCount > 0;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public int getDocumentPageCount() {
		return documentPageCount;
	}

	/** The results of the parts of a coordinated render; empty otherwise. */
	public List<DocumentRenderResult> getCoordinatedResults() {
		return coordinatedResults;
	}

	public void setCoordinatedResults(final List<DocumentRenderResult> coordinatedResults) {
		this.coordinatedResults = coordinatedResults;
	}
}
