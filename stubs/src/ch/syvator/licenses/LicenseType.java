// Stand-in for the Syvator licence file's licence type (JAXB-generated in the product).
package ch.syvator.licenses;

public enum LicenseType {
	TRIAL, LICENSED, CANCELLED, EXPIRED
}
