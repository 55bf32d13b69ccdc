/*
 * Checks the attacher that embeds an e-invoice XML into an existing PDF: the written result for an
 * invoice and for an order, and the inputs it must refuse. Each test builds its input PDFs in a
 * temporary folder with PDFBox, marking them as PDF/A of a chosen part through XMP metadata. The
 * output is then loaded again to check the embedded file, the catalog's AF array and the XMP
 * schemas.
 */
package com.lanrarix.service.data.zugferd;

import static org.junit.jupiter.api.Assertions.*;

import com.lanrarix.service.data.einvoice.EInvoiceAttachment;
import com.lanrarix.service.data.einvoice.EInvoiceSpec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPSchema;
import org.apache.xmpbox.xml.DomXmpParser;
import org.apache.xmpbox.xml.XmpSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZugferdAttacherTest {

	/**
	 * The non-ASCII character makes the byte comparison below show that the XML is embedded
	 * exactly as these UTF-8 bytes.
	 */
	private static final byte[] XML = "<rsm:CrossIndustryInvoice xmlns:rsm=\"urn:x\">ä</rsm:CrossIndustryInvoice>"
			.getBytes(StandardCharsets.UTF_8);

	@TempDir
	Path dir;

	/** A one-page PDF; with a PDF/A part when part is above 0. */
	private File pdf(final String name, final int part) throws Exception {
		final File file = dir.resolve(name).toFile();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			// Part 0 leaves the catalog without metadata, giving a plain PDF; otherwise only the
			// PDF/A identification with the given part and conformance "B" is written.
			if (part > 0) {
				final XMPMetadata xmp = XMPMetadata.createXMPMetadata();
				final PDFAIdentificationSchema id = xmp.createAndAddPFAIdentificationSchema();
				id.setPart(part);
				id.setConformance("B");
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Serialised to bytes because PDMetadata imports a raw XMP packet, not the
				// XMPMetadata object.
				new XmpSerializer().serialize(xmp, out, true);
				final PDMetadata metadata = new PDMetadata(doc);
				metadata.importXMPMetadata(out.toByteArray());
				doc.getDocumentCatalog().setMetadata(metadata);
			}
			doc.save(file);
		}
		return file;
	}

	private File emptyFile(final String name) throws IOException {
		return Files.createFile(dir.resolve(name)).toFile();
	}

	@Test
	void attachEmbedsTheInvoiceIntoPdfA3() throws Exception {
		final EInvoiceSpec spec = EInvoiceSpec.ZUGFERD_V2;
		final File out = dir.resolve("new.pdf").toFile();
		new ZugferdAttacher(new EInvoiceAttachment(spec, XML, "Invoice 1"), out, pdf("in.pdf", 3)).attach();

		try (PDDocument doc = PDDocument.load(out)) {
			final PDDocumentCatalog catalog = doc.getDocumentCatalog();
			// The test expects the ZUGFeRD v2 invoice in the embedded-files name tree under the
			// name "factur-x.xml".
			final PDComplexFileSpecification fs = catalog.getNames().getEmbeddedFiles().getNames().get("factur-x.xml");
			assertNotNull(fs);
			assertArrayEquals(XML, fs.getEmbeddedFile().toByteArray());
			// Besides the bytes, the file specification must carry the text/xml subtype, the
			// Alternative relationship and, as Desc, the description passed to the attachment.
			assertEquals("text/xml", fs.getEmbeddedFile().getSubtype());
			assertEquals("Alternative", fs.getCOSObject().getNameAsString("AFRelationship"));
			assertEquals("Invoice 1", fs.getCOSObject().getString("Desc"));
			// The catalog's AF array must hold exactly one entry, the very dictionary found in the
			// name tree.
			final COSArray af = (COSArray) catalog.getCOSObject().getDictionaryObject(COSName.getPDFName("AF"));
			assertEquals(1, af.size());
			assertSame(fs.getCOSObject(), af.getObject(0));

			// The metadata is parsed back to check that the PDF/A part is still 3 and that a
			// schema under the spec's namespace holds the conformance level, file name and
			// document type.
			final XMPMetadata xmp = new DomXmpParser().parse(catalog.getMetadata().toByteArray());
			assertEquals(3, xmp.getPDFAIdentificationSchema().getPart());
			final XMPSchema schema = xmp.getSchema(spec.getNamespaceUri());
			assertNotNull(schema);
			assertEquals("EN 16931", schema.getUnqualifiedTextPropertyValue("ConformanceLevel"));
			assertEquals("factur-x.xml", schema.getUnqualifiedTextPropertyValue("DocumentFileName"));
			assertEquals("INVOICE", schema.getUnqualifiedTextPropertyValue("DocumentType"));
			// Alongside the custom schema an extension schema must exist, and the raw packet is
			// searched as text for the namespace URI element.
			assertNotNull(xmp.getPDFExtensionSchema());
			final String raw = new String(catalog.getMetadata().toByteArray(), StandardCharsets.UTF_8);
			assertTrue(raw.contains("namespaceURI>" + spec.getNamespaceUri() + "<"), raw);
		}

		final File order = dir.resolve("order.pdf").toFile();
		// Order-X with a null description: only the document type is checked, which is "ORDER"
		// where the invoice gave "INVOICE".
		new ZugferdAttacher(new EInvoiceAttachment(EInvoiceSpec.ORDER_X_V1, XML, null), order, pdf("in.pdf", 3)).attach();
		try (PDDocument doc = PDDocument.load(order)) {
			final XMPMetadata xmp = new DomXmpParser().parse(doc.getDocumentCatalog().getMetadata().toByteArray());
			assertEquals("ORDER", xmp.getSchema(EInvoiceSpec.ORDER_X_V1.getNamespaceUri()).getUnqualifiedTextPropertyValue("DocumentType"));
		}
	}

	@Test
	void attachRefusesWhatItCannotUse() throws Exception {
		// The output file exists but is empty, so a length of 0 after the refusals shows none of
		// them wrote into it.
		final File out = emptyFile("out.pdf");
		final File pdfA3 = pdf("a3.pdf", 3);
		final EInvoiceAttachment invoice = new EInvoiceAttachment(EInvoiceSpec.ZUGFERD_V2, XML, null);

		// Both a plain PDF and a PDF/A-2 are refused with a message that names PDF/A-3.
		for (final File notA3 : new File[] { pdf("plain.pdf", 0), pdf("a2.pdf", 2) }) {
			final IOException e = assertThrows(IOException.class, () -> new ZugferdAttacher(invoice, out, notA3).attach());
			assertTrue(e.getMessage().contains("PDF/A-3"), e.getMessage());
		}
		// An empty XML payload is refused even when the input is a proper PDF/A-3.
		assertThrows(IOException.class, () -> new ZugferdAttacher(
				new EInvoiceAttachment(EInvoiceSpec.ZUGFERD_V2, new byte[0], null), out, pdfA3).attach());
		assertEquals(0, out.length());

		// A path that does not exist and a folder given as input both fail with IOException, and
		// the missing path is not created along the way.
		final File missing = dir.resolve("missing.pdf").toFile();
		assertThrows(IOException.class, () -> new ZugferdAttacher(invoice, out, missing).attach());
		assertThrows(IOException.class, () -> new ZugferdAttacher(invoice, out, dir.toFile()).attach());
		assertFalse(missing.exists());
	}
}
