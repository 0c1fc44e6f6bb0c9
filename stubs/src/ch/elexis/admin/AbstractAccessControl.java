// Stand-in for the Elexis host's access control: rights granted to roles, written from the plug-in's calls.
package ch.elexis.admin;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractAccessControl {
	private final Map<String, Set<String>> grants = new ConcurrentHashMap<>();
	
	/** Gives the role the rights of the ACEs. */
	public void grant(String role, ACE... aces){
		Set<String> s = grants.computeIfAbsent(role, r -> ConcurrentHashMap.newKeySet());
		for (ACE ace : aces) {
			s.add(ace.getName());
		}
	}
	
	protected boolean isGranted(String role, ACE ace){
		Set<String> s = grants.get(role);
		return ace != null && s != null && s.contains(ace.getName());
	}
	
	/** True when the logged-in user may do what the ACE names. */
	public abstract boolean request(ACE ace);
}
