// Stand-in for the document engine (outside code): its missing-template failure.
package com.lanrarix.template;

/**
 * The template named by a render is not in the template store.
 */
public class TemplateNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public TemplateNotFoundException(final String message) {
		super(message);
	}

	public TemplateNotFoundException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
