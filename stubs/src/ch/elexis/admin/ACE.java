// Stand-in for the Elexis host's access control entry, written from the plug-in's calls.
package ch.elexis.admin;

public class ACE {
	private final ACE parent;
	private final String name, localizedName;
	
	public ACE(ACE parent, String name, String localizedName){
		this.parent = parent;
		this.name = name;
		this.localizedName = localizedName;
	}
	
	public ACE getParent(){
		return parent;
	}
	
	public String getName(){
		return name;
	}
	
	public String getLocalizedName(){
		return localizedName;
	}
}
