/*
 * Receiver object that MoaMapper.mapRcpt fills and a Request references. The three raw sets hold
 * Identification, Internetaddress and Postaladdress objects.
 */
package valrito.modell;

import java.util.Date;
import java.util.Set;

/**
 * Empfänger einer Zustellanfrage: physische Person oder Firma. Die Mengen bleiben null, wenn die
 * Anfrage keine Einträge dafür hat.
 */
public class Rcpt {

	/**
	 * Defaults to true; mapRcpt always overwrites it with whether a PhysicalPerson element was
	 * found.
	 */
	private boolean physicalPerson = true;
	private String givenname;
	private String familyname;
	private String fullname;
	/**
	 * mapRcpt stores a java.sql.Date here, which is a subclass of java.util.Date.
	 */
	private Date dateofbirth;
	/**
	 * Starts as the empty string rather than null, and mapRcpt does not set it, so a newly mapped
	 * receiver carries the empty string.
	 */
	private String zusebpk = "";
	/**
	 * Holds the type URN of the last identification whose trimmed type starts with
	 * urn:publicid:gv.at:, or null when none matched.
	 */
	private String zusebpkType;
	private Set identification;
	private Set internetaddress;
	private Set postaladdress;

	public boolean getPhysicalPerson() {
		return this.physicalPerson;
	}

	public void setPhysicalPerson(boolean physicalPerson) {
		this.physicalPerson = physicalPerson;
	}

	public String getGivenname() {
		return this.givenname;
	}

	public void setGivenname(String givenname) {
		this.givenname = givenname;
	}

	public String getFamilyname() {
		return this.familyname;
	}

	public void setFamilyname(String familyname) {
		this.familyname = familyname;
	}

	public String getFullname() {
		return this.fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public Date getDateofbirth() {
		return this.dateofbirth;
	}

	public void setDateofbirth(Date dateofbirth) {
		this.dateofbirth = dateofbirth;
	}

	public String getZusebpk() {
		return this.zusebpk;
	}

	public void setZusebpk(String zusebpk) {
		this.zusebpk = zusebpk;
	}

	public String getZusebpkType() {
		return this.zusebpkType;
	}

	public void setZusebpkType(String zusebpkType) {
		this.zusebpkType = zusebpkType;
	}

	public Set getIdentification() {
		return this.identification;
	}

	public void setIdentification(Set identification) {
		this.identification = identification;
	}

	public Set getInternetaddress() {
		return this.internetaddress;
	}

	public void setInternetaddress(Set internetaddress) {
		this.internetaddress = internetaddress;
	}

	public Set getPostaladdress() {
		return this.postaladdress;
	}

	public void setPostaladdress(Set postaladdress) {
		this.postaladdress = postaladdress;
	}
}
