// Stand-in for the document engine (outside code): a document error that fails a render.
package com.lanrarix.document;

/**
 * A render in production mode found document errors, such as template fields without a value,
 * so no document was produced.
 */
public class DocumentRenderException extends Exception {

	private static final long serialVersionUID = 1L;

	public DocumentRenderException(final String message) {
		super(message);
	}
}
