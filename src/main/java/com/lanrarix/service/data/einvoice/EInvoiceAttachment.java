package com.lanrarix.service.data.einvoice;

/**
 * An XML e-invoice to embed into a rendered PDF, with its specification and an optional
 * description.
 */
public class EInvoiceAttachment {

	public final EInvoiceSpec spec;
	public final byte[] content;
	public final String description;

	public EInvoiceAttachment(final EInvoiceSpec spec, final byte[] content, final String description) {
		this.spec = spec;
		// The array is stored as given, so later changes made by the caller show through.
		this.content = content;
		this.description = description;
	}
}
