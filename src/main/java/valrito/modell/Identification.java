/*
 * Holds one identification of a receiver: a type URN and its value, both copied untrimmed from the
 * request XML.
 */
package valrito.modell;

public class Identification {

	private String idType;
	private String value;

	public String getIdType() {
		return this.idType;
	}

	public void setIdType(String idType) {
		this.idType = idType;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
