/*
 * Builds mzs:DeliveryResponse DOM documents, each in a new Document. The root element gets the
 * namespace from the configuration key "Namespaces.mzs". Each public method adds one result child
 * (Success, PartialSuccess, Error or DeliveryConfirmation) and returns the owner document rather
 * than the element.
 */
package valrito.api;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import valrito.util.MoaConfig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Erzeugt die mzs:DeliveryResponse-Antworten.
 */
public class MoaResponse {

	public static Document getSuccess(String appDeliveryId, String mzsDeliveryId) {
		return createResult("Success", appDeliveryId, mzsDeliveryId).getOwnerDocument();
	}

	public static Document getPartialSuccess(String appDeliveryId, String mzsDeliveryId) {
		return createResult("PartialSuccess", appDeliveryId, mzsDeliveryId).getOwnerDocument();
	}

	public static Document getError(String appDeliveryId, String mzsDeliveryId, String code, String text, String documentReference) {
		Element error = createResult("Error", appDeliveryId, mzsDeliveryId);
		addElement(error, "Code", code);
		addElement(error, "Text", text);
		if (documentReference != null) {
			addElement(error, "DocumentReference", documentReference);
		}
		return error.getOwnerDocument();
	}

	public static Document getDeliveryConfirmation(Element deliveryConfirmation) {
		Element confirmation = addElement(createResponse(), "DeliveryConfirmation", null);
		// importNode makes a deep copy in the new document; appending a node that belongs to
		// another document would fail with a DOM wrong-document error.
		confirmation.appendChild(confirmation.getOwnerDocument().importNode(deliveryConfirmation, true));
		return confirmation.getOwnerDocument();
	}

	private static Element createResult(String result, String appDeliveryId, String mzsDeliveryId) {
		Element element = addElement(createResponse(), result, null);
		addElement(element, "AppDeliveryID", appDeliveryId);
		addElement(element, "MZSDeliveryID", mzsDeliveryId);
		return element;
	}

	private static Element createResponse() {
		String ns = new MoaConfig().getProperty("mzs", "Namespaces");
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElementNS(ns, "mzs:DeliveryResponse");
			// The explicit xmlns:mzs attribute puts the prefix binding on the root so that the
			// serialized output declares it.
			root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:mzs", ns);
			doc.appendChild(root);
			return root;
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Hängt ein mzs-Element an; null bleibt leerer Text.
	 */
	private static Element addElement(Element parent, String name, String text) {
		// Each child takes the namespace of its parent, so every element under the root shares the
		// configured mzs namespace and the mzs prefix.
		Element element = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), "mzs:" + name);
		if (text != null) {
			element.appendChild(parent.getOwnerDocument().createTextNode(text));
		}
		parent.appendChild(element);
		return element;
	}
}
