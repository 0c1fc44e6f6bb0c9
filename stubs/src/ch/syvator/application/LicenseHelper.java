// Stand-in for the Syvator application's licence check, written from the plug-in's calls.
package ch.syvator.application;

import java.time.LocalDate;

import ch.syvator.licenses.License;
import ch.syvator.licenses.LicenseType;

public class LicenseHelper {
	
	/** True when the licence is for the feature, not expired and its end date (if set) not passed. */
	public static boolean isValid(License license, String featureId){
		if (license == null || featureId == null || !featureId.equals(license.getId())
			|| license.getLicenseType() == LicenseType.EXPIRED) {
			return false;
		}
		return license.getEndOfLicense() == null || !license.getEndOfLicense().toGregorianCalendar()
			.toZonedDateTime().toLocalDate().isBefore(LocalDate.now());
	}
}
