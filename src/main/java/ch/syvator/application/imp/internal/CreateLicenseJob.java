/*
 * Runs as a background job that makes sure the issue tracker holds an active licence record for
 * one feature id before that feature is installed. It reads the user's current licence and stops
 * with OK when that licence already lists the id. Otherwise it talks to the tracker with the
 * owner's API key. A missing record is created as a new issue, and an existing one is switched to
 * LICENSED with a due date at year end unless it is EXPIRED. Tracker and XML errors are logged and
 * rethrown as IllegalStateException.
 */
package ch.syvator.application.imp.internal;

import at.medevit.redmine.mis.MISConstants;
import at.medevit.redmine.rest.RedmineConnector;
import at.medevit.redmine.rest.exceptions.RedmineConnectionException;
import at.medevit.redmine.rest.exceptions.RedmineMessageException;
import at.medevit.redmine.rest.model.CustomField;
import at.medevit.redmine.rest.model.CustomFields;
import at.medevit.redmine.rest.model.Issue;
import at.medevit.redmine.rest.model.Project;

import ch.syvator.application.SyvatorDesk;
import ch.syvator.application.imp.command.FetchCurrentLicense;
import ch.syvator.application.imp.mis.MisConnector;
import ch.syvator.application.imp.view.Messages;
import ch.syvator.licenses.License;
import ch.syvator.licenses.SyvatorLicense;

import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateLicenseJob extends Job {
	private static Logger logger = LoggerFactory.getLogger(CreateLicenseJob.class);
	
	/**
	 * Feature id, used both as the licence id to look for and as the tracker issue subject.
	 */
	private String id;
	
	public CreateLicenseJob(String id){
		super("Create License");
		this.id = id;
	}
	
	protected IStatus run(IProgressMonitor monitor){
		if (monitor != null) {
			monitor.beginTask(Messages.CreateLicenseJob_Creating + " ["+id + "]", 1);
		}
		SyvatorLicense currentLicense =
			SyvatorDesk.getSyvatorUserLicense(FetchCurrentLicense.class);
		if (currentLicense == null) {
			logger.error("Current license is null");
			return new Status(Status.ERROR, Constants.PLUGIN_ID, "Current license is null");
		}
		RedmineConnector rc = null;
		List<License> featureLicenses = currentLicense.getLicense();
		for (License featureLicense : featureLicenses) {
			String licenseId = featureLicense.getId();
			// A matching licence id means nothing needs to be written to the tracker.
			if (licenseId.equals(id)) {
				logger.info("Creating license [" + id + "] already created.");
				return Status.OK_STATUS;
			}
		}
		
		if (currentLicense != null) {
			String misApiKey = currentLicense.getOwnerData().getMisApiKey();
			rc = new RedmineConnector(MisConnector.MIS_LOCATION, misApiKey);
		}
		Assert.isNotNull(rc);
		try {
			// Issues are looked up by subject, which this job sets to the feature id when it
			// creates one.
			Issue existingIssue = rc.getIssueBySubject(id);
			if (existingIssue == null) {
				Issue issue = new Issue();
				issue.setSubject(id);
				Project project =
					rc.getProjectByIdentifier(currentLicense.getOwnerData().getProjectId());
				issue.setProject_id(project.getId());
				// The new issue is filed in the owner's project under the tracker named Service.
				issue.setTracker_id(rc.getTrackerByName("Service").getId());
				rc.createIssue(issue);
			} else {
				CustomFields customFields = existingIssue.getCustomFields();
				CustomField abostatusCf = customFields.getCustomFieldByName("Abostatus");
				MISConstants.CUSTOMFIELD_TICKET_ABOSTATUS_VALUES aboStatus =
					MISConstants.CUSTOMFIELD_TICKET_ABOSTATUS_VALUES.valueOf(abostatusCf.getValue());
				// An expired subscription is not renewed here, and the error status makes
				// InstallFeaturesJob skip installing the feature.
				if (aboStatus.equals(MISConstants.CUSTOMFIELD_TICKET_ABOSTATUS_VALUES.EXPIRED)) {
					return new Status(IStatus.ERROR, "license",
						"There exists an expired license for this service");
				}
				abostatusCf.setValue(MISConstants.CUSTOMFIELD_TICKET_ABOSTATUS_VALUES.LICENSED.toString());
				existingIssue.updateCustomFields(rc);
				// The due date becomes December 31 of the current year, keeping the current time
				// of day.
				GregorianCalendar gc = new GregorianCalendar();
				gc.set(GregorianCalendar.MONTH, GregorianCalendar.DECEMBER);
				gc.set(GregorianCalendar.DAY_OF_MONTH, 31);
				existingIssue.setDue_date(gc.getTime());
				existingIssue.updateDueDate(rc);
			}
		} catch (RedmineMessageException | RedmineConnectionException | JAXBException e) {
			String message = "Error creating license [" + id + "] " + e.getLocalizedMessage();
			logger.error(message, e);
			throw new IllegalStateException(message, e);
		}
		return Status.OK_STATUS;
	}
	
}
