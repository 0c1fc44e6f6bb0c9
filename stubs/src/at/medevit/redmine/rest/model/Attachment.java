// Stand-in for the Redmine REST client library (at.medevit.redmine.rest), written from its callers.
package at.medevit.redmine.rest.model;

public class Attachment {
	private String content_url;
	
	public String getContent_url(){
		return content_url;
	}
}
