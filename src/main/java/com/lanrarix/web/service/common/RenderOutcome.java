package com.lanrarix.web.service.common;

import java.io.File;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError.ApplicationArea;
import com.lanrarix.web.service.rest.RestResponseBuilder;
import com.lanrarix.web.service.rest.render.queue.QueueInfo;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

/**
 * What a render or a delivery came to: a document ({@link RenderResult}) or an error
 * ({@link RenderError}), with the caller's request id, the queue info and the time it took.
 */
public abstract class RenderOutcome {

	private final String requestId;
	/**
	 * Set after construction, so the outcome can be built before its place in the queue is known.
	 */
	private QueueInfo queueInfo;
	/**
	 * Stays 0 until setDuration is called.
	 */
	private long duration;

	protected RenderOutcome(final String requestId, final QueueInfo queueInfo) {
		this.requestId = requestId;
		this.queueInfo = queueInfo;
	}

	/** Releases what the outcome holds, such as its result file; null is ignored. */
	public static void cleanup(final RenderOutcome outcome) {
		// A null outcome fails instanceof, so it is ignored. Only a RenderResult holds files; an
		// error has nothing to release.
		if (outcome instanceof RenderResult) {
			((RenderResult) outcome).release();
		}
	}

	public abstract boolean isError();

	/** The message for the caller. */
	public abstract String getMessage();

	/** The cause of an error, or null. */
	public Throwable getException() {
		return null;
	}

	/** The error code, such as "1001", or null for a document. */
	public String getErrorCode() {
		return null;
	}

	/** Whether an error is the caller's (400) rather than the service's (500). */
	public boolean isClientError() {
		return false;
	}

	/** The pages rendered. */
	public long getPagesRendered() {
		return 0;
	}

	/** The page count of the result file. */
	public long getPages() {
		return 0;
	}

	/** The size in bytes of the result file, 0 when there is none. */
	public long getSize() {
		final File file = getResultFile();
		// File.length also gives 0 for a file that does not exist.
		return file == null ? 0 : file.length();
	}

	/** The document file to return to the caller, or null. */
	public File getResultFile() {
		return null;
	}

	/** The file name the result file is returned under, or null. */
	public String getOutputName() {
		return null;
	}

	/** The document errors a dev mode render left in the document. */
	public int getErrorCount() {
		return 0;
	}

	public String getRequestId() {
		return requestId;
	}

	public QueueInfo getQueueInfo() {
		return queueInfo;
	}

	public void setQueueInfo(final QueueInfo queueInfo) {
		this.queueInfo = queueInfo;
	}

	/** How long the render took in ms. */
	public long getDuration() {
		return duration;
	}

	public void setDuration(final long duration) {
		this.duration = duration;
	}

	/** Adds the outcome's own headers to a response that streams its result file. */
	public void addHeaders(final Response.ResponseBuilder builder) {
		// With no request id the header is left out rather than sent empty.
		if (requestId != null) {
			builder.header("requestId", requestId);
		}
	}

	/**
	 * The JSON or XML status response of the outcome: 200 for a document, 400 for a client error
	 * and 500 for a service error, which is also recorded against the environment.
	 *
	 * @param extraHeaders headers added to the response, each a name and a value
	 */
	public Response toResponse(final boolean isJson, final AccountEnvironment environment, final ApplicationArea area,
			final String uniqueRenderId, final String[][] extraHeaders) {
		// isClientError is only consulted for errors. A document is always 200 whatever that
		// method returns.
		final RestResponseBuilder builder = RestResponseBuilder
				.status(!isError() ? Status.OK : isClientError() ? Status.BAD_REQUEST : Status.INTERNAL_SERVER_ERROR)
				.message(getMessage()).requestId(requestId).queueInfo(queueInfo).headers(extraHeaders);
		if (isError()) {
			final Throwable cause = getException();
			// For example "Error code 1001: disk full". It is just "Error code 1001" when there is
			// no cause or the cause has no message.
			builder.setLongMessage("Error code " + getErrorCode()
					+ (cause == null || cause.getMessage() == null ? "" : ": " + cause.getMessage()));
			// Runs for errors only; a document response records nothing against the environment.
			builder.forEnvironment(environment, area, uniqueRenderId);
		}
		// Anything other than JSON is answered as XML.
		return builder.json(isJson ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
	}
}
