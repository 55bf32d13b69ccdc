// Stand-in for the document engine (outside code): its template store identifier.
package com.lanrarix.template.store;

/**
 * Names a template in the local template folder by its path, as the request gave it (such as
 * "/samples/WelcomeTemplate.docx").
 */
public class TemplateIdentifier {

	private final String path;

	private TemplateIdentifier(final String path) {
		this.path = path;
	}

	public static TemplateIdentifier fromPath(final String path) {
		return new TemplateIdentifier(path);
	}

	/** The template path as given, relative to the template folder even when it starts with '/'. */
	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return path;
	}
}
