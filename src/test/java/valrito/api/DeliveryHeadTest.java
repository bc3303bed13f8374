/*
 * Checks how MoaSync resolves a receiver through the delivery head that TestSupport starts: which
 * server URL and bPK are saved with the stored Request, and which error code comes back otherwise.
 * Small builders make receiver fragments, and the request, answer and database helpers come from
 * MoaSyncTest. privateDelivery points ZUSEurl at a one-answer HTTP server for a single request and
 * then restores it.
 */
package valrito.api;

import static org.junit.Assert.assertEquals;
import static valrito.api.MoaSyncTest.MAX;
import static valrito.api.MoaSyncTest.PDF;
import static valrito.api.MoaSyncTest.deliver;
import static valrito.api.MoaSyncTest.stored;
import static valrito.api.MoaSyncTest.text;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

import valrito.TestSupport;
import valrito.modell.Zuseserver;
import valrito.util.MoaConfig;

/**
 * MoaSync.getZuseserver through the delivery head stand-in and its directory.
 */
public class DeliveryHeadTest {

	/**
	 * Receiver known only by a base id Identification, with no name or address.
	 */
	static final String EVA = "<p:PhysicalPerson><p:Identification><p:Value>c3RhbW16YWhsMDAwMDE=</p:Value>"
			+ "<p:Type>urn:publicid:gv.at:baseid</p:Type></p:Identification></p:PhysicalPerson>";
	/**
	 * Company given by full name and postal address, with no Identification.
	 */
	static final String MUSTER_GMBH = "<p:CorporateBody><p:FullName>Muster GmbH</p:FullName></p:CorporateBody>"
			+ "<p:PostalAddress><p:CountryCode>AT</p:CountryCode><p:PostalCode>8010</p:PostalCode><p:Municipality>Graz</p:Municipality>"
			+ "<p:DeliveryAddress><p:StreetName>Gasse</p:StreetName><p:BuildingNumber>5</p:BuildingNumber></p:DeliveryAddress></p:PostalAddress>";

	@BeforeClass
	public static void setUp() throws Exception {
		TestSupport.setUp();
	}

	/**
	 * birthDate is pasted in as raw XML after the name, so hans("") sends the name alone.
	 */
	static String hans(String birthDate) {
		return "<p:PhysicalPerson><p:Name><p:GivenName>Hans</p:GivenName><p:FamilyName>Huber</p:FamilyName></p:Name>"
				+ birthDate + "</p:PhysicalPerson>";
	}

	/**
	 * type is appended to the base id URN, so company("987654321", "XZVR") gives the Type
	 * urn:publicid:gv.at:baseid+XZVR; FullName is always x.
	 */
	static String company(String id, String type) {
		return "<p:CorporateBody><p:Identification><p:Value>" + id + "</p:Value><p:Type>urn:publicid:gv.at:baseid+" + type
				+ "</p:Type></p:Identification><p:FullName>x</p:FullName></p:CorporateBody>";
	}

	/**
	 * Fails inside stored unless the answer is Success, and otherwise gives the URL of the server
	 * saved with the request.
	 */
	static String server(String receiver, String tail) throws Exception {
		return stored(deliver(receiver, tail)).getZuseserver().getUrl();
	}

	/**
	 * head goes after the fixed AppDeliveryID, a PDF payload is always sent, and the result is the
	 * text of the first mzs Code element.
	 */
	static String error(String head, String receiver) throws Exception {
		return text(deliver("<mzs:AppDeliveryID>app-1</mzs:AppDeliveryID>" + head, receiver, PDF), "Code");
	}

	@Test
	public void physicalPersonLookups() throws Exception {
		// by mail; the server with a certificate is preferred
		assertEquals("http://zs-secure.example/zuse", server(MAX, PDF));
		// by postal address
		assertEquals("http://zs-secure.example/zuse", server("<p:PhysicalPerson><p:Name><p:GivenName>Max</p:GivenName>"
				+ "<p:FamilyName>Muster</p:FamilyName></p:Name></p:PhysicalPerson><p:PostalAddress><p:CountryCode>AT</p:CountryCode>"
				+ "<p:PostalCode>1010</p:PostalCode><p:Municipality>Wien</p:Municipality><p:DeliveryAddress><p:StreetName>Ring</p:StreetName>"
				+ "<p:BuildingNumber>1</p:BuildingNumber><p:Unit>2</p:Unit><p:DoorNumber>3</p:DoorNumber></p:DeliveryAddress></p:PostalAddress>", PDF));
		// by name and date of birth
		assertEquals("http://zs-huber80.example/zuse", server(hans("<p:DateOfBirth>1980-08-08</p:DateOfBirth>"), PDF));
		// by the delivery bPK derived from the base id
		Zuseserver zs = stored(deliver(EVA, PDF)).getZuseserver();
		assertEquals("x/skFRDAZvBrXl70Eu7/HBztkTI=", zs.getBpk());
	}

	@Test
	public void companyLookups() throws Exception {
		// by name and address; of two servers the configured preferred one is chosen
		assertEquals("http://zs-preferred.example/zuse", server(MUSTER_GMBH, PDF));
		// Each Identification type suffix selects a different entry and so a different server URL;
		// XFN gives the same preferred server as the name and address lookup.
		assertEquals("http://zs-preferred.example/zuse", server(company("123456a", "XFN"), PDF));
		assertEquals("http://zs-zvr.example/zuse", server(company("987654321", "XZVR"), PDF));
		assertEquals("http://zs-ersb.example/zuse", server(company("S-0042", "XERSB"), PDF));
		assertEquals("http://zs-erv.example/zuse", server(company("R123456", "XERV"), PDF));
	}

	@Test
	public void mimeFilterDropsServersElseSenderDefault() throws Exception {
		// With a PNG payload the same receiver MAX gets zs-open instead of zs-secure, so servers
		// whose MIME types leave out image/png are no longer candidates.
		assertEquals("http://zs-open.example/zuse", server(MAX, "<mzs:Payload MimeType=\"image/png\">iVBORw0K</mzs:Payload>"));
		// a type no server supports leaves none: the sender profile's default server is taken
		assertEquals("http://localhost:8083/zuse", stored(deliver("<mzs:AppDeliveryID>app-1</mzs:AppDeliveryID><mzs:SenderProfile>default</mzs:SenderProfile>",
				MAX, "<mzs:Payload MimeType=\"pdf\">JVBERi0xLjQK</mzs:Payload>")).getZuseserver().getUrl());
	}

	@Test
	public void encryptionRequiresCertificate() throws Exception {
		// MUSTER_GMBH resolves in companyLookups, so the 4006 here comes from the encryption
		// demand and not from the lookup.
		assertEquals("4006", error("<mzs:RequiresEncryption>true</mzs:RequiresEncryption>", MUSTER_GMBH));
	}

	@Test
	public void ambiguousReceiverIs4003() throws Exception {
		// With no date of birth the name matches more than one entry; the local head answers 403
		// for that, and MoaSync reports 4003.
		assertEquals("4003", error("", hans("")));
	}

	@Test
	public void privateDeliveryTakesEdIdAsBpk() throws Exception {
		// With PrivateDelivery the stored bPK is the server's edID rather than the gvZbPK.
		Zuseserver zs = stored(deliver("<mzs:AppDeliveryID>app-1</mzs:AppDeliveryID><mzs:PrivateDelivery>true</mzs:PrivateDelivery>", EVA, PDF)).getZuseserver();
		assertEquals("http://zs-private.example/zuse", zs.getUrl());
		assertEquals("ed-4711", zs.getBpk());
	}

	/**
	 * Private delivery to Eva through a delivery head that answers with the given Server element.
	 */
	static Element privateDelivery(String server) throws Exception {
		// gvZbPK is fixed to x, and the elements carry no line breaks or indentation, unlike the
		// local head's answers.
		byte[] body = ("<StdAnswer xmlns=\"urn:valrito:zkopf\"><Success><gvZbPK>x</gvZbPK>" + server + "</Success></StdAnswer>")
				.getBytes(StandardCharsets.UTF_8);
		HttpServer head = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Every request, whatever its path or query, gets the same body with its exact length.
		head.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		head.start();
		// The old ZUSEurl is kept for the finally block, because the config file is shared by
		// every test class and later lookups would otherwise reach this stopped server.
		String zuseUrl = new MoaConfig().getProperty("ZUSEurl");
		TestSupport.set("ZUSEurl", "http://localhost:" + head.getAddress().getPort() + "/zkopf");
		try {
			return deliver("<mzs:AppDeliveryID>app-1</mzs:AppDeliveryID><mzs:PrivateDelivery>true</mzs:PrivateDelivery>", EVA, PDF);
		} finally {
			TestSupport.set("ZUSEurl", zuseUrl);
			head.stop(0);
		}
	}

	@Test
	public void privateAnswerWithoutIndentIsReadAndNeedsEdId() throws Exception {
		String url = "<ZUSEUrlID>http://zs.example/zuse</ZUSEUrlID><MIMETypes>*/*</MIMETypes>";
		assertEquals("ed-1", stored(privateDelivery("<Server>" + url + "<edID>ed-1</edID></Server>")).getZuseserver().getBpk());
		// The same answer without edID makes the private request fail with 4004.
		assertEquals("4004", text(privateDelivery("<Server>" + url + "</Server>"), "Code"));
	}
}
