/*
 * Publishes two workbench source variables for expressions: whether this is a demo installation,
 * as "true" or "false", and the provisioner's current update branch.
 */
package ch.syvator.application.imp.internal;

import ch.syvator.application.SyvatorDesk;
import ch.syvator.application.imp.provisioning.ProvisioningComponent;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;

public class StateSourceProvider extends AbstractSourceProvider {
	public final static String STATE_IS_DEMO_VERSION = "ch.syvator.application.isDemoVersion";
	public final static String STATE_UPDATE_SITE_INFO = "ch.syvator.application.updateSiteInfo";
	
	@Override
	public void dispose(){}
	
	@Override
	public Map<String, String> getCurrentState(){
		// Values are computed anew on each call; nothing here fires change notifications, so
		// expressions see new values only when the framework queries again.
		Map<String, String> map = new HashMap<String, String>(1);
		map.put(STATE_IS_DEMO_VERSION, Boolean.toString(SyvatorDesk.isDemo()));
		map.put(STATE_UPDATE_SITE_INFO, ProvisioningComponent.getProvisioner().getUpdateBranch());
		return map;
	}
	
	@Override
	public String[] getProvidedSourceNames(){
		return new String[] {
			STATE_IS_DEMO_VERSION,
			STATE_UPDATE_SITE_INFO
		};
	}
}
