package com.lanrarix.web.service.rest.render;

/**
 * The answer of {@link QueueDefenceManager#checkQueue}: either a claimed queue place, to be given
 * back with {@link QueueDefenceManager#release}, or a rejection with its message and code.
 */
public class QueueDefenceResult {

	private final Long environmentId;
	private final String message;
	private final String code;

	/**
	 * The constructor is package-private, so only QueueDefenceManager creates results. A non-null
	 * environmentId marks a claimed place.
	 */
	QueueDefenceResult(final Long environmentId, final String message, final String code) {
		this.environmentId = environmentId;
		this.message = message;
		this.code = code;
	}

	/** The reason for the rejection; null when a place was claimed. */
	public String getMessage() {
		return message;
	}

	/** The error code of the rejection; null when a place was claimed. */
	public String getCode() {
		return code;
	}

	/** The environment whose queue place is held; null for a rejection. */
	Long getEnvironmentId() {
		return environmentId;
	}
}
