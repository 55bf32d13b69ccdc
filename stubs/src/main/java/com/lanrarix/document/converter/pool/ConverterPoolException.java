// Stand-in for the document engine (outside code): its converter failure.
package com.lanrarix.document.converter.pool;

/**
 * The document converter (LibreOffice) could not be run or failed to convert.
 */
public class ConverterPoolException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConverterPoolException(final String message) {
		super(message);
	}

	public ConverterPoolException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
