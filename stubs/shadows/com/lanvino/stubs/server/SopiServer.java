// Small working replacement of the Genband SOPI (SOAP) services, on loopback (com.sun.net.httpserver).
// getUrl() is the "server" the SOPI clients take: the SOAP namespace and the prefix of the service
// URLs. It keeps each user's personal address book (AddressBookUserService: getAddressBook,
// addAddressBookEntry, modifyAddressBookEntry, removeAddressBookEntry), searches its global address
// book (GABUserService: searchGABByNameRange, ...PhoneNumberRange, ...UserNameRange, prefix match,
// start/stop paging), records click-to-call requests (ClickToCallUserService) and presence
// authorizations (PresenceAuthorizationUserService). HTTP Basic users; a wrong password is 401,
// a request it cannot carry out a SOAP fault (HTTP 500) with the reason as faultstring.
package com.lanvino.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SopiServer extends LoopbackHttpServer {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private final Map<String, String> mPasswords = new LinkedHashMap<String, String>();
	private final Map<String, Map<String, Map<String, String>>> mAddressBooks = new LinkedHashMap<String, Map<String, Map<String, String>>>();
	private final List<Map<String, String>> mGab = new ArrayList<Map<String, String>>();
	private final List<String> mClickToCalls = new ArrayList<String>();
	private final Map<String, String> mAuthorizations = new LinkedHashMap<String, String>();

	public SopiServer() throws IOException {
		super("/");
	}

	@Override
	public String getUrl() {
		return super.getUrl() + "/sopi/";
	}

	public synchronized void addUser(String user, String password) {
		mPasswords.put(user, password);
		mAddressBooks.put(user, new LinkedHashMap<String, Map<String, String>>());
	}

	/** Adds a global address book entry from name/value pairs (AddressBookEntryDO field names). */
	public synchronized void addGabEntry(String... fieldsAndValues) {
		Map<String, String> entry = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < fieldsAndValues.length; i += 2) {
			entry.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
		}
		mGab.add(entry);
	}

	/** The user's personal address book: entry name to its fields. */
	public synchronized Map<String, Map<String, String>> getAddressBook(String user) {
		return new LinkedHashMap<String, Map<String, String>>(mAddressBooks.get(user));
	}

	/** Click-to-call requests as "from>to". */
	public synchronized List<String> getClickToCalls() {
		return new ArrayList<String>(mClickToCalls);
	}

	/** Presence authorizations as user:uri to addAuthorizedUser, addBannedUser or addPoliteBlockedUser. */
	public synchronized Map<String, String> getAuthorizations() {
		return new LinkedHashMap<String, String>(mAuthorizations);
	}

	@Override
	protected synchronized void handle(HttpExchange exchange) throws IOException {
		String body = ProvisioningServer.read(exchange.getRequestBody());
		String user = ProvisioningServer.user(exchange, mPasswords);
		if (user == null) {
			ProvisioningServer.reply(exchange, 401, "");
			return;
		}
		try {
			Element request = firstChild(firstChild(parse(body), "Body"), null);
			String method = request.getLocalName();
			StringBuilder result = new StringBuilder();
			Map<String, Map<String, String>> book = mAddressBooks.get(user);
			if (method.equals("getAddressBook")) {
				for (Map<String, String> entry : book.values()) {
					item(result, entry);
				}
			} else if (method.equals("addAddressBookEntry")) {
				Map<String, String> entry = fields(firstChild(request, "AddressBookEntryDO"));
				check(!book.containsKey(entry.get("name")), "Entry already exists");
				book.put(entry.get("name"), entry);
			} else if (method.equals("modifyAddressBookEntry") || method.equals("removeAddressBookEntry")) {
				String key = fields(firstChild(request, "AddrBookEntryNaturalKeyDO")).get("name");
				check(book.containsKey(key), "No such entry");
				book.remove(key);
				if (method.equals("modifyAddressBookEntry")) {
					Map<String, String> entry = fields(firstChild(request, "AddressBookEntryDO"));
					book.put(entry.get("name"), entry);
				}
			} else if (method.startsWith("searchGABBy")) {
				String criteria = fields(firstChild(request, "SearchCriteriaDO")).get("searchCriteria").toLowerCase();
				Map<String, String> range = fields(firstChild(request, "StartStopDO"));
				String[] keys = method.equals("searchGABByNameRange") ? new String[] { "name", "firstName", "lastName" }
						: method.equals("searchGABByPhoneNumberRange") ? new String[] { "businessPhoneNumber", "homePhoneNumber", "mobile" }
						: new String[] { "primaryContact" };
				List<Map<String, String>> found = new ArrayList<Map<String, String>>();
				for (Map<String, String> entry : mGab) {
					for (String key : keys) {
						if (entry.containsKey(key) && entry.get(key).toLowerCase().startsWith(criteria)) {
							found.add(entry);
							break;
						}
					}
				}
				int start = Integer.parseInt(range.get("start")), stop = Math.min(Integer.parseInt(range.get("stop")), found.size());
				for (int i = start; i < stop; i++) {
					item(result, found.get(i));
				}
			} else if (method.equals("subscriberClickToCall")) {
				Map<String, String> input = fields(firstChild(request, "ClickToCallInputDO"));
				check(input.get("ctcToParty") != null && !input.get("ctcToParty").isEmpty(), "No party to call");
				mClickToCalls.add(input.get("ctcFromParty") + ">" + input.get("ctcToParty"));
			} else if (method.equals("addAuthorizedUser") || method.equals("addBannedUser") || method.equals("addPoliteBlockedUser")) {
				mAuthorizations.put(user + ":" + fields(firstChild(request, "PresenceAuthorizationUserDO")).get("uri"), method);
			} else {
				throw new IllegalArgumentException("Unknown operation " + method);
			}
			ProvisioningServer.reply(exchange, 200, envelope("<ns:" + method + "Response xmlns:ns=\"" + request.getNamespaceURI() + "\">" + result
					+ "</ns:" + method + "Response>"));
		} catch (RuntimeException e) {
			ProvisioningServer.reply(exchange, 500, envelope("<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + e.getMessage()
					+ "</faultstring></soapenv:Fault>"));
		}
	}

	private static void check(boolean condition, String reason) {
		if (!condition) {
			throw new IllegalStateException(reason);
		}
	}

	private static void item(StringBuilder out, Map<String, String> entry) {
		out.append("<return>");
		for (Map.Entry<String, String> field : entry.entrySet()) {
			out.append('<').append(field.getKey()).append('>').append(field.getValue().replace("&", "&amp;").replace("<", "&lt;"))
					.append("</").append(field.getKey()).append('>');
		}
		out.append("</return>");
	}

	private static String envelope(String body) {
		return "<soapenv:Envelope xmlns:soapenv=\"" + ENV + "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
	}

	/** The text of each child element; a nil element is left out. */
	private static Map<String, String> fields(Element parent) {
		check(parent != null, "Missing parameter");
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && !"true".equals(((Element) n).getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))) {
				result.put(n.getLocalName(), n.getTextContent());
			}
		}
		return result;
	}

	private static Element firstChild(Element parent, String name) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static Element parse(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("Unreadable request: " + e.getMessage());
		}
	}
}
