// Stand-in for the Redmine REST client library (at.medevit.redmine.rest), written from its callers.
package at.medevit.redmine.rest.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class Invoices {
	@XmlElement(name = "invoice")
	private List<Invoice> invoices = new ArrayList<>();
	
	public List<Invoice> getInvoices(){
		return invoices;
	}
}
