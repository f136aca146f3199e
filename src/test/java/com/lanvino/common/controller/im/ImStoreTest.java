/*
 * Tests the two IM stores: the conversation database, and the history file that saves and reloads
 * the sessions held in memory. Both reach the app through a controller built from dynamic proxies
 * that answer each call by method name, backed by one account and a session list owned by the
 * test. The database test creates conversations, writes messages and reads them back. The history
 * test saves the sessions, then loads them into a new map, with AsyncTask work run in place and
 * the main looper idled after each step.
 */
package com.lanvino.common.controller.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The IM stores: the conversation database and the session history file.
 */
@RunWith(RobolectricTestRunner.class)
public class ImStoreTest {

	/**
	 * Built once per test; the proxies look accounts up in it and the sessions are created under
	 * it.
	 */
	private Account mAccount;
	/**
	 * The sessions the fake IM controller reports from getAllSessions, which is what the history
	 * save writes.
	 */
	private final List<ImSession> mSessions = new ArrayList<ImSession>();
	private IController mController;

	/** A stand-in for whatever interface the code asks for, answering the calls these stores make. */
	@SuppressWarnings("unchecked")
	private <T> T fake(Class<T> type) {
		// Unknown methods answer null, so only the calls listed here are given values.
		return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getContext": return RuntimeEnvironment.getApplication();
			// Each controller getter returns another proxy whose getEvents gives a fake of the
			// matching events interface.
			case "getSettingsCtrl": case "getAccountsCtrl": case "getImCtrl": return fakeCtrl(method.getName());
			case "getBool": return false;
			// An account is found only by the nickname "acc1"; any other name gives null.
			case "getAccount": return mAccount.getNickname().equals(args[0]) ? mAccount : null;
			case "getAccounts": return Arrays.asList(mAccount);
			case "getImUpdateLock": return new ReentrantLock();
			case "getAllSessions": return mSessions;
			// Arguments 1 to 3 are the address, the session type and an integer, passed on
			// unchanged to a new session.
			case "getImSessionOrCreateNew": return new ImSession(mAccount, (String) args[1], (ESessionType) args[2], (Integer) args[3]);
			case "getImSessionKey": return args[0] + "|" + args[1] + "|" + args[2];
			default: return null;
			}
		});
	}

	/**
	 * The getter's name picks the events interface: IM, settings, or accounts for anything else.
	 */
	private IRealCtrlBase<?, ?> fakeCtrl(String which) {
		Class<?> events = which.equals("getImCtrl") ? IImCtrlEvents.class
				: which.equals("getSettingsCtrl") ? com.lanvino.common.controller.settings.ISettingsCtrlActions.class
				: com.lanvino.common.controller.accounts.IAccountsCtrlActions.class;
		Object eventsFake = fake(events);
		return (IRealCtrlBase<?, ?>) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IRealCtrlBase.class },
				(proxy, method, args) -> method.getName().equals("getEvents") ? eventsFake : null);
	}

	@Before
	public void setUp() {
		Utils.init(RuntimeEnvironment.getApplication(), false);
		// the history is a process-wide singleton: bind a fresh one to this test's controller
		ReflectionHelpers.setStaticField(ImSessionHistory.class, "mSingletonInstance", null);
		// the nickname, the account's key in the history file, is set from a template only
		AccTemplate template = new AccTemplate();
		template.set(EAccSetting.Nickname, "acc1");
		template.set(EAccSetting.UserName, "me");
		template.set(EAccSetting.Domain, "example.com");
		mAccount = new Account(template);
		mController = fake(IController.class);
	}

	private InstantMessage message(ImSession session, EInstantMessageType type, String text, long time) {
		return new InstantMessage(session, type, text, new Date(time), new Date(time));
	}

	@Test
	public void databaseStoresReadsAndDeletesConversations() {
		// The helper is kept per owner name and destroyed at the end of the test.
		ImDatabaseHelper db = ImDatabaseHelper.getInstance(mController, "owner1");
		ImSession bob = new ImSession(mAccount, "bob@example.com", ESessionType.eIM);
		long id = db.createImConversation(bob);
		assertTrue(id > 0);
		// the same account, address and type give the stored conversation again
		assertEquals(id, db.createImConversation(new ImSession(mAccount, "bob@example.com", ESessionType.eIM)));
		// The same address under another session type is a separate conversation with a new id.
		assertTrue(db.createImConversation(new ImSession(mAccount, "bob@example.com", ESessionType.eSMS)) != id);

		InstantMessage late = message(bob, EInstantMessageType.Incoming, "second", 2000000);
		late.setRead(false);
		InstantMessage early = message(bob, EInstantMessageType.Outgoing, "first", 1000000);
		db.createImMessage(late);
		db.createImMessage(early);
		// Unread counts are kept per session type: the one unread message is an IM.
		assertEquals(1, db.getNoOfUnreadMessages(ESessionType.eIM));
		assertEquals(0, db.getNoOfUnreadMessages(ESessionType.eSMS));

		// a loaded conversation has its unread count and its newest message only
		ImSession loaded = null;
		for (ImSession s : db.getAllImConversations())
			if (s.getSessionType() == ESessionType.eIM)
				loaded = s;
		assertEquals(1, loaded.getNumberOfUnreadMessages());
		assertEquals(1, loaded.getNumberOfTotalMessages());
		assertEquals("second", loaded.getLastMessage().getMessage());

		// all messages come in time order, with a date line before them
		db.getAllConversationMessages(loaded);
		List<InstantMessage> all = loaded.getReadOnlyList();
		assertEquals(EInstantMessageType.TimeStamp, all.get(0).getMessageType());
		assertEquals("first", all.get(1).getMessage());
		assertEquals("second", all.get(2).getMessage());

		// One message was unread, so marking the conversation read updates one row.
		assertEquals(1, db.markConversationAsRead(loaded));
		// A null type counts unread messages of every type.
		assertEquals(0, db.getNoOfUnreadMessages(null));
		assertTrue(db.deleteImMessage(all.get(1)));
		db.getAllConversationMessages(loaded);
		assertEquals(1, loaded.getNumberOfTotalMessages());

		assertEquals(1, db.deleteImConversation(loaded));
		ImSession again = new ImSession(mAccount, "bob@example.com", ESessionType.eIM);
		db.createImConversation(again);
		db.getAllConversationMessages(again);
		// The recreated conversation has no messages, so deleting a conversation also removed its
		// remaining message.
		assertEquals(0, again.getNumberOfTotalMessages());
		ImDatabaseHelper.destroyInstance("owner1");
	}

	@Test
	public void historyFileKeepsSessionsAndMessageOrder() {
		// The same four-argument constructor the fake controller uses for sessions it creates.
		ImSession bob = new ImSession(mAccount, "bob@example.com", ESessionType.eIM, 2);
		bob.addInstantMessageToSession(message(bob, EInstantMessageType.Incoming, "hello\nbob", 1000));
		bob.addInstantMessageToSession(message(bob, EInstantMessageType.Outgoing, "hi", 2000));
		ImSession sms = new ImSession(mAccount, "5551234", ESessionType.eSMS);
		sms.setRemoteName("Carol");
		sms.addInstantMessageToSession(message(sms, EInstantMessageType.Outgoing, "text", 3000));
		mSessions.add(bob);
		mSessions.add(sms);

		// AsyncTask work runs on the calling thread, so each load and save has finished by the
		// time the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ImSessionHistory history = ImSessionHistory.getInstance(mController);
		ConcurrentHashMap<String, ImSession> loaded = new ConcurrentHashMap<String, ImSession>();
		final int[] finished = new int[1];
		ImSessionHistoryCallback callback = new ImSessionHistoryCallback() {
			public void finishedLoadSessionsFromFileTask() { }
			// The two counts are packed into one number: 2 IM and 0 SMS give 20.
			public void finishedLoadSessionsFromFileTask(int im, int sms) { finished[0] = im * 10 + sms; }
			public void loadedSomeSessionsFromFile() { }
		};
		// the first load finds no file; the save then writes both sessions
		history.loadImSessionList(new ConcurrentHashMap<String, ImSession>(), callback);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		history.saveImSessionList();
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		// Loading into an empty map rebuilds the sessions under the fake controller's keys.
		history.loadImSessionList(loaded, callback);
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		assertEquals(20, finished[0]);
		ImSession bobLoaded = loaded.get("acc1|bob@example.com|eIM");
		List<InstantMessage> messages = new ArrayList<InstantMessage>();
		for (InstantMessage m : bobLoaded.getReadOnlyList())
			if (m.getMessageType() != EInstantMessageType.TimeStamp)
				messages.add(m);
		assertEquals(2, messages.size());
		// The newline in the text survives the file round trip.
		assertEquals("hello\nbob", messages.get(0).getMessage());
		assertEquals(EInstantMessageType.Incoming, messages.get(0).getMessageType());
		assertEquals(EInstantMessageType.Outgoing, messages.get(1).getMessageType());
		assertEquals(2000, messages.get(1).getMessageDate().getTime());
		ImSession smsLoaded = loaded.get("acc1|5551234|eSMS");
		assertEquals("Carol", smsLoaded.getRemoteName());
		// The SMS session is reloaded with its remote name, and its external id comes back as
		// null.
		assertNull(smsLoaded.getExternalId());
	}
}
