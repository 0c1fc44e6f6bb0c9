// Stand-in for the Syvator application's SyvatorDesk (the user licence), written from the plug-in's calls.
package ch.syvator.application;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.syvator.licenses.SyvatorLicense;

public class SyvatorDesk {
	private static final Logger log = LoggerFactory.getLogger(SyvatorDesk.class);
	private static volatile SyvatorLicense userLicense;
	
	/** Sets the user licence; nothing but a test's own call does. */
	public static void setSyvatorUserLicense(SyvatorLicense license){
		userLicense = license;
	}
	
	public static SyvatorLicense getSyvatorUserLicense(Class<?> caller){
		return userLicense;
	}
	
	public static boolean isDemo(){
		return userLicense == null;
	}
	
	/** Asks the licence server for a fresh licence; a refusal keeps the licence as it is. */
	public static void updateLicenseFile(){
		String mis = System.getProperty("mis.Url");
		SyvatorLicense lic = userLicense;
		if (mis == null || lic == null) {
			log.info("No licence server or no licence held, licence not refreshed");
			return;
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(mis + "/license.xml").openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			if (lic.getOwnerData() != null && lic.getOwnerData().getMisApiKey() != null) {
				c.setRequestProperty("X-Redmine-API-Key", lic.getOwnerData().getMisApiKey());
			}
			int code = c.getResponseCode();
			c.disconnect();
			if (code != HttpURLConnection.HTTP_OK) {
				log.warn("Licence server refused a fresh licence (HTTP {}), licence stays as it is", code);
			} else {
				log.info("Licence server answered; this stand-in reads no licence, it stays as it is");
			}
		} catch (IOException e) {
			log.warn("Licence server refused a fresh licence (no answer: {}), licence stays as it is",
				e.toString());
		}
	}
}
