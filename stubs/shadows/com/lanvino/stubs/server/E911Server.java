// Small working replacement of the operator portal's emergency (E911) address service, on loopback
// (com.sun.net.httpserver). It keeps each user's address. GET {getApiBaseUrl()}{API_911} with HTTP Basic
// (the provisioning user and password) answers the address as XML (streetNumber, streetName,
// suiteApartment, city, province, postalCode and the hashCode of the address), as
// E911AddressManagementController parses it. The portal page {getUrl()}{PAGE} shows the address
// in a form titled "e911:<hashCode>"; a POST of the form (url-encoded fields) changes it. A wrong
// password or none is 401. The portal's other pages, {getUrl()}/portal/<name> (the call management
// pages), each show a page titled with its name to the same users. Point
// ESetting.RogersPortalApiBaseURL at getApiBaseUrl() (the API's versioned base, ending in "v1", to
// which the other portal clients add their own versions) and RogersPortalApi911 at API_911.
// Once setActiveRule names the user's active call management rule, GET {getApiBaseUrl()}{API_ACTIVE_RULE}
// answers it as CallManagementController parses it (name, expiryInSeconds and the rule's hashCode),
// and the other portal pages are titled "<name>:<hashCode>".
package com.lanvino.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class E911Server extends LoopbackHttpServer {
	public static final String API_911 = "/e911address";
	private static final String API = "/api/v1" + API_911;
	public static final String PAGE = "/portal/e911";
	public static final String API_ACTIVE_RULE = "/activerule";
	private static final String[] FIELDS = { "streetNumber", "streetName", "suiteApartment", "city", "province", "postalCode" };

	private final Map<String, String> mPasswords = new LinkedHashMap<String, String>();
	private final Map<String, Map<String, String>> mAddresses = new LinkedHashMap<String, Map<String, String>>();
	private String mActiveRule;
	private int mActiveRuleExpiry;
	private int mActiveRuleRequests = 0;

	public E911Server() throws IOException {
		super("/");
	}

	public String getApiBaseUrl() {
		return getUrl() + "/api/v1";
	}

	/** Adds a user with an address given as values in the order of FIELDS. */
	public synchronized void addUser(String user, String password, String... address) {
		mPasswords.put(user, password);
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (int i = 0; i < FIELDS.length; i++) {
			fields.put(FIELDS[i], i < address.length ? address[i] : "");
		}
		mAddresses.put(user, fields);
	}

	public synchronized String getHash(String user) {
		return hash(mAddresses.get(user));
	}

	/** Makes the given rule (an item's rule name, e.g. DoNotDisturb) active, to expire in the given seconds. */
	public synchronized void setActiveRule(String name, int expiryInSeconds) {
		mActiveRule = name;
		mActiveRuleExpiry = expiryInSeconds;
	}

	public synchronized int getActiveRuleRequests() {
		return mActiveRuleRequests;
	}

	@Override
	protected synchronized void handle(HttpExchange exchange) throws IOException {
		String body = ProvisioningServer.read(exchange.getRequestBody());
		String path = exchange.getRequestURI().getPath();
		String user = ProvisioningServer.user(exchange, mPasswords);
		Map<String, String> address = user == null ? null : mAddresses.get(user);
		if (!path.equals(API) && !path.equals("/api/v1" + API_ACTIVE_RULE) && !path.startsWith("/portal/")) {
			reply(exchange, 404, "text/plain", "Not found");
		} else if (address == null) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"portal\"");
			reply(exchange, 401, "text/plain", "Unauthorized");
		} else if (path.equals(API)) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><e911Address>");
			for (Map.Entry<String, String> field : address.entrySet()) {
				xml.append('<').append(field.getKey()).append('>').append(escape(field.getValue())).append("</").append(field.getKey()).append('>');
			}
			reply(exchange, 200, "text/xml", xml.append("<hashCode>").append(hash(address)).append("</hashCode></e911Address>").toString());
		} else if (!path.startsWith("/portal/")) {
			mActiveRuleRequests++;
			reply(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><activeRule name=\"" + mActiveRule + "\"><expiryInSeconds>"
					+ mActiveRuleExpiry + "</expiryInSeconds><hashCode>" + Integer.toHexString(mActiveRule.hashCode()) + "</hashCode></activeRule>");
		} else if (!path.equals(PAGE)) {
			String name = escape(path.substring("/portal/".length()));
			String title = mActiveRule != null ? name + ":" + Integer.toHexString(mActiveRule.hashCode()) : name;
			reply(exchange, 200, "text/html", "<html><head><title>" + title + "</title></head><body>" + name + "</body></html>");
		} else {
			if ("POST".equals(exchange.getRequestMethod())) {
				for (String pairText : body.split("&")) {
					String[] kv = pairText.split("=", 2);
					if (kv.length == 2 && address.containsKey(kv[0])) {
						address.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
					}
				}
			}
			StringBuilder html = new StringBuilder("<html><head><title>e911:" + hash(address) + "</title></head><body><form method=\"post\">");
			for (Map.Entry<String, String> field : address.entrySet()) {
				html.append("<input name=\"").append(field.getKey()).append("\" value=\"").append(escape(field.getValue())).append("\"/>");
			}
			reply(exchange, 200, "text/html", html.append("<input type=\"submit\" value=\"Save\"/></form></body></html>").toString());
		}
	}

	private static String hash(Map<String, String> address) {
		return Integer.toHexString(String.join("|", address.values()).hashCode());
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			exchange.getResponseBody().write(bytes);
		}
		exchange.close();
	}
}
