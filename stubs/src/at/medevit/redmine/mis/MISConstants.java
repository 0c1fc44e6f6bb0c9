// Stand-in for the Redmine REST client library (at.medevit.redmine.rest), written from its callers.
package at.medevit.redmine.mis;

public class MISConstants {
	public enum CUSTOMFIELD_TICKET_ABOSTATUS_VALUES {
		TRIAL, LICENSED, CANCELLED, EXPIRED
	}
}
