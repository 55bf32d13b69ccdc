// Stand-in for the document engine (outside code): its output format type.
package com.lanrarix.document.converter;

import java.util.Locale;

/**
 * A document format a text document can be written in. The format name is also the file
 * extension of the format.
 */
public final class ConversionFormat {

	public static final ConversionFormat FORMAT_PDF = new ConversionFormat("pdf");
	private static final ConversionFormat FORMAT_DOCX = new ConversionFormat("docx");
	private static final ConversionFormat FORMAT_DOC = new ConversionFormat("doc");
	private static final ConversionFormat FORMAT_ODT = new ConversionFormat("odt");
	private static final ConversionFormat FORMAT_RTF = new ConversionFormat("rtf");
	private static final ConversionFormat FORMAT_TXT = new ConversionFormat("txt");
	private static final ConversionFormat FORMAT_HTML = new ConversionFormat("html");

	private static final ConversionFormat[] FORMATS = { FORMAT_PDF, FORMAT_DOCX, FORMAT_DOC, FORMAT_ODT, FORMAT_RTF,
			FORMAT_TXT, FORMAT_HTML };

	private final String formatName;

	private ConversionFormat(final String formatName) {
		this.formatName = formatName;
	}

	/** The format of the name, such as "pdf" or "PDF" ("htm" is html), or null when it is unknown. */
	public static ConversionFormat getFormat(final String name) {
		if (name == null) {
			return null;
		}
		String key = name.trim().toLowerCase(Locale.ROOT);
		if (key.equals("htm")) {
			key = "html";
		}
		for (final ConversionFormat format : FORMATS) {
			if (format.formatName.equals(key)) {
				return format;
			}
		}
		return null;
	}

	/** The format of the file name's extension, or null when it has none or it is unknown. */
	public static ConversionFormat getFormatForFileName(final String fileName) {
		if (fileName == null || fileName.lastIndexOf('.') < 0) {
			return null;
		}
		return getFormat(fileName.substring(fileName.lastIndexOf('.') + 1));
	}

	/** The lower-case name of the format, which is also its file extension, such as "pdf". */
	public String getFormatName() {
		return formatName;
	}

	@Override
	public boolean equals(final Object other) {
		return other instanceof ConversionFormat && ((ConversionFormat) other).formatName.equals(formatName);
	}

	@Override
	public int hashCode() {
		return formatName.hashCode();
	}

	@Override
	public String toString() {
		return formatName;
	}
}
