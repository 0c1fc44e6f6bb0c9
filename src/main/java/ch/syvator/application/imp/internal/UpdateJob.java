/*
 * Runs a p2 update for a given collection of updates as an Eclipse job. It first asks the
 * provisioner to check them, then either performs the update, reports that nothing is available,
 * or logs the status tree and shows it as an error. Progress is reported in two units. The job
 * returns OK whenever it is not cancelled, so outcomes reach the user through MessageEvent rather
 * than through the job status.
 */
package ch.syvator.application.imp.internal;

import ch.elexis.core.data.interfaces.events.MessageEvent;
import ch.syvator.application.imp.provisioning.ProvisioningComponent;
import ch.syvator.application.provisioning.IProvisioner;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.operations.Update;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateJob extends Job {
	
	private static Logger logger = LoggerFactory.getLogger(UpdateJob.class);
	
	private Collection<Update> updates;
	/**
	 * When false, only the "no updates" message is suppressed; error messages are shown
	 * regardless.
	 */
	private boolean showResult;
	
	public UpdateJob(Collection<Update> updates, boolean showResult){
		super("Update Features");
		this.updates = updates;
		this.showResult = showResult;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public IStatus run(IProgressMonitor monitor){
		IProgressMonitor progressMonitor = monitor;
		if (progressMonitor == null) {
			progressMonitor = new NullProgressMonitor();
		}
		
		progressMonitor.beginTask("System update", 2);
		
		IProvisioner provisioner = ProvisioningComponent.getProvisioner();
		progressMonitor.subTask("Checking for updates ...");
		IStatus status = provisioner.checkForUpdates(updates, progressMonitor);
		if (progressMonitor.isCanceled()) {
			// Cancellation during the check aborts before any update is applied.
			throw new OperationCanceledException();
		}
		progressMonitor.worked(1);
		
		if (status.isOK() && (status.getCode() == Status.OK)
			&& (status.getSeverity() == IStatus.OK)) {
			progressMonitor.subTask("Performing update ...");
			provisioner.update(updates, progressMonitor);
			progressMonitor.worked(1);
		} else if (!status.isOK() && status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE
			&& (status.getSeverity() == IStatus.INFO)) {
			// NOTHING_TO_UPDATE arrives as a non-OK status with INFO severity, so it is handled
			// here apart from real failures.
			if (showResult)
				MessageEvent.fireInformation("Keine Aktualisierungen",
					"Keine Aktualisierungen verfügbar");
			progressMonitor.worked(1);
		} else {
			StringBuilder statusMessage = new StringBuilder();
			appendStatus(statusMessage, status);
			logger.warn(statusMessage.toString(), status.getException());
			MessageEvent.fireError("Update Error", statusMessage.toString());
		}
		
		progressMonitor.done();
		return Status.OK_STATUS;
	}
	
	/**
	 * Appends the message of a status and then, depth-first, the messages of all its children; a
	 * parent "A" with children "B" and "C" gives "A\n\nB\nC\n".
	 */
	private void appendStatus(StringBuilder statusMessage, IStatus status){
		statusMessage.append(status.getMessage()).append("\n");
		IStatus[] childStatus = status.getChildren();
		if (childStatus.length > 0) {
			statusMessage.append("\n");
		}
		for (IStatus child : childStatus) {
			appendStatus(statusMessage, child);
		}
	}
}
