// Stand-in for the Redmine REST client library (at.medevit.redmine.rest), written from its callers.
package at.medevit.redmine.rest.model;

import javax.xml.bind.annotation.XmlAttribute;

public class Product {
	private String name;
	private String price;
	private String description;
	private Image image;
	
	public static class Image {
		@XmlAttribute
		private Integer id;
		
		public Integer getId(){
			return id;
		}
	}
	
	public String getName(){
		return name;
	}
	
	public String getPrice(){
		return price;
	}
	
	public String getDescription(){
		return description;
	}
	
	public Image getImage(){
		return image;
	}
}
