// Stand-in for the Redmine REST client library (at.medevit.redmine.rest), written from its callers.
package at.medevit.redmine.rest.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class CustomFields {
	@XmlElement(name = "custom_field")
	List<CustomField> fields = new ArrayList<>();
	
	public CustomField getCustomFieldByName(String name){
		return fields.stream().filter(f -> name.equals(f.name)).findFirst().orElse(null);
	}
}
