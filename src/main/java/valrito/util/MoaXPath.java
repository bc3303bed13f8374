/*
 * Evaluates XPath expressions with Xalan's XPathAPI and resolves prefixes against
 * Constants.NAMESPACE_NODE. Every lookup goes through getNodes. getFirstNode takes the first match
 * in document order, and the element and string helpers build on it and return null when nothing
 * matches.
 */
package valrito.util;

import javax.xml.transform.TransformerException;

import valrito.Constants;
import valrito.api.MoaException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath-Abfragen mit den Präfixen aus Constants.NAMESPACE_NODE.
 */
public class MoaXPath {

	public static Element getFirstElement(Element context, String xpath) throws MoaException {
		// The cast throws ClassCastException if the first match is not an element, such as an
		// attribute or text node.
		return (Element) getFirstNode(context, xpath);
	}

	public static String getFirstString(Element context, String xpath) throws MoaException {
		Node node = getFirstNode(context, xpath);
		return (node == null) ? null : node.getTextContent();
	}

	public static NodeList getNodes(Element context, String xpath) throws MoaException {
		try {
			return XPathAPI.selectNodeList(context, xpath, Constants.NAMESPACE_NODE);
		} catch (TransformerException e) {
			// An XPath error becomes a MoaException with the default code 500, and the message
			// names the expression.
			throw new MoaException("Error evaluating " + xpath + ": " + e.getMessage());
		}
	}

	private static Node getFirstNode(Element context, String xpath) throws MoaException {
		NodeList nodes = getNodes(context, xpath);
		return (nodes.getLength() == 0) ? null : nodes.item(0);
	}
}
