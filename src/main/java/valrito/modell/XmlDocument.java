package valrito.modell;

/**
 * Das XML-Dokument der Zustellanfrage, als Text gespeichert.
 */
public class XmlDocument {

	private String mimetype;
	private String content;

	public String getMimetype() {
		return this.mimetype;
	}

	public void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
