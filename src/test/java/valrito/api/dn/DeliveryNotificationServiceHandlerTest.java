/*
 * Feeds DeliveryNotification documents to DeliveryNotificationServiceHandler, with the file plugin
 * writing into each test's own temporary folder. zus notifications are signed with an RSA pair
 * made once per class, and the public key is embedded as a KeyValue. The tests check the ids
 * echoed in the ACK, that a change after signing gives null and no file, that an mzs notification
 * is filed without an answer, and that an inactive service answers null.
 */
package valrito.api.dn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import valrito.TestSupport;

public class DeliveryNotificationServiceHandlerTest {

	/**
	 * Generated once in setUpClass and used for every signature in the class.
	 */
	private static KeyPair keys;

	/**
	 * A new empty folder for each test, so files() sees only that test's output.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void setUpClass() throws Exception {
		TestSupport.setUp();
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	@Before
	public void setUp() throws Exception {
		// All three keys are rewritten before every test, because the config file outlives a test
		// and inactiveServiceAnswersNothing turns the service off.
		TestSupport.set("DeliveryNotification.active", "true");
		TestSupport.set("DeliveryNotification.plugin", "valrito.api.dn.impl.FileDeliveryNotificationHandler");
		TestSupport.set("DeliveryNotification.plugin.directory", folder.getRoot().getPath());
	}

	/**
	 * A zus notification with the given result, signed enveloped over the whole document into the
	 * element named by the local name signatureParent.
	 */
	static Document signed(String result, String signatureParent) throws Exception {
		Document doc = TestSupport.parse("<zus:DeliveryNotification xmlns:zus=\"urn:valrito:zus\" xmlns:zuse=\"urn:valrito:zuse\">"
				+ "<zus:AppDeliveryID>app-1</zus:AppDeliveryID><zus:ZSDeliveryID>zs-9</zus:ZSDeliveryID>" + result + "</zus:DeliveryNotification>");
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		// The empty URI covers the whole document. The enveloped transform leaves the inserted
		// Signature element out of what it signs, and exclusive canonicalization follows.
		Reference ref = f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null),
				java.util.Arrays.asList(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
						f.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
		SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				f.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
		KeyInfoFactory kif = f.getKeyInfoFactory();
		// The wildcard namespace matches any prefix, so "Success" picks zus:Success and
		// "ZUSESignature" picks zuse:ZUSESignature; the first match holds the signature.
		Element parent = (Element) doc.getElementsByTagNameNS("*", signatureParent).item(0);
		// Signing appends the Signature element as a child of parent.
		f.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(keys.getPublic()))))
				.sign(new DOMSignContext(keys.getPrivate(), parent));
		return doc;
	}

	private String[] files() {
		// Names come back in no set order, so index 0 only tells something while the folder holds
		// one file.
		return folder.getRoot().list();
	}

	@Test
	public void signedSuccessIsAcknowledgedAndFiled() throws Exception {
		Document ack = new DeliveryNotificationServiceHandler().DeliveryNotification(signed("<zus:Success/>", "Success"));
		assertEquals("DeliveryNotificationACK", ack.getDocumentElement().getLocalName());
		// The first and last children of the ACK are expected to echo AppDeliveryID and
		// ZSDeliveryID, with no text nodes between the elements.
		assertEquals("app-1", ack.getDocumentElement().getFirstChild().getTextContent());
		assertEquals("zs-9", ack.getDocumentElement().getLastChild().getTextContent());
		assertTrue(files()[0].endsWith(".zus.xml"));
		// a second one in the same second gets its own file
		new DeliveryNotificationServiceHandler().DeliveryNotification(signed("<zus:Success/>", "Success"));
		assertEquals(2, files().length);
	}

	@Test
	public void notificationAlteredAfterSigningIsRefused() throws Exception {
		Document doc = signed("<zus:Success/>", "Success");
		// Changing ZSDeliveryID after signing alters the digest of the whole-document reference,
		// so verification fails.
		doc.getElementsByTagNameNS("urn:valrito:zus", "ZSDeliveryID").item(0).setTextContent("zs-10");
		assertNull(new DeliveryNotificationServiceHandler().DeliveryNotification(doc));
		assertEquals(0, files().length);
	}

	@Test
	public void errorSignedInsideZuseSignatureIsAcknowledged() throws Exception {
		Document doc = signed("<zus:Error><zuse:ZUSESignature/></zus:Error>", "ZUSESignature");
		assertEquals("zs-9", new DeliveryNotificationServiceHandler().DeliveryNotification(doc).getDocumentElement().getLastChild().getTextContent());
	}

	@Test
	public void mzsNotificationIsFiledWithoutAnswer() throws Exception {
		// An unsigned mzs notification gets no answer but is still written, with the .mzs.xml
		// suffix.
		assertNull(new DeliveryNotificationServiceHandler().DeliveryNotification(
				TestSupport.parse("<mzs:DeliveryNotification xmlns:mzs=\"urn:valrito:mzs\">done</mzs:DeliveryNotification>")));
		assertTrue(files()[0].endsWith(".mzs.xml"));
	}

	@Test
	public void inactiveServiceAnswersNothing() throws Exception {
		// Written to the shared file; the @Before of the next test sets it back to true.
		TestSupport.set("DeliveryNotification.active", "false");
		assertNull(new DeliveryNotificationServiceHandler().DeliveryNotification(signed("<zus:Success/>", "Success")));
	}
}
