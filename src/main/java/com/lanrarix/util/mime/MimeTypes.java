/*
 * Maps a file name's extension to the content type of a document or image format the service
 * handles, through a fixed lookup table.
 */
package com.lanrarix.util.mime;

import java.util.Map;

/**
 * Content types of the document formats the service reads and writes.
 */
public class MimeTypes {

	/**
	 * Map.ofEntries builds an immutable map; keys are lowercase extensions without the dot, and
	 * html and htm, like jpg and jpeg, share one type.
	 */
	private static final Map<String, String> BY_EXTENSION = Map.ofEntries(
			Map.entry("pdf", "application/pdf"),
			Map.entry("doc", "application/msword"),
			Map.entry("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
			Map.entry("odt", "application/vnd.oasis.opendocument.text"),
			Map.entry("rtf", "application/rtf"),
			Map.entry("txt", "text/plain"),
			Map.entry("html", "text/html"),
			Map.entry("htm", "text/html"),
			Map.entry("xml", "application/xml"),
			Map.entry("json", "application/json"),
			Map.entry("zip", "application/zip"),
			Map.entry("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
			Map.entry("ods", "application/vnd.oasis.opendocument.spreadsheet"),
			Map.entry("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"),
			Map.entry("odp", "application/vnd.oasis.opendocument.presentation"),
			Map.entry("png", "image/png"),
			Map.entry("jpg", "image/jpeg"),
			Map.entry("jpeg", "image/jpeg"));

	/** The content type for the file name's extension, or null when it is unknown. */
	public static String getByName(final String fileName) {
		// A name without any dot has no extension and gives null.
		if (fileName == null || fileName.lastIndexOf('.') < 0) {
			return null;
		}
		// Only the text after the last dot counts and it is lowercased, so "Report.Final.PDF"
		// looks up "pdf" and gives application/pdf.
		return BY_EXTENSION.get(fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase());
	}
}
