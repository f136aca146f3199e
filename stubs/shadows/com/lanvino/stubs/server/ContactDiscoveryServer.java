// Small working replacement of a contact discovery server, on loopback (com.sun.net.httpserver).
// It keeps its own directory of subscribers (phone number -> SIP address of record) and, per user,
// the numbers that user's address book sent. A cpc_contact_discovery_request POST (HTTP Basic as
// user@domain) adds the <number>s it carries (or drops those with state="deleted") and gets back a
// cpc_contact_discovery_response whose <contacts revision> lists, of that user's numbers, the ones
// that are subscribers (numbers compared by their digits), each as <number aor="...">number</number>. Point an account's
// EAccSetting.CdServiceUrl at getUrl().
package com.lanvino.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ContactDiscoveryServer extends LoopbackHttpServer {
	private final Map<String, String> mPasswords = new LinkedHashMap<String, String>();
	private final Map<String, String> mSubscribers = new LinkedHashMap<String, String>();
	private final Map<String, Set<String>> mBooks = new LinkedHashMap<String, Set<String>>();
	private long mRevision = 1;

	public ContactDiscoveryServer() throws IOException {
		super("/");
	}

	@Override
	public String getUrl() {
		return super.getUrl() + "/discovery";
	}

	/** Adds a user (user@domain) who may ask. */
	public synchronized void addUser(String userId, String password) {
		mPasswords.put(userId, password);
		mBooks.put(userId, new LinkedHashSet<String>());
	}

	/** Adds a subscriber, found by the digits of its number, with its SIP address of record. */
	public synchronized void addSubscriber(String number, String aor) {
		mSubscribers.put(number, aor);
		mRevision++;
	}

	@Override
	protected synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String user = ProvisioningServer.user(exchange, mPasswords);
			if (user == null) {
				ProvisioningServer.reply(exchange, 401, "Login Required");
				return;
			}
			Set<String> book = mBooks.get(user);
			byte[] body = exchange.getRequestBody().readAllBytes();
			Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
			NodeList numbers = request.getElementsByTagName("number");
			for (int i = 0; i < numbers.getLength(); i++) {
				Element number = (Element) numbers.item(i);
				if ("deleted".equals(number.getAttribute("state")))
					book.remove(number.getTextContent().trim());
				else
					book.add(number.getTextContent().trim());
			}
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><cpc_contact_discovery_response><contacts revision=\"" + mRevision + "\">");
			for (String number : book) {
				String aor = mSubscribers.get(number.replaceAll("[^0-9+]", ""));
				if (aor != null)
					xml.append("<number aor=\"").append(aor).append("\">").append(number).append("</number>");
			}
			ProvisioningServer.reply(exchange, 200, xml.append("</contacts></cpc_contact_discovery_response>").toString());
		} catch (Exception e) {
			ProvisioningServer.reply(exchange, 400, "");
		}
	}
}
