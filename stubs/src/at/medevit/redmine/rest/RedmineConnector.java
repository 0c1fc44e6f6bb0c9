// Stand-in for the Redmine REST client library (at.medevit.redmine.rest), written from its callers.
package at.medevit.redmine.rest;

import at.medevit.redmine.rest.exceptions.RedmineConnectionException;
import at.medevit.redmine.rest.exceptions.RedmineMessageException;
import at.medevit.redmine.rest.model.Attachment;
import at.medevit.redmine.rest.model.Invoice;
import at.medevit.redmine.rest.model.Invoices;
import at.medevit.redmine.rest.model.Issue;
import at.medevit.redmine.rest.model.Product;
import at.medevit.redmine.rest.model.Project;
import at.medevit.redmine.rest.model.User;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class RedmineConnector {
	private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();
	
	private final String baseUrl;
	private final String apiKey;
	
	public RedmineConnector(String baseUrl, String apiKey){
		this.baseUrl = baseUrl;
		this.apiKey = apiKey;
	}
	
	public User getCurrentUser() throws JAXBException, RedmineMessageException, RedmineConnectionException{
		return call("GET", "/users/current.xml", null, User.class);
	}
	
	public Issue getIssueBySubject(String subject)
		throws JAXBException, RedmineMessageException, RedmineConnectionException{
		return first("/issues.xml?subject=" + enc(subject), Issue[].class);
	}
	
	public Project getProjectByIdentifier(String identifier)
		throws JAXBException, RedmineMessageException, RedmineConnectionException{
		return call("GET", "/projects/" + enc(identifier) + ".xml", null, Project.class);
	}
	
	public Issue.Tracker getTrackerByName(String name)
		throws JAXBException, RedmineMessageException, RedmineConnectionException{
		return first("/trackers.xml?name=" + enc(name), Issue.Tracker[].class);
	}
	
	public Issue createIssue(Issue issue)
		throws JAXBException, RedmineMessageException, RedmineConnectionException{
		return call("POST", "/issues.xml", issue, Issue.class);
	}
	
	public Product getProductByCode(String code)
		throws JAXBException, RedmineMessageException, RedmineConnectionException{
		return first("/products.xml?code=" + enc(code), Product[].class);
	}
	
	public Attachment getAttachmentById(Integer id)
		throws JAXBException, RedmineMessageException, RedmineConnectionException{
		return call("GET", "/attachments/" + id + ".xml", null, Attachment.class);
	}
	
	public Invoices getAllInvoicesFiltered(Invoice.Status[] excluded)
		throws JAXBException, RedmineMessageException, RedmineConnectionException{
		Invoices invoices = call("GET", "/invoices.xml", null, Invoices.class);
		List<Invoice.Status> ex = Arrays.asList(excluded);
		invoices.getInvoices().removeIf(i -> ex.contains(i.getStatus()));
		return invoices;
	}
	
	/**
	 * Plumbing for the model classes: sends <code>body</code> (JAXB, may be null) and reads the
	 * answer as <code>type</code>: null ignores it, byte[] gives the raw bytes, an array type the
	 * child elements of the root.
	 */
	public <T> T call(String method, String path, Object body, Class<T> type)
		throws JAXBException, RedmineMessageException, RedmineConnectionException{
		byte[] data;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(30000);
			c.setRequestMethod(method);
			c.setRequestProperty("X-Redmine-API-Key", apiKey);
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/xml");
				try (OutputStream out = c.getOutputStream()) {
					context(body.getClass()).createMarshaller().marshal(body, out);
				}
			}
			int code = c.getResponseCode();
			if (code >= 400) {
				throw new RedmineMessageException(
					"HTTP " + code + " " + c.getResponseMessage() + " on " + method + " " + path, null);
			}
			try (InputStream in = c.getInputStream()) {
				data = in.readAllBytes();
			}
		} catch (IOException e) {
			throw new RedmineConnectionException("No answer from " + baseUrl + path + ": " + e, e);
		}
		if (type == null) {
			return null;
		}
		if (type == byte[].class) {
			return type.cast(data);
		}
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root =
				f.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
			if (!type.isArray()) {
				return context(type).createUnmarshaller().unmarshal(root, type).getValue();
			}
			Class<?> item = type.getComponentType();
			Unmarshaller u = context(item).createUnmarshaller();
			List<Object> items = new ArrayList<>();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					items.add(u.unmarshal(n, item).getValue());
				}
			}
			return type.cast(items.toArray((Object[]) Array.newInstance(item, items.size())));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new JAXBException("Unreadable answer on " + method + " " + path, e);
		}
	}
	
	/** The first element of the list at the path, null when it is empty. */
	private <T> T first(String path, Class<T[]> type)
		throws JAXBException, RedmineMessageException, RedmineConnectionException{
		T[] found = call("GET", path, null, type);
		return found.length > 0 ? found[0] : null;
	}
	
	private static JAXBContext context(Class<?> type) throws JAXBException{
		JAXBContext ctx = CONTEXTS.get(type);
		if (ctx == null) {
			ctx = JAXBContext.newInstance(type);
			CONTEXTS.put(type, ctx);
		}
		return ctx;
	}
	
	private static String enc(String s){
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
