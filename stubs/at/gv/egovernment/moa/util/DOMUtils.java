// Stand-in for the DOM helper of an outside library that no registry serves; holds only the member
// this project calls.
package at.gv.egovernment.moa.util;

import org.w3c.dom.Node;

public class DOMUtils {

	/**
	 * @return the text of the node, or null when the node is null or has no text
	 */
	public static String getText(Node node) {
		if (node == null) {
			return null;
		}
		String text = node.getTextContent();
		return (text == null || text.length() == 0) ? null : text;
	}
}
