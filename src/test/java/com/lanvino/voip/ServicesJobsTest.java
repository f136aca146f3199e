/*
 * Drives the started app through provisioning login, licence and billing checks, analytics
 * reports, push subscription, remote support and log sending, and checks the results on local test
 * servers and in the app's controllers. The helpers work in layers: startWithProvisioning signs
 * out to the login dialog, login fills that dialog in, and loggedIn combines the two and then
 * waits. The showing, list and find helpers pick out the top dialog, a list by its adapter class
 * and a row by its text. Waiting is borrowed from TelcoJobsTest.waitFor, which advances the
 * scheduler until a condition holds. The log tests point the app at their receiving server through
 * the sendlog.server.url system property and clear it at the end.
 */
package com.lanvino.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lanvino.voip.TelcoJobsTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Process;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.R;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Utils;
import com.lanvino.stubs.server.ProvisioningServer;
import com.lanvino.stubs.server.PushServer;
import com.lanvino.stubs.server.ReceivingServer;
import com.lanvino.stubs.server.RefusingLicenseServer;
import com.lanvino.stubs.server.RemoteDebugServer;
import com.lanvino.voip.calls.SipTestSupport;
import com.lanvino.voip.ui.AdvancedSettingsAct;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.ProvisDialog;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of the services part, each through the started app. */
@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {

	/**
	 * The cast is unchecked but cannot fail, because an element is only returned after
	 * type.isInstance has accepted it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Dialog> T showing(Class<T> type) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Walks from the newest shown dialog back to the oldest, so a dialog opened on top of
		// another is found first. The isShowing check passes over dialogs that were shown earlier
		// and have since closed. The method returns null when no dialog of the type is up, and
		// tests use this both to wait for a dialog and to assert that one has gone.
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing())
				return (T) dialogs.get(i);
		return null;
	}

	/** Turns provisioning on, as the login options dialog's "Yes" does, and signs out to the login. */
	private static AppHarness startWithProvisioning() {
		// Order matters here: the feature flag is set on the running controller first, so the
		// sign-out that follows lands on the provisioning login rather than the normal start
		// screen.
		AppHarness app = AppHarness.start();
		((ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents()).set(ESetting.FeatureProvisioning, true);
		shadowOf(app.main).clickMenuItem(R.id.miSignOut);
		// Runs the queued UI work, so the login dialog is already showing when callers look it up
		// with showing.
		AppHarness.idle();
		return app;
	}

	/**
	 * Types all three fields before clicking. A check against the server answers later, so callers
	 * wait for the login state. The empty user name is refused on the click itself, which is why
	 * the first test reads the error without waiting.
	 */
	private static void login(ProvisDialog dialog, String user, String password, String url) {
		((EditText) dialog.findViewById(R.id.provisioning_login_username)).setText(user);
		((EditText) dialog.findViewById(R.id.provisioning_login_password)).setText(password);
		((EditText) dialog.findViewById(R.id.provisioning_login_url)).setText(url);
		dialog.findViewById(R.id.provisioning_login_login_btn).performClick();
	}

	/** Starts at the provisioning login and logs alice in there on the given server. */
	public static AppHarness loggedIn(ProvisioningServer server) throws Exception {
		AppHarness app = startWithProvisioning();
		final IProvisioningCtrlActions prov = (IProvisioningCtrlActions) app.controller().getProvisioningCtrl().getEvents();
		login(showing(ProvisDialog.class), "alice", "secret", server.getUrl());
		// loggedIn always uses alice and "secret", so the server passed in must know that user and
		// password.
		waitFor(() -> prov.getLoginState() == EProvisioningLoginState.LoggedIn);
		return app;
	}

	private static String error(ProvisDialog dialog) {
		// Reads whatever error the dialog currently shows; the text is empty until a login attempt
		// has failed.
		return ((TextView) dialog.findViewById(R.id.provisioning_loginError)).getText().toString();
	}

	@Test
	public void provisioningLoginRefusesBadInputThenHandsDownTheAccount() throws Exception {
		ProvisioningServer server = new ProvisioningServer();
		// The account list carries one SIP account whose username and domain data become the
		// account's user name and domain.
		server.addUser("alice", "secret", "<account_list><account protocol=\"sip\"><data name=\"username\" value=\"alice\"/>"
				+ "<data name=\"domain\" value=\"example.com\"/></account></account_list>");
		AppHarness app = startWithProvisioning();
		final IProvisioningCtrlActions prov = (IProvisioningCtrlActions) app.controller().getProvisioningCtrl().getEvents();
		// Without a user name the dialog rejects the input locally and stays open; nothing is sent
		// to the server.
		login(showing(ProvisDialog.class), "", "secret", server.getUrl());
		assertEquals("Please enter your user name.", error(showing(ProvisDialog.class)));

		login(showing(ProvisDialog.class), "alice", "wrong", server.getUrl());
		// Both conditions are needed. The state alone is already LoggedOut before the answer comes
		// back, so the test also waits for the dialog to be up again.
		waitFor(() -> showing(ProvisDialog.class) != null && prov.getLoginState() == EProvisioningLoginState.LoggedOut);
		assertEquals("Invalid user name or password", error(showing(ProvisDialog.class)));

		login(showing(ProvisDialog.class), "alice", "secret", server.getUrl());
		waitFor(() -> prov.getLoginState() == EProvisioningLoginState.LoggedIn);
		List<Account> accounts = ((IAccountsCtrlActions) app.controller().getAccountsCtrl().getEvents()).getAccounts();
		assertEquals(1, accounts.size());
		assertEquals("alice@example.com", accounts.get(0).getUserName() + "@" + accounts.get(0).getDomain());
		// A null here means no login dialog is left showing once the login has succeeded.
		assertEquals(null, showing(ProvisDialog.class));
		server.stop();
	}

	@Test
	public void provisioningLoginOfABrandWithASecondServerLogsIn() throws Exception {
		ProvisioningServer server = new ProvisioningServer();
		// An empty provisioning document is enough for the login to succeed; there is nothing to
		// apply.
		server.addUser("alice", "secret", "");
		AppHarness app = AppHarness.start();
		ISettingsCtrlActions settings = (ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents();
		// The brand offers a second provisioning server; its list of server names is left empty.
		settings.set(ESetting.ProvisioningServerUrlSecond, "http://127.0.0.1:1/second");
		settings.set(ESetting.FeatureProvisioning, true);
		shadowOf(app.main).clickMenuItem(R.id.miSignOut);
		AppHarness.idle();
		login(showing(ProvisDialog.class), "alice", "secret", server.getUrl());
		final IProvisioningCtrlActions prov = (IProvisioningCtrlActions) app.controller().getProvisioningCtrl().getEvents();
		waitFor(() -> prov.getLoginState() == EProvisioningLoginState.LoggedIn);
		server.stop();
	}

	@Test
	public void provisioningRefreshAppliesNewSettingsAndSignOutReturnsToTheLogin() throws Exception {
		ProvisioningServer server = new ProvisioningServer();
		// A refreshTimeValue of 60 makes the app ask the server again 60 seconds after a login.
		String refresh = "<login_response><data name=\"refreshTimeValue\" value=\"60\"/></login_response>";
		server.addUser("alice", "secret", refresh + "<core_data_list><data name=\"VQmonFeedbackPostUrl\" value=\"http://127.0.0.1/a\"/></core_data_list>");
		AppHarness app = loggedIn(server);
		final IProvisioningCtrlActions prov = (IProvisioningCtrlActions) app.controller().getProvisioningCtrl().getEvents();
		final ISettingsCtrlActions settings = (ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents();
		assertEquals("http://127.0.0.1/a", settings.getStr(ESetting.VQmonFeedbackPostUrl));

		// The server's settings change; a minute later the app asks again and applies them.
		server.addUser("alice", "secret", refresh + "<core_data_list><data name=\"VQmonFeedbackPostUrl\" value=\"http://127.0.0.1/b\"/></core_data_list>");
		// 60000 ms of scheduler time is exactly the 60 s refresh, so the second login becomes due
		// without any real waiting.
		AppHarness.idleFor(60000);
		waitFor(() -> settings.getStr(ESetting.VQmonFeedbackPostUrl).endsWith("/b"));
		// Two logins in total: the first one, and the refresh that picked up the /b value.
		assertEquals(2, server.getLogins());

		shadowOf(app.main).clickMenuItem(R.id.miSignOut);
		// Signing out sets the state at once, so it is asserted without waiting; the login dialog
		// appears later and is waited for.
		assertEquals(EProvisioningLoginState.LoggedOut, prov.getLoginState());
		waitFor(() -> showing(ProvisDialog.class) != null);
		server.stop();
	}

	private static Account createAccount(AppHarness app, IAccountsCtrlActions accounts) {
		ISettingsCtrlActions settings = (ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents();
		// Copies the first generic SIP template, so the branding's template list itself is left
		// unchanged.
		AccTemplate template = new AccTemplate(settings.getAccountTemplates(EAccountType.Sip, EAccTemplateType.Generic).get(0));
		template.set(EAccSetting.UserName, "alice");
		template.set(EAccSetting.Domain, "example.com");
		template.set(EAccSetting.Password, "secret");
		assertEquals(EAccountResult.Success, accounts.createAccount(template));
		// Returns the first account, which is the new one only because this app started with no
		// accounts.
		return accounts.getAccounts().get(0);
	}

	@Test
	public void refusedMarketLicenceGivesGraceThenAccountsNoLongerRegister() throws Exception {
		AppHarness app = AppHarness.start();
		IAccountsCtrlActions accounts = (IAccountsCtrlActions) app.controller().getAccountsCtrl().getEvents();
		// The store's licence check refuses at start; within the grace of three refusals an account registers.
		Account account = createAccount(app, accounts);
		// The account is disabled so that enabling it again, after the grace has ended, shows the
		// result of the licence check.
		accounts.disableAccount(account);

		// The check is asked again every hour; the third refusal ends the grace.
		AppHarness.idleFor(2 * 3600 * 1000L + 1000);
		assertFalse(((ILicenseCtrlActions) app.controller().getLicenseCtrl().getEvents()).isLicensed(ELicenseType.eBaseLicense));
		// With the base licence gone, enabling is refused with LicenseCheckFailed rather than
		// succeeding.
		assertEquals(EAccountResult.LicenseCheckFailed, accounts.enableAccount(accounts.getAccounts().get(0)));
	}

	@Test
	public void premiumFeaturePurchaseIsAnsweredUnpaid() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		// The installer package is set before AppHarness.start, so the app sees this store from
		// its first read.
		context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.amazon.venezia");
		AppHarness app = AppHarness.start();
		app.main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.InAppBillingPremiumFeaturesMoreScreen);
		AppHarness.idle();
		// The list is found by the simple class name of its adapter, because the screen's layout
		// gives no id to look it up by.
		ListView list = list(app.main.getWindow().getDecorView(), "InAppBillingPremiumFeaturesMoreScreenListAdapter");
		int g729 = find(list, "G.729 codec");
		// Position and id are both the row index; no view is passed, so only the list's click
		// listener runs.
		list.performItemClick(null, g729, g729);
		AppHarness.idle();

		IBillingCtrlActions billing = (IBillingCtrlActions) app.controller().getBillingCtrl().getEvents();
		assertFalse(billing.isPurchased(EBillingItem.G729Codec));
		// Besides nothing being bought, the G.729 Wi-Fi setting also stays off.
		assertFalse(((ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents()).getBool(ESetting.G729Wifi));
	}

	@Test
	public void g729LicenceKeyIsRefusedAndTheCodecStaysLocked() throws Exception {
		RefusingLicenseServer server = new RefusingLicenseServer();
		Application context = RuntimeEnvironment.getApplication();
		context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.amazon.venezia");
		// The device id is fixed before the app starts, so the licence request carries a known
		// value.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		AppHarness app = AppHarness.start();
		ISettingsCtrlActions settings = (ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents();
		settings.set(ESetting.CpLicenseServerUrl, server.getUrl());
		app.main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.InAppBillingPremiumFeaturesMoreScreen);
		AppHarness.idle();
		// The G.729 row's context menu offers the key as the other way to the codec.
		ListView list = list(app.main.getWindow().getDecorView(), "InAppBillingPremiumFeaturesMoreScreenListAdapter");
		// getChildAt takes an on-screen child index. It matches the adapter row from find only
		// while the list is scrolled to the top, as it is right after opening.
		list.getChildAt(find(list, "G.729 codec")).performLongClick();
		AlertDialog menu = showing(AlertDialog.class);
		// Item 1 is the second entry of the row's context menu, the licence key entry.
		shadowOf(menu).clickOnItem(1);
		AppHarness.idle();
		View screen = app.main.getWindow().getDecorView();
		assertEquals("Enter your G.729 licence key", ((TextView) screen.findViewById(R.id.tvOnTheTop_LicScr)).getText().toString());
		((EditText) screen.findViewById(R.id.etLicenseKey_LicScr)).setText("ABCD 1234");
		screen.findViewById(R.id.btnSubmit_LicScr).performClick();

		// The result is the first dialog that is neither the progress dialog of the upload nor the
		// context menu still in the shown list.
		waitFor(() -> showing(AlertDialog.class) != null && !(showing(AlertDialog.class) instanceof ProgressDialog) && showing(AlertDialog.class) != menu);
		assertEquals("The licence key was not found.", shadowOf(showing(AlertDialog.class)).getMessage().toString());
		assertFalse(((ILicenseCtrlActions) app.controller().getLicenseCtrl().getEvents()).isLicensed(ELicenseType.eG729License));
		assertFalse(settings.getBool(ESetting.G729Wifi));
		// A refused key leaves the codec off on both Wi-Fi and cellular.
		assertFalse(settings.getBool(ESetting.G729Cell));
		server.stop();
	}

	private static ListView list(View view, String adapter) {
		// Searches depth first in child order and returns the first list whose adapter class has
		// the given simple name. It returns null when no list under view matches.
		if (view instanceof ListView && ((ListView) view).getAdapter().getClass().getSimpleName().equals(adapter))
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = list(((ViewGroup) view).getChildAt(i), adapter);
				if (found != null)
					return found;
			}
		return null;
	}

	private static int find(ListView list, String text) {
		// Builds each row afresh with getView(i, null, list) instead of reading on-screen
		// children, so rows scrolled out of view are found too. It returns -1 when no row's text
		// matches exactly.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_MainMoreScreenItem)).getText().toString().equals(text))
				return i;
		return -1;
	}

	/** A provisioning server whose user alice (password "secret") gets the receiver as the analytics URL. */
	public static ProvisioningServer analyticsProvisioning(ReceivingServer receiver) throws Exception {
		ProvisioningServer server = new ProvisioningServer();
		// The receiver keys what it stores by request path, so tests later look the report up
		// under "/analytics".
		server.addUser("alice", "secret", "<core_data_list><data name=\"VQmonFeedbackPostUrl\" value=\"" + receiver.getUrl() + "/analytics\"/></core_data_list>");
		return server;
	}

	@Test
	public void analyticsReportIsPostedWhenDueAfterLogin() throws Exception {
		final ReceivingServer receiver = new ReceivingServer();
		ProvisioningServer server = analyticsProvisioning(receiver);
		AppHarness app = startWithProvisioning();
		// The last report went out seven hours ago: the next one is due.
		AnalyticsDatabaseHelper.getInstance(app.controller()).setMiscDataValue("startTime", String.valueOf(System.currentTimeMillis() / 1000 - 7 * 3600));
		login(showing(ProvisDialog.class), "alice", "secret", server.getUrl());
		// Logging in makes the app apply the analytics URL from provisioning, and only after that
		// does it send the overdue report.
		waitFor(() -> receiver.getStored().containsKey("/analytics"));
		String report = receiver.getStored().get("/analytics");
		// The report itself is passed as the failure message, so a mismatch shows what was
		// actually sent.
		assertTrue(report, report.contains("<application>" + Utils.getApplicationName() + "</application>"));
		server.stop();
		receiver.stop();
	}

	@Test
	public void analyticsReportIsPostedWhenDueWithAMonthlyReportingFrequency() throws Exception {
		final ReceivingServer receiver = new ReceivingServer();
		ProvisioningServer server = new ProvisioningServer();
		// 2,592,000 s is 30 × 86,400 s, that is 30 days between reports.
		server.addUser("alice", "secret", "<core_data_list><data name=\"VQmonFeedbackPostUrl\" value=\"" + receiver.getUrl()
				+ "/analytics\"/><data name=\"AnalyticsReportingFrequency\" value=\"2592000\"/></core_data_list>");
		AppHarness app = startWithProvisioning();
		// Reports go out every 30 days; the last one went out 31 days ago.
		AnalyticsDatabaseHelper.getInstance(app.controller()).setMiscDataValue("startTime", String.valueOf(System.currentTimeMillis() / 1000 - 31 * 86400));
		login(showing(ProvisDialog.class), "alice", "secret", server.getUrl());
		waitFor(() -> receiver.getStored().containsKey("/analytics"));
		server.stop();
		receiver.stop();
	}

	@Test
	public void endedCallIsReportedToTheAnalyticsReceiver() throws Exception {
		final ReceivingServer receiver = new ReceivingServer();
		ProvisioningServer server = analyticsProvisioning(receiver);
		AppHarness app = loggedIn(server);
		Account account = SipTestSupport.addSipAccount(app, "alice", "sip.example.org");
		IPhoneCtrlEvents phone = app.controller().getPhoneCtrl().getEvents();
		// The four dialled digits of "2345" show up in the report below as num_digits_dialed 4.
		assertTrue(phone.call("2345", account.getNickname()));
		// Keeps the call up for a second before it is hung up.
		SipTestSupport.wait(1000);
		// There is exactly one call, so the first entry of the copied call list is that call.
		phone.hangup(phone.getCallListCopy().get(0).getCallId());
		SipTestSupport.settle();
		// With sending after each call on (the branding's default), the call goes out at once.
		waitFor(() -> receiver.getStored().containsKey("/analytics"));
		String report = receiver.getStored().get("/analytics");
		assertTrue(report, report.contains("<incoming>false</incoming>") && report.contains("<num_digits_dialed>4</num_digits_dialed>")
				&& report.contains("<data_network_type>WIFI</data_network_type>"));
		server.stop();
		receiver.stop();
	}

	@Test
	public void mainScreenRegistersWithThePushServiceOnce() throws Exception {
		AppHarness app = AppHarness.start();
		final ISettingsCtrlActions settings = (ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents();
		// With no sender id set, no registration has happened yet.
		assertEquals("", settings.getStr(ESetting.GcmRegistrationId));
		// The sender id comes with the provider's settings; the main screen, opened again, registers.
		settings.set(ESetting.PushGcmProjectId, "123456");
		// A second main activity built with the same intent runs create, start and resume again,
		// and that is the point where registration happens now that the project id is set.
		Robolectric.buildActivity(MainActivity.class, app.main.getIntent()).setup();
		waitFor(() -> !settings.getStr(ESetting.GcmRegistrationId).isEmpty());
		// The expected id is made from the package name and the project id "123456".
		assertEquals("local-" + app.main.getPackageName() + "-123456", settings.getStr(ESetting.GcmRegistrationId));
	}

	private static void appInForeground(boolean foreground) {
		// Replaces the process list with a single entry for this process, so any foreground check
		// in the app sees only the importance set here.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), null);
		// FOREGROUND marks the app as in use and CACHED as left in the background.
		process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(process));
	}

	@Test
	public void pushSubscribesInTheBackgroundAndUnsubscribesWhenTheAccountRegistersAgain() throws Exception {
		final PushServer server = new PushServer();
		server.addUser("alice", "secret");
		AppHarness app = AppHarness.start();
		final ISettingsCtrlActions settings = (ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents();
		settings.set(ESetting.PushServerUrl, server.getUrl());
		settings.set(ESetting.PushGcmProjectId, "123456");
		// The controller is kept so the same activity can later be paused, stopped, restarted and
		// resumed.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, app.main.getIntent()).setup();
		// The registration id must exist before the account is created, because the subscription
		// sent to the push server carries it.
		waitFor(() -> !settings.getStr(ESetting.GcmRegistrationId).isEmpty());
		AccTemplate template = SipTestSupport.sipTemplate(app, "alice", "sip.example.org");
		template.set(EAccSetting.UsePushNotifications, true);
		final IAccountsCtrlActions accounts = (IAccountsCtrlActions) app.controller().getAccountsCtrl().getEvents();
		accounts.createAccount(template);
		SipTestSupport.settle();

		// The user leaves the app: the account hands its calls to the push server and goes off line.
		appInForeground(false);
		// The process is marked as background before the lifecycle calls, so the app already sees
		// it in the background when it reacts to them.
		main.pause().stop();
		waitFor(() -> !accounts.getAccounts().get(0).isEnabled());
		// The push server holds alice's subscription under the same id the app registered.
		assertEquals(settings.getStr(ESetting.GcmRegistrationId), server.getSubscriptions().get("alice"));

		// Back in the app, the account registers again and the subscription is withdrawn.
		appInForeground(true);
		main.restart().resume();
		// Waits for exactly two requests, the subscribe from going to the background and the
		// unsubscribe from coming back.
		waitFor(() -> server.getRequests().size() == 2);
		assertEquals(Arrays.asList("subscribe alice", "unsubscribe alice"), server.getRequests());
		assertTrue(accounts.getAccounts().get(0).isEnabled());
		// After the unsubscribe, PushRegistered is cleared again.
		assertFalse(settings.getBool(ESetting.PushRegistered));
		server.stop();
	}

	@Test
	public void remoteSupportConnectsAndAnswersTheServersCommands() throws Exception {
		// The server sends the commands "ping" and "bogus" once the app connects.
		final RemoteDebugServer server = new RemoteDebugServer("ping", "bogus");
		AppHarness app = AppHarness.start();
		ISettingsCtrlActions settings = (ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents();
		settings.set(ESetting.RemoteDebugAuthUrl, server.getAuthUrl());
		settings.set(ESetting.RemoteDebugUrl, server.getUrl());
		app.main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.MainMoreScreen);
		AppHarness.idle();
		ListView more = list(app.main.getWindow().getDecorView(), "MainMoreScreenListAdapter");
		// The row is found by the app's own string, so the test does not depend on the language.
		int row = find(more, app.main.getString(R.string.tSupportService));
		more.performItemClick(null, row, row);
		// The newest showing dialog is the one opened by the row click; its button starts the
		// connection.
		showing(Dialog.class).findViewById(R.id.btnConnection_remoteDebugDialog).performClick();

		// Three messages: the app's init, then one answer to each of the two commands.
		waitFor(() -> server.getReceived().size() >= 3);
		// Each command is answered on a thread of its own, so the two answers may come in either order.
		List<String> received = server.getReceived();
		assertEquals("init", received.get(0));
		// Comparing as sets ignores the order. "ping" is answered with "ping", and the unknown
		// command gets its error text ending in a newline.
		assertEquals(new HashSet<String>(Arrays.asList("ping", "No such command: bogus\n")), new HashSet<String>(received.subList(1, received.size())));
		assertTrue(app.ui().getRemoteDebugUICBase().getUICtrlEvents().isConnected());
		server.stop();
	}

	/** Starts the program with its log server at server and asks Advanced settings to send the log. */
	private static AdvancedSettingsAct askToSendTheLog(ReceivingServer server) throws Exception {
		// The property is set before the app starts, so the log sender is pointed at the receiving
		// server from the start.
		System.setProperty("sendlog.server.url", server.getUrl());
		AppHarness.start();
		AdvancedSettingsAct screen = Robolectric.buildActivity(AdvancedSettingsAct.class).setup().get();
		Preference send = screen.findPreference(screen.getText(R.string.SendLog_PrefKey));
		// The click listener is called directly rather than through a click on the list, and it
		// opens the confirmation dialog that callers answer.
		send.getOnPreferenceClickListener().onPreferenceClick(send);
		return screen;
	}

	@Test
	public void logIsSentFromAdvancedSettings() throws Exception {
		ReceivingServer server = new ReceivingServer();
		askToSendTheLog(server);
		final AlertDialog confirm = showing(AlertDialog.class);
		// Confirming starts the upload; a progress dialog comes first and the result dialog
		// follows it.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The log of this start is zipped and put on the log server; the result is shown.
		waitFor(() -> showing(AlertDialog.class) != null && showing(AlertDialog.class) != confirm && !(showing(AlertDialog.class) instanceof ProgressDialog));
		assertEquals("Log sent", shadowOf(showing(AlertDialog.class)).getTitle());
		String zip = server.getRequests().get(server.getRequests().size() - 1);
		// The last request line looks like "PUT /path". substring(4) drops "PUT " and leaves the
		// path the body was stored under, and a zip archive begins with the bytes "PK".
		assertTrue(zip, zip.startsWith("PUT /") && server.getStored().get(zip.substring(4)).startsWith("PK"));
		System.clearProperty("sendlog.server.url");
		server.stop();
	}

	@Test
	public void aSimplifiedLogThatCannotBeSentIsReportedSo() throws Exception {
		ReceivingServer server = new ReceivingServer();
		// Verbose logging is on and the customer's log server, without a POST user, is not up.
		ISettingsCtrlActions settings = (ISettingsCtrlActions) AppHarness.start().controller().getSettingsCtrl().getEvents();
		settings.set(ESetting.VerboseLogging, true);
		// Port 1 on loopback has no server, so the upload to the customer's server fails.
		settings.set(ESetting.LogCustomerPostUrl, "http://127.0.0.1:1/logs");
		settings.set(ESetting.LogCustomerUser, "alice");
		askToSendTheLog(server);
		final AlertDialog confirm = showing(AlertDialog.class);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> showing(AlertDialog.class) != null && showing(AlertDialog.class) != confirm && !(showing(AlertDialog.class) instanceof ProgressDialog));
		assertEquals("Send log failed", shadowOf(showing(AlertDialog.class)).getTitle());
		assertEquals("The simplified log could not be sent.", shadowOf(showing(AlertDialog.class)).getMessage().toString());
		System.clearProperty("sendlog.server.url");
		server.stop();
	}

	@Test
	public void backOnTheProgressCancelsTheLogUpload() throws Exception {
		ReceivingServer server = new ReceivingServer();
		AdvancedSettingsAct screen = askToSendTheLog(server);
		showing(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the progress dialog come up before the back press is sent to it.
		AppHarness.idle();
		showing(ProgressDialog.class).onBackPressed();
		AppHarness.idle();
		AlertDialog result = showing(AlertDialog.class);
		// Cancelling shows a dialog whose message is the cancelled text rather than a result of
		// the upload.
		assertTrue(result != null && shadowOf(result).getMessage().toString().equals(screen.getString(R.string.msgSendingLogCancelled)));
		System.clearProperty("sendlog.server.url");
		server.stop();
	}
}
