// Stand-in for the Redmine REST client library (at.medevit.redmine.rest), written from its callers.
package at.medevit.redmine.rest.model;

public class User {
	private String login;
	private String firstname;
	private String lastname;
	private String mail;
	
	public String getLogin(){
		return login;
	}
	
	public void setLogin(String login){
		this.login = login;
	}
	
	public String getFirstname(){
		return firstname;
	}
	
	public void setFirstname(String firstname){
		this.firstname = firstname;
	}
	
	public String getLastname(){
		return lastname;
	}
	
	public void setLastname(String lastname){
		this.lastname = lastname;
	}
	
	public String getMail(){
		return mail;
	}
	
	public void setMail(String mail){
		this.mail = mail;
	}
}
