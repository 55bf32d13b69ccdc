// Stand-in for the document engine (outside code): its conversion settings.
package com.lanrarix.document.converter;

import java.util.Locale;

/**
 * What a render writes: the output formats and name, and the settings for PDF output.
 */
public class ConversionInstruction {

	/** Whether PDF form controls stay modifiable when nothing else is asked for. */
	public static final boolean DEFAULT_PDF_CREATE_FORM = false;

	/** The JPEG quality used when none is given, in percent. */
	private static final int DEFAULT_IMAGE_QUALITY = 90;

	/** The image resolution images are reduced to when none is given, in DPI. */
	private static final int DEFAULT_IMAGE_RESOLUTION = 300;

	/**
	 * The PDF/A versions a PDF can be written in.
	 */
	public enum PdfVersion {
		PDF_A_1B("A-1b", 1), PDF_A_2B("A-2b", 2), PDF_A_3B("A-3b", 3);

		private final String paramName;
		private final int part;

		PdfVersion(final String paramName, final int part) {
			this.paramName = paramName;
			this.part = part;
		}

		/** The version of a pdfVersion value such as "A-3b", in any case, or null when it is unknown. */
		public static PdfVersion fromParamString(final String value) {
			for (final PdfVersion version : values()) {
				if (value != null && version.paramName.equalsIgnoreCase(value.trim())) {
					return version;
				}
			}
			return null;
		}

		/** The PDF/A part: 1, 2 or 3. */
		public int getPart() {
			return part;
		}

		@Override
		public String toString() {
			return paramName;
		}
	}

	private ConversionFormat[] conversionFormats;
	private String outputFileName;
	private boolean compressingSingleDocument;
	private String pdfPasswordProtect;
	private String wordPasswordProtect;
	private boolean pdfArchiveMode;
	private PdfVersion pdfVersion;
	private boolean pdfUniversalAccessibility;
	private String pdfWatermark;
	private Integer pdfWatermarkColor;
	private Integer pdfWatermarkFontSize;
	private String pdfWatermarkFontName;
	private Integer pdfWatermarkRotation;
	private boolean pdfTagged;
	private boolean pdfSkipEmptyPages = true;
	private boolean pdfCreateForm = DEFAULT_PDF_CREATE_FORM;
	private String pdfRestrictPassword;
	private int pdfRestrictPrinting = 2;
	private int pdfRestrictEditing = 4;
	private boolean pdfRestrictCopy;
	private boolean pdfRestrictAllowAccessibilty;
	private int pdfImageCompressionQuality = DEFAULT_IMAGE_QUALITY;
	private boolean pdfImageLossless;
	private int pdfImageReduceResolution = DEFAULT_IMAGE_RESOLUTION;

	public ConversionFormat[] getConversionFormats() {
		return conversionFormats;
	}

	public void setConversionFormats(final ConversionFormat[] conversionFormats) {
		this.conversionFormats = conversionFormats;
	}

	public String getOutputFileName() {
		return outputFileName;
	}

	public void setOutputFileName(final String outputFileName) {
		this.outputFileName = outputFileName;
	}

	/** Whether a single output format is still delivered inside a zip. */
	public boolean compressSingleDocument() {
		return compressingSingleDocument;
	}

	public void setCompressingSingleDocument(final boolean compressingSingleDocument) {
		this.compressingSingleDocument = compressingSingleDocument;
	}

	/** The password needed to open a PDF, or null. */
	public String getPdfPasswordProtect() {
		return pdfPasswordProtect;
	}

	public void setPdfPasswordProtect(final String pdfPasswordProtect) {
		this.pdfPasswordProtect = pdfPasswordProtect;
	}

	/** The password for opening Word documents; the LibreOffice conversion here does not apply it. */
	public void setWordPasswordProtect(final String wordPasswordProtect) {
		this.wordPasswordProtect = wordPasswordProtect;
	}

	/** Whether PDFs are written as PDF/A (A-1b unless a version is set). */
	public boolean isPdfArchiveMode() {
		return pdfArchiveMode;
	}

	public void setPdfArchiveMode(final boolean pdfArchiveMode) {
		this.pdfArchiveMode = pdfArchiveMode;
	}

	/** The PDF/A version, or null for a plain PDF. */
	public PdfVersion getPdfVersion() {
		return pdfVersion;
	}

	public void setPdfVersion(final PdfVersion pdfVersion) {
		this.pdfVersion = pdfVersion;
	}

	public boolean isPdfUniversalAccessibility() {
		return pdfUniversalAccessibility;
	}

	public void setPdfUniversalAccessibility(final boolean pdfUniversalAccessibility) {
		this.pdfUniversalAccessibility = pdfUniversalAccessibility;
	}

	/** The watermark text, or null for none. */
	public String getPdfWatermark() {
		return pdfWatermark;
	}

	public void setPdfWatermark(final String pdfWatermark) {
		this.pdfWatermark = pdfWatermark;
	}

	/** The watermark colour as 0xRRGGBB, or null for the default. */
	public Integer getPdfWatermarkColor() {
		return pdfWatermarkColor;
	}

	/**
	 * @param color
	 *            a hexadecimal colour such as "#FF0000"
	 * @throws IllegalArgumentException
	 *             for any other text
	 */
	public void setPdfWatermarkColor(final String color) {
		final String hex = color.trim().startsWith("#") ? color.trim().substring(1) : color.trim();
		if (!hex.matches("[0-9A-Fa-f]{6}")) {
			throw new IllegalArgumentException("pdfWatermarkColor must be a hexadecimal color such as #FF0000, not [" + color + "]");
		}
		this.pdfWatermarkColor = Integer.parseInt(hex, 16);
	}

	/** The watermark font size in points, or null for the default. */
	public Integer getPdfWatermarkFontSize() {
		return pdfWatermarkFontSize;
	}

	/** @throws IllegalArgumentException for a size below 1 */
	public void setPdfWatermarkFontSize(final int pdfWatermarkFontSize) {
		if (pdfWatermarkFontSize < 1) {
			throw new IllegalArgumentException("pdfWatermarkFontSize must be at least 1, not " + pdfWatermarkFontSize);
		}
		this.pdfWatermarkFontSize = pdfWatermarkFontSize;
	}

	/** The watermark font name, or null for the default. */
	public String getPdfWatermarkFontName() {
		return pdfWatermarkFontName;
	}

	public void setPdfWatermarkFontName(final String pdfWatermarkFontName) {
		this.pdfWatermarkFontName = pdfWatermarkFontName;
	}

	/** The watermark rotation in degrees, or null for the default. */
	public Integer getPdfWatermarkRotation() {
		return pdfWatermarkRotation;
	}

	/** @throws IllegalArgumentException for an angle outside 0 to 360 */
	public void setPdfWatermarkRotation(final int pdfWatermarkRotation) {
		if (pdfWatermarkRotation < 0 || pdfWatermarkRotation > 360) {
			throw new IllegalArgumentException("pdfWatermarkRotation must be between 0 and 360, not " + pdfWatermarkRotation);
		}
		this.pdfWatermarkRotation = pdfWatermarkRotation;
	}

	public boolean isPdfTagged() {
		return pdfTagged;
	}

	public void setPdfTagged(final boolean pdfTagged) {
		this.pdfTagged = pdfTagged;
	}

	/** Whether blank pages from odd/even page breaks are left out; true by default. */
	public boolean isPdfSkipEmptyPages() {
		return pdfSkipEmptyPages;
	}

	public void setPdfSkipEmptyPages(final boolean pdfSkipEmptyPages) {
		this.pdfSkipEmptyPages = pdfSkipEmptyPages;
	}

	/** Whether form controls stay modifiable in the PDF. */
	public boolean isPdfCreateForm() {
		return pdfCreateForm;
	}

	public void setPdfCreateForm(final boolean pdfCreateForm) {
		this.pdfCreateForm = pdfCreateForm;
	}

	/** The password that guards the restrictions below; without it nothing is restricted. */
	public String getPdfRestrictPassword() {
		return pdfRestrictPassword;
	}

	public void setPdfRestrictPassword(final String pdfRestrictPassword) {
		this.pdfRestrictPassword = pdfRestrictPassword;
	}

	/** 0 = no printing, 1 = low resolution only, 2 = full quality (the default). */
	public int getPdfRestrictPrinting() {
		return pdfRestrictPrinting;
	}

	/** @throws IllegalArgumentException for a value outside 0 to 2 */
	public void setPdfRestrictPrinting(final int pdfRestrictPrinting) {
		if (pdfRestrictPrinting < 0 || pdfRestrictPrinting > 2) {
			throw new IllegalArgumentException("pdfRestrictPrinting must be 0, 1 or 2, not " + pdfRestrictPrinting);
		}
		this.pdfRestrictPrinting = pdfRestrictPrinting;
	}

	/**
	 * 0 = no edits, 1 = insert and rotate pages, 2 = fill in forms, 3 = fill in forms and comment,
	 * 4 = all but page extraction (the default).
	 */
	public int getPdfRestrictEditing() {
		return pdfRestrictEditing;
	}

	/** @throws IllegalArgumentException for a value outside 0 to 4 */
	public void setPdfRestrictEditing(final int pdfRestrictEditing) {
		if (pdfRestrictEditing < 0 || pdfRestrictEditing > 4) {
			throw new IllegalArgumentException("pdfRestrictEditing must be between 0 and 4, not " + pdfRestrictEditing);
		}
		this.pdfRestrictEditing = pdfRestrictEditing;
	}

	/** Whether copying the content is disabled. */
	public boolean isPdfRestrictCopy() {
		return pdfRestrictCopy;
	}

	public void setPdfRestrictCopy(final boolean pdfRestrictCopy) {
		this.pdfRestrictCopy = pdfRestrictCopy;
	}

	/** Whether extraction by accessibility tools is disabled as well (with copy restricted). */
	public boolean isPdfRestrictAllowAccessibilty() {
		return pdfRestrictAllowAccessibilty;
	}

	public void setPdfRestrictAllowAccessibilty(final boolean pdfRestrictAllowAccessibilty) {
		this.pdfRestrictAllowAccessibilty = pdfRestrictAllowAccessibilty;
	}

	/** The JPEG quality of images in percent, 90 by default. */
	public int getPdfImageCompressionQuality() {
		return pdfImageCompressionQuality;
	}

	/** Whether images are compressed without loss instead. */
	public boolean isPdfImageLossless() {
		return pdfImageLossless;
	}

	/**
	 * @param value
	 *            1 to 100 (quality in percent), "lossless", or "default" or blank (90)
	 * @throws IllegalArgumentException
	 *             for any other value
	 */
	public void setPdfImageCompressionQualityFromString(final String value) {
		final String v = value.trim().toLowerCase(Locale.ROOT);
		if (v.isEmpty() || v.equals("default")) {
			pdfImageLossless = false;
			pdfImageCompressionQuality = DEFAULT_IMAGE_QUALITY;
		} else if (v.equals("lossless")) {
			pdfImageLossless = true;
		} else {
			final int quality = parse(v, "pdfImageCompression", value);
			if (quality < 1 || quality > 100) {
				throw new IllegalArgumentException("pdfImageCompression must be 1 to 100, lossless or default, not [" + value + "]");
			}
			pdfImageLossless = false;
			pdfImageCompressionQuality = quality;
		}
	}

	/** The resolution images are reduced to in DPI, 300 by default; 0 leaves them as they are. */
	public int getPdfImageReduceResolution() {
		return pdfImageReduceResolution;
	}

	/**
	 * @param value
	 *            75, 150, 300, 600 or 1200 (DPI), "disabled", or "default" or blank (300)
	 * @throws IllegalArgumentException
	 *             for any other value
	 */
	public void setPdfImageReduceResolutionFromString(final String value) {
		final String v = value.trim().toLowerCase(Locale.ROOT);
		if (v.isEmpty() || v.equals("default")) {
			pdfImageReduceResolution = DEFAULT_IMAGE_RESOLUTION;
		} else if (v.equals("disabled")) {
			pdfImageReduceResolution = 0;
		} else {
			final int dpi = parse(v, "pdfImageResolution", value);
			if (dpi != 75 && dpi != 150 && dpi != 300 && dpi != 600 && dpi != 1200) {
				throw new IllegalArgumentException("pdfImageResolution must be 75, 150, 300, 600, 1200, disabled or default, not [" + value + "]");
			}
			pdfImageReduceResolution = dpi;
		}
	}

	private static int parse(final String v, final String param, final String value) {
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(param + " has an invalid value [" + value + "]", e);
		}
	}
}
