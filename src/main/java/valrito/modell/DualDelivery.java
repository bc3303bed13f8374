package valrito.modell;

/**
 * Angeforderte duale Zustellung; der Server ist ein Name aus der Konfiguration, eine URL oder null.
 */
public class DualDelivery {

	/**
	 * The text of the mzs:Server child, null when that child is missing.
	 */
	private String dualDeliveryServer;

	public String getDualDeliveryServer() {
		return this.dualDeliveryServer;
	}

	public void setDualDeliveryServer(String dualDeliveryServer) {
		this.dualDeliveryServer = dualDeliveryServer;
	}
}
