/*
 * Exercises the local address book jobs on the Contacts tab of an app started under Robolectric:
 * adding with validation, viewing, editing and deleting, sort order, calling and messaging from a
 * contact, and contact discovery. Contacts are seeded straight into the ContactsContract provider
 * by seedContact, and results are read back from the provider and from the screen through texts.
 * The contact list reloads on a background task, so every list check here follows a settle. settle
 * and texts are package-visible and also serve DirectoryJobsTest.
 */
package com.lanvino.voip.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.R;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.suainterface.stub.SipEngine;
import com.lanvino.common.util.coloring.ColoringFactory;
import com.lanvino.voip.AppHarness;
import com.lanvino.stubs.server.ContactDiscoveryServer;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.voip.calls.SipTestSupport;
import com.lanvino.voip.ui.PreferencesAct;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contact.ContactsEditScreen;
import com.lanvino.voip.ui.contact.ContactsViewScreen;
import com.lanvino.voip.ui.navigation.ENavigation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The local contacts jobs, from the Contacts tab of the started app. */
@RunWith(RobolectricTestRunner.class)
public class LocalContactsJobTest {

	/**
	 * Set by startOnContacts or, in the SIP tests, straight from SipTestSupport.start.
	 */
	private AppHarness mApp;
	private View mDecor;

	private void startOnContacts() {
		mApp = AppHarness.start();
		mDecor = mApp.main.getWindow().getDecorView();
		mApp.main.setSelectedTab(ENavigation.Contacts);
		AppHarness.idle();
	}

	/** Lets the contacts reload, which runs on a background task, reach the screen. */
	static void settle() throws InterruptedException {
		// Thirty rounds of a 20 ms sleep and an idle, about 0.6 s: the sleep gives the background
		// task time, the idle runs what it posted to the main thread.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(20);
			AppHarness.idle();
		}
	}

	/** The texts a person sees under the view. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// A view that is not VISIBLE, GONE or INVISIBLE, yields nothing, children included.
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		// Empty texts are skipped; EditText is a TextView, so typed field values are collected as
		// well.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		// Children are walked depth first in child order, so the result follows the layout order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	/** A contact that the device's own contacts app stored. */
	static long seedContact(String first, String last, String number) {
		android.content.ContentResolver resolver = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
		// Inserting an empty raw contact returns its URI, whose last segment is the new raw id
		// that both data rows point at.
		long raw = Long.parseLong(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()).getLastPathSegment());
		ContentValues name = new ContentValues();
		// Raw column names: for a StructuredName row data1 is the display name, data2 the given
		// and data3 the family name.
		name.put("raw_contact_id", raw);
		name.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		name.put("data1", first + " " + last);
		name.put("data2", first);
		name.put("data3", last);
		resolver.insert(ContactsContract.Data.CONTENT_URI, name);
		ContentValues phone = new ContentValues();
		phone.put("raw_contact_id", raw);
		phone.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		// For a Phone row data1 is the number, stored as given with its space, and data2 its type.
		phone.put("data1", number);
		phone.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		resolver.insert(ContactsContract.Data.CONTENT_URI, phone);
		// Tests then use this id as the contact id in provider queries and discovery lookups.
		return raw;
	}

	private String latestToast() {
		// Reads the text view of the app's custom toast layout, not a plain toast message.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvCustomToastText)).getText().toString();
	}

	private ListView list() {
		return mDecor.findViewById(R.id.contact_list);
	}

	/**
	 * The screen shown in the details container, whose class or EScreen the tests check.
	 */
	private BaseScreen screen() {
		return mApp.main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	private void save() {
		mDecor.findViewById(R.id.contacts_edit_ibSaveContact).performClick();
		AppHarness.idle();
	}

	private void type(int id, String text) {
		((EditText) mDecor.findViewById(id)).setText(text);
	}

	@Test
	public void addRefusesAContactWithoutNameOrNumberThenListsAndFindsIt() throws Exception {
		startOnContacts();
		mDecor.findViewById(R.id.add_contact).performClick();
		AppHarness.idle();
		assertTrue(screen() instanceof ContactsEditScreen);
		// Save shows on its own background.
		TextView saveButton = mDecor.findViewById(R.id.contacts_edit_ibSaveContact);
		// The first colour of the button's gradient background must differ from its text colour,
		// so the label stands out.
		assertNotEquals(((GradientDrawable) saveButton.getBackground().getCurrent()).getColors()[0], saveButton.getCurrentTextColor());

		// Each save lacks one part: a name without a number, then a number without a name, each
		// refused with its own toast.
		type(R.id.contacts_edit_etFirstName, "Ann");
		save();
		assertEquals("Enter a phone number.", latestToast());
		type(R.id.contacts_edit_etFirstName, "");
		type(R.id.contacts_edit_item_etNumber, "555 0100");
		save();
		assertEquals("The contact could not be saved: the name is not valid.", latestToast());
		type(R.id.contacts_edit_etFirstName, "Ann");
		type(R.id.contacts_edit_etLastName, "Lee");
		save();
		assertEquals("Contact saved.", latestToast());

		// A second contact with "+" is a new one, not the last one saved.
		mDecor.findViewById(R.id.add_contact).performClick();
		AppHarness.idle();
		type(R.id.contacts_edit_etFirstName, "Bob");
		type(R.id.contacts_edit_etLastName, "Ray");
		type(R.id.contacts_edit_item_etNumber, "555 0199");
		save();
		settle();
		// The adapter counts header views too, so they are subtracted to get the contacts alone.
		assertEquals(2, list().getAdapter().getCount() - list().getHeaderViewsCount());
		// The number is stored with its space removed: 555 0100 becomes 5550100.
		Cursor stored = mApp.main.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				"display_name = 'Ann Lee'", null, null);
		stored.moveToFirst();
		assertEquals("5550100", stored.getString(stored.getColumnIndex("data1")));
		stored.close();

		// Typing alone filters; "bo" matches Bob Ray only.
		type(R.id.search_edit, "bo");
		settle();
		assertEquals(1, list().getAdapter().getCount() - list().getHeaderViewsCount());
	}

	@Test
	public void viewEditAndDeleteAContact() throws Exception {
		startOnContacts();
		long id = seedContact("Bob", "Ray", "555 0199");
		settle();
		// Position 1 is the first contact row, after the list's header at 0.
		list().performItemClick(list().getChildAt(1), 1, 1);
		AppHarness.idle();
		// A seeded number shows as stored, space included.
		assertTrue(texts(mDecor).containsAll(java.util.Arrays.asList("Bob Ray", "555 0199")));

		mDecor.findViewById(R.id.contacts_view_ibEditContacts).performClick();
		AppHarness.idle();
		type(R.id.contacts_edit_etFirstName, "Robert");
		// Saving an edit returns to the view screen showing the new name.
		save();
		assertTrue(screen() instanceof ContactsViewScreen);
		assertTrue(texts(mDecor).contains("Robert Ray"));

		// Back returns to the list, which settle lets reload before its row is used.
		mApp.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
		list().showContextMenuForChild(list().getChildAt(1));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 2 of the long press menu deletes after a confirmation, accepted below with the
		// positive button.
		menu.getListView().performItemClick(null, 2, 2); // View, Edit, Delete
		AppHarness.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// The contact must be gone from the provider, not only from the list.
		Cursor left = mApp.main.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, "_id = " + id, null, null);
		assertEquals(0, left.getCount());
		left.close();
		assertEquals(0, list().getAdapter().getCount() - list().getHeaderViewsCount());
	}

	@Test
	public void sortOrderLastNamePickedOnTheSettingsScreenOrdersByLastName() throws Exception {
		startOnContacts();
		seedContact("Ann", "Ray", "555 0100");
		seedContact("Bob", "Lee", "555 0199");
		// A separate PreferencesAct, as the user opens settings; it is paused and stopped after
		// the pick, before the list is read.
		org.robolectric.android.controller.ActivityController<PreferencesAct> screen = org.robolectric.Robolectric.buildActivity(PreferencesAct.class).setup();
		AppHarness.idle();
		android.preference.ListPreference order = (android.preference.ListPreference) screen.get().findPreference(screen.get().getText(R.string.ContactSortOrder_PrefKey));
		order.performClick(screen.get().getPreferenceScreen());
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // First name, Last name
		// The tap's own dismissal waits on a traversal that Robolectric does not run.
		ShadowDialog.getLatestDialog().dismiss();
		AppHarness.idle();
		screen.pause().stop();
		settle();
		// Seeded Ann Ray then Bob Lee; sorted by last name Lee comes before Ray, the reverse of
		// first name order.
		assertTrue(texts(list().getChildAt(1)).contains("Lee"));
		assertTrue(texts(list().getChildAt(2)).contains("Ray"));
	}

	/** Taps the shown contact's number, whose dialog offers Call and SMS on the primary account. */
	private android.app.Dialog numberActions() {
		mDecor.findViewById(R.id.buddy_vcard_item_llButton).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void callAndMessageFromAContact() throws Exception {
		mApp = SipTestSupport.start();
		mDecor = mApp.main.getWindow().getDecorView();
		AccTemplate template = SipTestSupport.sipTemplate(mApp, "alice", "sip.example.org");
		// SMS is turned on in the template before the account is created.
		template.set(EAccSetting.IsSMS, true);
		SipTestSupport.accounts(mApp).createAccount(template);
		SipTestSupport.settle();
		seedContact("Bob", "Ray", "555 0199");
		mApp.main.setSelectedTab(ENavigation.Contacts);
		settle();
		list().performItemClick(list().getChildAt(1), 1, 1);
		AppHarness.idle();

		// The branding confirms dialing: Call, written in the contrast colour of its row, puts the number on the phone tab's dial pad.
		android.app.Dialog actions = numberActions();
		// The Call row's first gradient colour is passed to ColoringFactory's getContrastColor,
		// and the label's colour must equal the result.
		int row = ((GradientDrawable) actions.findViewById(R.id.buddy_vcard_accounts_llCall).getBackground().getCurrent()).getColors()[0];
		assertEquals(ColoringFactory.get().getContrastColor(row), ((TextView) actions.findViewById(R.id.buddy_vcard_accounts_tvCallNumber)).getCurrentTextColor());
		actions.findViewById(R.id.buddy_vcard_accounts_llCall).performClick();
		SipTestSupport.settle();
		assertEquals(EScreen.IdlePhoneScreen, screen().getScreen());
		// The dial pad gets the number without its space: 555 0199 becomes 5550199.
		assertEquals("5550199", ((EditText) mDecor.findViewById(R.id.phone_edit)).getText().toString());
		mDecor.findViewById(R.id.phone_dial).performClick();
		SipTestSupport.wait(1000);
		// The call goes to the number at the account's domain as a SIP URI.
		assertEquals("sip:5550199@sip.example.org", mApp.controller().getPhoneCtrl().getEvents().getCallListCopy().get(0).getRemoteUri());
		mApp.controller().getPhoneCtrl().getEvents().hangupAll();
		SipTestSupport.settle();

		// Back on the contact's details, as the Contacts tab left them.
		mApp.main.setSelectedTab(ENavigation.Contacts);
		AppHarness.idle();
		// The contact is not reopened: the Contacts tab still shows Bob's details, so the number
		// button is found.
		numberActions().findViewById(R.id.buddy_vcard_accounts_llSms).performClick();
		AppHarness.idle();
		assertEquals(EScreen.ImConversationScreen, screen().getScreen());
		// The IM session's remote address is the number at the account's domain, without the sip:
		// scheme.
		assertEquals("5550199@sip.example.org", mApp.ui().getImUICBase().getUICtrlEvents().getLastIMSession().getRemoteAddress());
		assertTrue(texts(mDecor).contains("Bob Ray"));
	}

	@Test
	public void discoveryShowsWhichContactsAreSubscribers() throws Exception {
		ContactDiscoveryServer server = new ContactDiscoveryServer();
		server.addUser("alice@sip.example.org", "secret");
		// Only Bob's number is registered as a subscriber, mapped to his address of record.
		server.addSubscriber("5550199", "sip:bob@sip.example.org");
		mApp = SipTestSupport.start();
		mDecor = mApp.main.getWindow().getDecorView();
		// Both contacts exist before the discovery account is created.
		long ann = seedContact("Ann", "Lee", "555 0100");
		long bob = seedContact("Bob", "Ray", "555 0199");
		// An account with discovery on sends the address book's numbers to its discovery server.
		AccTemplate template = SipTestSupport.sipTemplate(mApp, "alice", "sip.example.org");
		template.set(EAccSetting.CdEnabled, true);
		template.set(EAccSetting.CdServiceUrl, server.getUrl());
		SipTestSupport.accounts(mApp).createAccount(template);
		IContactDiscoveryCtrlActions discovery = (IContactDiscoveryCtrlActions) mApp.controller().getContactDiscoveryCtrl().getEvents();
		// The discovery API takes int ids, so the raw id is cast; the loop polls up to 100 times,
		// 100 ms apart, for Bob's discovered number.
		for (int i = 0; i < 100 && discovery.getDiscoveryNumber((int) bob) == null; i++)
			SipTestSupport.wait(100);
		assertTrue(discovery.isDiscoveryContact((int) bob));
		assertTrue(!discovery.isDiscoveryContact((int) ann));
		// Bob's details offer his address of record.
		mApp.main.setSelectedTab(ENavigation.Contacts);
		settle();
		// Position 2 after the header and Ann Lee is Bob Ray.
		list().performItemClick(list().getChildAt(2), 2, 2);
		AppHarness.idle();
		assertTrue(texts(mDecor).containsAll(java.util.Arrays.asList("Discovery", "bob@sip.example.org")));
		server.stop();
	}

	/** A SIP account added as the accounts screen adds it. */
	static Account addSipAccount(AppHarness app) {
		// Built from the generic SIP template, with setAutoEnable on, and created through the
		// accounts controller.
		AccTemplate template = new AccTemplate(app.controller().getSettingsCtrl().getEvents().getGenericTemplate(EAccountType.Sip));
		template.set(EAccSetting.AccountName, "Office");
		template.set(EAccSetting.UserName, "alice");
		template.set(EAccSetting.Password, "secret");
		template.set(EAccSetting.Domain, "sip.example.org");
		template.setAutoEnable(true);
		app.controller().getAccountsCtrl().getEvents().createAccount(template);
		// The stub engine is drained and the looper idled before the controller's primary account
		// is read and returned.
		SipEngine.drain();
		AppHarness.idle();
		return app.controller().getAccountsCtrl().getEvents().getPrimaryAccount();
	}
}
