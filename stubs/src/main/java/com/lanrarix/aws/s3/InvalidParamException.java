// Stand-in for the S3 store (outside code): its invalid-parameter failure.
package com.lanrarix.aws.s3;

/**
 * A bucket name, key or template name cannot identify an object in the S3 store.
 */
public class InvalidParamException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidParamException(final String message) {
		super(message);
	}
}
