/*
 * Holds one internet address of a receiver, as mapped from p:Address.
 */
package valrito.modell;

public class Internetaddress {

	private String value;

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
