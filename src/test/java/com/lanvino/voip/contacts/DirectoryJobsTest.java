/*
 * Drives the Contacts tab's directory sub tabs in an app started under Robolectric, each against a
 * server started in the test: an UnboundID in-memory LDAP server, an XsiServer with a
 * ProvisioningServer, or a SopiServer. Each test starts its server, then the app through start or
 * startOnWifi, points the app at the server through settings or an account template, opens the sub
 * tab with openContactsTab and reads the shown texts back through LocalContactsJobTest.texts.
 * Background loads are waited for with LocalContactsJobTest.settle, repeated in bounded loops
 * until a list shows text. Servers are stopped after the assertions.
 */
package com.lanvino.voip.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.android.R;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.stubs.server.ProvisioningServer;
import com.lanvino.stubs.server.SopiServer;
import com.lanvino.stubs.server.XsiServer;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.TelcoJobsTest;
import com.lanvino.voip.calls.SipTestSupport;
import com.lanvino.voip.ui.navigation.ENavigation;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The directory jobs of the Contacts tab: LDAP, BroadWorks, Genband and Facebook. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryJobsTest {

	/**
	 * Set by start or startOnWifi; every helper below reads it, so a test calls one of them first.
	 */
	private AppHarness mApp;
	/**
	 * Root of the main window, which all findViewById lookups and text reads search.
	 */
	private View mDecor;

	/**
	 * Plain start through AppHarness, used by the LDAP test, which adds no SIP account.
	 */
	private void start() {
		mApp = AppHarness.start();
		mDecor = mApp.main.getWindow().getDecorView();
	}

	/**
	 * Start through SipTestSupport, used by the tests that add a SIP account or account template.
	 */
	private void startOnWifi() {
		mApp = SipTestSupport.start();
		mDecor = mApp.main.getWindow().getDecorView();
	}

	/**
	 * Casts the settings controller's events to its action interface so tests can call set with
	 * ESetting keys.
	 */
	private ISettingsCtrlActions settings() {
		return (ISettingsCtrlActions) mApp.controller().getSettingsCtrl().getEvents();
	}

	/**
	 * Idles after selecting the tab so its views exist before the sub tab button is found by id;
	 * settle then lets the switch and any load it starts reach the screen.
	 */
	private void openContactsTab(int subTab) throws Exception {
		mApp.main.setSelectedTab(ENavigation.Contacts);
		AppHarness.idle();
		mDecor.findViewById(subTab).performClick();
		LocalContactsJobTest.settle();
	}

	/** Types into the screen's search box and presses the keyboard's search key. */
	private void search(String text) throws Exception {
		// Sends the editor action that the keyboard's search key sends; settle then waits for the
		// results.
		EditText edit = mDecor.findViewById(R.id.search_edit);
		edit.setText(text);
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		LocalContactsJobTest.settle();
	}

	@Test
	public void searchTheLdapDirectory() throws Exception {
		// Port 0 on the listener lets the system choose a free port, which getListenPort reads
		// back when LdapServer is set.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		// Without a schema every value matches as text; with the SDK's schema, phone numbers match
		// digits only, so that any name needle would find every entry that has a number.
		config.setSchema(null);
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		// The base entry is added first, as the entries below it sit under dc=example,dc=com.
		server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		// Ann's number is in mobile and Zed's in telephoneNumber.
		server.add("dn: cn=Ann Lee,dc=example,dc=com", "objectClass: inetOrgPerson", "displayName: Ann Lee", "givenName: Ann",
				"sn: Lee", "mobile: 6045550100");
		// The server returns an entry's attributes in the order given, here the first name first.
		server.add("dn: cn=Zed Ray,dc=example,dc=com", "givenName: Zed", "objectClass: inetOrgPerson", "displayName: Zed Ray", "sn: Ray",
				"telephoneNumber: 6045550199");
		// Listening starts before the app, so the port is known when the settings are written.
		server.startListening();
		start();
		settings().set(ESetting.FeatureGenband, false);
		settings().set(ESetting.LdapEnabled, true);
		settings().set(ESetting.LdapServer, "127.0.0.1:" + server.getListenPort());
		settings().set(ESetting.LdapRootDN, "dc=example,dc=com");
		openContactsTab(R.id.b_contacts_screen_switch_to_ldap);
		// After a search with no match this list is GONE, and texts returns nothing for a hidden
		// view, so "No matches" is read from the whole window.
		View results = mDecor.findViewById(R.id.lv_ldap_contact_screen);

		// Each search replaces the previous result: "Ann" finds only Ann Lee, "Zed" only Zed Ray.
		search("Ann");
		assertEquals(Arrays.asList("Ann Lee"), LocalContactsJobTest.texts(results));
		search("Zed");
		assertEquals(Arrays.asList("Zed Ray"), LocalContactsJobTest.texts(results));
		search("Nobody");
		assertEquals(View.GONE, results.getVisibility());
		assertTrue(LocalContactsJobTest.texts(mDecor).contains("No matches"));
		// true also closes connections still open, not only the listener.
		server.shutDown(true);
	}

	@Test
	public void browseAndSearchTheBroadWorksDirectory() throws Exception {
		XsiServer xsi = new XsiServer();
		xsi.addUser("alice@sip.example.org", "secret");
		// Entries are added Zed first, yet the assertion below expects Ann, Zed, Reception, so the
		// list is not shown in the order added.
		xsi.addDirectoryEntry("zed@sip.example.org", "Zed", "Ray", "6045550199", "199");
		xsi.addDirectoryEntry("ann@sip.example.org", "Ann", "Lee", "6045550100", "100");
		// An entry without a last name is shown and searched too.
		xsi.addDirectoryEntry("desk@sip.example.org", "Reception", null, "6045550111", "111");
		ProvisioningServer provisioning = new ProvisioningServer();
		provisioning.addUser("alice", "secret", "");
		// The purchase is recorded before the app starts.
		TelcoJobsTest.purchased("BroadWorksFeature");
		startOnWifi();
		settings().set(ESetting.FeatureGenband, false);
		// The contacts sub tabs show with LDAP (or bought buddies) on.
		settings().set(ESetting.LdapEnabled, true);
		SipTestSupport.addSipAccount(mApp, "alice", "sip.example.org");
		settings().set(ESetting.BroadWorksXsiServer, xsi.getUrl());
		settings().set(ESetting.BroadWorksXsiUsername, "alice");
		settings().set(ESetting.BroadWorksXsiPassword, "secret");
		// Signing in to the provisioning server loads the directory.
		mApp.ui().getProvisioningUICBase().getUICtrlEvents().logIn("alice", "secret", provisioning.getUrl(), true);
		// Polls up to 100 times, 100 ms apart, about ten seconds; the loop itself does not fail,
		// so a login that never ends shows up as an empty list below.
		for (int i = 0; i < 100 && mApp.ui().getProvisioningUICBase().getUICtrlEvents().getLoginState() != EProvisioningLoginState.LoggedIn; i++)
			SipTestSupport.wait(100);
		openContactsTab(R.id.b_contacts_screen_switch_to_broadworks);
		View list = mDecor.findViewById(R.id.lv_bw_contact_screen);
		// Up to 50 settles, each about 0.6 s of sleeps, stopping as soon as the list shows any
		// text.
		for (int i = 0; i < 50 && LocalContactsJobTest.texts(list).isEmpty(); i++)
			LocalContactsJobTest.settle();
		// Reception, with no last name, is listed with its first name alone.
		assertEquals(Arrays.asList("Ann Lee", "Zed Ray", "Reception"), LocalContactsJobTest.texts(list));

		((EditText) mDecor.findViewById(R.id.search_edit)).setText("ra");
		LocalContactsJobTest.settle();
		assertEquals(Arrays.asList("Zed Ray"), LocalContactsJobTest.texts(list));
		provisioning.stop();
		xsi.stop();
	}

	@Test
	public void searchTheGenbandDirectoryAndAddAFriend() throws Exception {
		SopiServer sopi = new SopiServer();
		sopi.addUser("alice@sip.example.org", "secret");
		// addGabEntry takes key and value strings in turn; Carol has a primaryContact and Dan has
		// none.
		sopi.addGabEntry("name", "Carol Cole", "firstName", "Carol", "lastName", "Cole", "businessPhoneNumber", "3003",
				"primaryContact", "carol@sip.example.org");
		sopi.addGabEntry("name", "Dan Dale", "firstName", "Dan", "lastName", "Dale", "businessPhoneNumber", "4004");
		startOnWifi();
		// Directory access is set on the account template, not in global settings: the SOPI server
		// and both switches are set before createAccount.
		AccTemplate account = SipTestSupport.sipTemplate(mApp, "alice", "sip.example.org");
		account.set(EAccSetting.GenbandAccSopiServer, sopi.getUrl());
		account.set(EAccSetting.GenbandAccEnablePersonalAddressBook, true);
		account.set(EAccSetting.GenbandAccEnableGlobalDirectorySearch, true);
		SipTestSupport.accounts(mApp).createAccount(account);
		SipTestSupport.settle();
		openContactsTab(R.id.b_contacts_screen_switch_to_genband_directory);

		((EditText) mDecor.findViewById(R.id.search_edit)).setText("co");
		// The text was set before the list is read; "co" matches Carol Cole but not Dan Dale, and
		// the loop waits for the result.
		ListView list = mDecor.findViewById(R.id.lv_gb_contact_screen);
		for (int i = 0; i < 50 && LocalContactsJobTest.texts(list).isEmpty(); i++)
			LocalContactsJobTest.settle();
		assertEquals(Arrays.asList("Carol Cole"), LocalContactsJobTest.texts(list));
		// Long press, "Add as friend", then save the friend as the directory filled it in.
		list.showContextMenuForChild(list.getChildAt(0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// Item 0 of the long press menu adds the entry as a friend and opens the edit screen
		// filled from it.
		AppHarness.idle();
		// texts reads EditText contents too, so the filled first name, last name and business
		// phone are found.
		assertTrue(LocalContactsJobTest.texts(mDecor).containsAll(Arrays.asList("Carol", "Cole", "3003")));
		mDecor.findViewById(R.id.contacts_edit_gb_ibSaveContact).performClick();
		// Polls the stub server's address book for alice until Carol Cole is stored.
		for (int i = 0; i < 50 && sopi.getAddressBook("alice@sip.example.org").get("Carol Cole") == null; i++)
			LocalContactsJobTest.settle();
		// One more settle lets the list refresh after the save.
		LocalContactsJobTest.settle();
		// The saved friend keeps the directory's primaryContact, beyond the fields checked on
		// screen.
		assertEquals("carol@sip.example.org", sopi.getAddressBook("alice@sip.example.org").get("Carol Cole").get("primaryContact"));
		assertEquals(Arrays.asList("Carol Cole"), LocalContactsJobTest.texts(mDecor.findViewById(R.id.lv_gb_contact_screen)));
		sopi.stop();
	}
}
