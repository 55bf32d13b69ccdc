// Stand-in for the document engine (outside code): its document converter, done by LibreOffice.
package com.lanrarix.document;

import java.io.File;
import java.io.IOException;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.pool.ConverterPoolException;

/**
 * Converts a document into the format of the output file's extension.
 */
public class DocumentConverter {

	/**
	 * Converts the input document into the output file, in the format its extension names (pdf,
	 * docx, doc, odt, rtf, txt, html).
	 *
	 * @throws IllegalArgumentException
	 *             for an unknown output extension or an input that is not a readable document; the
	 *             message names the files
	 * @throws ConverterPoolException
	 *             when LibreOffice cannot be run or fails
	 */
	public static DocumentConversionResult convert(final File in, final File out) throws IOException, ConverterPoolException {
		final ConversionFormat format = ConversionFormat.getFormatForFileName(out.getName());
		if (format == null) {
			throw new IllegalArgumentException("Unable to convert " + in.getName() + " to " + out.getName() + ": the output extension is not a known format");
		}
		LibreOffice.convert(in, format, null, out);
		final int pages = format.equals(ConversionFormat.FORMAT_PDF) ? LibreOffice.countPdfPages(out, null) : 0;
		return new DocumentConversionResult(out.length(), pages);
	}
}
