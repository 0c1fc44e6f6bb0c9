// Stand-in for the Redmine REST client library (at.medevit.redmine.rest), written from its callers.
package at.medevit.redmine.rest.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/** Redmine dates as yyyy-MM-dd (a date-time is cut to its date). */
class DateAdapter extends XmlAdapter<String, Date> {
	@Override
	public Date unmarshal(String v) throws Exception{
		return v == null || v.isBlank() ? null
				: new SimpleDateFormat("yyyy-MM-dd").parse(v.trim().substring(0, 10));
	}
	
	@Override
	public String marshal(Date v){
		return v == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(v);
	}
}
