/*
 * Verifies an XML digital signature in a DOM tree with the JDK's javax.xml.crypto DOM signature
 * factory. verify finds the signature by XPath and steps down to the first dsig:Signature if the
 * match is a container element. It then unmarshals and validates the signature with a key that the
 * nested KeyInfoKeySelector takes from the signature's own KeyInfo. A missing or unreadable
 * signature throws MoaException code 7001; a signature that can be read but does not verify
 * returns false.
 */
package valrito.external;

import java.security.Key;
import java.security.KeyException;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import valrito.api.MoaException;
import valrito.util.MoaXPath;

import org.w3c.dom.Element;

/**
 * Prüft XML-Signaturen mit der XML-Signatur-API des JDK.
 */
public class MoaSP {

    /**
     * @param root     Wurzelelement des signierten Dokuments
     * @param location XPath des dsig:Signature-Elements oder eines Elements, das es enthält
     * @return true, wenn die Signatur gültig ist
     * @throws MoaException wenn keine Signatur gelesen werden kann
     */
    public boolean verify(Element root, String location) throws MoaException {
        Element signature = MoaXPath.getFirstElement(root, location);
        // If the XPath match is not in the XML-DSig namespace, the first Signature descendant in
        // document order is used. If there is none, item(0) gives null and the check below throws.
        if (signature != null && !XMLSignature.XMLNS.equals(signature.getNamespaceURI())) {
            signature = (Element) signature.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        }
        if (signature == null) {
            throw new MoaException(7001, "No signature found at " + location);
        }
        try {
            DOMValidateContext context = new DOMValidateContext(new KeyInfoKeySelector(), signature);
            // This is core validation: true only when the signature value and every reference
            // digest verify.
            return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
        } catch (MarshalException | XMLSignatureException e) {
            throw new MoaException(7001, "Cannot read signature: " + e.getMessage());
        }
    }

    /**
     * Nimmt den Schlüssel aus dem KeyInfo der Signatur: KeyValue oder X509-Zertifikat.
     */
    private static class KeyInfoKeySelector extends KeySelector {

        /**
         * Goes through the KeyInfo entries in order and returns the first usable key: the public
         * key of a KeyValue, or of the first X509Certificate inside an X509Data. Purpose and
         * algorithm are not consulted.
         */
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
                XMLCryptoContext context) throws KeySelectorException {
            if (keyInfo != null) {
                for (Iterator it = keyInfo.getContent().iterator(); it.hasNext(); ) {
                    Object info = it.next();
                    try {
                        if (info instanceof KeyValue) {
                            return result(((KeyValue) info).getPublicKey());
                        }
                    } catch (KeyException e) {
                        // A KeyValue whose key cannot be decoded stops the selection instead of
                        // moving on to later entries.
                        throw new KeySelectorException(e);
                    }
                    if (info instanceof X509Data) {
                        for (Iterator data = ((X509Data) info).getContent().iterator(); data.hasNext(); ) {
                            Object cert = data.next();
                            if (cert instanceof X509Certificate) {
                                return result(((X509Certificate) cert).getPublicKey());
                            }
                        }
                    }
                }
            }
            throw new KeySelectorException("No key found in KeyInfo.");
        }

        private static KeySelectorResult result(Key key) {
            // KeySelectorResult has the single method getKey, so a lambda can implement it.
            return () -> key;
        }
    }
}
