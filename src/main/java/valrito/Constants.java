/*
 * Builds, once when the class is loaded, a detached DOM element that holds one xmlns:prefix
 * declaration for each key of the configuration section "Namespaces"; MoaXPath resolves prefixes
 * such as mzs: or p: against it.
 */
package valrito;

import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import valrito.util.MoaConfig;

import org.w3c.dom.Element;

public class Constants {

	/**
	 * Element mit einer xmlns-Deklaration je Eintrag des Konfigurationsabschnitts "Namespaces";
	 * XPath-Abfragen lösen ihre Präfixe darüber auf.
	 */
	public static final Element NAMESPACE_NODE = createNamespaceNode();

	private static Element createNamespaceNode() {
		try {
			Element node = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Namespaces");
			Properties namespaces = new MoaConfig().getSection("Namespaces");
			for (Iterator it = namespaces.keySet().iterator(); it.hasNext(); ) {
				String prefix = (String) it.next();
				// Namespace declarations must use the xmlns namespace URI; a key "mzs" with value
				// U becomes xmlns:mzs="U".
				node.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, namespaces.getProperty(prefix));
			}
			return node;
		} catch (ParserConfigurationException e) {
			// A static initializer cannot throw a checked exception, so a parser setup failure
			// stops class initialization with an unchecked error instead.
			throw new IllegalStateException(e);
		}
	}
}
