/*
 * Serializes DOM elements to UTF-8 with an identity Transformer and validates elements against XSD
 * schemas on the classpath. serializeToString decodes the bytes from serializeToByteArray with the
 * same encoding, so both forms agree. The validation methods report failure only by throwing; a
 * call that returns gives true.
 */
package valrito.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class MoaXMLUtils {

	public static String serializeToString(Element element, boolean indent) throws IOException {
		return new String(serializeToByteArray(element, indent), "UTF-8");
	}

	public static byte[] serializeToByteArray(Element element, boolean indent) throws IOException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			// The indent amount is a Xalan-specific output property; it only has an effect when
			// indent is set to yes.
			transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(element), new StreamResult(out));
			return out.toByteArray();
		} catch (TransformerException e) {
			// Transformer errors are wrapped in IOException, so callers handle a single checked
			// exception type.
			throw new IOException(e);
		}
	}

	/**
	 * Prüft gegen mzs.xsd; ein ungültiges Dokument wirft eine SAXException.
	 */
	public static boolean validateMZS(Element element) throws SAXException, IOException {
		return validate(element, "/mzs.xsd");
	}

	/**
	 * Prüft gegen zuse.xsd; ein ungültiges Dokument wirft eine SAXException.
	 */
	public static boolean validateZUSE(Element element) throws SAXException, IOException {
		return validate(element, "/zuse.xsd");
	}

	private static boolean validate(Element element, String schema) throws SAXException, IOException {
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		// A new SchemaFactory and Schema are built on every call; the schema path is resolved from
		// the classpath root.
		factory.newSchema(MoaXMLUtils.class.getResource(schema)).newValidator().validate(new DOMSource(element));
		// This line is reached only when validate did not throw, so the method never returns
		// false.
		return true;
	}
}
