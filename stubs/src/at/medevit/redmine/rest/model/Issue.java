// Stand-in for the Redmine REST client library (at.medevit.redmine.rest), written from its callers.
package at.medevit.redmine.rest.model;

import at.medevit.redmine.rest.RedmineConnector;
import at.medevit.redmine.rest.exceptions.RedmineConnectionException;
import at.medevit.redmine.rest.exceptions.RedmineMessageException;

import java.util.Date;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "issue")
public class Issue {
	private Integer id;
	private String subject;
	private Integer project_id;
	private Integer tracker_id;
	@XmlJavaTypeAdapter(DateAdapter.class)
	private Date due_date;
	private CustomFields custom_fields;
	
	/** The project an issue belongs to (only its type is used). */
	public static class Project {}
	
	public static class Tracker {
		@XmlAttribute
		private Integer id;
		
		public Integer getId(){
			return id;
		}
	}
	
	public void setSubject(String subject){
		this.subject = subject;
	}
	
	public void setProject_id(Integer project_id){
		this.project_id = project_id;
	}
	
	public void setTracker_id(Integer tracker_id){
		this.tracker_id = tracker_id;
	}
	
	public void setDue_date(Date due_date){
		this.due_date = due_date;
	}
	
	public CustomFields getCustomFields(){
		return custom_fields;
	}
	
	public void updateCustomFields(RedmineConnector rc)
		throws JAXBException, RedmineMessageException, RedmineConnectionException{
		Issue change = new Issue();
		change.custom_fields = custom_fields;
		rc.call("PUT", "/issues/" + id + ".xml", change, null);
	}
	
	public void updateDueDate(RedmineConnector rc)
		throws JAXBException, RedmineMessageException, RedmineConnectionException{
		Issue change = new Issue();
		change.due_date = due_date;
		rc.call("PUT", "/issues/" + id + ".xml", change, null);
	}
}
