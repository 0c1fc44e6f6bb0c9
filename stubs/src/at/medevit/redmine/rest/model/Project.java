// Stand-in for the Redmine REST client library (at.medevit.redmine.rest), written from its callers.
package at.medevit.redmine.rest.model;

import at.medevit.redmine.rest.RedmineConnector;
import at.medevit.redmine.rest.exceptions.RedmineConnectionException;
import at.medevit.redmine.rest.exceptions.RedmineMessageException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBException;

public class Project {
	private Integer id;
	private CustomFields custom_fields;
	
	public Integer getId(){
		return id;
	}
	
	/** Matches the field's id, or else its name (callers pass both). */
	public CustomField getCustomFieldById(String id){
		if (custom_fields == null) {
			return null;
		}
		for (CustomField f : custom_fields.fields) {
			if (id.equals(f.id)) {
				return f;
			}
		}
		return custom_fields.getCustomFieldByName(id);
	}
	
	public List<Contact> getContacts(RedmineConnector rc)
		throws JAXBException, RedmineMessageException, RedmineConnectionException{
		return new ArrayList<>(
			Arrays.asList(rc.call("GET", "/projects/" + id + "/contacts.xml", null, Contact[].class)));
	}
}
