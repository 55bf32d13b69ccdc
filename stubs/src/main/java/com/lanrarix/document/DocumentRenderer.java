// Stand-in for the document engine (outside code): its template renderer, here a plain field merge.
package com.lanrarix.document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

/**
 * Renders a DOCX or ODT template: each {@code <<name>>} in the main text part
 * (word/document.xml, content.xml) is replaced with the value of the data field of that name, and
 * the result is written in the requested format, by LibreOffice where the format differs from the
 * template's. A dotted name such as {@code customer.name} walks nested data at index 0. Only a
 * placeholder that sits within one run of text is seen; there are no repeating sections or
 * images.
 */
public class DocumentRenderer {

	private static final Logger LOGGER = LogManager.getLogger(DocumentRenderer.class);

	/** A placeholder as it stands in the XML, where its opening brackets (and mostly its closing ones) are escaped. */
	private static final Pattern FIELD = Pattern.compile("&lt;&lt;([\\p{L}\\p{N}_.\\-]+)(?:&gt;|>)(?:&gt;|>)");

	/**
	 * Renders the template with the data into the output file.
	 *
	 * @param data
	 *            the template data; null when none was given
	 * @param instruction
	 *            the PDF settings; may be null
	 * @param devMode
	 *            true to leave a field without a value visible in the document and count it as a
	 *            document error, false to fail the render
	 * @throws DocumentRenderException
	 *             for a template that is not DOCX or ODT, or in production mode for fields
	 *             without a value (the message names them)
	 * @throws ConverterPoolException
	 *             when LibreOffice cannot be run or fails
	 */
	public static DocumentRenderResult render(final File template, final DataProvider data, final ConversionFormat format,
			final ConversionInstruction instruction, final boolean devMode, final File output)
			throws IOException, ConverterPoolException, DocumentRenderException {
		final String mainPart;
		final String templateType;
		final String text;
		try (ZipFile zip = new ZipFile(template)) {
			if (zip.getEntry("word/document.xml") != null) {
				mainPart = "word/document.xml";
				templateType = "docx";
			} else if (zip.getEntry("content.xml") != null) {
				mainPart = "content.xml";
				templateType = "odt";
			} else {
				throw new DocumentRenderException("The template " + template.getName() + " is neither a DOCX nor an ODT document");
			}
			try (InputStream in = zip.getInputStream(zip.getEntry(mainPart))) {
				text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (ZipException e) {
			throw new DocumentRenderException("The template " + template.getName() + " is neither a DOCX nor an ODT document");
		}

		final Set<String> missing = new LinkedHashSet<>();
		int errorCount = 0;
		final StringBuilder merged = new StringBuilder(text.length());
		final Matcher matcher = FIELD.matcher(text);
		while (matcher.find()) {
			final String value = lookup(data, matcher.group(1));
			if (value == null) {
				missing.add(matcher.group(1));
				errorCount++;
				matcher.appendReplacement(merged, Matcher.quoteReplacement(matcher.group()));
			} else {
				matcher.appendReplacement(merged, Matcher.quoteReplacement(StringUtilities.escapeParsedXmlChars(value)));
			}
		}
		matcher.appendTail(merged);
		if (!missing.isEmpty()) {
			if (!devMode) {
				throw new DocumentRenderException("Template fields without a value: " + String.join(", ", missing));
			}
			LOGGER.info("Dev mode render of " + template.getName() + " left fields without a value: " + String.join(", ", missing));
		}

		final File mergedFile = FileUtilities.createTempFile("dmrender", "." + templateType);
		try {
			writeMerged(template, mainPart, merged.toString().getBytes(StandardCharsets.UTF_8), mergedFile);
			if (format.getFormatName().equals(templateType)) {
				Files.move(mergedFile.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} else {
				final boolean pdf = format.equals(ConversionFormat.FORMAT_PDF);
				LibreOffice.convert(mergedFile, format, pdf && instruction != null ? pdfFilterOptions(instruction) : null, output);
			}
		} finally {
			FileUtilities.delete(mergedFile);
		}
		final int pages = format.equals(ConversionFormat.FORMAT_PDF)
				? LibreOffice.countPdfPages(output, instruction == null ? null : instruction.getPdfPasswordProtect())
				: 0;
		return new DocumentRenderResult(false, pages, errorCount);
	}

	/** The text of the field, found by its name or else by walking a dotted name; null when absent. */
	private static String lookup(final DataProvider data, final String name) {
		if (data == null) {
			return null;
		}
		String value = data.getString(name);
		if (value == null && name.indexOf('.') > 0) {
			final String[] parts = name.split("\\.");
			DataProvider provider = data;
			for (int i = 0; i < parts.length - 1 && provider != null; i++) {
				provider = provider.getDataProvider(parts[i], 0);
			}
			value = provider == null ? null : provider.getString(parts[parts.length - 1]);
		}
		return value;
	}

	/** Copies the template into the target with the main part replaced, keeping entry order and storage. */
	private static void writeMerged(final File template, final String mainPart, final byte[] mainBytes, final File target)
			throws IOException {
		try (ZipFile zip = new ZipFile(template); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
			final Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				final ZipEntry entry = entries.nextElement();
				final byte[] bytes;
				if (entry.getName().equals(mainPart)) {
					bytes = mainBytes;
				} else {
					try (InputStream in = zip.getInputStream(entry)) {
						bytes = in.readAllBytes();
					}
				}
				final ZipEntry copy = new ZipEntry(entry.getName());
				if (entry.getMethod() == ZipEntry.STORED) {
					// an ODT's mimetype entry must stay uncompressed
					final CRC32 crc = new CRC32();
					crc.update(bytes);
					copy.setMethod(ZipEntry.STORED);
					copy.setSize(bytes.length);
					copy.setCompressedSize(bytes.length);
					copy.setCrc(crc.getValue());
				}
				out.putNextEntry(copy);
				out.write(bytes);
				out.closeEntry();
			}
		}
	}

	/**
	 * The LibreOffice PDF export options for the instruction, in the JSON form soffice takes. A
	 * PDF/A version leaves out the passwords, which PDF/A does not allow.
	 */
	private static String pdfFilterOptions(final ConversionInstruction instruction) {
		final StringBuilder json = new StringBuilder("{");
		final int pdfA = instruction.getPdfVersion() != null ? instruction.getPdfVersion().getPart()
				: instruction.isPdfArchiveMode() ? 1 : 0;
		option(json, "SelectPdfVersion", "long", pdfA);
		if (instruction.isPdfUniversalAccessibility()) {
			option(json, "PDFUACompliance", "boolean", true);
		}
		if (instruction.isPdfTagged()) {
			option(json, "UseTaggedPDF", "boolean", true);
		}
		option(json, "IsSkipEmptyPages", "boolean", instruction.isPdfSkipEmptyPages());
		option(json, "ExportFormFields", "boolean", instruction.isPdfCreateForm());
		if (instruction.isPdfImageLossless()) {
			option(json, "UseLosslessCompression", "boolean", true);
		} else {
			option(json, "Quality", "long", instruction.getPdfImageCompressionQuality());
		}
		option(json, "ReduceImageResolution", "boolean", instruction.getPdfImageReduceResolution() > 0);
		if (instruction.getPdfImageReduceResolution() > 0) {
			option(json, "MaxImageResolution", "long", instruction.getPdfImageReduceResolution());
		}
		if (!StringUtilities.isEmpty(instruction.getPdfWatermark())) {
			option(json, "Watermark", "string", instruction.getPdfWatermark());
			if (instruction.getPdfWatermarkColor() != null) {
				option(json, "WatermarkColor", "long", instruction.getPdfWatermarkColor());
			}
			if (instruction.getPdfWatermarkFontSize() != null) {
				option(json, "WatermarkFontHeight", "long", instruction.getPdfWatermarkFontSize());
			}
			if (!StringUtilities.isEmpty(instruction.getPdfWatermarkFontName())) {
				option(json, "WatermarkFontName", "string", instruction.getPdfWatermarkFontName());
			}
			if (instruction.getPdfWatermarkRotation() != null) {
				// LibreOffice takes tenths of a degree
				option(json, "WatermarkRotateAngle", "long", instruction.getPdfWatermarkRotation() * 10);
			}
		}
		if (pdfA == 0 && !StringUtilities.isEmpty(instruction.getPdfPasswordProtect())) {
			option(json, "EncryptFile", "boolean", true);
			option(json, "DocumentOpenPassword", "string", instruction.getPdfPasswordProtect());
		}
		if (pdfA == 0 && !StringUtilities.isEmpty(instruction.getPdfRestrictPassword())) {
			option(json, "RestrictPermissions", "boolean", true);
			option(json, "PermissionPassword", "string", instruction.getPdfRestrictPassword());
			option(json, "Printing", "long", instruction.getPdfRestrictPrinting());
			option(json, "Changes", "long", instruction.getPdfRestrictEditing());
			option(json, "EnableCopyingOfContent", "boolean", !instruction.isPdfRestrictCopy());
			option(json, "EnableTextAccessForAccessibilityTools", "boolean",
					!(instruction.isPdfRestrictCopy() && instruction.isPdfRestrictAllowAccessibilty()));
		}
		return json.append('}').toString();
	}

	/** Appends one option; text outside printable ASCII is written as \\u escapes. */
	private static void option(final StringBuilder json, final String name, final String type, final Object value) {
		if (json.length() > 1) {
			json.append(',');
		}
		json.append('"').append(name).append("\":{\"type\":\"").append(type).append("\",\"value\":\"");
		for (final char c : String.valueOf(value).toCharArray()) {
			if (c == '"' || c == '\\') {
				json.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				json.append(String.format("\\u%04x", (int) c));
			} else {
				json.append(c);
			}
		}
		json.append("\"}");
	}
}
