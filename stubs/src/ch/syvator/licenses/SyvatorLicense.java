// Stand-in for the Syvator licence file's root: owner data and feature licences (JAXB-generated in the product).
package ch.syvator.licenses;

import java.util.ArrayList;
import java.util.List;

public class SyvatorLicense {
	private OwnerData ownerData;
	private List<License> license;
	
	public OwnerData getOwnerData(){
		return ownerData;
	}
	
	public void setOwnerData(OwnerData ownerData){
		this.ownerData = ownerData;
	}
	
	/** The live list of feature licences. */
	public List<License> getLicense(){
		if (license == null) {
			license = new ArrayList<>();
		}
		return license;
	}
	
	public static class OwnerData {
		private String misApiKey, projectId;
		
		public String getMisApiKey(){
			return misApiKey;
		}
		
		public void setMisApiKey(String misApiKey){
			this.misApiKey = misApiKey;
		}
		
		public String getProjectId(){
			return projectId;
		}
		
		public void setProjectId(String projectId){
			this.projectId = projectId;
		}
	}
}
