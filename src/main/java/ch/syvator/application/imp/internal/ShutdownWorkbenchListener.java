/*
 * Hooks workbench shutdown to bring installed features in line with the user's licences while the
 * update service can be reached. preShutdown refreshes the licence file, optionally runs an update
 * job, and then compares installed features with licences. Features lacking a valid licence are
 * uninstalled, and licensed features not yet installed are installed when the user holds the
 * auto-install right. Both steps block in modal progress dialogs, and every exception is logged so
 * shutdown is never vetoed.
 */
package ch.syvator.application.imp.internal;

import ch.elexis.core.data.activator.CoreHub;
import ch.elexis.core.ui.UiDesk;
import ch.syvator.application.LicenseHelper;
import ch.syvator.application.SyvatorDesk;
import ch.syvator.application.imp.provisioning.ProvisioningComponent;
import ch.syvator.application.imp.runnable.InstallJobRunnableWithProgress;
import ch.syvator.application.imp.runnable.UpdateJobRunnableWithProgress;
import ch.syvator.licenses.License;
import ch.syvator.licenses.SyvatorLicense;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownWorkbenchListener implements IWorkbenchListener {
	
	private static Logger log = LoggerFactory.getLogger(ShutdownWorkbenchListener.class);
	
	/**
	 * Instance-scope preference node of this plugin, holding the update-on-shutdown flag.
	 */
	private IEclipsePreferences instancePref;
	
	public ShutdownWorkbenchListener(){
		instancePref = InstanceScope.INSTANCE.getNode(Constants.PLUGIN_ID);
	}
	
	@Override
	public boolean preShutdown(IWorkbench workbench, boolean forced){
		try {
			if (ProvisioningComponent.getProvisioner().updateServiceIsConnectable()) {
				// The licence file is refreshed first, so the feature comparison below reads
				// licences after this refresh.
				SyvatorDesk.updateLicenseFile();
				updateFeatures();
				installOrUninstallLicensedFeatures();
			} else {
				log.debug("Can not connect to update service, skipping (license) updates.");
			}
		} catch (Exception e) {
			log.error("Exception during shutdown", e);
		}
		
		// Always true: shutdown proceeds even when updates failed.
		return true;
	}
	
	@Override
	public void postShutdown(IWorkbench workbench){}
	
	private void updateFeatures(){
		// The flag defaults to true, so updates run unless the preference was explicitly set to
		// false.
		if (instancePref.getBoolean(Constants.PREFERENCE_BOOL_UPDATE_ON_SHUTDOWN, true)) {
			log.debug("Performing pre-shutdown update job");
			UpdateJobRunnableWithProgress runnable =
				new UpdateJobRunnableWithProgress(new UpdateJob(null, false));
			try {
				// Passing fork true runs the update off the UI thread, and cancelable false hides
				// the cancel button; run blocks until the update ends.
				new ProgressMonitorDialog(UiDesk.getTopShell()).run(true, false, runnable);
			} catch (InvocationTargetException | InterruptedException e) {
				log.error("Error running progressDialog", e);
			}
		} else {
			log.debug("Skipping pre-shutdown update job");
		}
	}
	
	private void installOrUninstallLicensedFeatures(){
		SyvatorLicense syvatorUserLicense = SyvatorDesk.getSyvatorUserLicense(getClass());
		
		Collection<IInstallableUnit> installedFeatures =
			ProvisioningComponent.getProvisioner().getInstalledFeatures();
		
		if (syvatorUserLicense == null) {
			log.error("No license available, cancelling installOrUninstallLicensedFeatures()");
			return;
		}
		
		// Licences are keyed by id; if two share an id, the later one wins.
		HashMap<String, License> licenses = new HashMap<>();
		for (License license : syvatorUserLicense.getLicense()) {
			licenses.put(license.getId(), license);
		}
		
		List<IInstallableUnit> toUninstall = new ArrayList<>();
		for (IInstallableUnit feature : installedFeatures) {
			License license = licenses.get(feature.getId());
			// A feature with no licence entry is checked with a null licence.
			if (!LicenseHelper.isValid(license, feature.getId())) {
				toUninstall.add(feature);
				log.info("No valid license for feature " + feature.getId() + " will uninstall.");
			}
		}
		
		List<IInstallableUnit> toInstall = new ArrayList<>();
		if (CoreHub.acl.request(ACLContribution.ACL_AUTO_INSTALL_FEATURES)) {
			HashMap<String, IInstallableUnit> features = new HashMap<>();
			for (IInstallableUnit unit : installedFeatures) {
				features.put(unit.getId(), unit);
			}
			
			// Only licences whose feature is not installed yet are considered, and their feature
			// is searched for among all available features.
			for (License license : syvatorUserLicense.getLicense()) {
				IInstallableUnit iu = features.get(license.getId());
				if (iu == null) {
					IInstallableUnit iuToInstall =
						ProvisioningComponent.getProvisioner()
							.getFeatureInAllAvailableFeatures(license.getId());
					if (iuToInstall != null) {
						if (LicenseHelper.isValid(license, iuToInstall.getId())) {
							toInstall.add(iuToInstall);
							log.info("Found license for feature " + iuToInstall.getId()
								+ " will install.");
						}
					} else {
						log.warn("Found license for feature " + license.getId()
							+ " but no corresponding feature.");
					}
				}
			}
		}
		
		// Nothing to change means no job and no dialog.
		if (toInstall.size() == 0 && toUninstall.size() == 0) {
			return;
		}
		
		InstallFeaturesJob ifj = new InstallFeaturesJob(toInstall, toUninstall);
		// The features come from existing licences, so the job skips creating tracker records.
		ifj.setCreateLicenses(false);
		InstallJobRunnableWithProgress runnable = new InstallJobRunnableWithProgress(ifj);
		try {
			new ProgressMonitorDialog(UiDesk.getTopShell()).run(true, false, runnable);
		} catch (InvocationTargetException | InterruptedException e) {
			log.error("Error running progressDialog", e);
		}
	}
}
