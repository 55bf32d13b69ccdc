/*
 * Embeds an XML e-invoice, order or despatch advice into an existing PDF/A-3 file and writes the
 * result to a separate output file. The constructor only stores the request and both files, and
 * attach does all the work. attach validates the inputs, loads the source and checks the XMP PDF/A
 * part. It then adds a document schema and a PDF/A extension schema that describes it. Finally it
 * wraps the bytes in an embedded-file specification, registers it in both the catalog's
 * embedded-files name tree and its AF array, and saves. The private helpers build, parse and
 * serialize the XMP pieces for attach.
 */
package com.lanrarix.service.data.zugferd;

import com.lanrarix.service.data.einvoice.EInvoiceAttachment;
import com.lanrarix.service.data.einvoice.EInvoiceSpec;
import com.lanrarix.util.FileUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.PDFAExtensionSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPSchema;
import org.apache.xmpbox.type.ArrayProperty;
import org.apache.xmpbox.type.Attribute;
import org.apache.xmpbox.type.Cardinality;
import org.apache.xmpbox.type.ChoiceType;
import org.apache.xmpbox.type.DefinedStructuredType;
import org.apache.xmpbox.type.TextType;
import org.apache.xmpbox.xml.DomXmpParser;
import org.apache.xmpbox.xml.XmpParsingException;
import org.apache.xmpbox.xml.XmpSerializer;

/**
 * The fields are all final, so one instance can run attach repeatedly; each call reloads the
 * source and writes the output file again.
 */
public class ZugferdAttacher {

    /**
     * These constants form the PDF/A extension vocabulary: schema-level fields use the pdfaSchema
     * namespace, and per-property definitions use the pdfaProperty namespace.
     */
    private static final String schemaNamespace = "http://www.aiim.org/pdfa/ns/schema#";

    private static final String schemaPrefix = "pdfaSchema";

    private static final String propertyNamespace = "http://www.aiim.org/pdfa/ns/property#";

    private static final String propertyPrefix = "pdfaProperty";

    // following fields are final and MUST be passed through the constructor
    private final EInvoiceAttachment request;
    private final File outputFile;
    private final File sourceFile;

    /**
     * Creates a new xml attacher, using the given request.
     * 
     * @param request
     *            must not be null
     * @param outputFile
     *            Location to write final attached pdf
     * @param sourceFile
     *            source PDF to attach eInvoice to
     */
    public ZugferdAttacher(EInvoiceAttachment request, File outputFile, File sourceFile) {
	// Arguments are stored without checks; file and content validation is deferred until attach
	// runs.
	this.request = request;
	this.outputFile = outputFile;
	this.sourceFile = sourceFile;
    }


    /**
     * The target pdf will be updated with the supplied xml attachment.
     * 
     * @throws java.io.IOException
     *             if any of the supplied files are invalid, or if processing
     *             produces errors
     */
    public void attach() throws IOException {
	// The source must be an existing, readable regular file, so a directory or a missing path
	// fails here.
	checkReadable(sourceFile);
	// The output file may be new; one that already exists must be a readable regular file, or
	// attach fails before the source is loaded.
	if (outputFile == null || outputFile.exists()) checkReadable(outputFile);
	// An empty array is rejected the same way as a missing one, so a zero-length attachment is
	// never embedded.
	if (request.content == null || request.content.length == 0) {
	    throw new IOException("attachment is empty");
	}
	// try-with-resources closes the loaded document on every path, including the IOExceptions
	// thrown below for the wrong PDF type or AF shape.
	try (PDDocument document = PDDocument.load(sourceFile)) {
	    String documentFileName = request.spec.getDocumentFileName();

	    PDMetadata catalogMetadata = document.getDocumentCatalog().getMetadata();
	    XMPMetadata xmp = readXmpMetadata(document);
	    PDFAIdentificationSchema pdfaIdentificationSchema = xmp.getPDFAIdentificationSchema();
	    // A document without XMP, or with a zero-length stream, gets a fresh empty model from
	    // readXmpMetadata that has no identification schema, so it is rejected here. Therefore
	    // catalogMetadata is non-null by the time it is overwritten below. Example: part 2 gives 2
	    // < 3 and throws.
	    if (pdfaIdentificationSchema == null || pdfaIdentificationSchema.getPart() == null
		    || pdfaIdentificationSchema.getPart().intValue() < 3) {
		throw new IOException("Unexpected pdf type. Invoice attachment is only supported with PDF/A-3");
	    }

	    // Both schemas are built against the same XMP model before being added, and the
	    // re-serialized packet then replaces the catalog metadata stream's content.
	    XMPSchema zugferdSchema = createZugferdSchema(xmp);
	    PDFAExtensionSchema pdfaExtensionSchema = createPdfaExtensionSchema(xmp);
	    xmp.addSchema(zugferdSchema);
	    xmp.addSchema(pdfaExtensionSchema);
	    catalogMetadata.importXMPMetadata(serializeXmp(xmp));

	    // The specification names the attachment by the spec's document file name in both F
	    // (through setFile) and UF, and records AFRelationship as a PDF name, which is the form
	    // PDF/A-3 associated files use.
	    PDComplexFileSpecification fileSpec = new PDComplexFileSpecification();
	    fileSpec.setFile(documentFileName);
	    COSDictionary fileSpecDict = fileSpec.getCOSObject();
	    fileSpecDict.setName("AFRelationship", request.spec.getRelationship());
	    fileSpecDict.setString("UF", documentFileName);
	    // A blank or whitespace-only description is left out rather than written as an empty Desc.
	    if (request.description != null && !request.description.trim().isEmpty()) {
		fileSpecDict.setString("Desc", request.description);
	    }

	    try (InputStream in = new ByteArrayInputStream(request.content)) {
		PDEmbeddedFile embeddedFile = new PDEmbeddedFile(document, in);
		// The subtype is fixed to text/xml whatever the spec kind, and the size is the raw byte
		// count of the content.
		embeddedFile.setSubtype("text/xml");
		embeddedFile.setSize(request.content.length);
		embeddedFile.setCreationDate(Calendar.getInstance());
		fileSpec.setEmbeddedFile(embeddedFile);
		// A UF entry pointing at the same stream object as F is added to the EF dictionary, so
		// readers that look up either key find the one embedded file.
		COSDictionary efDict = (COSDictionary) fileSpec.getCOSObject().getDictionaryObject(COSName.EF);
		COSBase fileItem = efDict.getItem(COSName.F);
		efDict.setItem(COSName.UF, fileItem);

		// The name dictionary wraps the existing catalog, so an existing embedded-files node is
		// reused; a new node is created only when none exists.
		PDDocumentNameDictionary nameDict = new PDDocumentNameDictionary(document.getDocumentCatalog());
		PDEmbeddedFilesNameTreeNode embeddedFiles = nameDict.getEmbeddedFiles();
		if (embeddedFiles == null) {
		    embeddedFiles = new PDEmbeddedFilesNameTreeNode();
		}

		// Existing entries are copied into a fresh map and the new specification is put last under
		// the document file name. An earlier attachment with the same name is therefore replaced,
		// not duplicated, and setNames writes the merged map back onto the node.
		Map map = new HashMap();

		Map names = embeddedFiles.getNames();
		if (names != null) {
		    for (Iterator i = names.keySet().iterator(); i.hasNext();) {
			String name = (String) i.next();
			PDComplexFileSpecification namesFileSpec = (PDComplexFileSpecification) names.get(name);
			map.put(name, namesFileSpec);
		    }
		}

		map.put(documentFileName, fileSpec);
		embeddedFiles.setNames(map);
		nameDict.setEmbeddedFiles(embeddedFiles);
		document.getDocumentCatalog().setNames(nameDict);
		// The catalog's AF entry may be absent, a direct array or an indirect reference to an
		// array, and the new specification is appended in each case. Any other object type throws
		// before save, so no output file is written.
		COSBase afItem = document.getDocumentCatalog().getCOSObject().getItem("AF");
		if (afItem == null) {
		    COSArray array = new COSArray();
		    array.add(fileSpec);
		    document.getDocumentCatalog().getCOSObject().setItem("AF", array);
		} else if (afItem instanceof COSArray) {
		    COSArray array = (COSArray) afItem;
		    array.add(fileSpec);
		    document.getDocumentCatalog().getCOSObject().setItem("AF", array);
		} else if (afItem instanceof COSObject && ((COSObject) afItem).getObject() instanceof COSArray) {
		    ((COSArray) ((COSObject) afItem).getObject()).add(fileSpec);
		} else {
		    throw new IOException("Unexpected object type for PDFDocument/Catalog/COSDictionary/Item(AF)");
		}
		// save runs inside both resource blocks, so the document is written before the stream and
		// document are closed.
		document.save(outputFile);
	    }
	} catch (TransformerException te) {
	    // Serialization failures from serializeXmp are rewrapped so that callers only have to
	    // handle IOException.
	    throw new IOException("Failed to serialize xmp data:" + te.getMessage(), te);
	}

    }

    /**
     * The schema lives under the request's own namespace and prefix. DocumentType is ORDER for an
     * order, else DESPATCHADVICE for a despatch advice, else INVOICE, so order wins if both flags
     * are set.
     */
    private XMPSchema createZugferdSchema(XMPMetadata metadata) {
	XMPSchema schema = new XMPSchema(metadata, request.spec.getNamespaceUri(), request.spec.getPrefix(),
		"ZUGFeRD Schema");
	schema.setAboutAsSimple("");
	schema.setTextPropertyValue("ConformanceLevel", request.spec.getConformanceLevel());
	schema.setTextPropertyValue("DocumentType", request.spec.isOrder() ? "ORDER"
		: request.spec.isDespatchAdvice() ? "DESPATCHADVICE" : "INVOICE");
	schema.setTextPropertyValue("DocumentFileName", request.spec.getDocumentFileName());
	schema.setTextPropertyValue("Version", request.spec.getVersion());
	return schema;
    }

    /**
     * Declares the custom schema so that PDF/A validators accept its properties. A schemas bag
     * holds one li carrying the schema name, namespace URI, prefix and a property Seq. The branch
     * order matches createZugferdSchema, so each of the four properties written there gets exactly
     * one definition.
     */
    private PDFAExtensionSchema createPdfaExtensionSchema(XMPMetadata metadata) {
	PDFAExtensionSchema schema = new PDFAExtensionSchema(metadata);
	schema.addNamespace(schemaNamespace, schemaPrefix);
	schema.addNamespace(propertyNamespace, propertyPrefix);

	ArrayProperty schemasProperty = schema.createArrayProperty("schemas", Cardinality.Bag);
	DefinedStructuredType liType = new DefinedStructuredType(metadata, schema.getNamespace(), schema.getPrefix(),
		"li");
	// parseType Resource makes the li serialize as a structure of child fields instead of a single
	// value.
	liType.setAttribute(new Attribute(schema.getNamespace(), "parseType", "Resource"));
	schemasProperty.addProperty(liType);
	schema.addProperty(schemasProperty);

	liType.addProperty(
		new TextType(metadata, schemaNamespace, schemaPrefix, "schema", "Factur-X PDFA Extension Schema"));
	liType.addProperty(new TextType(metadata, schemaNamespace, schemaPrefix, "namespaceURI",
		request.spec.getNamespaceUri()));
	liType.addProperty(
		new TextType(metadata, schemaNamespace, schemaPrefix, "prefix", request.spec.getPrefix()));

	ArrayProperty propertyArray = new ArrayProperty(metadata, schemaNamespace, schemaPrefix, "property",
		Cardinality.Seq);
	liType.addProperty(propertyArray);
	if( request.spec.isOrder() ) {
	    addPropertyDefinition(schema, propertyArray, "DocumentFileName", "Text", "external",
		    "Name of the embedded XML Order (or related) file");
	    addPropertyDefinition(schema, propertyArray, "DocumentType", "Text", "external", "ORDER, ORDER_RESPONSE, or ORDER_CHANGE");
	    addPropertyDefinition(schema, propertyArray, "Version", "Text", "external", "The actual version of the Order-X XML schema");
	    addPropertyDefinition(schema, propertyArray, "ConformanceLevel", "Text", "external", "The selected Order-X profile completeness");
	} else if( request.spec.isDespatchAdvice() ) {
		addPropertyDefinition(schema, propertyArray, "DocumentFileName", "Text", "external",
			    "Name of the embedded XML despatch advice file");
		addPropertyDefinition(schema, propertyArray, "DocumentType", "Text", "external", "DESPATCHADVICE");
		addPropertyDefinition(schema, propertyArray, "Version", "Text", "external", "The actual version of the despatch advice dataset");
		addPropertyDefinition(schema, propertyArray, "ConformanceLevel", "Text", "external",
			    "The conformance level of the despatch advice dataset");
	} else {
	addPropertyDefinition(schema, propertyArray, "DocumentFileName", "Text", "external", "name of the embedded XML invoice file");
	addPropertyDefinition(schema, propertyArray, "DocumentType", "Text", "external", "INVOICE");
	addPropertyDefinition(schema, propertyArray, "Version", "Text", "external", "The actual version of the ZUGFeRD XML schema");
	addPropertyDefinition(schema, propertyArray, "ConformanceLevel", "Text", "external", "The selected ZUGFeRD profile completeness");
	}
	return schema;
    }

    /**
     * Without a catalog metadata stream, or with a zero-length one, this returns an empty model.
     * Otherwise it parses the stream bytes and rethrows parse errors as IOException.
     */
    private XMPMetadata readXmpMetadata(PDDocument document) throws IOException {
	PDMetadata catalogMetadata = document.getDocumentCatalog().getMetadata();
	if (catalogMetadata == null || catalogMetadata.getLength() <= 0) {
	    return XMPMetadata.createXMPMetadata();
	}

	try {
	    return new DomXmpParser().parse(catalogMetadata.toByteArray());
	} catch (XmpParsingException e) {
	    throw new IOException(e);
	}
    }

    private byte[] serializeXmp(XMPMetadata metadata) throws TransformerException {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	XmpSerializer serializer = new XmpSerializer();
	// The true argument makes XmpSerializer wrap the packet in xpacket processing instructions;
	// the bytes are collected in memory.
	serializer.serialize(metadata, out, true);
	return out.toByteArray();
    }

    private DefinedStructuredType addPropertyDefinition(PDFAExtensionSchema schema, ArrayProperty property,
	    String name, String valueType, String category, String description) {
	// Each call appends one resource-typed li with name, valueType, category and description
	// fields to the given Seq, in the extension schema's own namespace.
	XMPMetadata metadata = schema.getMetadata();
	DefinedStructuredType type = new DefinedStructuredType(metadata, schema.getNamespace(), schema.getPrefix(),
		"li");
	type.setAttribute(new Attribute(schema.getNamespace(), "parseType", "Resource"));
	type.addProperty(new ChoiceType(metadata, propertyNamespace, propertyPrefix, "name", name));
	type.addProperty(new ChoiceType(metadata, propertyNamespace, propertyPrefix, "valueType", valueType));
	type.addProperty(new ChoiceType(metadata, propertyNamespace, propertyPrefix, "category", category));
	type.addProperty(
		new ChoiceType(metadata, propertyNamespace, propertyPrefix, "description", description));

	property.addProperty(type);
	return type;
    }

    /**
     * Readability is tested before isFile, so a missing path and a directory both report "Cannot
     * read" with only the file's name, not its full path.
     */
    private static void checkReadable(File file) throws IOException {
	if (file == null)
	    throw new IOException("File not specified");
	else if (!file.canRead() || !file.isFile()) {
	    throw new IOException(String.format("Cannot read %s", file.getName()));
	}
    }
    
 // Test harness.
    public static void main(String[] args) throws Exception {
	// The paths and spec name are fixed values, and the XML is read fully into memory before
	// attach runs its own checks.
	String specName = "ZUGFERDv2";
        String inputPdfPath = "C:\\Users\\devuser\\Desktop\\ZUGFeRD\\sample-invoice.pdf";
	String xmlPath = "C:\\Users\\devuser\\Desktop\\ZUGFeRD\\zugferd-invoice.xml";
	String outputPdfPath = "C:\\Users\\devuser\\Desktop\\ZUGFeRD\\sample-invoice-added-attachmentNEW.pdf";
	String description = "frogs";

	File sourceFile = new File(inputPdfPath);
	byte[] xmlBytes = FileUtilities.readIntoMemory(new File(xmlPath), -1, 1024);
	File outputFile = new File(outputPdfPath);
	EInvoiceSpec spec = EInvoiceSpec.parse(specName);
	EInvoiceAttachment attachment = new EInvoiceAttachment(spec, xmlBytes, description);
	ZugferdAttacher attacher;
		
	try {
	   attacher = new ZugferdAttacher( attachment, outputFile, sourceFile );
	} catch( IllegalArgumentException e) {
	   System.err.println("Invalid eInvoice Specification Name:" + specName);
	   return;
	}
    
	try {
	   // IOExceptions from attach are printed with a stack trace rather than propagated, so the
	   // harness returns normally after such a failure.
	   attacher.attach();
	} catch( IOException e) {
	   System.err.println("Exception occured whilst attaching eInvoice:" + e.getMessage());
	   e.printStackTrace();
	}
    }
}
