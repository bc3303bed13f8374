/*
 * Maps an mzs:DeliveryRequest DOM document onto a Request object graph and persists it through a
 * Hibernate session. saveRequest reads the top-level fields with MoaXPath relative to the document
 * element and hands the receiver to mapRcpt. It builds the server, dual delivery, XML document and
 * payload parts only when their elements exist, and saves the root last. isPartialSuccess is a
 * separate check over a payload set that reports whether any payload has no content.
 */
package valrito.api;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import valrito.modell.DualDelivery;
import valrito.modell.Identification;
import valrito.modell.Internetaddress;
import valrito.modell.Payload;
import valrito.modell.Postaladdress;
import valrito.modell.Rcpt;
import valrito.modell.Request;
import valrito.modell.XmlDocument;
import valrito.modell.Zuseserver;
import valrito.util.MoaXMLUtils;
import valrito.util.MoaXPath;

import org.hibernate.Session;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Bildet eine mzs:DeliveryRequest auf das Request-Objekt ab.
 */
public class MoaMapper {

	/**
	 * Bildet die Anfrage ab und speichert sie samt Empfänger und Inhalten.
	 *
	 * @return	der gespeicherte Request, mit seiner Id
	 */
	public static Request saveRequest(Session sess, Document in) throws MoaException, IOException {
		Element root = in.getDocumentElement();
		Request r = new Request();
		r.setAppDeliveryId(MoaXPath.getFirstString(root, "mzs:AppDeliveryID"));
		r.setSyncId(MoaXPath.getFirstString(root, "mzs:SyncId"));
		r.setSenderProfileId(MoaXPath.getFirstString(root, "mzs:SenderProfile"));
		// Only the exact text "true" sets a flag; the text is not trimmed, so " true", "1" or a
		// missing element all give false.
		r.setRequiresEncryption("true".equals(MoaXPath.getFirstString(root, "mzs:RequiresEncryption")));
		r.setPrivateDelivery("true".equals(MoaXPath.getFirstString(root, "mzs:PrivateDelivery")));
		r.setRcpt(mapRcpt(MoaXPath.getFirstElement(root, "mzs:Receiver")));

		Element server = MoaXPath.getFirstElement(root, "mzs:DeliveryServer");
		if (server != null) {
			Zuseserver zs = new Zuseserver();
			zs.setUrl(MoaXPath.getFirstString(server, "mzs:URL"));
			zs.setBpk(MoaXPath.getFirstString(server, "mzs:ZbPK"));
			zs.setMimetypes(MoaXPath.getFirstString(server, "mzs:MIMETypes"));
			r.setZuseserver(zs);
		}
		Element dual = MoaXPath.getFirstElement(root, "mzs:DualDelivery");
		if (dual != null) {
			DualDelivery dd = new DualDelivery();
			dd.setDualDeliveryServer(MoaXPath.getFirstString(dual, "mzs:Server"));
			r.setDualDelivery(dd);
		}
		Element xml = MoaXPath.getFirstElement(root, "mzs:XMLDocument");
		if (xml != null) {
			XmlDocument doc = new XmlDocument();
			doc.setMimetype(xml.getAttribute("MimeType"));
			// The first child element of mzs:XMLDocument is serialized without indentation and
			// stored as text; an XMLDocument with no child element keeps null content.
			Element content = MoaXPath.getFirstElement(xml, "*");
			if (content != null) {
				doc.setContent(MoaXMLUtils.serializeToString(content, false));
			}
			r.setXmlDocument(doc);
		}
		NodeList payloads = MoaXPath.getNodes(root, "mzs:Payload");
		// With no mzs:Payload elements the payload set stays null rather than empty.
		if (payloads.getLength() > 0) {
			Set set = new HashSet();
			for (int i = 0; i < payloads.getLength(); i++) {
				Element e = (Element) payloads.item(i);
				Payload p = new Payload();
				p.setMimetype(e.getAttribute("MimeType"));
				// Trimming drops the whitespace around the Base64 text in pretty-printed XML; an
				// empty element gives an empty string, which isPartialSuccess then reports.
				p.setContent(e.getTextContent().trim());
				set.add(p);
			}
			r.setPayload(set);
		}
		// sess.save assigns the generated id to r, so the returned object carries it to the
		// caller.
		sess.save(r);
		return r;
	}

	/**
	 * A PhysicalPerson child is used if present, otherwise CorporateBody. The same name and date
	 * paths are read from either one, so for a company they give null unless those elements exist.
	 */
	private static Rcpt mapRcpt(Element receiver) throws MoaException {
		Rcpt rcpt = new Rcpt();
		Element person = MoaXPath.getFirstElement(receiver, "p:PhysicalPerson");
		rcpt.setPhysicalPerson(person != null);
		if (person == null) {
			person = MoaXPath.getFirstElement(receiver, "p:CorporateBody");
		}
		rcpt.setGivenname(MoaXPath.getFirstString(person, "p:Name/p:GivenName"));
		rcpt.setFamilyname(MoaXPath.getFirstString(person, "p:Name/p:FamilyName"));
		rcpt.setFullname(MoaXPath.getFirstString(person, "p:FullName"));
		String dateOfBirth = MoaXPath.getFirstString(person, "p:DateOfBirth");
		if (dateOfBirth != null) {
			// After trimming, the date must have the form yyyy-mm-dd: "1970-01-31" parses, but
			// "31.01.1970" throws IllegalArgumentException out of saveRequest.
			rcpt.setDateofbirth(java.sql.Date.valueOf(dateOfBirth.trim()));
		}

		NodeList nodes = MoaXPath.getNodes(person, "p:Identification");
		// Each set is created only when at least one entry exists, so Rcpt keeps null for absent
		// lists.
		if (nodes.getLength() > 0) {
			rcpt.setIdentification(new HashSet());
		}
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			Identification ident = new Identification();
			ident.setIdType(MoaXPath.getFirstString(e, "p:Type"));
			ident.setValue(MoaXPath.getFirstString(e, "p:Value"));
			rcpt.getIdentification().add(ident);
			// The prefix test uses the trimmed type, but the untrimmed type is stored. If several
			// identifications match, the last one sets the type.
			if (ident.getIdType() != null && ident.getIdType().trim().startsWith("urn:publicid:gv.at:")) {
				rcpt.setZusebpkType(ident.getIdType());
			}
		}

		// Postal and internet addresses are searched under the receiver element, whereas
		// identifications are searched under the person or body element.
		nodes = MoaXPath.getNodes(receiver, "p:PostalAddress");
		if (nodes.getLength() > 0) {
			rcpt.setPostaladdress(new HashSet());
		}
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			Postaladdress address = new Postaladdress();
			address.setCountrycode(MoaXPath.getFirstString(e, "p:CountryCode"));
			address.setPostalcode(MoaXPath.getFirstString(e, "p:PostalCode"));
			address.setMunicipality(MoaXPath.getFirstString(e, "p:Municipality"));
			address.setStreetname(MoaXPath.getFirstString(e, "p:DeliveryAddress/p:StreetName"));
			address.setBuilding(MoaXPath.getFirstString(e, "p:DeliveryAddress/p:BuildingNumber"));
			address.setUnit(MoaXPath.getFirstString(e, "p:DeliveryAddress/p:Unit"));
			address.setDoor(MoaXPath.getFirstString(e, "p:DeliveryAddress/p:DoorNumber"));
			rcpt.getPostaladdress().add(address);
		}

		nodes = MoaXPath.getNodes(receiver, "p:InternetAddress");
		if (nodes.getLength() > 0) {
			rcpt.setInternetaddress(new HashSet());
		}
		for (int i = 0; i < nodes.getLength(); i++) {
			Internetaddress address = new Internetaddress();
			address.setValue(MoaXPath.getFirstString((Element) nodes.item(i), "p:Address"));
			rcpt.getInternetaddress().add(address);
		}
		return rcpt;
	}

	/**
	 * @return true, wenn ein Anhang ohne Inhalt kam
	 */
	public static boolean isPartialSuccess(Set payloads) {
		// A null set counts as nothing missing; the first payload with null or empty content
		// returns true at once.
		if (payloads != null) {
			for (Iterator it = payloads.iterator(); it.hasNext(); ) {
				String content = ((Payload) it.next()).getContent();
				if (content == null || content.length() == 0) {
					return true;
				}
			}
		}
		return false;
	}
}
