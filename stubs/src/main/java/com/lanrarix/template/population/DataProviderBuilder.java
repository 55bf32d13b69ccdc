// Stand-in for the document engine (outside code): its data provider builder (JSON and XML input).
package com.lanrarix.template.population;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Builds a {@link MemoryDataProvider} from single values, nested providers, JSON text or an XML
 * stream. JSON objects and XML elements with child elements or attributes become nested
 * providers; a JSON array or a repeated element gives one indexed value per item. JSON booleans
 * stay booleans, numbers become their text and null values are left out. In XML, attributes and
 * elements without children or attributes become text.
 */
public class DataProviderBuilder {

	private final MemoryDataProvider root = new MemoryDataProvider();

	/** Sets a top-level text value, replacing any value of that name; a null value changes nothing. */
	public void add(final String name, final String value) {
		root.setString(name, value);
	}

	/** Adds the provider as the next indexed top-level value of the name. */
	public void add(final DataProvider child, final String name) {
		root.addDataProvider(name, child);
	}

	/**
	 * Adds the members of the JSON object text at the top level. Null text adds nothing.
	 *
	 * @throws JSONException when the text is not a JSON object
	 */
	public void addJSONString(final String json) throws JSONException {
		if (json != null) {
			addObject(root, new JSONObject(json));
		}
	}

	/**
	 * Adds the attributes and child elements of the XML document's root element at the top level.
	 *
	 * @param entityResolver
	 *            resolves external entities and DTDs; with null they resolve to nothing
	 * @param validating
	 *            true to validate against the document's DTD, any error failing the parse
	 */
	public void addXMLStream(final InputStream in, final EntityResolver entityResolver, final boolean validating)
			throws SAXException, ParserConfigurationException, IOException {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(validating);
		factory.setNamespaceAware(false);
		final DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setEntityResolver(entityResolver != null ? entityResolver
				: (publicId, systemId) -> new InputSource(new StringReader("")));
		builder.setErrorHandler(new ErrorHandler() {
			@Override
			public void warning(final SAXParseException e) {
				// warnings do not stop the parse
			}

			@Override
			public void error(final SAXParseException e) throws SAXException {
				throw e;
			}

			@Override
			public void fatalError(final SAXParseException e) throws SAXException {
				throw e;
			}
		});
		addElementContent(root, builder.parse(in).getDocumentElement());
	}

	/**
	 * Whether base64 image values are decoded. This renderer places no images, so image values are
	 * kept as text either way.
	 */
	public void setAutoDecodeBase64Images(final boolean autoDecode) {
		// image values always stay text here
	}

	/** The provider built so far. */
	public DataProvider getDataProvider() {
		return root;
	}

	private static void addObject(final MemoryDataProvider target, final JSONObject object) {
		for (final String name : object.keySet()) {
			final Object value = object.get(name);
			if (value instanceof JSONArray) {
				for (final Object item : (JSONArray) value) {
					addJsonValue(target, name, item == JSONObject.NULL ? "" : item);
				}
			} else if (value != JSONObject.NULL) {
				addJsonValue(target, name, value);
			}
		}
	}

	private static void addJsonValue(final MemoryDataProvider target, final String name, final Object value) {
		if (value instanceof JSONObject) {
			final MemoryDataProvider child = new MemoryDataProvider();
			addObject(child, (JSONObject) value);
			target.append(name, child);
		} else if (value instanceof Boolean) {
			target.append(name, value);
		} else if (value instanceof Number) {
			target.append(name, JSONObject.numberToString((Number) value));
		} else {
			// text, and an array inside an array as its JSON text
			target.append(name, value.toString());
		}
	}

	private static void addElementContent(final MemoryDataProvider target, final Element element) {
		final NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			final Node attribute = attributes.item(i);
			target.append(attribute.getNodeName(), attribute.getNodeValue());
		}
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				final Element child = (Element) node;
				if (hasChildElements(child) || child.hasAttributes()) {
					final MemoryDataProvider nested = new MemoryDataProvider();
					addElementContent(nested, child);
					target.append(child.getNodeName(), nested);
				} else {
					target.append(child.getNodeName(), child.getTextContent());
				}
			}
		}
	}

	private static boolean hasChildElements(final Element element) {
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}
}
