// Stand-in for the Syvator licence file's feature licence (JAXB-generated in the product).
package ch.syvator.licenses;

import javax.xml.datatype.XMLGregorianCalendar;

public class License {
	private String id;
	private LicenseType licenseType;
	private XMLGregorianCalendar endOfLicense;
	
	public String getId(){
		return id;
	}
	
	public void setId(String id){
		this.id = id;
	}
	
	public LicenseType getLicenseType(){
		return licenseType;
	}
	
	public void setLicenseType(LicenseType licenseType){
		this.licenseType = licenseType;
	}
	
	public XMLGregorianCalendar getEndOfLicense(){
		return endOfLicense;
	}
	
	public void setEndOfLicense(XMLGregorianCalendar endOfLicense){
		this.endOfLicense = endOfLicense;
	}
}
