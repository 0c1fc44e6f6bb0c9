// Stand-in for the Elexis host's CoreHub: only the rights (acl) of the logged-in user, written from the plug-in's calls.
package ch.elexis.core.data.activator;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.elexis.admin.ACE;
import ch.elexis.admin.AbstractAccessControl;
import ch.elexis.admin.IACLContributor;

public class CoreHub {
	public static final String ACL_EXTENSION_POINT = "ch.elexis.core.data.ACLContribution";
	
	/** The rights of the logged-in user. */
	public static AbstractAccessControl acl = new UserAccessControl();
	
	/**
	 * The logged-in user holds the roles "user" and "executive_doctor"; the rights are the defaults of
	 * every registered ACL contribution (read on the first request; none without a registry) and
	 * whatever code grants itself.
	 */
	public static class UserAccessControl extends AbstractAccessControl {
		private static final Logger log = LoggerFactory.getLogger(UserAccessControl.class);
		private static final String[] ROLES = {
			"user", "executive_doctor"
		};
		private boolean loaded;
		
		@Override
		public boolean request(ACE ace){
			loadContributions();
			for (String role : ROLES) {
				if (isGranted(role, ace)) {
					return true;
				}
			}
			return false;
		}
		
		private synchronized void loadContributions(){
			if (loaded) {
				return;
			}
			loaded = true;
			IExtensionRegistry reg = Platform.getExtensionRegistry();
			if (reg == null) {
				log.debug("No extension registry, no ACL contributions");
				return;
			}
			for (IConfigurationElement e : reg.getConfigurationElementsFor(ACL_EXTENSION_POINT)) {
				if (e.getAttribute("ACLContributor") == null) {
					continue;
				}
				try {
					((IACLContributor) e.createExecutableExtension("ACLContributor"))
						.initializeDefaults(this);
				} catch (Exception ex) {
					log.warn("ACL contribution of " + e.getContributor().getName() + " failed", ex);
				}
			}
		}
	}
}
