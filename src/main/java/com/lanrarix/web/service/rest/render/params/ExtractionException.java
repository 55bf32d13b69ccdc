package com.lanrarix.web.service.rest.render.params;

/**
 * The parameters of a request could not be taken into the provider-specific data.
 */
public class ExtractionException extends Exception {

	/**
	 * Fixed serial version for the Serializable contract of Exception.
	 */
	private static final long serialVersionUID = 1L;

	public ExtractionException(final String message) {
		super(message);
	}
}
