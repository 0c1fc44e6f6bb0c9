/*
 * Installs and uninstalls a set of feature units through the provisioner, then refreshes the local
 * licence file. Each unit to install may first get a CreateLicenseJob, run synchronously, and is
 * installed only if that job ends OK. Failed statuses are flattened into one message and logged,
 * and they are shown as an error event unless they report the unit as already installed.
 * setCreateLicenses must be called before the job runs to take effect.
 */
package ch.syvator.application.imp.internal;

import ch.elexis.core.data.interfaces.events.MessageEvent;
import ch.syvator.application.SyvatorDesk;
import ch.syvator.application.imp.provisioning.ProvisioningComponent;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallFeaturesJob extends Job {
	
	private static Logger logger = LoggerFactory.getLogger(InstallFeaturesJob.class);
	
	/**
	 * Text searched for in flattened status messages to tell an already-installed failure from a
	 * real one.
	 */
	private static String ALREADY_INSTALLED_MSG = "because it is already installed.";
	
	private List<IInstallableUnit> installingUnits;
	private List<IInstallableUnit> uninstallingUnits;
	
	/**
	 * Defaults to true; when false, units are installed without touching the tracker.
	 */
	private boolean createLicenses;
	
	public InstallFeaturesJob(List<IInstallableUnit> install, List<IInstallableUnit> uninstall){
		super("Install Features");
		this.installingUnits = install != null ? install : Collections.EMPTY_LIST;
		this.uninstallingUnits = uninstall != null ? uninstall : Collections.EMPTY_LIST;
		
		// Only install units matching the current profile context are kept; uninstall units are
		// not filtered.
		installingUnits = installingUnits.stream().filter(iu -> {
			return ProvisioningComponent.getProvisioner().isMatchingProfileContext(iu);
		}).collect(Collectors.toList());
		
		logger.info("Installing units:");
		logInstallableUnits(installingUnits);
		logger.info("Uninstalling units:");
		logInstallableUnits(uninstallingUnits);
		
		createLicenses = true;
	}
	
	@Override
	public IStatus run(IProgressMonitor monitor){
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		// One work tick per unit: two installs plus one uninstall give three ticks.
		monitor.beginTask("Un-/Installing Feature(s)",
			installingUnits.size() + uninstallingUnits.size());
		
		logger.debug("Installing " + installingUnits.size() + " features");
		for (IInstallableUnit installableUnit : installingUnits) {
			monitor.subTask("Installing " + installableUnit.getProperty(IInstallableUnit.PROP_NAME));
			if (createLicenses) {
				CreateLicenseJob licenseJob = new CreateLicenseJob(installableUnit.getId());
				try {
					// Calling schedule and then join runs the licence job to completion before its
					// result is read, so each install follows its tracker update in order.
					licenseJob.schedule();
					licenseJob.join();
					IStatus ljResult = licenseJob.getResult();
					if (ljResult.isOK()) {
						IStatus rStatus =
							ProvisioningComponent.getProvisioner().install(installableUnit.getId(), null);
						if (!rStatus.isOK()) {
							handleStatusError(rStatus);
						}
					} else {
						handleStatusError(ljResult);
					}
				} catch (InterruptedException e) {
					// ignore
				}
			} else {
				IStatus rStatus =
					ProvisioningComponent.getProvisioner().install(installableUnit.getId(), null);
				if (!rStatus.isOK()) {
					handleStatusError(rStatus);
				}
			}
			// Counted even when the install failed, so the progress total is always reached.
			monitor.worked(1);
		}
		
		for (IInstallableUnit installableUnit : uninstallingUnits) {
			monitor.subTask("Uninstalling " + installableUnit.getProperty(IInstallableUnit.PROP_NAME));
			IStatus rStatus =
				ProvisioningComponent.getProvisioner().uninstall(installableUnit.getId(), null);
			if (!rStatus.isOK()) {
				handleStatusError(rStatus);
			}
			monitor.worked(1);
		}
		
		// Refreshes the licence file once, after every unit has been processed, whatever the
		// individual results.
		SyvatorDesk.updateLicenseFile();
		
		monitor.done();
		return Status.OK_STATUS;
	}
	
	private void handleStatusError(IStatus status){
		StringBuilder statusMessage = new StringBuilder();
		appendStatus(statusMessage, status);
		String message = statusMessage.toString();
		logger.warn(message, status.getException());
		
		// Already-installed failures are only logged; every other failure also raises an error
		// event.
		if (!message.contains(ALREADY_INSTALLED_MSG)) {
			MessageEvent.fireError("Install Error", statusMessage.toString());
		}
	}
	
	/**
	 * Appends each status message depth first with a newline, adding an empty line before any
	 * children: a parent A with children B and C gives A, an empty line, B, then C, each ending in
	 * a newline.
	 */
	private void appendStatus(StringBuilder statusMessage, IStatus status){
		statusMessage.append(status.getMessage()).append("\n");
		IStatus[] childStatus = status.getChildren();
		if (childStatus.length > 0) {
			statusMessage.append("\n");
		}
		for (IStatus iStatus : childStatus) {
			appendStatus(statusMessage, iStatus);
		}
	}
	
	private void logInstallableUnits(Collection<IInstallableUnit> installed){
		for (IInstallableUnit iInstallableUnit : installed) {
			logger.info(iInstallableUnit.getProperty(IInstallableUnit.PROP_NAME) + " - "
				+ iInstallableUnit.getId());
		}
	}
	
	public void setCreateLicenses(boolean createLicenses){
		this.createLicenses = createLicenses;
	}
}
