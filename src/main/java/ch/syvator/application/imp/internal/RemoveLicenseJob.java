/*
 * Runs as a background job that cancels the tracker record for one feature's subscription, then
 * refreshes the local licence file. It reads the user's current licence to get the owner's API
 * key, finds the issue whose subject is the feature id, sets its due date from the current
 * Abostatus, and marks it CANCELLED. A missing issue, or any tracker, XML or null-pointer failure,
 * is logged and rethrown as IllegalStateException, so the licence file is not refreshed in those
 * cases.
 */
package ch.syvator.application.imp.internal;

import at.medevit.redmine.mis.MISConstants;
import at.medevit.redmine.rest.RedmineConnector;
import at.medevit.redmine.rest.exceptions.RedmineConnectionException;
import at.medevit.redmine.rest.exceptions.RedmineMessageException;
import at.medevit.redmine.rest.model.CustomField;
import at.medevit.redmine.rest.model.CustomFields;
import at.medevit.redmine.rest.model.Issue;

import ch.syvator.application.SyvatorDesk;
import ch.syvator.application.imp.command.FetchCurrentLicense;
import ch.syvator.application.imp.mis.MisConnector;
import ch.syvator.application.imp.view.Messages;
import ch.syvator.licenses.LicenseType;
import ch.syvator.licenses.SyvatorLicense;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.bind.JAXBException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveLicenseJob extends Job {
	private static Logger logger = LoggerFactory.getLogger(RemoveLicenseJob.class);
	
	private String id;
	
	public RemoveLicenseJob(String id){
		super("Remove License");
		this.id = id;
	}
	
	protected IStatus run(IProgressMonitor monitor){
		if (monitor != null) {
			monitor.beginTask(Messages.RemoveLicenseJob_Removing + " " + id, 1);
		}
		SyvatorLicense currentLicense =
			SyvatorDesk.getSyvatorUserLicense(FetchCurrentLicense.class);
		if (currentLicense == null) {
			logger.error("Current license is null");
			return new Status(Status.ERROR, Constants.PLUGIN_ID, "Current license is null");
		}
		
		RedmineConnector rc = null;
		
		if (currentLicense != null) {
			String misApiKey = currentLicense.getOwnerData().getMisApiKey();
			rc = new RedmineConnector(MisConnector.MIS_LOCATION, misApiKey);
		}
		Assert.isNotNull(rc);
		try {
			Issue licensedIssue = rc.getIssueBySubject(id);
			// Unlike CreateLicenseJob, a missing issue is an error here, since there is nothing to
			// cancel.
			if (licensedIssue == null) {
				String message = "Issue could not be found for " + id;
				logger.error(message);
				throw new IllegalStateException(message);
			}
			
			CustomFields customFields = licensedIssue.getCustomFields();
			CustomField abostatusCf = customFields.getCustomFieldByName("Abostatus");
			MISConstants.CUSTOMFIELD_TICKET_ABOSTATUS_VALUES abostatus =
				MISConstants.CUSTOMFIELD_TICKET_ABOSTATUS_VALUES.valueOf(abostatusCf.getValue());
			Date endDate;
			// A trial ends the day before today; any other status runs to year end.
			if (abostatus.equals(MISConstants.CUSTOMFIELD_TICKET_ABOSTATUS_VALUES.TRIAL)) {
				endDate = calculateEndOfAboLifetimeDate(LicenseType.TRIAL);
			} else {
				endDate = calculateEndOfAboLifetimeDate(LicenseType.LICENSED);
			}
			licensedIssue.setDue_date(endDate);
			licensedIssue.updateDueDate(rc);
			
			// The status changes only after the due date update, so a failure there leaves the
			// previous status value unsent.
			abostatusCf.setValue(MISConstants.CUSTOMFIELD_TICKET_ABOSTATUS_VALUES.CANCELLED.toString());
			licensedIssue.updateCustomFields(rc);
		} catch (RedmineMessageException | RedmineConnectionException | JAXBException | NullPointerException e) {
			String message = "Error removing license [" + id + "] " + e.getLocalizedMessage();
			logger.error(message, e);
			throw new IllegalStateException(message, e);
		}
			
		// Reached only when both tracker updates succeeded.
		SyvatorDesk.updateLicenseFile();
		return Status.OK_STATUS;
	}
	
	/**
	 * Computes the due date from now, keeping the current time of day: for a call on some day D,
	 * TRIAL gives D minus one day and any other type gives December 31 of D's year.
	 */
	public static Date calculateEndOfAboLifetimeDate(LicenseType licenseType){
		GregorianCalendar gc = new GregorianCalendar();
		if (licenseType.equals(LicenseType.TRIAL)) {
			gc.add(GregorianCalendar.DAY_OF_MONTH, -1);
		} else {
			gc.set(GregorianCalendar.MONTH, GregorianCalendar.DECEMBER);
			gc.set(GregorianCalendar.DAY_OF_MONTH, 31);
		}
		return gc.getTime();
	}
	
}
