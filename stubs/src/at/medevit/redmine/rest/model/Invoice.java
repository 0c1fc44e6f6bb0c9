// Stand-in for the Redmine REST client library (at.medevit.redmine.rest), written from its callers.
package at.medevit.redmine.rest.model;

import at.medevit.redmine.rest.RedmineConnector;
import at.medevit.redmine.rest.exceptions.RedmineConnectionException;
import at.medevit.redmine.rest.exceptions.RedmineMessageException;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Date;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class Invoice {
	private Integer id;
	private String number;
	@XmlJavaTypeAdapter(DateAdapter.class)
	private Date created_on;
	@XmlJavaTypeAdapter(DateAdapter.class)
	private Date due_date;
	private BigDecimal amount;
	private Status status;
	
	public enum Status {
		ENTWURF("Entwurf"), GESENDET("Gesendet"), BEZAHLT("Bezahlt"), ABGEBROCHEN("Abgebrochen");
		
		private final String name;
		
		Status(String name){
			this.name = name;
		}
		
		public String getName(){
			return name;
		}
	}
	
	public String getNumber(){
		return number;
	}
	
	public Date getCreated_on(){
		return created_on;
	}
	
	public Date getDue_date(){
		return due_date;
	}
	
	public BigDecimal getAmount(){
		return amount;
	}
	
	public Status getStatus(){
		return status;
	}
	
	public void getPdfDocument(RedmineConnector rc, File file)
		throws IOException, JAXBException, RedmineMessageException, RedmineConnectionException{
		Files.write(file.toPath(), rc.call("GET", "/invoices/" + id + ".pdf", null, byte[].class));
	}
}
