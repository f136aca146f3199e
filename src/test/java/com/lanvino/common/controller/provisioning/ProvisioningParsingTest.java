/*
 * Logs in to a local ProvisioningServer by POSTing a cpc_mobile login document, then parses the
 * returned settings document with ProvisioningCcsXmlHandler into a fresh ProvisioningData. Before
 * each test, Utils is initialised and a server with one user and its settings body is started.
 * After each test the server is stopped. The handler's CCS map is built over an empty GUI-key map,
 * so the name mapping seen in the assertions comes from ProvisioningCcsMap itself.
 */
package com.lanvino.common.controller.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.provisioning.ccs.ProvisioningCcsMap;
import com.lanvino.common.controller.provisioning.ccs.ProvisioningCcsXmlHandler;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.Utils;
import com.lanvino.stubs.server.ProvisioningServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.SAXException;

/** The settings document a provisioning login hands down, parsed as ProvisioningCtrl parses it. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningParsingTest {
	private ProvisioningServer server;

	@Before
	public void start() throws Exception {
		Utils.init(RuntimeEnvironment.getApplication(), false);
		server = new ProvisioningServer();
		// The body holds one known core setting, one unknown name, one Wi-Fi codec and one SIP
		// account with a single dial rule. The test below checks how each of these is mapped.
		server.addUser("alice", "secret",
				"<core_data_list><data name=\"SipT1Timeout\" value=\"700\"/><data name=\"NoSuchSetting\" value=\"1\"/></core_data_list>"
				+ "<codec_list_wifi><codec name=\"G711u\" enabled=\"true\" prio=\"5\"/></codec_list_wifi>"
				+ "<account_list><account protocol=\"sip\"><data name=\"username\" value=\"alice\"/>"
				+ "<rule_list><rule name=\"intl\" match=\"00\" remove=\"2\" add=\"+\"/></rule_list></account></account_list>");
	}

	@After
	public void stop() {
		server.stop();
	}

	private String login(String user, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl()).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(("<cpc_mobile version=\"1.0\"><login user=\"" + user + "\" password=\"" + password + "\"/></cpc_mobile>").getBytes(StandardCharsets.UTF_8));
		out.close();
		// The server answers 200 even for a bad password, and the refusal travels inside the
		// document instead. A non-200 status here is therefore a test failure, not a login result.
		assertEquals(200, c.getResponseCode());
		InputStream in = c.getInputStream();
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	private static ProvisioningData parse(String document) throws Exception {
		ProvisioningData data = new ProvisioningData();
		// The handler writes into data as it goes, so the same object is returned once the parse
		// ends.
		ProvisioningCcsXmlHandler handler = new ProvisioningCcsXmlHandler(new ProvisioningCcsMap(new HashMap<String, IGuiKey>()), data, null);
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Set namespace-aware to match the parser setup used for the real settings document.
		spf.setNamespaceAware(true);
		spf.newSAXParser().parse(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)), handler);
		return data;
	}

	@Test
	public void loginHandsDownMappedSettingsAndAccounts() throws Exception {
		ProvisioningData data = parse(login("alice", "secret"));
		assertTrue(data.getLoginResponse().success);
		// Only mapped names are kept.
		assertEquals(1, data.getCoreData().data.size());
		// The unknown NoSuchSetting is dropped, and the kept name gains the CoreData/ prefix.
		// Codecs are named under CoreData/CodecWifi/.
		assertEquals("CoreData/SipT1Timeout", data.getCoreData().data.get(0).name);
		assertEquals("CoreData/CodecWifi/G711u", data.getCoreData().codecs.get(0).name);
		assertEquals(1, data.getAccounts().size());
		// The account carries its type first, then its data; the rule is numbered.
		assertEquals(2, data.getAccounts().get(0).data.size());
		assertEquals("alice", data.getAccounts().get(0).getUsername());
		// The rule is named by its position, starting at 1, not by its "intl" name attribute.
		assertEquals("Account/Rule1", data.getAccounts().get(0).rules.get(0).name);
		// The server counts only successful logins, which is why the refused login below expects
		// 0.
		assertEquals(1, server.getLogins());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		ProvisioningData data = parse(login("alice", "wrong"));
		assertFalse(data.getLoginResponse().success);
		assertEquals("Invalid user name or password", data.getLoginResponse().errorText);
		assertEquals(0, server.getLogins());
	}

	@Test(expected = SAXException.class)
	public void malformedDocumentFailsToParse() throws Exception {
		// The status and login_response elements are never closed, so the SAX parser itself
		// rejects the document before the handler can build anything.
		parse("<cpc_mobile><login_response><status success=\"true\"></cpc_mobile>");
	}
}
