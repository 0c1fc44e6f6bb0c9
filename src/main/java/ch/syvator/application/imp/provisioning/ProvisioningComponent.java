/*
 * Exposes the OSGi-bound provisioner through a static getter and sets its update branch at bind
 * time. Declarative Services calls bind, which stores the service and configures the branch, and
 * calls unbind by naming convention. getProvisioner throws IllegalStateException while nothing is
 * bound. The two helpers index installable units by id or by name.
 */
package ch.syvator.application.imp.provisioning;

import ch.elexis.core.jdt.Nullable;
import ch.syvator.application.imp.mis.MisConnector;
import ch.syvator.application.provisioning.IProvisioner;

import java.util.Collection;
import java.util.HashMap;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provisioning Component
 */
@Component
public class ProvisioningComponent {
	private static Logger logger = LoggerFactory.getLogger(ProvisioningComponent.class);

	private static IProvisioner provisioner;

	@Reference
	public synchronized void bind(IProvisioner provisioner){
		logger.info("bind " + provisioner);
		ProvisioningComponent.provisioner = provisioner;
		// The branch is resolved synchronously during binding, including the MIS queries, and may
		// be null.
		provisioner.setUpdateBranch(determineUpdateBranch());
	}
	
	public synchronized void unbind(IProvisioner provisioner){
		logger.info("unbind " + provisioner);
		ProvisioningComponent.provisioner = null;
	}

	public static HashMap<String, IInstallableUnit> getFeatureIdHashMap(Collection<?> units){
		HashMap<String, IInstallableUnit> ret = new HashMap<String, IInstallableUnit>();
		
		// With duplicate ids the last unit iterated wins; elements that are not IInstallableUnit
		// throw ClassCastException.
		for (Object o : units)
			ret.put(((IInstallableUnit)o).getId(), (IInstallableUnit)o);
		
		return ret;
	}
	
	public static HashMap<String, IInstallableUnit> getFeatureNameHashMap(Collection<?> units){
		HashMap<String, IInstallableUnit> ret = new HashMap<String, IInstallableUnit>();
		
		for(Object unit : units)
			ret.put(((IInstallableUnit)unit).getProperty(IInstallableUnit.PROP_NAME), (IInstallableUnit)unit);
		
		return ret;
	}
	
	public static IProvisioner getProvisioner(){
		if(provisioner == null)
			throw new IllegalStateException("Provisioner not available.");
			
		return provisioner;
	}

	@Nullable
	private String determineUpdateBranch(){

		// Precedence: a non-empty system property wins, then a non-empty "Distributed Version
		// Override" field, then the "Distributed Version" field.
		String repoName = System.getProperty("provisioning.UpdateRepository");
		if(repoName != null && !repoName.isEmpty()){
			logger.warn("Override branch (provisioning.UpdateRepository) [{}]", repoName);
			return repoName;
		}

		MisConnector misConnector = MisConnector.getInstance();
		String updateRepository = misConnector.queryCustomFieldProperty("Distributed Version");
		logger.debug("Update branch is [{}]", updateRepository);

		String distributedBranchOverride =
			misConnector.queryCustomFieldProperty("Distributed Version Override");
		if(distributedBranchOverride != null && distributedBranchOverride.length() > 0){
			updateRepository = distributedBranchOverride;
			logger.warn("Override branch (MIS_OVERRIDE_BRANCH) [{}]", updateRepository);
		}

		// A null branch is only logged and is still handed to setUpdateBranch.
		if(updateRepository == null){
			logger.error("Could not determine update repository not defined. Will not update.");
		}

		return updateRepository;
	}
	

}
