/*
 * Holds one postal address of a receiver as plain strings. MoaMapper fills the country code,
 * postal code and municipality from direct children of p:PostalAddress, and the other four fields
 * from p:DeliveryAddress. Any absent element leaves its field null.
 */
package valrito.modell;

public class Postaladdress {

	private String countrycode;
	private String postalcode;
	private String municipality;
	private String streetname;
	/**
	 * building comes from p:BuildingNumber, unit from p:Unit and door from p:DoorNumber, each as
	 * untrimmed element text.
	 */
	private String building;
	private String unit;
	private String door;

	public String getCountrycode() {
		return this.countrycode;
	}

	public void setCountrycode(String countrycode) {
		this.countrycode = countrycode;
	}

	public String getPostalcode() {
		return this.postalcode;
	}

	public void setPostalcode(String postalcode) {
		this.postalcode = postalcode;
	}

	public String getMunicipality() {
		return this.municipality;
	}

	public void setMunicipality(String municipality) {
		this.municipality = municipality;
	}

	public String getStreetname() {
		return this.streetname;
	}

	public void setStreetname(String streetname) {
		this.streetname = streetname;
	}

	public String getBuilding() {
		return this.building;
	}

	public void setBuilding(String building) {
		this.building = building;
	}

	public String getUnit() {
		return this.unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getDoor() {
		return this.door;
	}

	public void setDoor(String door) {
		this.door = door;
	}
}
