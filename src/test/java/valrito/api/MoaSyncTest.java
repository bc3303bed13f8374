/*
 * Calls MoaSync.DeliveryRequest directly with parsed request XML and checks the answer element:
 * Success, PartialSuccess or Error. For Success it also checks the Request row saved under the
 * returned MZSDeliveryID. DeliveryHeadTest imports the helpers deliver, text and stored. Receivers
 * resolve through the local delivery head that TestSupport starts.
 */
package valrito.api;

import static org.junit.Assert.assertEquals;

import org.hibernate.classic.Session;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import valrito.TestSupport;
import valrito.modell.Request;
import valrito.util.HibernateUtil;

public class MoaSyncTest {

	/**
	 * Receiver with a name and a mail address; the lookup uses the address.
	 */
	static final String MAX = "<p:PhysicalPerson><p:Name><p:GivenName>Max</p:GivenName><p:FamilyName>Muster</p:FamilyName></p:Name>"
			+ "</p:PhysicalPerson><p:InternetAddress><p:Address>max@example.org</p:Address></p:InternetAddress>";
	/**
	 * A name that the tests expect no entry to match.
	 */
	static final String UNKNOWN = "<p:PhysicalPerson><p:Name><p:GivenName>Nie</p:GivenName><p:FamilyName>Mand</p:FamilyName></p:Name></p:PhysicalPerson>";
	static final String PDF = "<mzs:Payload MimeType=\"application/pdf\">JVBERi0xLjQK</mzs:Payload>";

	@BeforeClass
	public static void setUp() throws Exception {
		TestSupport.setUp();
	}

	/**
	 * Posts a delivery request to MoaSync as the service does: head before the receiver, tail after it.
	 */
	static Element deliver(String head, String receiver, String tail) throws Exception {
		// Both prefixes are declared on the root, so the head, receiver and tail fragments need no
		// declarations of their own.
		Document response = new MoaSync().DeliveryRequest(TestSupport.parse(
				"<mzs:DeliveryRequest xmlns:mzs=\"urn:valrito:mzs\" xmlns:p=\"http://reference.e-government.gv.at/namespace/persondata/20020228#\">"
				+ head + "<mzs:Receiver>" + receiver + "</mzs:Receiver>" + tail + "</mzs:DeliveryRequest>"));
		// Relies on the answer element being the first child node of the response root; a text
		// node there would make the cast fail.
		return (Element) response.getDocumentElement().getFirstChild();
	}

	static Element deliver(String receiver, String tail) throws Exception {
		return deliver("<mzs:AppDeliveryID>app-1</mzs:AppDeliveryID>", receiver, tail);
	}

	static String text(Element answer, String name) {
		return answer.getElementsByTagNameNS("urn:valrito:mzs", name).item(0).getTextContent();
	}

	/**
	 * Asserts Success first, so a PartialSuccess or Error fails here. MZSDeliveryID is then parsed
	 * as the primary key and read inside a transaction that is committed even when get throws.
	 */
	static Request stored(Element answer) {
		assertEquals("Success", answer.getLocalName());
		Session sess = HibernateUtil.getCurrentSession();
		sess.beginTransaction();
		try {
			return (Request) sess.get(Request.class, Long.valueOf(text(answer, "MZSDeliveryID")));
		} finally {
			sess.getTransaction().commit();
		}
	}

	@Test
	public void knownReceiverIsStoredWithServerAndQueue() throws Exception {
		Element answer = deliver(MAX, PDF);
		assertEquals("app-1", text(answer, "AppDeliveryID"));
		Request r = stored(answer);
		assertEquals("http://zs-secure.example/zuse", r.getZuseserver().getUrl());
		assertEquals(1, r.getQueueId());
	}

	@Test
	public void payloadWithoutContentIsPartialSuccess() throws Exception {
		// A payload element with no content still gets an answer, but PartialSuccess instead of
		// Success.
		assertEquals("PartialSuccess", deliver(MAX, "<mzs:Payload MimeType=\"application/pdf\"/>").getLocalName());
	}

	@Test
	public void requestWithoutAppDeliveryIdFailsValidation() throws Exception {
		Element answer = deliver("", MAX, PDF);
		assertEquals("Error", answer.getLocalName());
		assertEquals("3004", text(answer, "Code"));
	}

	@Test
	public void unknownReceiverGoesToDualDeliveryOrFails() throws Exception {
		Element answer = deliver(UNKNOWN, "<mzs:DualDelivery><mzs:Server>post</mzs:Server></mzs:DualDelivery>" + PDF);
		assertEquals("http://localhost:8082/dualdelivery", stored(answer).getZuseserver().getUrl());

		answer = deliver(UNKNOWN, PDF);
		assertEquals("Error", answer.getLocalName());
		assertEquals("4004", text(answer, "Code"));
	}

	@Test
	public void deliveryServerInRequestSkipsDeliveryHead() throws Exception {
		// A DeliveryServer in the request supplies the URL, ZbPK and MIME types, and it is stored
		// even for a receiver the head cannot find.
		Element answer = deliver(UNKNOWN, "<mzs:DeliveryServer><mzs:URL>http://zs-given.example/zuse</mzs:URL>"
				+ "<mzs:ZbPK>bpk-1</mzs:ZbPK><mzs:MIMETypes>*/*</mzs:MIMETypes></mzs:DeliveryServer>" + PDF);
		assertEquals("http://zs-given.example/zuse", stored(answer).getZuseserver().getUrl());
	}

	@Test
	public void synchronousRequestWaitsForItsStatus() throws Exception {
		Thread delivery = new Thread(() -> {
			// Polls up to 100 times at 20 ms, about two seconds, for the watchdog of s-1 to exist,
			// then sets its status to 0 so that the waiting request returns Success.
			for (int i = 0; i < 100 && MoaSync.getSyncWatchDogThread("s-1") == null; i++) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
			}
			MoaSync.getSyncWatchDogThread("s-1").getSyncStatus().setStatus(0);
		});
		delivery.start();
		// deliver blocks in this thread until that status is set, which is why the helper thread
		// has to start first.
		assertEquals("Success", deliver("<mzs:AppDeliveryID>app-1</mzs:AppDeliveryID><mzs:SyncId>s-1</mzs:SyncId>", MAX, PDF).getLocalName());

		// a failed synchronous request leaves its id free for the retry, which times out
		assertEquals("4004", text(deliver("<mzs:AppDeliveryID>app-1</mzs:AppDeliveryID><mzs:SyncId>s-2</mzs:SyncId>", UNKNOWN, PDF), "Code"));
		// Nothing sets the status of s-2, so the wait ends after sync.MaxWaitTime, which
		// TestSupport sets to 1.
		assertEquals("PartialSuccess", deliver("<mzs:AppDeliveryID>app-1</mzs:AppDeliveryID><mzs:SyncId>s-2</mzs:SyncId>", MAX, PDF).getLocalName());
	}
}
