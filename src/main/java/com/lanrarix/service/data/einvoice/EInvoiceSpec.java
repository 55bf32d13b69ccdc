package com.lanrarix.service.data.einvoice;

/**
 * The e-invoice specifications that can be embedded into a PDF/A-3 document, with the public
 * values each one registers in the document metadata.
 */
public enum EInvoiceSpec {

	/**
	 * ZUGFERD_V2 and ORDER_X_V1 share the prefix fx but have different namespace URIs. parse
	 * matches paramName and toString returns it, so parse(spec.toString()) gives spec back.
	 */
	ZUGFERD_V1("ZUGFeRDv1", "urn:ferd:pdfa:CrossIndustryDocument:invoice:1p0#", "zf", "ZUGFeRD-invoice.xml", "1.0", "COMFORT", false),
	ZUGFERD_V2("ZUGFeRDv2", "urn:factur-x:pdfa:CrossIndustryDocument:invoice:1p0#", "fx", "factur-x.xml", "1.0", "EN 16931", false),
	ORDER_X_V1("Order-Xv1", "urn:factur-x:pdfa:CrossIndustryDocument:1p0#", "fx", "order-x.xml", "1.0", "COMFORT", true);

	private final String paramName;
	private final String namespaceUri;
	private final String prefix;
	private final String documentFileName;
	private final String version;
	private final String conformanceLevel;
	private final boolean order;

	EInvoiceSpec(final String paramName, final String namespaceUri, final String prefix, final String documentFileName,
			final String version, final String conformanceLevel, final boolean order) {
		this.paramName = paramName;
		this.namespaceUri = namespaceUri;
		this.prefix = prefix;
		this.documentFileName = documentFileName;
		this.version = version;
		this.conformanceLevel = conformanceLevel;
		this.order = order;
	}

	/**
	 * The spec for a pdfEInvoiceSpec value such as "ZUGFeRDv2", in any case.
	 *
	 * @throws IllegalArgumentException for an unknown name
	 */
	public static EInvoiceSpec parse(final String name) {
		for (final EInvoiceSpec spec : values()) {
			// The input is trimmed and compared ignoring case, so " zugferdv2 " gives ZUGFERD_V2.
			// A null name matches nothing and throws.
			if (spec.paramName.equalsIgnoreCase(name == null ? null : name.trim())) {
				return spec;
			}
		}
		throw new IllegalArgumentException("Unknown eInvoice specification: " + name);
	}

	public String getNamespaceUri() {
		return namespaceUri;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getDocumentFileName() {
		return documentFileName;
	}

	public String getVersion() {
		return version;
	}

	public String getConformanceLevel() {
		return conformanceLevel;
	}

	/** The AFRelationship of the embedded file: the XML is an alternative form of the document. */
	public String getRelationship() {
		// Every spec uses the same relationship.
		return "Alternative";
	}

	public boolean isOrder() {
		return order;
	}

	public boolean isDespatchAdvice() {
		return false;
	}

	@Override
	public String toString() {
		return paramName;
	}
}
