package valrito.external;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import valrito.api.MoaException;
import valrito.modell.Rcpt;

/**
 * Liefert das bereichsspezifische Personenkennzeichen des Zustellbereichs (ZU).
 */
public class MoaSZR {

    private static final String BASEID = "urn:publicid:gv.at:baseid";

    /**
     * Aus einer Stammzahl wird das bPK nach der bPK-Regel abgeleitet, Base64(SHA-1(Stammzahl + "+ZU"));
     * jeder andere Typ wird unverändert zurückgegeben.
     */
    public String transform(Rcpt rcpt, String idType, String value) throws MoaException {
        // Every other type, including null, is returned unchanged. rcpt is not used.
        if (!BASEID.equals(idType)) {
            return value;
        }
        try {
            // The value is hashed exactly as given, so surrounding whitespace changes the result.
            // The 20-byte digest always encodes to 28 Base64 characters.
            byte[] hash = MessageDigest.getInstance("SHA-1").digest((value + "+ZU").getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            // Uses the message-only constructor, so the error code is 500.
            throw new MoaException("Cannot derive bPK: " + e.getMessage());
        }
    }
}
