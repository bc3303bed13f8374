/*
 * Holds the outcome of a synchronous delivery, which one thread sets and another polls. Only the
 * status accessors synchronize on the object; the code, text, reference and confirmation fields
 * are plain fields set next to it.
 */
package valrito.api;

import org.w3c.dom.Element;

/**
 * Status einer synchronen Zustellung: -1 läuft noch, 0 Erfolg, 3 Zustellbestätigung, sonst Fehler.
 */
public class SyncStatus {

	/**
	 * Stays -1, meaning still running, until setStatus replaces it.
	 */
	private int status = -1;
	private String code = null;
	private String text = null;
	private String documentReference = null;
	private Element deliveryConfirmation = null;

	public synchronized int getStatus() {
		return this.status;
	}

	public synchronized void setStatus(int status) {
		this.status = status;
	}

	public String getCode() {
		return this.code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getText() {
		return this.text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getDocumentReference() {
		return this.documentReference;
	}

	public void setDocumentReference(String documentReference) {
		this.documentReference = documentReference;
	}

	public Element getDeliveryConfirmation() {
		return this.deliveryConfirmation;
	}

	public void setDeliveryConfirmation(Element deliveryConfirmation) {
		this.deliveryConfirmation = deliveryConfirmation;
	}
}
