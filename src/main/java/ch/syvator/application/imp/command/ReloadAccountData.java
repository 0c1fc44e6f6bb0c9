/*
 * Command handler that raises the loading flag of SyvatorUserData, then, in a background job,
 * reads the current MIS user and the main contact of that user's project. All writes to
 * SyvatorUserData go through realm.exec on the realm of the loading observable, and both the
 * success and the failure path end by clearing the flag; execute returns null right after
 * scheduling.
 */
package ch.syvator.application.imp.command;

import at.medevit.redmine.rest.exceptions.RedmineConnectionException;
import at.medevit.redmine.rest.exceptions.RedmineMessageException;
import at.medevit.redmine.rest.model.Contact;
import at.medevit.redmine.rest.model.User;

import ch.syvator.application.imp.internal.Constants;
import ch.syvator.application.imp.mis.MisConnector;
import ch.syvator.application.imp.model.SyvatorUserData;
import ch.syvator.application.imp.view.Messages;

import javax.xml.bind.JAXBException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the MIS user, project and main contact of the licence into {@link SyvatorUserData}.
 */
public class ReloadAccountData extends AbstractHandler {
	
	private static Logger log = LoggerFactory.getLogger(ReloadAccountData.class);
	
	@Override
	public Object execute(ExecutionEvent event){
		// Read on the calling thread and captured, because the job thread must post each update
		// back to this realm rather than touch the observables itself.
		final Realm realm = SyvatorUserData.getCurrentlyLoading().getRealm();
		realm.exec(() -> SyvatorUserData.setCurrentlyLoading(true));
		Job job = new Job("Reload account data") {
			@Override
			protected IStatus run(IProgressMonitor monitor){
				try {
					MisConnector misConnector = MisConnector.getInstance();
					User user = misConnector.getUserConnector().getCurrentUser();
					Contact contact =
						misConnector.getMainContactForProject(misConnector.getProjectForCurrentUser());
					realm.exec(() -> {
						SyvatorUserData.setErrorStatus(null);
						SyvatorUserData.setAccountData(user, contact);
						SyvatorUserData.setCurrentlyLoading(false);
					});
					return Status.OK_STATUS;
				} catch (JAXBException | RedmineMessageException | RedmineConnectionException
						| RuntimeException e) {
					// Runtime exceptions are caught with the checked ones, so a failure anywhere
					// in the connector calls still records the error and clears the flag.
					log.error(Messages.ReloadAccountData_ErrorServerDataReferenceMsg, e);
					realm.exec(() -> {
						SyvatorUserData.setErrorStatus(e);
						SyvatorUserData.setCurrentlyLoading(false);
					});
					return new Status(IStatus.ERROR, Constants.PLUGIN_ID,
						Messages.ReloadAccountData_ErrorDataReference, e);
				}
			}
		};
		job.schedule();
		return null;
	}
}
