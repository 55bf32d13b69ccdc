package com.lanrarix.web.service.common;

import java.io.File;

import com.lanrarix.web.service.rest.render.queue.QueueInfo;

/**
 * A rendered document: the document result and its page count, for a template.
 */
public class RenderResult extends RenderOutcome {

	/**
	 * Must not be null: release, getResultFile and getOutputName all read it.
	 */
	private final DocumentResult renderResult;
	private final long pages;
	private final String templateName;

	/**
	 * @param renderResult the document
	 * @param requestId    the caller's request id, may be null
	 * @param pages        the pages rendered
	 * @param templateName the template (or templates) rendered
	 * @param queueInfo    the queue info, may be null
	 */
	public RenderResult(final DocumentResult renderResult, final String requestId, final long pages, final String templateName,
			final QueueInfo queueInfo) {
		super(requestId, queueInfo);
		this.renderResult = renderResult;
		this.pages = pages;
		this.templateName = templateName;
	}

	public DocumentResult getRenderResult() {
		return renderResult;
	}

	public String getTemplateName() {
		return templateName;
	}

	/** Deletes the document's files. */
	public void release() {
		// Reached through RenderOutcome.cleanup once the response no longer needs the files.
		renderResult.deleteExcept(null);
	}

	@Override
	public boolean isError() {
		return false;
	}

	@Override
	public String getMessage() {
		return "Render complete";
	}

	@Override
	public long getPagesRendered() {
		// Both counts give the same number here.
		return pages;
	}

	@Override
	public long getPages() {
		return pages;
	}

	@Override
	public File getResultFile() {
		return renderResult.getResultFile();
	}

	@Override
	public String getOutputName() {
		return renderResult.getOutputName();
	}

	@Override
	public int getErrorCount() {
		// A result with no document result counts no errors.
		return renderResult.getDocumentResult() == null ? 0 : renderResult.getDocumentResult().getErrorCount();
	}
}
