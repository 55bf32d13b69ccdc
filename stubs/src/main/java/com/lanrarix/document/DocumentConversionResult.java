// Stand-in for the document engine (outside code): the result of a conversion.
package com.lanrarix.document;

/**
 * The size and page count of a converted document.
 */
public class DocumentConversionResult {

	private final long length;
	private final int pageCount;

	DocumentConversionResult(final long length, final int pageCount) {
		this.length = length;
		this.pageCount = pageCount;
	}

	/** The size of the converted document in bytes. */
	public long getLength() {
		return length;
	}

	/** The number of pages of a PDF; 0 for the other formats, which do not tell. */
	public int getPageCount() {
		return pageCount;
	}
}
