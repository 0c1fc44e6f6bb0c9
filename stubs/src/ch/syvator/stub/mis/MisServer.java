// Stand-in for the vendor's MIS, a Redmine server with contact, product and invoice extensions:
// a small JDK-only HTTP server on 127.0.0.1 answering the Redmine REST client stand-in
// (at.medevit.redmine.rest) from an XML data file held in memory. Writes stay in memory.
package ch.syvator.stub.mis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class MisServer {
	private final Document data;
	private final HttpServer http;
	
	/** Usage: MisServer [port (0 = free)] [data file (default: data/mis.xml in the jar)] */
	public static void main(String[] args) throws Exception{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		MisServer mis = args.length > 1 ? start(port, new File(args[1]))
				: new MisServer(port, MisServer.class.getResourceAsStream("/data/mis.xml"));
		System.out.println("MIS stand-in on " + mis.getUrl());
	}
	
	public static MisServer start(int port, File dataFile) throws IOException{
		try (InputStream in = new FileInputStream(dataFile)) {
			return new MisServer(port, in);
		}
	}
	
	private MisServer(int port, InputStream in) throws IOException{
		try {
			data = parse(in);
		} catch (Exception e) {
			throw new IOException("unreadable MIS data: " + e, e);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}
	
	public int getPort(){
		return http.getAddress().getPort();
	}
	
	public String getUrl(){
		return "http://localhost:" + getPort();
	}
	
	public void stop(){
		http.stop(0);
	}
	
	public synchronized void setAbostatus(String subject, String value){
		abostatusField(find("issue", "subject", subject)).setTextContent(value);
	}
	
	/** Sets the value of the project custom field with that name. */
	public synchronized void setProjectCustomField(String name, String value){
		NodeList cfs = child(data.getDocumentElement(), "projects").getElementsByTagName("custom_field");
		for (int i = 0; i < cfs.getLength(); i++) {
			if (name.equals(((Element) cfs.item(i)).getAttribute("name"))) {
				set((Element) cfs.item(i), "value", value);
			}
		}
	}
	
	/** The issue's Abostatus, null if there is no issue with this subject. */
	public synchronized String abostatus(String subject){
		Element issue = find("issue", "subject", subject);
		return issue == null ? null : abostatusField(issue).getTextContent();
	}
	
	/** The issue's due date (yyyy-MM-dd), null if none. */
	public synchronized String dueDate(String subject){
		Element issue = find("issue", "subject", subject);
		return issue == null ? null : text(issue, "due_date");
	}
	
	private synchronized void handle(HttpExchange ex) throws IOException{
		try {
			String m = ex.getRequestMethod(), p = ex.getRequestURI().getPath(), id;
			boolean get = m.equals("GET");
			if (p.equals("/license.xml")) {
				send(ex, 403, null, null); // the licence server never hands out a licence
				return;
			}
			if (get && p.startsWith("/attachments/download/")) {
				// Every download path gets the same fixed 64x64 SVG, whatever attachment id it
				// names and before any authentication; Redmine serves the stored file of that
				// attachment.
				send(ex, 200, "image/svg+xml", ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"64\" "
					+ "height=\"64\"><rect width=\"64\" height=\"64\" fill=\"#2a6ebb\"/></svg>").getBytes(UTF_8));
				return;
			}
			Element user = user(ex);
			if (user == null) {
				send(ex, 401, null, null);
				return;
			}
			if (get && p.equals("/users/current.xml")) {
				Element u = (Element) user.cloneNode(true);
				u.removeChild(child(u, "password"));
				reply(ex, 200, u);
			} else if (get && p.equals("/projects.xml")) {
				reply(ex, 200, list("projects", all("project", null, null)));
			} else if (get && (id = mid(p, "/projects/", "/contacts.xml")) != null) {
				Element project = project(id);
				if (project == null) {
					send(ex, 404, null, null);
				} else {
					reply(ex, 200, list("contacts", all("contact", "project_id", text(project, "id"))));
				}
			} else if (get && (id = mid(p, "/projects/", ".xml")) != null) {
				Element project = project(id);
				if (project == null) {
					send(ex, 404, null, null);
				} else {
					reply(ex, 200, project);
				}
			} else if (get && p.equals("/trackers.xml")) {
				List<Element> trackers = all("tracker", null, null);
				String name = param(ex, "name");
				trackers.removeIf(t -> name != null && !name.equals(t.getAttribute("name")));
				reply(ex, 200, list("trackers", trackers));
			} else if (get && p.equals("/issues.xml")) {
				// Issues match on the exact subject, or all of them without the parameter,
				// whatever their status; Redmine's issue list shows only open issues unless
				// status_id is given.
				reply(ex, 200, list("issues", all("issue", "subject", param(ex, "subject"))));
			} else if (m.equals("POST") && p.equals("/issues.xml")) {
				createIssue(ex);
			} else if (m.equals("PUT") && (id = mid(p, "/issues/", ".xml")) != null) {
				updateIssue(ex, find("issue", "id", id));
			} else if (get && p.equals("/products.xml")) {
				reply(ex, 200, list("products", all("product", "code", param(ex, "code"))));
			} else if (get && (id = mid(p, "/attachments/", ".xml")) != null) {
				Element att = find("attachment", "id", id);
				if (att == null) {
					send(ex, 404, null, null);
					return;
				}
				att = (Element) att.cloneNode(true);
				Element url = child(att, "content_url");
				if (url.getTextContent().startsWith("/")) {
					String host = ex.getRequestHeaders().getFirst("Host");
					url.setTextContent("http://" + host + url.getTextContent());
				}
				reply(ex, 200, att);
			} else if (get && p.equals("/invoices.xml")) {
				reply(ex, 200, list("invoices", all("invoice", null, null)));
			} else if (get && (id = mid(p, "/invoices/", ".pdf")) != null) {
				Element invoice = find("invoice", "id", id);
				if (invoice == null) {
					send(ex, 404, null, null);
				} else {
					send(ex, 200, "application/pdf", pdf("Rechnung " + text(invoice, "number")));
				}
			} else {
				send(ex, 404, null, null);
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", e.toString().getBytes(UTF_8));
		}
	}
	
	/** The user by HTTP basic auth (login and password) or by API key; null if unknown. */
	private Element user(HttpExchange ex){
		// Only the Authorization and X-Redmine-API-Key headers are read, and a basic-auth pair
		// must be a login and its password; Redmine also accepts the API key as the key query
		// parameter or as the basic-auth user name, which get 401 here.
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String[] lp =
				new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8).split(":", 2);
			Element user = find("user", "login", lp[0]);
			return user != null && lp.length == 2 && lp[1].equals(text(user, "password")) ? user : null;
		}
		String key = ex.getRequestHeaders().getFirst("X-Redmine-API-Key");
		return key == null || key.isEmpty() ? null : find("user", "api_key", key);
	}
	
	/** A new service issue starts unpaid: Abostatus TRIAL, whatever the client sent. */
	private void createIssue(HttpExchange ex) throws Exception{
		Element body = parse(ex.getRequestBody()).getDocumentElement();
		if (text(body, "subject") == null || project(text(body, "project_id")) == null
			|| text(body, "tracker_id") == null) {
			// The 422 goes out with an empty body; Redmine adds an errors element naming each
			// failed field.
			send(ex, 422, null, null);
			return;
		}
		int next = 1;
		for (Element i : all("issue", null, null)) {
			next = Math.max(next, Integer.parseInt(text(i, "id")) + 1);
		}
		Element issue = data.createElement("issue");
		set(issue, "id", String.valueOf(next));
		for (String tag : new String[] {"subject", "project_id", "tracker_id"}) {
			set(issue, tag, text(body, tag));
		}
		Element cf = data.createElement("custom_field");
		cf.setAttribute("id", "10");
		cf.setAttribute("name", "Abostatus");
		set(cf, "value", "TRIAL");
		set(issue, "custom_fields", null).appendChild(cf);
		child(data.getDocumentElement(), "issues").appendChild(issue);
		reply(ex, 201, issue);
	}
	
	private void updateIssue(HttpExchange ex, Element issue) throws Exception{
		if (issue == null) {
			send(ex, 404, null, null);
			return;
		}
		Element body = parse(ex.getRequestBody()).getDocumentElement();
		// Only due_date and custom fields are applied; other fields in the body, such as subject
		// or status_id, are ignored, where Redmine would update them.
		String due = text(body, "due_date");
		if (due != null) {
			set(issue, "due_date", due.substring(0, Math.min(10, due.length())));
		}
		NodeList cfs = body.getElementsByTagName("custom_field");
		for (int i = 0; i < cfs.getLength(); i++) {
			Element cf = (Element) cfs.item(i), old = null;
			NodeList olds = issue.getElementsByTagName("custom_field");
			for (int j = 0; j < olds.getLength(); j++) {
				Element o = (Element) olds.item(j);
				if (o.getAttribute("id").equals(cf.getAttribute("id"))
					|| o.getAttribute("name").equals(cf.getAttribute("name"))) {
					old = o;
				}
			}
			if (old == null) {
				set(issue, "custom_fields", null).appendChild(data.importNode(cf, true));
			} else {
				set(old, "value", text(cf, "value"));
			}
		}
		send(ex, 204, null, null);
	}
	
	private Element abostatusField(Element issue){
		NodeList cfs = issue.getElementsByTagName("custom_field");
		for (int i = 0; i < cfs.getLength(); i++) {
			if ("Abostatus".equals(((Element) cfs.item(i)).getAttribute("name"))) {
				return child((Element) cfs.item(i), "value");
			}
		}
		return null;
	}
	
	private Element project(String idOrIdentifier){
		Element p = find("project", "id", idOrIdentifier);
		return p != null ? p : find("project", "identifier", idOrIdentifier);
	}
	
	private Element find(String tag, String childTag, String value){
		List<Element> found = all(tag, childTag, value);
		return value == null || found.isEmpty() ? null : found.get(0);
	}
	
	/** All elements <code>tag</code> whose child <code>childTag</code> has the value (null: all). */
	private List<Element> all(String tag, String childTag, String value){
		List<Element> ret = new ArrayList<>();
		NodeList nl = data.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			if (value == null || value.equals(text(e, childTag))) {
				ret.add(e);
			}
		}
		return ret;
	}
	
	/**
	 * Lists carry only type="array" and hold every match in one response; Redmine pages its lists,
	 * 25 items by default, and adds total_count, offset and limit attributes.
	 */
	private Element list(String name, List<Element> items){
		Element list = data.createElement(name);
		list.setAttribute("type", "array");
		items.forEach(i -> list.appendChild(i.cloneNode(true)));
		return list;
	}
	
	private static Element child(Element e, String tag){
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(tag)) {
				return (Element) n;
			}
		}
		return null;
	}
	
	private static String text(Element e, String tag){
		Element c = child(e, tag);
		return c == null ? null : c.getTextContent();
	}
	
	/** Sets (or adds) the child <code>tag</code>; a null value keeps the child's content. */
	private static Element set(Element e, String tag, String value){
		Element c = child(e, tag);
		if (c == null) {
			c = (Element) e.appendChild(e.getOwnerDocument().createElement(tag));
		}
		if (value != null) {
			c.setTextContent(value);
		}
		return c;
	}
	
	private static String mid(String path, String prefix, String suffix){
		if (path.startsWith(prefix) && path.endsWith(suffix)
			&& path.length() > prefix.length() + suffix.length()) {
			String mid = path.substring(prefix.length(), path.length() - suffix.length());
			return mid.contains("/") ? null : mid;
		}
		return null;
	}
	
	private static String param(HttpExchange ex, String name){
		String q = ex.getRequestURI().getRawQuery();
		for (String kv : q == null ? new String[0] : q.split("&")) {
			if (kv.startsWith(name + "=")) {
				return URLDecoder.decode(kv.substring(name.length() + 1), UTF_8);
			}
		}
		return null;
	}
	
	private static Document parse(InputStream in) throws Exception{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(in);
	}
	
	private static void reply(HttpExchange ex, int code, Node node) throws Exception{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer()
			.transform(new DOMSource(node), new StreamResult(out));
		send(ex, code, "application/xml; charset=utf-8", out.toByteArray());
	}
	
	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException{
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}
	
	/** A one-page PDF showing <code>text</code> (ASCII). */
	static byte[] pdf(String text){
		String content = "BT /F1 18 Tf 72 760 Td (" + text.replaceAll("[()\\\\]", "") + ") Tj ET";
		String[] objects = {
			"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
				+ " /Resources << /Font << /F1 5 0 R >> >> >>",
			"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
			"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
		};
		StringBuilder b = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", b.length()));
			b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = b.length();
		b.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start)
			.append("\n%%EOF\n");
		return b.toString().getBytes(ISO_8859_1);
	}
}
