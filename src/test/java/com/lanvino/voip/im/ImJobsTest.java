package com.lanvino.voip.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.android.R;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.suainterface.stub.SimpleRemoteParty;
import com.lanvino.common.suainterface.stub.SipEngine;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ServicesJobsTest;
import com.lanvino.voip.TelcoJobsTest;
import com.lanvino.voip.calls.SipTestSupport;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.ENavigation;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.stubs.server.ProvisioningServer;
import com.lanvino.stubs.server.SmsServer;

import javax.mail.Folder;
import javax.mail.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of the IM part, each through the started app: conversations over SIP SIMPLE and XMPP, presence, history. */
@RunWith(RobolectricTestRunner.class)
public class ImJobsTest {

	static AppHarness startOnline() {
		return SipTestSupport.start();
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			SipEngine.drain();
			AppHarness.idleFor(100);
			Thread.sleep(30);
		}
		assertTrue(condition.call());
	}

	/** Adds an account of the given type from its template and waits until it is registered; returns its nickname. */
	static String addAccount(AppHarness app, EAccountType type, String user, String domain, String password) throws Exception {
		ISettingsCtrlActions settings = (ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents();
		AccTemplate account = new AccTemplate(settings.getAccountTemplates(type, EAccTemplateType.Generic).get(0));
		account.set(EAccSetting.UserName, user);
		account.set(EAccSetting.Domain, domain);
		account.set(EAccSetting.Password, password);
		final IAccountsCtrlActions accounts = (IAccountsCtrlActions) app.controller().getAccountsCtrl().getEvents();
		accounts.createAccount(account);
		final String nickname = accounts.getAccounts().get(accounts.getAccounts().size() - 1).getNickname();
		waitFor(() -> accounts.getAccount(nickname).getAccountStatus() == EAccountStatus.Registered);
		return nickname;
	}

	/** Starts a conversation as the buddy list does and opens it; returns the screen's view. */
	static View openConversation(AppHarness app, String nickname, String remote) {
		IImUICtrlEvents im = app.ui().getImUICBase().getUICtrlEvents();
		im.setLastIMSession(im.startImSession(nickname, remote, ESessionType.eIM));
		app.main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen, false);
		AppHarness.idle();
		return app.main.getWindow().getDecorView();
	}

	static void type(View screen, String text) {
		((EditText) screen.findViewById(R.id.im_message_screen_etMessageText)).append(text);
		AppHarness.idle();
	}

	static void send(View screen) {
		screen.findViewById(R.id.im_message_screen_ibSendMessage).performClick();
		AppHarness.idle();
	}

	static List<String> texts(ImSession session) {
		List<String> texts = new ArrayList<String>();
		for (InstantMessage m : session.getReadOnlyList())
			if (m.getMessageType() != EInstantMessageType.TimeStamp)
				texts.add(m.getMessageType() + ": " + m.getMessage());
		return texts;
	}

	static ImSession session(AppHarness app, String remote) {
		for (ImSession s : app.ui().getImUICBase().getUICtrlEvents().getAllActiveSessions())
			if (s.getRemoteAddress().equals(remote))
				return s;
		return null;
	}

	/** Starts with IM bought: the test's own call records the purchase first, as the program hides IM until then. */
	static AppHarness startWithImBought() {
		TelcoJobsTest.purchased("IMPSFeature");
		return startOnline();
	}

	/** Opens the Messages tab on its IM or SMS list (the id of the switch). */
	static void messagesTab(AppHarness app, int list) {
		app.main.setSelectedTab(ENavigation.Im);
		AppHarness.idle();
		app.main.findViewById(list).performClick();
		AppHarness.idle();
	}

	@Test
	public void sipConversationWithTypingCannedMessagesAndEmoticons() throws Exception {
		AppHarness app = startOnline();
		String alice = addAccount(app, EAccountType.Sip, "alice", "example.com", "secret");
		View screen = openConversation(app, alice, "bob@example.com");
		ImSession bob = session(app, "bob@example.com");

		// a canned message and an emoticon picked from their dialogs go into the text, then out
		screen.findViewById(R.id.im_message_screen_btnCannedMessage).performClick();
		Dialog canned = ShadowDialog.getLatestDialog();
		LinearLayout cannedList = canned.findViewById(R.id.canned_im_actions_lvMessages);
		cannedList.getChildAt(0).findViewById(R.id.canned_im_item_tvCannedIM).performClick();
		screen.findViewById(R.id.im_message_screen_btnAddEmoticon).performClick();
		GridView emoticons = ShadowDialog.getLatestDialog().findViewById(R.id.gridviewForEmoticons);
		emoticons.getAdapter().getView(0, null, emoticons).findViewById(R.id.emoticonContainerImageView).performClick();
		send(screen);
		waitFor(() -> texts(bob).size() == 1);
		assertEquals("[Outgoing: I'll call you back. :) ]", texts(bob).toString());

		// bob types, then answers
		SimpleRemoteParty.typing(alice, "bob@example.com", "alice@example.com", true);
		waitFor(() -> screen.findViewById(R.id.im_message_screen_ivTyping).getVisibility() == View.VISIBLE);
		SimpleRemoteParty.sendPage(alice, "bob@example.com", "alice@example.com", "See you ;)");
		waitFor(() -> texts(bob).size() == 2);
		assertEquals("Incoming: See you ;)", texts(bob).get(1));
		assertEquals(View.GONE, screen.findViewById(R.id.im_message_screen_ivTyping).getVisibility());
	}

	@Test
	public void conversationIsKeptAcrossARestartUntilDeleted() throws Exception {
		AppHarness app = startOnline();
		String alice = addAccount(app, EAccountType.Sip, "alice", "example.com", "secret");
		View screen = openConversation(app, alice, "carol@example.com");
		type(screen, "see you later");
		send(screen);

		final AppHarness restarted = startOnline();
		waitFor(() -> session(restarted, "carol@example.com") != null);
		IImUICtrlEvents im = restarted.ui().getImUICBase().getUICtrlEvents();
		ImSession carol = session(restarted, "carol@example.com");
		im.getMessages4Session(carol);
		assertEquals("[Outgoing: see you later]", texts(carol).toString());
		assertTrue(im.deleteImSession(carol));
		AppHarness.idle();

		AppHarness again = startOnline();
		AppHarness.idleFor(1000);
		assertNull(session(again, "carol@example.com"));
	}

	/** A user of the local XMPP server (.ci/start-prosody.sh) on a plain Smack client, who accepts every subscription. */
	static XMPPTCPConnection xmppUser(String user) throws Exception {
		XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
				.setHost("127.0.0.1").setPort(5222).setUsernameAndPassword(user, user + "-pass").setSecurityMode(SecurityMode.disabled).build());
		Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		connection.connect().login();
		return connection;
	}

	@Test
	public void xmppChatAndPresenceWithABuddy() throws Exception {
		// alice and bob are buddies of each other on the server
		XMPPTCPConnection aliceElsewhere = xmppUser("alice");
		final XMPPTCPConnection bob = xmppUser("bob");
		Roster.getInstanceFor(aliceElsewhere).createItemAndRequestSubscription(JidCreate.entityBareFrom("bob@localhost"), "Bob", null);
		Roster.getInstanceFor(bob).createItemAndRequestSubscription(JidCreate.entityBareFrom("alice@localhost"), "Alice", null);
		waitFor(() -> Roster.getInstanceFor(bob).getEntry(JidCreate.entityBareFrom("alice@localhost")) != null
				&& Roster.getInstanceFor(bob).getEntry(JidCreate.entityBareFrom("alice@localhost")).canSeeHisPresence());
		aliceElsewhere.disconnect();
		final LinkedBlockingQueue<Message> toBob = new LinkedBlockingQueue<Message>();
		bob.addAsyncStanzaListener(m -> { if (((Message) m).getBody() != null) toBob.add((Message) m); }, StanzaTypeFilter.MESSAGE);
		bob.sendStanza(bob.getStanzaFactory().buildPresenceStanza().setMode(org.jivesoftware.smack.packet.Presence.Mode.dnd)
				.setStatus("In a meeting").build());

		AppHarness app = startWithImBought();
		String alice = addAccount(app, EAccountType.Xmpp, "alice", "localhost", "alice-pass");
		waitFor(() -> !app.ui().getBuddyUICBase().getUICtrlEvents().getListOfBuddies().isEmpty());
		// a new conversation from the Messages tab, with bob picked from the buddies: it shows him busy, as he was at the start
		messagesTab(app, R.id.im_session_screen_b_switch_to_im);
		app.main.findViewById(R.id.im_session_screen_ibNewSession).performClick();
		AppHarness.idle();
		ListView buddies = ShadowDialog.getLatestDialog().findViewById(R.id.im_buddy_list_lvBuddies);
		buddies.performItemClick(buddies.getAdapter().getView(0, null, buddies), 0, 0);
		AppHarness.idle();
		View screen = app.main.getWindow().getDecorView();
		View header = screen.findViewById(R.id.im_message_screen_topElementLayout);
		assertEquals("[Bob, In a meeting, More]", AppHarness.texts(header).toString());
		final ImSession session = session(app, "bob@localhost");
		type(screen, "hello bob");
		send(screen);
		assertEquals("hello bob", toBob.poll(10, TimeUnit.SECONDS).getBody());
		bob.sendStanza(bob.getStanzaFactory().buildMessageStanza().to(JidCreate.from("alice@localhost"))
				.ofType(Message.Type.chat).setBody("hi alice").build());
		waitFor(() -> texts(session).size() == 2);
		assertEquals("Incoming: hi alice", texts(session).get(1));

		// bob is back: the conversation shows it; alice goes away: bob sees it
		bob.sendStanza(bob.getStanzaFactory().buildPresenceStanza().setStatus("Back at my desk").build());
		waitFor(() -> AppHarness.texts(header).contains("Back at my desk"));
		IImUICtrlEvents im = app.ui().getImUICBase().getUICtrlEvents();
		Presence away = new Presence(im.getPresence());
		away.setStatus(EPresenceStatus.eAway);
		away.setPresenceNote("Back soon");
		im.updatePresence(away);
		final Roster bobsRoster = Roster.getInstanceFor(bob);
		waitFor(() -> bobsRoster.getPresence(JidCreate.entityBareFrom("alice@localhost")).getMode()
				== org.jivesoftware.smack.packet.Presence.Mode.away);
		assertEquals("Back soon", bobsRoster.getPresence(JidCreate.entityBareFrom("alice@localhost")).getStatus());
		bob.disconnect();
	}

	/** Signing out takes the XMPP account off line, and it stays so: it is not logged back in a while later. */
	@Test
	public void anXmppAccountStaysOffLineAfterSignOut() throws Exception {
		ProvisioningServer provisioning = new ProvisioningServer();
		provisioning.addUser("alice", "secret", "");
		AppHarness app = ServicesJobsTest.loggedIn(provisioning);
		String alice = addAccount(app, EAccountType.Xmpp, "alice", "localhost", "alice-pass");
		shadowOf(app.main).clickMenuItem(R.id.miSignOut);
		final IAccountsCtrlActions accounts = (IAccountsCtrlActions) app.controller().getAccountsCtrl().getEvents();
		waitFor(() -> accounts.getAccount(alice).getAccountStatus() != EAccountStatus.Registered);
		// a while later, with any connection attempt made by then ended
		AppHarness.idleFor(20000);
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("XmppConnection"))
				thread.join(10000);
		AppHarness.settle();
		assertTrue(accounts.getAccount(alice).getAccountStatus() != EAccountStatus.Registered);
		provisioning.stop();
	}

	/** The IMAP server that keeps alice's IMs, a GreenMail on 127.0.0.1:9143, started. */
	static GreenMail imapServer() {
		GreenMail mail = new GreenMail(new ServerSetup(9143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
		mail.start();
		mail.setUser("alice@example.com", "alice@example.com", "mail-pass");
		return mail;
	}

	/** Alice's mailbox on that server, as another device of hers sees it. */
	static Store imapStore() throws Exception {
		Store store = javax.mail.Session.getInstance(new java.util.Properties()).getStore("imap");
		store.connect("127.0.0.1", 9143, "alice@example.com", "mail-pass");
		return store;
	}

	/** Starts with a SIP account alice@example.com whose IMs are kept on the IMAP server (a GreenMail on 127.0.0.1:9143). */
	static AppHarness startWithImapSync() {
		AppHarness app = startOnline();
		ISettingsCtrlActions settings = (ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents();
		AccTemplate template = new AccTemplate(settings.getAccountTemplates(EAccountType.Sip, EAccTemplateType.Generic).get(0));
		template.set(EAccSetting.AccountIMAPSyncEnabled, true);
		template.set(EAccSetting.UserName, "alice");
		template.set(EAccSetting.Domain, "example.com");
		template.set(EAccSetting.Password, "secret");
		((IAccountsCtrlActions) app.controller().getAccountsCtrl().getEvents()).createAccount(template);
		SettingsCtrl.SettingsUpdateTransaction imap = settings.startUpdateTransaction();
		imap.set(ESetting.IMAPSyncHost, "127.0.0.1");
		imap.set(ESetting.IMAPSyncMailbox, "alice@example.com");
		imap.set(ESetting.IMAPSyncPassword, "mail-pass");
		imap.set(ESetting.IMAPSyncEnabled, true);
		imap.commitUpdates();
		return app;
	}

	@Test
	public void imMessagesAreMirroredIntoTheImapServer() throws Exception {
		GreenMail mail = imapServer();
		try {
			AppHarness app = startWithImapSync();
			final IAccountsCtrlActions accounts = (IAccountsCtrlActions) app.controller().getAccountsCtrl().getEvents();

			// the account gets its IM folder; a message sent in a conversation is stored there
			Store store = imapStore();
			final Folder folder = store.getFolder("INBOX.IMSYNC.alice_example_com");
			waitFor(() -> folder.exists());
			String alice = accounts.getAccounts().get(0).getNickname();
			waitFor(() -> accounts.getAccount(alice).getAccountStatus() == EAccountStatus.Registered);
			View screen = openConversation(app, alice, "erin@example.com");
			type(screen, "kept on the server");
			send(screen);
			waitFor(() -> folder.getMessageCount() == 1);
			folder.open(Folder.READ_ONLY);
			javax.mail.Message stored = folder.getMessage(1);
			assertEquals("kept on the server", stored.getSubject());
			assertEquals("im", stored.getHeader("CpcType")[0]);
			assertEquals("erin@example.com", ((javax.mail.internet.InternetAddress) stored.getAllRecipients()[0]).getAddress());
			// the SIP account has its call log folder beside
			assertTrue(store.getFolder("INBOX.CALLSYNC.alice_example_com").exists());

			// the conversation deleted in the app is marked deleted on the server
			IImUICtrlEvents im = app.ui().getImUICBase().getUICtrlEvents();
			im.deleteImSession(session(app, "erin@example.com"));
			waitFor(() -> {
				Folder again = store.getFolder(folder.getFullName());
				again.open(Folder.READ_ONLY);
				try {
					return again.getMessage(1).isSet(javax.mail.Flags.Flag.DELETED);
				} finally {
					again.close(false);
				}
			});
			store.close();
		} finally {
			mail.stop();
		}
	}

	/** A server on another port, given with the host as "host:port", is the one used. */
	@Test
	public void anImapServerOnAnotherPortIsUsed() throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup(9144, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
		mail.start();
		mail.setUser("alice@example.com", "alice@example.com", "mail-pass");
		try {
			AppHarness app = startWithImapSync();
			((ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents()).set(ESetting.IMAPSyncHost, "127.0.0.1:9144");
			Store store = javax.mail.Session.getInstance(new java.util.Properties()).getStore("imap");
			store.connect("127.0.0.1", 9144, "alice@example.com", "mail-pass");
			waitFor(() -> store.getFolder("INBOX.IMSYNC.alice_example_com").exists());
			store.close();
		} finally {
			mail.stop();
		}
	}

	/** The host changed on the settings screen: the sync goes on with the new server, and the old server's connection is closed. */
	@Test
	public void theOldImapConnectionClosesWhenTheHostChanges() throws Exception {
		GreenMail mail = imapServer();
		GreenMail other = new GreenMail(new ServerSetup(9144, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
		other.start();
		other.setUser("alice@example.com", "alice@example.com", "mail-pass");
		try {
			Object imap = ((com.lanvino.common.controller.Controller) startWithImapSync().controller()).getIMAPSyncCtrl();
			Callable<Store> store = () -> ReflectionHelpers.getField(imap, "mStore");
			waitFor(() -> store.call() != null && store.call().isConnected());
			Store old = store.call();
			org.robolectric.android.controller.ActivityController<com.lanvino.voip.ui.PreferencesAct> screen =
					org.robolectric.Robolectric.buildActivity(com.lanvino.voip.ui.PreferencesAct.class).setup();
			AppHarness.idle();
			((android.preference.EditTextPreference) screen.get().findPreference(screen.get().getText(R.string.IMAPSyncHost_PrefKey))).setText("127.0.0.1:9144");
			screen.pause().stop();
			waitFor(() -> connections(9144) > 0 && !old.isConnected());
		} finally {
			mail.stop();
			other.stop();
		}
	}

	/** The client connections that the GreenMail on this port serves, each on a thread of its own. */
	static long connections(int port) {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("imap:127.0.0.1:" + port + "<-")).count();
	}

	/** IMs that another device left in the account's folder are fetched, read as their SEEN flag says, long ones from their body. */
	@Test
	public void imapFolderMessagesAreFetchedWithTheirFlags() throws Exception {
		GreenMail mail = imapServer();
		try {
			Store store = imapStore();
			Folder folder = store.getFolder("INBOX.IMSYNC.alice_example_com");
			folder.create(Folder.HOLDS_MESSAGES | Folder.HOLDS_FOLDERS);
			String text = "A long message that does not fit in the subject, so the whole text is kept in the body.";
			folder.appendMessages(new javax.mail.Message[] { imapMessage("bob", "alice", "x1", "Seen already", null, true),
					imapMessage("alice", "bob", "x2", text.substring(0, 15), text, false) });

			AppHarness app = startWithImapSync();
			waitFor(() -> session(app, "bob@example.com") != null && texts(session(app, "bob@example.com")).size() == 2);
			ImSession bob = session(app, "bob@example.com");
			assertEquals("[Incoming: Seen already, Outgoing: " + text + "]", texts(bob).toString());
			List<String> read = new ArrayList<String>();
			for (InstantMessage m : bob.getReadOnlyList())
				if (m.getMessageType() != EInstantMessageType.TimeStamp)
					read.add(m.getExternalId() + " " + m.isRead());
			assertEquals("[x1 true, x2 false]", read.toString());
			store.close();
		} finally {
			mail.stop();
		}
	}

	static javax.mail.Message imapMessage(String from, String to, String id, String subject, String body, boolean seen) throws Exception {
		javax.mail.internet.MimeMessage m = new javax.mail.internet.MimeMessage(javax.mail.Session.getInstance(new java.util.Properties()));
		m.setFrom(new javax.mail.internet.InternetAddress(from + "@example.com"));
		m.setRecipient(javax.mail.Message.RecipientType.TO, new javax.mail.internet.InternetAddress(to + "@example.com"));
		m.addHeader("CpcExtId", id);
		m.addHeader("CpcType", "im");
		m.addHeader("CpcHasBody", body == null ? "no" : "yes");
		m.setSubject(subject);
		m.setText(body == null ? "" : body);
		m.setSentDate(new java.util.Date());
		m.setFlag(javax.mail.Flags.Flag.SEEN, seen);
		return m;
	}

	/** The phone loses its Wi-Fi network and finds it again, as the system reports it: the accounts register again. */
	static void wifiLostAndBack() {
		wifi(false);
		wifi(true);
	}

	static void wifi(boolean up) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, up, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
		AppHarness.settle();
		AppHarness.idleFor(3000);
	}

	/** A reply in a conversation synced from the IMAP server is fetched back once the account registers again: it shows once. */
	@Test
	public void aReplyShowsOnceWhenTheAccountRegistersAgain() throws Exception {
		GreenMail mail = imapServer();
		try {
			Store store = imapStore();
			final Folder folder = store.getFolder("INBOX.IMSYNC.alice_example_com");
			folder.create(Folder.HOLDS_MESSAGES | Folder.HOLDS_FOLDERS);
			folder.appendMessages(new javax.mail.Message[] { imapMessage("bob", "alice", "x1", "Are you there?", null, true) });
			TelcoJobsTest.purchased("IMPSFeature");
			AppHarness app = startWithImapSync();
			waitFor(() -> session(app, "bob@example.com") != null && texts(session(app, "bob@example.com")).size() == 1);

			// alice answers in the conversation that the Messages tab lists; the answer is stored on the server
			messagesTab(app, R.id.im_session_screen_b_switch_to_im);
			ListView list = (ListView) app.main.findViewById(R.id.im_session_screen_lvSessionList);
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			AppHarness.idle();
			View screen = app.main.getWindow().getDecorView();
			type(screen, "Yes, here");
			send(screen);
			waitFor(() -> folder.getMessageCount() == 2);

			// bob writes again, from another device; the phone loses its network, and registers again once it is back
			folder.appendMessages(new javax.mail.Message[] { imapMessage("bob", "alice", "x3", "Call me", null, false) });
			wifiLostAndBack();
			ImSession bob = session(app, "bob@example.com");
			waitFor(() -> texts(bob).contains("Incoming: Call me"));
			assertEquals("[Incoming: Are you there?, Outgoing: Yes, here, Incoming: Call me]", texts(bob).toString());
			store.close();
		} finally {
			mail.stop();
		}
	}

	/** A new SMS goes to the numbers typed in its To field: each becomes a recipient at a comma, at Done and when the field loses focus. */
	@Test
	public void anSmsGoesToTheNumbersTypedAsRecipients() throws Exception {
		AppHarness app = startWithImBought();
		List<String> sent = new ArrayList<String>();
		SipEngine.smsCentre = (uri, text) -> sent.add(uri + " " + text);
		addAccount(app, EAccountType.Sip, "alice", "example.com", "secret");
		// a new message from the SMS list of the Messages tab: the only SMS account writes it, the To field has the cursor
		messagesTab(app, R.id.im_session_screen_b_switch_to_sms);
		app.main.findViewById(R.id.im_session_screen_ibNewSession).performClick();
		AppHarness.idleFor(500);
		View screen = app.main.getWindow().getDecorView();
		EditText to = screen.findViewById(R.id.im_sms_screen_etMessageTo);
		EditText text = screen.findViewById(R.id.im_sms_screen_etMessageText);
		InputConnection keyboard = to.onCreateInputConnection(new EditorInfo());
		keyboard.commitText("555 0101,", 1);
		keyboard.commitText("5550102", 1);
		keyboard.performEditorAction(EditorInfo.IME_ACTION_DONE);
		// Done took the cursor to the text; the user goes back for one more number, then writes the text
		to.requestFocus();
		keyboard.commitText("5550103", 1);
		text.requestFocus();
		text.append("Running late");
		screen.findViewById(R.id.im_sms_screen_ibSend).performClick();
		AppHarness.idle();
		assertEquals("[sip:5550101@example.com Running late, sip:5550102@example.com Running late, sip:5550103@example.com Running late]",
				sent.toString());
	}

	@Test
	public void smsThreadsAreSyncedFromTheOperatorAndASentSmsReachesIt() throws Exception {
		ProvisioningServer provisioning = new ProvisioningServer();
		provisioning.addUser("alice", "secret", "");
		SmsServer sms = new SmsServer();
		sms.addUser("alice", "secret");
		sms.store("alice", "5551111", true, "Are you there?");
		sms.store("alice", "5551111", false, "Yes");
		sms.store("alice", "5552222", true, "Lunch at noon");
		SipEngine.smsCentre = (uri, text) -> sms.store("alice", uri.replaceAll("^sip:|@.*$", ""), false, text);
		// the operator's SMS sync is a feature that the app reads at its start
		((ISettingsCtrlActions) startOnline().controller().getSettingsCtrl().getEvents()).set(ESetting.FeatureRogersSmsSync, true);
		AppHarness app = startOnline();
		ISettingsCtrlActions settings = (ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents();
		settings.set(ESetting.RogersPortalApiBaseURL, sms.getApiBaseUrl());
		settings.set(ESetting.Sms, true);
		app.ui().getProvisioningUICBase().getUICtrlEvents().logIn("alice", "secret", provisioning.getUrl(), true);
		waitFor(() -> app.ui().getProvisioningUICBase().getUICtrlEvents().getLoginState() == EProvisioningLoginState.LoggedIn);
		// once the account registers, the threads come from the operator into the SMS list
		String alice = addAccount(app, EAccountType.Sip, "alice", "example.com", "secret");
		app.main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen);
		AppHarness.idle();
		app.main.findViewById(R.id.im_session_screen_b_switch_to_sms).performClick();
		ListView list = (ListView) app.main.findViewById(R.id.im_session_screen_lvSessionList);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("[555-2222, Lunch at noon", AppHarness.texts(list.getAdapter().getView(0, null, list)).toString().replaceAll(",[^,]*$", ""));
		assertEquals("[Incoming: Are you there?, Outgoing: Yes]", texts(session(app, "5551111@example.com")).toString());

		// an SMS sent in a thread reaches the operator's store
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AppHarness.idle();
		View screen = app.main.getWindow().getDecorView();
		type(screen, "See you there");
		send(screen);
		assertEquals("[Lunch at noon, See you there]", sms.bodies("alice", "5552222").toString());

		// back in the app, the next sync brings what came since, the sent SMS as the operator stored it
		sms.store("alice", "5552222", true, "Great");
		PowerManager power = (PowerManager) app.main.getSystemService(Context.POWER_SERVICE);
		shadowOf(power).setIsInteractive(false);
		app.mainController.pause();
		shadowOf(power).setIsInteractive(true);
		app.mainController.resume();
		ImSession thread = session(app, "5552222@example.com");
		waitFor(() -> texts(thread).size() == 3);
		assertEquals("[Incoming: Lunch at noon, Outgoing: See you there, Incoming: Great]", texts(thread).toString());
		sms.stop();
		provisioning.stop();
	}

	/**
	 * Starts the app with the operator's SMS sync and its portal set, as a branded build has them, logs alice (a user of
	 * both servers) in to the portal and shows the SMS list; returns the app.
	 */
	static AppHarness startWithSmsSync(SmsServer sms, ProvisioningServer provisioning) throws Exception {
		provisioning.addUser("alice", "secret", "");
		ISettingsCtrlActions first = (ISettingsCtrlActions) startOnline().controller().getSettingsCtrl().getEvents();
		first.set(ESetting.FeatureRogersSmsSync, true);
		first.set(ESetting.RogersPortalApiBaseURL, sms.getApiBaseUrl());
		first.set(ESetting.Sms, true);
		AppHarness app = startOnline();
		app.ui().getProvisioningUICBase().getUICtrlEvents().logIn("alice", "secret", provisioning.getUrl(), true);
		waitFor(() -> app.ui().getProvisioningUICBase().getUICtrlEvents().getLoginState() == EProvisioningLoginState.LoggedIn);
		messagesTab(app, R.id.im_session_screen_b_switch_to_sms);
		return app;
	}

	/** Starts with SMS sync as startWithSmsSync does, the operator holding one thread for alice, and waits until her account has synced it. */
	static AppHarness startWithSyncedThread(SmsServer sms, ProvisioningServer provisioning) throws Exception {
		sms.addUser("alice", "secret");
		sms.store("alice", "5551111", true, "Are you there?");
		AppHarness app = startWithSmsSync(sms, provisioning);
		addAccount(app, EAccountType.Sip, "alice", "example.com", "secret");
		waitFor(() -> smsThreads(app) == 1);
		return app;
	}

	static int smsThreads(AppHarness app) {
		return ((ListView) app.main.findViewById(R.id.im_session_screen_lvSessionList)).getAdapter().getCount();
	}

	/** With the portal set from the start, the threads come once the user has logged in and her account registers. */
	@Test
	public void smsThreadsAreSyncedAfterTheLogInWhenThePortalIsSetAtTheStart() throws Exception {
		ProvisioningServer provisioning = new ProvisioningServer();
		SmsServer sms = new SmsServer();
		AppHarness app = startWithSyncedThread(sms, provisioning);
		assertEquals("[Incoming: Are you there?]", texts(session(app, "5551111@example.com")).toString());
		sms.stop();
		provisioning.stop();
	}

	/** The operator still gathers the threads when the network drops: once it is back, the app asks for them again. */
	@Test
	public void smsSyncGoesOnWhenTheNetworkIsBack() throws Exception {
		ProvisioningServer provisioning = new ProvisioningServer();
		SmsServer sms = new SmsServer();
		sms.addUser("alice", "secret");
		sms.notReadyFor(1);
		AppHarness app = startWithSmsSync(sms, provisioning);
		String alice = addAccount(app, EAccountType.Sip, "alice", "example.com", "secret");
		// her phone account off, nothing but the network brings the sync back
		IAccountsCtrlActions accounts = (IAccountsCtrlActions) app.controller().getAccountsCtrl().getEvents();
		accounts.disableAccount(accounts.getAccount(alice));
		// the app has the answer and is to check back two seconds later; the network drops before that
		waitFor(() -> ReflectionHelpers.getField(app.controller().getSmsSyncCtrl(), "mSmsSyncPollingTimer") != null);
		wifiLostAndBack();
		waitFor(() -> sms.threadListRequests() == 2);
		sms.stop();
		provisioning.stop();
	}

	/** The user comes back to the app while it has no network: it shows the synced threads. */
	@Test
	public void syncedSmsThreadsShowWhenTheUserComesBackWithoutNetwork() throws Exception {
		ProvisioningServer provisioning = new ProvisioningServer();
		SmsServer sms = new SmsServer();
		AppHarness app = startWithSyncedThread(sms, provisioning);
		wifi(false);
		PowerManager power = (PowerManager) app.main.getSystemService(Context.POWER_SERVICE);
		shadowOf(power).setIsInteractive(false);
		app.mainController.pause();
		shadowOf(power).setIsInteractive(true);
		app.mainController.resume();
		AppHarness.idle();
		assertEquals(1, smsThreads(app));
		sms.stop();
		provisioning.stop();
	}
}
