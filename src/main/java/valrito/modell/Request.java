/*
 * Root persistent object of a delivery request. MoaMapper.saveRequest fills every field except id
 * and queueId, then saves it. The optional server, dual delivery, XML document and payload parts
 * stay null when the request lacks them.
 */
package valrito.modell;

import java.util.Set;

/**
 * Eine gespeicherte Zustellanfrage.
 */
public class Request {

	/**
	 * This field has only a getter; saving through the Hibernate session fills it, which is why
	 * saveRequest returns an object with its id.
	 */
	private long id;
	private String appDeliveryId;
	private String syncId;
	private String senderProfileId;
	/**
	 * Both flags become true only when the request element contained exactly "true".
	 */
	private boolean requiresEncryption = false;
	private boolean privateDelivery = false;
	private Rcpt rcpt;
	private Zuseserver zuseserver;
	private DualDelivery dualDelivery;
	private XmlDocument xmlDocument;
	/**
	 * A raw set of Payload objects, or null when the request had no mzs:Payload elements.
	 */
	private Set payload;
	/**
	 * -1 means no queue has been assigned yet; the queue ids from MoaFactory default to 1.
	 */
	private int queueId = -1;

	public long getId() {
		return this.id;
	}

	public String getAppDeliveryId() {
		return this.appDeliveryId;
	}

	public void setAppDeliveryId(String appDeliveryId) {
		this.appDeliveryId = appDeliveryId;
	}

	public String getSyncId() {
		return this.syncId;
	}

	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}

	public String getSenderProfileId() {
		return this.senderProfileId;
	}

	public void setSenderProfileId(String senderProfileId) {
		this.senderProfileId = senderProfileId;
	}

	public boolean getRequiresEncryption() {
		return this.requiresEncryption;
	}

	public void setRequiresEncryption(boolean requiresEncryption) {
		this.requiresEncryption = requiresEncryption;
	}

	public boolean isPrivateDelivery() {
		return this.privateDelivery;
	}

	public void setPrivateDelivery(boolean privateDelivery) {
		this.privateDelivery = privateDelivery;
	}

	public Rcpt getRcpt() {
		return this.rcpt;
	}

	public void setRcpt(Rcpt rcpt) {
		this.rcpt = rcpt;
	}

	public Zuseserver getZuseserver() {
		return this.zuseserver;
	}

	public void setZuseserver(Zuseserver zuseserver) {
		this.zuseserver = zuseserver;
	}

	public DualDelivery getDualDelivery() {
		return this.dualDelivery;
	}

	public void setDualDelivery(DualDelivery dualDelivery) {
		this.dualDelivery = dualDelivery;
	}

	public XmlDocument getXmlDocument() {
		return this.xmlDocument;
	}

	public void setXmlDocument(XmlDocument xmlDocument) {
		this.xmlDocument = xmlDocument;
	}

	public Set getPayload() {
		return this.payload;
	}

	public void setPayload(Set payload) {
		this.payload = payload;
	}

	public int getQueueId() {
		return this.queueId;
	}

	public void setQueueId(int queueId) {
		this.queueId = queueId;
	}
}
