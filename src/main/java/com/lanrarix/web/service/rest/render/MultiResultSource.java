package com.lanrarix.web.service.rest.render;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.lanrarix.web.service.common.DocumentResult;
import com.lanrarix.web.service.common.RenderResult;

/**
 * The parts of a multi-template render, in template order, to be combined: either the documents
 * of the child renders, or the zip of the parts of one coordinated render. With
 * compressSingleDocument each part is a zip holding its one document.
 */
public class MultiResultSource {

	/**
	 * Exactly one of coordinatedResult and results is set, and readParts chooses the source by
	 * checking coordinatedResult.
	 */
	private final DocumentResult coordinatedResult;
	private final Collection<RenderResult> results;
	private final boolean compressSingleDocument;

	/** The parts zipped in the result of a coordinated render. */
	public MultiResultSource(final DocumentResult coordinatedResult, final boolean compressSingleDocument) {
		this.coordinatedResult = coordinatedResult;
		this.results = null;
		this.compressSingleDocument = compressSingleDocument;
	}

	/** The documents of the child renders. */
	public MultiResultSource(final Collection<RenderResult> results, final boolean compressSingleDocument) {
		this.coordinatedResult = null;
		this.results = results;
		this.compressSingleDocument = compressSingleDocument;
	}

	/** Whether each part, and so the combined document, is zipped on its own. */
	public boolean isCompressSingleDocument() {
		return compressSingleDocument;
	}

	/** The documents of the parts in order, each read into memory. */
	public List<byte[]> readParts() throws IOException {
		final List<byte[]> parts = new ArrayList<>();
		if (coordinatedResult != null) {
			// Parts follow the order of the entries in the coordinated zip. Each entry is read
			// whole into memory.
			try (ZipInputStream zip = new ZipInputStream(new FileInputStream(coordinatedResult.getResultFile()))) {
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					parts.add(document(zip.readAllBytes()));
				}
			}
		} else {
			// Part order is the iteration order of the collection as it was passed in.
			for (final RenderResult result : results) {
				parts.add(document(Files.readAllBytes(result.getResultFile().toPath())));
			}
		}
		return parts;
	}

	/** The part's document: the part itself, or with compressSingleDocument the one entry of its zip. */
	private byte[] document(final byte[] part) throws IOException {
		if (!compressSingleDocument) {
			return part;
		}
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(part))) {
			// Only the first entry of a part's zip is used, and any further entries are ignored.
			if (zip.getNextEntry() == null) {
				throw new IOException("A part to combine is an empty zip");
			}
			return zip.readAllBytes();
		}
	}
}
