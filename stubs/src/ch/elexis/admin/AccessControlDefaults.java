// Stand-in for the Elexis host's predefined access control entries, written from the plug-in's calls.
package ch.elexis.admin;

public class AccessControlDefaults {
	public static final ACE ADMIN = new ACE(null, "admin", "Administration");
}
