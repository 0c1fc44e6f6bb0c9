// Stand-in for the Redmine REST client library (at.medevit.redmine.rest), written from its callers.
package at.medevit.redmine.rest.exceptions;

public class RedmineMessageException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public RedmineMessageException(String message, Throwable cause){
		super(message, cause);
	}
}
