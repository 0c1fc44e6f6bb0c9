/*
 * Declares two access rights, both under the admin branch, and grants each to one role by default:
 * changing the subscription goes to executive_doctor, and installing subscribed features goes to
 * user.
 */
package ch.syvator.application.imp.internal;

import ch.elexis.admin.ACE;
import ch.elexis.admin.AbstractAccessControl;
import ch.elexis.admin.AccessControlDefaults;
import ch.elexis.admin.IACLContributor;

public class ACLContribution implements IACLContributor {
	
	public static final ACE ACL_CHANGE_IMPABO = new ACE(AccessControlDefaults.ADMIN,
		"ch.syvator.application.imp.change", "Syvator Abo ändern");
	
	public static final ACE ACL_AUTO_INSTALL_FEATURES = new ACE(AccessControlDefaults.ADMIN,
		"ch.syvator.application.imp.autoInstallLicensedFeatures",
		"Abonnierte Features installieren");
	
	@Override
	public ACE[] getACL(){
		return new ACE[] {
			ACL_CHANGE_IMPABO, ACL_AUTO_INSTALL_FEATURES
		};
	}
	
	@Override
	public void initializeDefaults(AbstractAccessControl ac){
		ac.grant("executive_doctor", ACL_CHANGE_IMPABO);
		// ShutdownWorkbenchListener requests this right before it queues any licensed feature for
		// installation.
		ac.grant("user", ACL_AUTO_INSTALL_FEATURES);
	}
}
