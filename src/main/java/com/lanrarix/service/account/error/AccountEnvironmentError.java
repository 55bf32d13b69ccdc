package com.lanrarix.service.account.error;

import com.lanrarix.service.account.environment.AccountEnvironment;

/**
 * An error an account environment met in one of the service's areas, kept so it can be shown to
 * the account (see {@link AccountEnvironmentErrorRecorder}).
 */
public class AccountEnvironmentError {

	/** The part of the service an error or a documented endpoint belongs to. */
	public enum ApplicationArea {
		/**
		 * The constant name is what toString, and so the log, shows as the error's area.
		 */
		RENDER,
		CONVERT_FILE
	}

	/** Who an endpoint's documentation is shown to. */
	public enum DocumentationVisibility {
		PUBLIC
	}

	/**
	 * Only errorMessageLong, customerRequestId and uniqueId can change after construction. The
	 * recorder keeps this object itself, so setting them after recording also changes the kept
	 * error.
	 */
	private final AccountEnvironment accountEnvironment;
	private final long time;
	private final String errorMessageShort;
	private String errorMessageLong;
	private final boolean clientError;
	/**
	 * deviceInfo, templateName and outputName have no getters and appear only in toString.
	 */
	private final String deviceInfo;
	private String customerRequestId;
	private final ApplicationArea area;
	private String uniqueId;
	private final String templateName;
	private final String outputName;

	/**
	 * @param accountEnvironment the environment the error belongs to
	 * @param time when it happened (ms since the epoch)
	 * @param errorMessageShort the message given to the caller
	 * @param errorMessageLong more detail, may be null
	 * @param clientError true when the caller's request was at fault
	 * @param deviceInfo what identifies the call, e.g. the render's unique id; may be null
	 * @param customerRequestId the caller's own request id, may be null
	 * @param area the area of the service
	 * @param uniqueId the service's id of the request, may be null
	 * @param templateName the template involved, may be null
	 * @param outputName the output requested, may be null
	 */
	public AccountEnvironmentError(final AccountEnvironment accountEnvironment, final long time, final String errorMessageShort,
			final String errorMessageLong, final boolean clientError, final String deviceInfo, final String customerRequestId,
			final ApplicationArea area, final String uniqueId, final String templateName, final String outputName) {
		this.accountEnvironment = accountEnvironment;
		this.time = time;
		this.errorMessageShort = errorMessageShort;
		this.errorMessageLong = errorMessageLong;
		this.clientError = clientError;
		this.deviceInfo = deviceInfo;
		this.customerRequestId = customerRequestId;
		this.area = area;
		this.uniqueId = uniqueId;
		this.templateName = templateName;
		this.outputName = outputName;
	}

	/** An error seen by the caller, made now with only a message. */
	public static AccountEnvironmentError basicClientError(final AccountEnvironment accountEnvironment, final String message,
			final ApplicationArea area) {
		// The time is taken when this is called, and the error is marked as the caller's fault.
		// The long message, device info, request ids, template and output are all null.
		return new AccountEnvironmentError(accountEnvironment, System.currentTimeMillis(), message, null, true, null, null, area,
				null, null, null);
	}

	public AccountEnvironment getAccountEnvironment() {
		return accountEnvironment;
	}

	public long getTime() {
		return time;
	}

	public String getErrorMessageShort() {
		return errorMessageShort;
	}

	public String getErrorMessageLong() {
		return errorMessageLong;
	}

	public void setErrorMessageLong(final String errorMessageLong) {
		this.errorMessageLong = errorMessageLong;
	}

	public boolean isClientError() {
		return clientError;
	}

	public String getCustomerRequestId() {
		return customerRequestId;
	}

	public void setCustomerRequestId(final String customerRequestId) {
		this.customerRequestId = customerRequestId;
	}

	public ApplicationArea getArea() {
		return area;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(final String uniqueId) {
		this.uniqueId = uniqueId;
	}

	@Override
	public String toString() {
		// A null environment prints as null instead of failing. The recorder logs this text for
		// every error, including the long message.
		return "AccountEnvironmentError [env=" + (accountEnvironment == null ? null : accountEnvironment.getId())
				+ ", area=" + area + ", clientError=" + clientError + ", short=" + errorMessageShort
				+ ", long=" + errorMessageLong + ", deviceInfo=" + deviceInfo + ", requestId=" + customerRequestId
				+ ", uniqueId=" + uniqueId + ", templateName=" + templateName + ", outputName=" + outputName + "]";
	}
}
