package com.lanrarix.web.service.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The parameters a render request may give, by name; also the model of the request body in the
 * service documentation.
 */
public class RenderRequest {

	/**
	 * The LinkedHashSet keeps the documented order for getFields. The unmodifiable wrapper stops
	 * callers from changing the known names. A case-sensitive lookup matches only the names
	 * exactly as written here.
	 */
	private static final Set<String> FIELDS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("accessKey", "templateName",
			"outputName", "storeTo", "data", "outputFormat", "isSystemTemplate", "compressSingleFormat", "billingKey", "devMode", "requestId",
			"mailSubject", "mailBodyHtml", "mailBodyText", "mailNoZipAttachments", "mailGatewayName", "sourceId", "stylesInText",
			"passwordProtect", "pdfArchiveMode", "pdfVersion", "pdfUniversalAccessibility", "pdfWatermark", "pdfWatermarkColor",
			"pdfWatermarkFontSize", "pdfWatermarkFontName", "pdfWatermarkRotation", "pdfTagged", "pdfSkipEmptyPages", "pdfCreateForm",
			"pdfRestrictPassword", "pdfRestrictPrinting", "pdfRestrictEditing", "pdfRestrictCopy", "pdfRestrictAllowAccessibilty",
			"pdfImageCompression", "pdfImageResolution", "pdfEInvoiceSpec", "pdfEInvoiceAttachment", "strictParams", "tags",
			"streamResultInResponse")));

	/** The known parameter names, in the documented order. */
	public static Set<String> getFields() {
		return FIELDS;
	}

	/** Whether the name is a known parameter, compared with or without regard to case. */
	public static boolean fieldIsKnown(final String name, final boolean caseSensitive) {
		if (caseSensitive) {
			return FIELDS.contains(name);
		}
		// The case-insensitive lookup walks every name. A null name matches none, so the result is
		// false.
		for (final String field : FIELDS) {
			if (field.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
}
