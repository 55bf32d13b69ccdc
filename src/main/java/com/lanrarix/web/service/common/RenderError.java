package com.lanrarix.web.service.common;

import com.lanrarix.web.service.rest.render.queue.QueueInfo;

/**
 * A render that failed: its message, code, cause and whether the caller is at fault.
 */
public class RenderError extends RenderOutcome {

	private final Throwable cause;
	private final String message;
	private final String code;
	private final boolean clientError;

	/**
	 * @param cause       the cause, may be null
	 * @param message     the message for the caller
	 * @param code        the error code, such as "1001"
	 * @param clientError true when the caller's request is at fault
	 * @param requestId   the caller's request id, may be null
	 */
	public RenderError(final Throwable cause, final String message, final String code, final boolean clientError,
			final String requestId) {
		// Errors raised outside the render queue carry no queue info.
		this(cause, message, code, clientError, requestId, null);
	}

	public RenderError(final Throwable cause, final String message, final String code, final boolean clientError,
			final String requestId, final QueueInfo queueInfo) {
		super(requestId, queueInfo);
		this.cause = cause;
		this.message = message;
		this.code = code;
		// The code and the client-fault flag are independent values, and each caller chooses both.
		this.clientError = clientError;
	}

	@Override
	public boolean isError() {
		// This is always true, so callers can test isError without checking the type.
		return true;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public Throwable getException() {
		return cause;
	}

	@Override
	public String getErrorCode() {
		return code;
	}

	@Override
	public boolean isClientError() {
		return clientError;
	}

	@Override
	public String toString() {
		// The cause and the request id are left out of this text.
		return "RenderError [code=" + code + ", clientError=" + clientError + ", message=" + message + "]";
	}
}
