package com.lanrarix.service.validation;

/**
 * Whether a value passed a check and, when it did not, why.
 */
public class ValidationResult {

	/**
	 * The fields are final, so this one instance serves every passing check.
	 */
	public static final ValidationResult VALID = new ValidationResult(true, null);

	private final boolean valid;
	private final String message;

	/**
	 * The flag and message are independent. A failure built without a message gives null from
	 * getMessage.
	 */
	public ValidationResult(final boolean valid, final String message) {
		this.valid = valid;
		this.message = message;
	}

	public boolean isValid() {
		return valid;
	}

	/** Why the value failed, or null when it passed. */
	public String getMessage() {
		return message;
	}
}
