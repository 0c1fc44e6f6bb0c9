// Stands in for the Syvator host's provisioning service (p2), written from the plug-in's calls.
package ch.syvator.application.provisioning;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.Update;

/**
 * Installs, uninstalls and updates features (p2 feature groups) of the update site of the
 * current update branch and of additional repository locations.
 */
public interface IProvisioner {
	
	/** @return the update branch whose update site is used */
	public String getUpdateBranch();
	
	/** Selects the update branch, and so the update site. */
	public void setUpdateBranch(String branch);
	
	/** @return true if the update site of the current branch can be reached */
	public boolean updateServiceIsConnectable();
	
	/** Adds repositories whose categories and features join the available ones. */
	public void addAdditionalP2RepositoryLocation(List<String> locations, IProgressMonitor monitor);
	
	/** @return the category IUs of all available repositories */
	public Collection<IInstallableUnit> getAvailableCategories();
	
	/** @return the latest versions of the feature groups the category requires */
	public Collection<IInstallableUnit> getLatestFeaturesForCategory(IInstallableUnit category);
	
	/** @return the available feature group with this id, or null */
	public IInstallableUnit getFeatureInAllAvailableFeatures(String id);
	
	/** @return the installed feature groups */
	public Collection<IInstallableUnit> getInstalledFeatures();
	
	/** @return the installed IU with the id of the given one, or null */
	public IInstallableUnit getInstalledFeature(IInstallableUnit iu);
	
	/** @return true if the IU's filter matches the running os, ws and arch */
	public boolean isMatchingProfileContext(IInstallableUnit iu);
	
	public IStatus install(String id, IProgressMonitor monitor);
	
	public IStatus uninstall(String id, IProgressMonitor monitor);
	
	/** @return an update for every installed feature with a newer available version */
	public Collection<Update> getAvailableUpdates();
	
	/**
	 * @param updates
	 *            the updates to check, <code>null</code> for all available ones
	 * @return OK if there is something to update, INFO with code {@link org.eclipse.equinox.p2.operations.UpdateOperation#STATUS_NOTHING_TO_UPDATE} if not
	 */
	public IStatus checkForUpdates(Collection<Update> updates, IProgressMonitor monitor);
	
	/**
	 * @param updates
	 *            the updates to perform, <code>null</code> for all available ones
	 */
	public IStatus update(Collection<Update> updates, IProgressMonitor monitor);
}
