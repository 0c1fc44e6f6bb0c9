// Stand-in for the Elexis host's ACL contribution interface (extension point ch.elexis.core.data.ACLContribution).
package ch.elexis.admin;

public interface IACLContributor {
	ACE[] getACL();
	
	void initializeDefaults(AbstractAccessControl ac);
}
