// Stand-in for the Redmine REST client library (at.medevit.redmine.rest), written from its callers.
package at.medevit.redmine.rest.model;

import javax.xml.bind.annotation.XmlAttribute;

public class CustomField {
	@XmlAttribute
	String id;
	@XmlAttribute
	String name;
	private String value;
	
	public String getValue(){
		return value;
	}
	
	public void setValue(String value){
		this.value = value;
	}
}
