/*
 * Drives account management end to end under Robolectric. Each test starts the app, adds an
 * account by clicking through the accounts screen and the AccountDetailsAct preference screen,
 * then checks the Account's state, the list row's status icon or the notification. addFromTemplate
 * picks the first non-header SIP template and hands off to editDetails. editDetails opens
 * AccountDetailsAct from the intent the main activity started last, so it must run directly after
 * the click that asked for the details. It pauses the main activity, applies the changes, routes
 * the back intent into the main controller and settles before any state is read.
 */
package com.lanvino.voip.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.R;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.stubs.server.ProvisioningServer;
import com.lanvino.voip.AppHarness;
import com.lanvino.voip.ServicesJobsTest;
import com.lanvino.voip.ui.AccountDetailsAct;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The account jobs, each through the started app: from the accounts screen to the engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/** On the accounts screen (where a first start opens): add, pick the SIP template, fill in and leave the details. */
	static Account addFromTemplate(AppHarness app, String user, String domain) {
		View screen = app.main.getWindow().getDecorView();
		// Opens the template list in the same window, which is why the list is looked up on the
		// same decor view afterwards.
		screen.findViewById(R.id.btnAddAccount).performClick();
		AppHarness.idle();
		ListView templates = screen.findViewById(R.id.lvMainMore);
		// Scans every position, skipping section headers, and clicks only the first SIP template
		// because of the break. If no SIP template exists, nothing is clicked and editDetails
		// finds no details intent to open.
		for (int i = 0; i < templates.getCount(); i++) {
			AccTemplate t = (AccTemplate) templates.getItemAtPosition(i);
			if (!t.isSectionHeader() && t.getAccountType() == EAccountType.Sip) {
				// The account type reads on the list's background.
				assertNotEquals(((ColorDrawable) ((View) templates.getParent()).getBackground()).getColor(),
						((TextView) templates.getChildAt(i).findViewById(R.id.accTemplListItemAccount_tv)).getCurrentTextColor());
				// Passes a null view with position and id both equal to i, so the click depends on
				// the adapter position and not on a laid-out child.
				templates.performItemClick(null, i, i);
				break;
			}
		}
		editDetails(app, user, domain);
		// Returns the first account in the list, which is the new one only when the app had no
		// accounts before.
		return SipTestSupport.accounts(app).getAccounts().get(0);
	}

	/** Opens the account details that the screen asked for, sets user and domain, and leaves. */
	static void editDetails(AppHarness app, String user, String domain) {
		editDetails(app, act -> {
			((EditTextPreference) act.findPreference(act.getString(R.string.UserName_PrefKey))).setText(user);
			((EditTextPreference) act.findPreference(act.getString(R.string.Domain_PrefKey))).setText(domain);
		});
	}

	/** Opens the account details that the screen asked for, makes the given changes, and leaves. */
	static void editDetails(AppHarness app, Consumer<AccountDetailsAct> changes) {
		// The main activity is paused and stopped first so its lifecycle matches a real switch to
		// another activity.
		app.mainController.pause().stop();
		// Builds the details activity from the intent the main activity started last; setup runs
		// create, start and resume in order.
		ActivityController<AccountDetailsAct> details = Robolectric.buildActivity(AccountDetailsAct.class,
				shadowOf(app.main).getNextStartedActivity()).setup();
		// Runs work queued during setup before the preferences are touched.
		AppHarness.idle();
		AccountDetailsAct act = details.get();
		changes.accept(act);
		// Back leaves the details for the accounts screen (MainActivity is single task).
		act.onBackPressed();
		// The intent back to MainActivity is captured here, since onBackPressed only asks for it
		// and nothing delivers it by itself.
		Intent back = shadowOf(act).getNextStartedActivity();
		// The details activity is fully torn down before the main activity returns, so its changes
		// are finished before the accounts screen reads them.
		details.pause().stop().destroy();
		// Delivering the back intent as a new intent, then restarting, replays how a single-task
		// activity comes to the front again.
		app.mainController.newIntent(back).restart().resume();
		// Lets the account work triggered by the changes finish, so callers can assert on account
		// state right away.
		SipTestSupport.settle();
	}

	/**
	 * Builds a fresh view for position 0 from the adapter rather than reading a list child, so it
	 * reflects the current data without a layout pass.
	 */
	static View accountRow(AppHarness app) {
		ListView list = app.main.getWindow().getDecorView().findViewById(R.id.lvAccounts_Accounts);
		return list.getAdapter().getView(0, null, list);
	}

	/**
	 * Returns the resource id the status drawable was created from, which makes it directly
	 * comparable with R.drawable constants.
	 */
	static int statusIcon(View row) {
		ImageView icon = row.findViewById(R.id.ivAccountStatus_MoreAccountListItem);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void addsASipAccountFromTheTemplateThatRegistersAndShowsSo() {
		AppHarness app = SipTestSupport.start();
		Account account = addFromTemplate(app, "alice", "sip.example.org");
		assertEquals("alice", account.getUserName());
		assertEquals(EAccountStatus.Registered, account.getAccountStatus());
		assertEquals(R.drawable.account_status_registred, statusIcon(accountRow(app)));
		NotificationManager nm = app.service.getSystemService(NotificationManager.class);
		// The app's status notification is looked up by its fixed id R.id.notificaitonId.
		Notification bar = shadowOf(nm).getNotification(R.id.notificaitonId);
		assertEquals("Logged in", bar.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void anEmptyUserNameIsRefused() {
		AppHarness app = SipTestSupport.start();
		// An empty user name still creates the account, but it stays disabled instead of
		// registering.
		Account account = addFromTemplate(app, "", "sip.example.org");
		assertEquals(EAccountStatus.Disabled, account.getAccountStatus());
		assertEquals(R.drawable.account_status_disabled, statusIcon(accountRow(app)));
	}

	@Test
	public void disablesAndEnablesAnAccountInTheList() {
		AppHarness app = SipTestSupport.start();
		addFromTemplate(app, "alice", "sip.example.org");
		// The row is rebuilt for each click so that the toggle reflects the account's current
		// enabled state.
		accountRow(app).findViewById(R.id.ivAccountEnabled__MoreAccountListItem).performClick();
		SipTestSupport.settle();
		assertEquals(EAccountStatus.Disabled, SipTestSupport.accounts(app).getAccounts().get(0).getAccountStatus());

		accountRow(app).findViewById(R.id.ivAccountEnabled__MoreAccountListItem).performClick();
		SipTestSupport.settle();
		assertEquals(EAccountStatus.Registered, SipTestSupport.accounts(app).getAccounts().get(0).getAccountStatus());
	}

	@Test
	public void editsAnAccountThenDeletesIt() {
		AppHarness app = SipTestSupport.start();
		addFromTemplate(app, "alice", "sip.example.org");
		ListView list = app.main.getWindow().getDecorView().findViewById(R.id.lvAccounts_Accounts);
		// Clicking the row starts the details activity, which editDetails then opens with only the
		// domain changed.
		list.performItemClick(null, 0, 0);
		editDetails(app, "alice", "pbx.example.org");
		assertEquals("pbx.example.org", SipTestSupport.accounts(app).getAccounts().get(0).getDomain());

		// Delete, as the row's menu does once confirmed.
		app.ui().getAccountsUICBase().getUICtrlEvents().removeAccount(SipTestSupport.accounts(app).getAccounts().get(0));
		// Lets the removal run through the accounts controller; afterwards both the list and the
		// primary account must be empty.
		SipTestSupport.settle();
		assertEquals(0, SipTestSupport.accounts(app).getAccountsSize());
		assertNull(SipTestSupport.accounts(app).getPrimaryAccount());
	}

	@Test
	public void theProvidersSettingsPageOpensWithoutTheAccountPassword() throws Exception {
		ProvisioningServer server = new ProvisioningServer();
		// Provisioning hands the logged-in user one SIP account whose password is "sippass", the
		// value that must not leak into the page's address.
		server.addUser("alice", "secret", "<account_list><account protocol=\"sip\"><data name=\"username\" value=\"alice\"/>"
				+ "<data name=\"domain\" value=\"example.com\"/><data name=\"Password\" value=\"sippass\"/></account></account_list>");
		AppHarness app = ServicesJobsTest.loggedIn(server);
		// The brand names the provider's settings page.
		((ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents()).set(ESetting.PhytterSettingsUrl, "https://example.org/settings");
		// Opens the accounts screen directly, since the provisioned account exists without going
		// through the add flow.
		app.main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountsMoreScreen2);
		AppHarness.idle();
		((ListView) app.main.getWindow().getDecorView().findViewById(R.id.lvAccounts_Accounts)).performItemClick(null, 0, 0);
		editDetails(app, act -> {
			Preference page = act.findPreference(act.getString(R.string.PhytterSettings_PrefKey));
			// Inflates the preference's own view and clicks its button, which starts a view intent
			// for the brand's settings page.
			page.getView(null, act.getListView()).findViewById(R.id.btnPreference).performClick();
			Intent view = shadowOf(act).getNextStartedActivity();
			assertEquals("example.org", view.getData().getHost());
			// The address may name the host but must not carry the SIP password, checked against
			// the raw data string.
			assertFalse(view.getDataString(), view.getDataString().contains("sippass"));
		});
		// The server is stopped only after all assertions inside the details callback have passed.
		server.stop();
	}
}
