/*
 * Holds the delivery server named in a request, with URL, bPK and MIME type list taken from
 * mzs:DeliveryServer. mimetypes and cert have setters only, and id has no accessor.
 */
package valrito.modell;

/**
 * Der für eine Anfrage gewählte Zustellserver.
 */
public class Zuseserver {

	private long id;
	private String url;
	private String bpk;
	private String mimetypes;
	private byte[] cert;

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getBpk() {
		return this.bpk;
	}

	public void setBpk(String bpk) {
		this.bpk = bpk;
	}

	public void setMimetypes(String mimetypes) {
		this.mimetypes = mimetypes;
	}

	public void setCert(byte[] cert) {
		this.cert = cert;
	}
}
