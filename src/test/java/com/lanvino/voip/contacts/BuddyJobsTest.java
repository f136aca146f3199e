/*
 * Robolectric tests that drive the started app through its buddy features against a local XMPP
 * server, with Smack clients playing the other users. Each test first resets the XMPP users it
 * needs through xmppUser, which logs in, empties the roster and cancels the peer's subscription.
 * It then starts the app as alice, acts on views by resource id, and uses waitFor for results that
 * arrive asynchronously. aliceAddsBob chains the setup: installer package, start as alice, an
 * entitled store receipt, then the add-buddy form. The Facebook test sets global sign-in switches
 * and proxy system properties and clears them in a finally block.
 */
package com.lanvino.voip.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lanvino.voip.im.ImJobsTest.waitFor;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.amazon.inapp.purchasing.Receipt;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.android.R;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.amazon.AmazonBillingImpl;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.calls.CallJobsTest;
import com.lanvino.voip.calls.SipTestSupport;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.ENavigation;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The buddy jobs, from the Contacts tab of the started app, with XMPP buddies on the local server (.ci/start-prosody.sh). */
@RunWith(RobolectricTestRunner.class)
public class BuddyJobsTest {

	/** A user on a plain client, with no buddies and no pending requests left from earlier tests. */
	static XMPPTCPConnection xmppUser(String user, String other) throws Exception {
		// Connects over plain TCP with security disabled to the loopback host, with the password
		// derived from the user name, e.g. bob logs in with bob-pass.
		XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
				.setHost("127.0.0.1").setPort(5222).setUsernameAndPassword(user, user + "-pass").setSecurityMode(SecurityMode.disabled).build());
		Roster roster = Roster.getInstanceFor(connection);
		// Set before login, so any subscription request that arrives while the test runs is
		// accepted by this client; aliceAddsBob relies on bob's client accepting alice this way.
		roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		connection.connect().login();
		// Waits for the roster to load, so getEntries sees the server's entries and not an
		// unloaded, empty roster.
		roster.reloadAndWait();
		for (RosterEntry entry : roster.getEntries())
			roster.removeEntry(entry);
		// Sends unsubscribed to the other user so they lose any subscription to this user's
		// presence, leaving nothing over from an earlier test.
		connection.sendStanza(connection.getStanzaFactory().buildPresenceStanza().ofType(Presence.Type.unsubscribed)
				.to(JidCreate.bareFrom(other + "@localhost")).build());
		// Returned still logged in; the caller must disconnect it.
		return connection;
	}

	/** Starts the app with alice's XMPP account registered (the Genband friends stand in for buddies when Genband is on). */
	static AppHarness startAsAlice() throws Exception {
		// Resets alice's roster with a plain client and disconnects it before the app logs in as
		// alice.
		xmppUser("alice", "bob").disconnect();
		AppHarness app = SipTestSupport.start();
		ISettingsCtrlActions settings = (ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents();
		settings.set(ESetting.FeatureGenband, false);
		// Builds a new template from the first generic XMPP one and fills in the same credentials
		// that xmppUser uses for alice.
		AccTemplate account = new AccTemplate(settings.getAccountTemplates(EAccountType.Xmpp, EAccTemplateType.Generic).get(0));
		account.set(EAccSetting.UserName, "alice");
		account.set(EAccSetting.Domain, "localhost");
		account.set(EAccSetting.Password, "alice-pass");
		final IAccountsCtrlActions accounts = (IAccountsCtrlActions) app.controller().getAccountsCtrl().getEvents();
		accounts.createAccount(account);
		// Assumes the new account is the first in the accounts list.
		waitFor(() -> accounts.getAccounts().get(0).getAccountStatus() == EAccountStatus.Registered);
		return app;
	}

	/**
	 * Texts shown anywhere in the main activity's window, collected from its decor view.
	 */
	static List<String> texts(AppHarness app) {
		return AppHarness.texts(app.main.getWindow().getDecorView());
	}

	static View find(AppHarness app, int id) {
		return app.main.getWindow().getDecorView().findViewById(id);
	}

	/**
	 * Runs AppHarness.idle after the click, so the next step sees what the click posted.
	 */
	static void click(AppHarness app, int id) {
		find(app, id).performClick();
		AppHarness.idle();
	}

	/**
	 * alice adds bob on the Buddies tab, offered once IM and presence is bought (the store answers
	 * a test's own receipt), and waits until he shows in the list with the given texts.
	 */
	static AppHarness aliceAddsBob(String... shown) throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// Set before the app starts, so the billing implementation is the AmazonBillingImpl that
		// the cast below requires.
		application.getPackageManager().setInstallerPackageName(application.getPackageName(), "com.amazon.venezia");
		AppHarness app = startAsAlice();
		AmazonBillingImpl store = (AmazonBillingImpl) ((BillingCtrl) app.controller().getBillingCtrl()).getBillingImpl();
		// The store is resumed first; then its private purchaseUpdatesResponseSuccess is called by
		// reflection with null update data and an ENTITLED receipt for the imps item.
		store.onActivityResumed();
		ReflectionHelpers.callInstanceMethod(store, "purchaseUpdatesResponseSuccess", ClassParameter.from(AmazonBillingImpl.PurchaseUpdatesData.class, null),
				ClassParameter.from(Receipt.class, new Receipt("imps", "ENTITLED", "token")));
		// Contacts tab, then its buddies view, then the add-buddy form whose two fields are filled
		// next.
		app.main.setSelectedTab(ENavigation.Contacts);
		AppHarness.idle();
		click(app, R.id.b_contacts_screen_switch_to_buddies);
		click(app, R.id.add_contact);
		((EditText) find(app, R.id.edit_text_add_xmpp_buddy_username)).setText("bob@localhost");
		((EditText) find(app, R.id.edit_text_add_xmpp_buddy_displayname)).setText("Bobby");
		// Saving sends alice's request to bob, whose client accepts all, so his vCard names and
		// presence then reach the list.
		click(app, R.id.b_save_xmpp_buddy);
		// Passes once every given text is shown at the same time, e.g. Bob, Builder and In a
		// meeting in the first test.
		waitFor(() -> texts(app).containsAll(Arrays.asList(shown)));
		return app;
	}

	/** Opens bob's vCard from the buddy list. */
	static void openBob(AppHarness app) {
		// Clicks row 1, not row 0: bob is expected as the second child of the buddy list.
		ListView list = (ListView) find(app, R.id.lv_buddy_screen);
		list.performItemClick(list.getChildAt(1), 1, 1);
		AppHarness.idle();
	}

	@Test
	public void addAnXmppBuddyThenSeeItsPresenceAndVCard() throws Exception {
		// bob stays connected, so he is online to accept alice's request and to send presence.
		XMPPTCPConnection bob = xmppUser("bob", "alice");
		VCard card = new VCard();
		card.setField("FN", "Bob Builder");
		card.setFirstName("Bob");
		card.setLastName("Builder");
		card.setOrganization("Builders Ltd");
		card.setPhoneWork("VOICE", "+1 555 0100");
		card.setEmailWork("bob@builders.example");
		// Saved on the server before alice adds bob, so the app can fetch it once bob is on her
		// list.
		VCardManager.getInstanceFor(bob).saveVCard(card);
		// Do-not-disturb with a status text that the list and the card are both expected to show.
		bob.sendStanza(bob.getStanzaFactory().buildPresenceStanza().setMode(Presence.Mode.dnd).setStatus("In a meeting").build());

		// bob accepts; his presence and the names of his vCard show in the list
		AppHarness app = aliceAddsBob("Bob", "Builder", "In a meeting");
		openBob(app);
		List<String> vCard = texts(app);
		// The message is the full text list, so a failure shows what the card did show.
		assertTrue(vCard.toString(), vCard.containsAll(Arrays.asList("Bob Builder", "In a meeting", "bob@localhost", "Builders Ltd",
				"+1 555 0100", "bob@builders.example")));
		bob.disconnect();
	}

	@Test
	public void transfersTheCallToANumberOnABuddysVCard() throws Exception {
		XMPPTCPConnection bob = xmppUser("bob", "alice");
		VCard card = new VCard();
		card.setFirstName("Bob");
		card.setLastName("Builder");
		// Plain digits, so the expected transfer URI is these digits at the SIP account's domain.
		card.setPhoneWork("VOICE", "5550100");
		VCardManager.getInstanceFor(bob).saveVCard(card);
		AppHarness app = aliceAddsBob("Bob", "Builder");
		// The SIP domain added here is the one that appears in the transfer URI asserted below.
		SipTestSupport.addSipAccount(app, "alice", "sip.example.org");
		app.main.setSelectedTab(ENavigation.Phone);
		AppHarness.idle();
		// Dials 7 on the dial pad; the returned phone events are checked after the transfer.
		IPhoneCtrlEvents phone = CallJobsTest.callFromDialPad(app, R.id.button7);

		// In the call, alice picks the transfer among the actions of bob's number
		app.main.setSelectedTab(ENavigation.Contacts);
		AppHarness.idle();
		openBob(app);
		// The button on bob's number opens a dialog with its actions; the transfer entry is
		// clicked in the latest dialog.
		click(app, R.id.buddy_vcard_item_llButton);
		ShadowDialog.getLatestDialog().findViewById(R.id.buddy_vcard_accounts_llTransfer).performClick();
		SipTestSupport.settle();
		// Once transferred, no call is left, and the last call keeps the target built from the
		// vCard number.
		assertEquals(0, phone.getCallCount());
		assertEquals("sip:5550100@sip.example.org", phone.getLastCall().getmTransferUri());
		bob.disconnect();
	}

	@Test
	public void rejectABuddyRequestThenAcceptTheNextOne() throws Exception {
		// alice is started first; bob is reset afterwards, so his request comes after any
		// unsubscribed he sends.
		AppHarness app = startAsAlice();
		XMPPTCPConnection bob = xmppUser("bob", "alice");
		// An empty vCard leaves bob's address as the only text of his request row, which the
		// assertion below expects twice.
		VCardManager.getInstanceFor(bob).saveVCard(new VCard());
		final Roster bobs = Roster.getInstanceFor(bob);
		final BareJid alice = JidCreate.bareFrom("alice@localhost");
		// Adds alice to bob's roster and asks for her presence, which the app counts as one buddy
		// request.
		bobs.createItemAndRequestSubscription(alice, "Alice", null);
		waitFor(() -> app.ui().getBuddyUICBase().getUICtrlEvents().getBuddyRequestsCount() == 1);

		// The Contacts tab opens on the requests; alice blocks bob
		app.main.setSelectedTab(ENavigation.Contacts);
		AppHarness.idle();
		ListView requests = (ListView) find(app, R.id.buddy_requests_lv);
		assertEquals("[bob@localhost, bob@localhost]", AppHarness.texts(requests).toString());
		// In the dialog opened by the first request, item 1 blocks and item 0 accepts.
		requests.performItemClick(requests.getChildAt(0), 0, 0);
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		AppHarness.idle();
		// Waits until bob's request is no longer pending, then checks that it was refused: bob
		// still cannot see alice's presence.
		waitFor(() -> !bobs.getEntry(alice).isSubscriptionPending());
		assertFalse(bobs.getEntry(alice).canSeeHisPresence());

		// bob asks again; alice accepts, and bob is on her list
		bobs.sendSubscriptionRequest(alice);
		waitFor(() -> app.ui().getBuddyUICBase().getUICtrlEvents().getBuddyRequestsCount() == 1);
		// The requests view is reopened by its button; the requests ListView found earlier is
		// clicked again.
		click(app, R.id.b_display_buddy_requests);
		requests.performItemClick(requests.getChildAt(0), 0, 0);
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		AppHarness.idle();
		// Accepting is seen from bob's side once he can see alice's presence.
		waitFor(() -> bobs.getEntry(alice).canSeeHisPresence());
		click(app, R.id.b_display_all_buddies);
		// Waits until the buddy list holds two rows, matching openBob's use of row 1 for bob.
		waitFor(() -> ((ListView) find(app, R.id.lv_buddy_screen)).getAdapter().getCount() == 2);
		assertTrue(texts(app).toString(), texts(app).contains("bob@localhost"));
		bob.disconnect();
	}

	/** The sign-in service's stand-in signs in only for a test, and answers with the test's friend Fay Book. */
	static void signedInToFacebookWithFriendFayBook() throws Exception {
		// Both switches are global and stay set until the caller resets them, which its callers do
		// in a finally block.
		Session.setSignInForTest(true);
		Request.setAnswerForTest("me/friends", new JSONObject(
				"{\"data\":[{\"id\":\"1001\",\"first_name\":\"Fay\",\"last_name\":\"Book\",\"link\":\"https://example.invalid/fay\"}]}"));
		// The friends' avatars that the app then asks the sign-in service for are refused on this machine
		System.setProperty("https.proxyHost", "127.0.0.1");
		// The proxy properties stay set for the rest of the process until cleared.
		System.setProperty("https.proxyPort", "9");
	}

	@Test
	public void facebookFriendsAreListedInContactsOnceSignedIn() throws Exception {
		signedInToFacebookWithFriendFayBook();
		try {
			AppHarness app = AppHarness.start();
			// Opens the accounts screen straight in the details container, where the Facebook
			// checkbox is.
			app.main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountsMoreScreen2, false);
			AppHarness.idle();
			click(app, R.id.Accounts_ivSocialFacebookCheckbox);
			// Settles after the sign-in and again after the tab switch, so the friends answer has
			// reached the contacts list.
			LocalContactsJobTest.settle();
			app.main.setSelectedTab(ENavigation.Contacts);
			LocalContactsJobTest.settle();
			assertTrue(texts(app).toString(), texts(app).containsAll(Arrays.asList("Fay", "Book")));
		} finally {
			// Runs even when an assertion fails, so later tests start without the sign-in, the
			// friends answer or the proxy.
			Session.setSignInForTest(false);
			Request.setAnswerForTest("me/friends", null);
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}
}
