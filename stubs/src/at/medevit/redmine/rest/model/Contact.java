// Stand-in for the Redmine REST client library (at.medevit.redmine.rest), written from its callers.
package at.medevit.redmine.rest.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class Contact {
	private String first_name;
	private Address address;
	@XmlElementWrapper(name = "phones")
	@XmlElement(name = "phone")
	private List<String> phones = new ArrayList<>();
	@XmlElementWrapper(name = "tags")
	@XmlElement(name = "tag")
	private List<String> tags = new ArrayList<>();
	
	public static class Address {
		private String full_address;
		
		public String getFull_address(){
			return full_address;
		}
		
		public void setFull_address(String full_address){
			this.full_address = full_address;
		}
	}
	
	public String getFirst_name(){
		return first_name;
	}
	
	public void setFirst_name(String first_name){
		this.first_name = first_name;
	}
	
	public Address getAddress(){
		return address;
	}
	
	public void setAddress(Address address){
		this.address = address;
	}
	
	public List<String> getPhones(){
		return phones;
	}
	
	public void setPhones(List<String> phones){
		this.phones = phones;
	}
	
	public boolean containsTagIgnoreCase(String tag){
		return tags.stream().anyMatch(tag::equalsIgnoreCase);
	}
}
