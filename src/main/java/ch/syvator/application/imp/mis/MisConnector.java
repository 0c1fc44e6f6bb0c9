/*
 * Provides one lazily created, process-wide connection to the MIS server, authenticated with the
 * API key from the current user's license. The server address comes from the mis.Url system
 * property when it is set and non-empty, and from a built-in default otherwise. The methods look
 * up the license owner's project, the project's main contact, product prices and project custom
 * fields, and turn some failures into null or -1.
 */
package ch.syvator.application.imp.mis;

import at.medevit.redmine.rest.RedmineConnector;
import at.medevit.redmine.rest.exceptions.RedmineConnectionException;
import at.medevit.redmine.rest.exceptions.RedmineMessageException;
import at.medevit.redmine.rest.model.Contact;
import at.medevit.redmine.rest.model.CustomField;
import at.medevit.redmine.rest.model.Product;
import at.medevit.redmine.rest.model.Project;

import ch.elexis.core.jdt.Nullable;
import ch.syvator.application.SyvatorDesk;
import ch.syvator.licenses.SyvatorLicense;

import java.util.List;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector to the syvator mis using a {@link RedmineConnector}.
 *
 */
public class MisConnector {
	private static final Logger log = LoggerFactory.getLogger(MisConnector.class);
	
	/**
	 * Read only when the instance is constructed, so assigning it afterwards does not change the
	 * existing connector.
	 */
	public static String MIS_LOCATION;
	
	private static MisConnector instance = null;
	
	static {
		String misUri = System.getProperty("mis.Url"); //$NON-NLS-1$
		if (misUri != null && misUri.length() > 0) {
			MIS_LOCATION = misUri;
			log.info("MIS connection to [{}]", misUri);
		} else {
			MIS_LOCATION = "https://mis.vendor.example"; //$NON-NLS-1$
		}
	}
	
	public static synchronized MisConnector getInstance() {
		if (instance == null) {
			// If no license is available the constructor throws, instance stays null, and the next
			// call tries again.
			instance = new MisConnector();
		}
		return instance;
	}
	
	private RedmineConnector userConnector;
	
	private MisConnector() {
		userConnector = new RedmineConnector(MIS_LOCATION,
			getLicense().getOwnerData().getMisApiKey());
	}

	public RedmineConnector getUserConnector() {
		return userConnector;
	}

	/**
	 * Get the {@link Project} for the license owner.
	 * @return
	 * @throws JAXBException
	 * @throws RedmineMessageException
	 * @throws RedmineConnectionException
	 */
	public Project getProjectForCurrentUser()
		throws JAXBException, RedmineMessageException, RedmineConnectionException {
		// A missing project id throws the unchecked IllegalArgumentException, which is not among
		// the declared exceptions.
		if (getLicense().getOwnerData().getProjectId() == null) {
			throw new IllegalArgumentException("No project ID found in license file.");
		}
		return userConnector.getProjectByIdentifier(getLicense().getOwnerData().getProjectId());
	}
	
	private SyvatorLicense getLicense() {
		SyvatorLicense userLicense = SyvatorDesk.getSyvatorUserLicense(getClass());
		if (userLicense == null) {
			throw new IllegalStateException("can not retrieve user license.");
		}
		return userLicense;
	}
	
	/**
	 * Return the contact marked as "Hauptkontakt" in the passed {@link Project}, or
	 * null if no such Contact is present in the {@link Project}.
	 *
	 * @param project
	 * @return
	 * @throws JAXBException
	 * @throws RedmineMessageException
	 * @throws RedmineConnectionException
	 */
	public Contact getMainContactForProject(Project project)
		throws JAXBException, RedmineMessageException, RedmineConnectionException {
		if (project == null) {
			throw new IllegalArgumentException("project is null");
		}
		Contact ret = null;
		List<Contact> contacts = project.getContacts(userConnector);
		// Every contact is checked and the tag match ignores case, so when several contacts carry
		// the tag the last one wins.
		for (Contact contact : contacts) {
			if (contact.containsTagIgnoreCase("Hauptkontakt")) { // XXX: translatable?
				ret = contact;
			}
		}
		return ret;
	}
	
	public float getPriceForProductByCode(String productCode){
		// -1 signals that the product was not found, had a non-numeric price or could not be
		// looked up; a price of "12.50" yields 12.5.
		float retVal = -1;
		try {
			Product product = userConnector.getProductByCode(productCode);
			if (product != null) {
				retVal = Float.parseFloat(product.getPrice());
			}
		} catch (NumberFormatException e) {
			// ignore products without a numeric price
		} catch (RedmineMessageException | JAXBException | RedmineConnectionException e) {
			log.error("getPriceForProductByCode()", e); //$NON-NLS-1$
		}
		return retVal;
	}

	@Nullable
	public String queryCustomFieldProperty(String customFieldId) {
		try {
			// Returns null for a missing field or for a logged MIS failure; a missing license or
			// project id still propagates as an exception.
			CustomField customFieldById = getProjectForCurrentUser().getCustomFieldById(customFieldId);
			if (customFieldById == null) {
				return null;
			}
			
			return customFieldById.getValue();
		} catch (JAXBException | RedmineMessageException | RedmineConnectionException e) {
			log.error("Error fetching custom field property [{}], returning null.", customFieldId, e);
			return null;
		}
	}
}
