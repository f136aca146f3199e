// Small working replacement of a BroadWorks Xsi-Actions server, on loopback (com.sun.net.httpserver).
// It keeps each user's service settings (the XSI documents of CallForwardingAlways, ...Busy,
// ...NoAnswer, DoNotDisturb, RemoteOffice, SimultaneousRingPersonal and BroadWorksAnywhere):
// GET /com.broadsoft.xsi-actions/v2.0/user/{id}/services/{service} reads one, PUT changes the
// elements it sends; BroadWorks Anywhere locations are added by POST .../Location and removed by
// DELETE .../Location/{number}. Call logs (GET, DELETE .../directories/CallLogs), the enterprise
// directory (GET .../directories/Enterprise) and click to dial (POST .../calls/new?address=) work
// on its own data. Users authenticate with HTTP Basic as user@domain (401 otherwise); a service
// not assigned to the user is 404; setBroken makes every request fail with 500. Point
// ESetting.BroadWorksXsiServer at getUrl().
package com.lanvino.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XsiServer extends LoopbackHttpServer {
	public static final String NS = "http://schema.broadsoft.com/xsi";
	private static final String BASE = "/com.broadsoft.xsi-actions/v2.0/user/";
	private static final String ANYWHERE = "BroadWorksAnywhere";

	/** The documents a newly assigned service starts with. */
	private static final Map<String, String> DEFAULTS = new LinkedHashMap<String, String>();
	static {
		DEFAULTS.put("CallForwardingAlways", "<active>false</active><ringSplash>false</ringSplash>");
		DEFAULTS.put("CallForwardingBusy", "<active>false</active>");
		DEFAULTS.put("CallForwardingNoAnswer", "<active>false</active><numberOfRings>3</numberOfRings>");
		DEFAULTS.put("DoNotDisturb", "<active>false</active><ringSplash>false</ringSplash>");
		DEFAULTS.put("RemoteOffice", "<active>false</active>");
		DEFAULTS.put("SimultaneousRingPersonal", "<active>false</active><incomingCalls>Do not Ring if on a Call</incomingCalls>");
		DEFAULTS.put(ANYWHERE, "<alertAllLocationsForClickToDialCalls>false</alertAllLocationsForClickToDialCalls><locations/>");
	}

	private final Map<String, String> mPasswords = new LinkedHashMap<String, String>();
	private final Map<String, Map<String, Document>> mServices = new LinkedHashMap<String, Map<String, Document>>();
	private final Map<String, Map<String, List<String>>> mCallLogs = new LinkedHashMap<String, Map<String, List<String>>>();
	private final List<String> mDirectory = new ArrayList<String>();
	private final List<String> mDialed = new ArrayList<String>();
	private boolean mBroken;

	public XsiServer() throws IOException {
		super("/");
	}

	/** Adds a user (user@domain) with the given services assigned, each in its default state. */
	public synchronized void addUser(String userId, String password, String... services) {
		mPasswords.put(userId, password);
		Map<String, Document> docs = new LinkedHashMap<String, Document>();
		for (String service : services) {
			docs.put(service, parse("<" + service + " xmlns=\"" + NS + "\">" + DEFAULTS.get(service) + "</" + service + ">"));
		}
		mServices.put(userId, docs);
		Map<String, List<String>> logs = new LinkedHashMap<String, List<String>>();
		for (String kind : new String[] { "placed", "received", "missed" }) {
			logs.put(kind, new ArrayList<String>());
		}
		mCallLogs.put(userId, logs);
	}

	/** Adds a call log entry of kind placed, received or missed; time as Xsi writes it. */
	public synchronized void addCallLog(String userId, String kind, String callLogId, String name, String number, String time) {
		mCallLogs.get(userId).get(kind).add("<callLogsEntry><countryCode>1</countryCode><phoneNumber>" + number + "</phoneNumber><name>" + name
				+ "</name><time>" + time + "</time><callLogId>" + callLogId + "</callLogId></callLogsEntry>");
	}

	/** The call log entries the server holds for the user, of every kind. */
	public synchronized List<String> getCallLogs(String userId) {
		List<String> entries = new ArrayList<String>();
		for (List<String> kind : mCallLogs.get(userId).values())
			entries.addAll(kind);
		return entries;
	}

	/** A null last name leaves the entry without one. */
	public synchronized void addDirectoryEntry(String userId, String firstName, String lastName, String number, String extension) {
		mDirectory.add("<directoryDetails><userId>" + userId + "</userId><firstName>" + firstName + "</firstName>" + (lastName == null ? "" : "<lastName>" + lastName
				+ "</lastName>") + "<groupId>group1</groupId><number>" + number + "</number><extension>" + extension + "</extension></directoryDetails>");
	}

	/** The service document the server holds for the user, as XML. */
	public synchronized String getService(String userId, String service) {
		return write(mServices.get(userId).get(service));
	}

	public synchronized List<String> getDialedNumbers() {
		return new ArrayList<String>(mDialed);
	}

	public synchronized void setBroken(boolean broken) {
		mBroken = broken;
	}

	@Override
	protected synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			// Every failure here is answered with an empty body, whereas BroadWorks Xsi sends an
			// ErrorInfo XML document that describes the error.
			if (mBroken) {
				ProvisioningServer.reply(exchange, 500, "");
				return;
			}
			if (!path.startsWith(BASE)) {
				ProvisioningServer.reply(exchange, 404, "");
				return;
			}
			String[] parts = path.substring(BASE.length()).split("/");
			String userId = URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
			if (!authenticated(exchange, userId)) {
				ProvisioningServer.reply(exchange, 401, "");
				return;
			}
			String method = exchange.getRequestMethod();
			String body = ProvisioningServer.read(exchange.getRequestBody());
			if (parts.length >= 3 && parts[1].equals("services")) {
				service(exchange, method, userId, parts, body);
			} else if (parts.length == 3 && parts[1].equals("directories") && parts[2].equals("CallLogs")) {
				callLogs(exchange, method, userId);
			} else if (parts.length == 3 && parts[1].equals("directories") && parts[2].equals("Enterprise") && method.equals("GET")) {
				// The query string is ignored, so every entry comes back in one page with
				// startIndex fixed at 1, whereas the BroadWorks Xsi enterprise directory filters
				// and pages its results by query parameters such as firstName, lastName, start and
				// results.
				ProvisioningServer.reply(exchange, 200, "<Enterprise xmlns=\"" + NS + "\"><startIndex>1</startIndex><numberOfRecords>" + mDirectory.size()
						+ "</numberOfRecords><totalAvailableRecords>" + mDirectory.size() + "</totalAvailableRecords><enterpriseDirectory>"
						+ String.join("", mDirectory) + "</enterpriseDirectory></Enterprise>");
			} else if (parts.length == 3 && parts[1].equals("calls") && parts[2].equals("new") && method.equals("POST")) {
				String query = exchange.getRequestURI().getRawQuery();
				if (query == null || !query.startsWith("address=")) {
					ProvisioningServer.reply(exchange, 400, "");
					return;
				}
				mDialed.add(URLDecoder.decode(query.substring(8), StandardCharsets.UTF_8));
				ProvisioningServer.reply(exchange, 201, "<CallStartInfo xmlns=\"" + NS + "\"><callId>callhalf-" + mDialed.size() + "</callId></CallStartInfo>");
			} else {
				ProvisioningServer.reply(exchange, 404, "");
			}
		} catch (RuntimeException e) {
			// an unreadable document
			ProvisioningServer.reply(exchange, 400, "");
		}
	}

	private boolean authenticated(HttpExchange exchange, String userId) {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ") || !mPasswords.containsKey(userId)) {
			return false;
		}
		String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		return pair[0].equals(userId) && pair.length == 2 && pair[1].equals(mPasswords.get(userId));
	}

	private void service(HttpExchange exchange, String method, String userId, String[] parts, String body) throws IOException {
		Document doc = mServices.get(userId).get(parts[2]);
		if (doc == null) {
			ProvisioningServer.reply(exchange, 404, "");
			return;
		}
		if (parts.length == 3 && method.equals("GET")) {
			ProvisioningServer.reply(exchange, 200, write(doc));
		} else if (parts.length == 3 && method.equals("PUT")) {
			Document put = parse(body);
			if (!put.getDocumentElement().getLocalName().equals(parts[2])) {
				ProvisioningServer.reply(exchange, 400, "");
				return;
			}
			// each element sent replaces the one held; the others stay
			for (Element sent : children(put.getDocumentElement())) {
				Element held = child(doc.getDocumentElement(), sent.getLocalName());
				Node copy = doc.importNode(sent, true);
				if (held != null) {
					doc.getDocumentElement().replaceChild(copy, held);
				} else {
					doc.getDocumentElement().appendChild(copy);
				}
			}
			ProvisioningServer.reply(exchange, 200, "");
		} else if (parts[2].equals(ANYWHERE) && parts.length >= 4 && parts[3].equals("Location")) {
			location(exchange, method, userId, doc, parts, body);
		} else {
			ProvisioningServer.reply(exchange, 405, "");
		}
	}

	private void location(HttpExchange exchange, String method, String userId, Document doc, String[] parts, String body) throws IOException {
		Element locations = child(doc.getDocumentElement(), "locations");
		if (parts.length == 4 && method.equals("POST")) {
			Element sent = parse(body).getDocumentElement();
			String number = text(child(sent, "phoneNumber"));
			if (number.isEmpty() || find(locations, number) != null) {
				ProvisioningServer.reply(exchange, 409, "");
				return;
			}
			Element location = doc.createElementNS(NS, "location");
			add(location, "phoneNumber", number);
			add(location, "description", text(child(sent, "description")));
			add(location, "active", text(child(sent, "active")));
			add(location, "locationUri", BASE + userId + "/services/" + ANYWHERE + "/Location/" + number);
			locations.appendChild(location);
			ProvisioningServer.reply(exchange, 201, "");
		} else if (parts.length == 5 && method.equals("DELETE")) {
			Element location = find(locations, URLDecoder.decode(parts[4], StandardCharsets.UTF_8));
			if (location == null) {
				ProvisioningServer.reply(exchange, 404, "");
				return;
			}
			locations.removeChild(location);
			ProvisioningServer.reply(exchange, 200, "");
		} else {
			ProvisioningServer.reply(exchange, 405, "");
		}
	}

	private void callLogs(HttpExchange exchange, String method, String userId) throws IOException {
		Map<String, List<String>> logs = mCallLogs.get(userId);
		if (method.equals("DELETE")) {
			for (List<String> entries : logs.values()) {
				entries.clear();
			}
			ProvisioningServer.reply(exchange, 200, "");
			return;
		}
		StringBuilder xml = new StringBuilder("<CallLogs xmlns=\"" + NS + "\">");
		for (Map.Entry<String, List<String>> kind : logs.entrySet()) {
			xml.append('<').append(kind.getKey()).append('>').append(String.join("", kind.getValue())).append("</").append(kind.getKey()).append('>');
		}
		ProvisioningServer.reply(exchange, 200, xml.append("</CallLogs>").toString());
	}

	private static Element find(Element locations, String number) {
		for (Element location : children(locations)) {
			if (text(child(location, "phoneNumber")).equals(number)) {
				return location;
			}
		}
		return null;
	}

	private static void add(Element parent, String name, String value) {
		Element e = parent.getOwnerDocument().createElementNS(NS, name);
		e.setTextContent(value);
		parent.appendChild(e);
	}

	private static List<Element> children(Element parent) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	private static Element child(Element parent, String name) {
		for (Element e : children(parent)) {
			if (e.getLocalName().equals(name)) {
				return e;
			}
		}
		return null;
	}

	private static String text(Element e) {
		return e == null ? "" : e.getTextContent();
	}

	private static Document parse(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.ISO_8859_1)));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static String write(Document doc) {
		try {
			StringWriter out = new StringWriter();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
