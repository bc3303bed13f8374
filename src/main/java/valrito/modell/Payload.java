/*
 * Holds one attachment of a delivery request as a MIME type and content text; XmlDocument reuses
 * both fields.
 */
package valrito.modell;

/**
 * Ein Anhang der Zustellanfrage, Inhalt Base64-kodiert.
 */
public class Payload {

	private String mimetype;
	private String content;

	public String getMimetype() {
		return this.mimetype;
	}

	public void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}

	public String getContent() {
		return this.content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
