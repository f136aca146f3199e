/*
 * Exercises the started app on the XSI service-management screen, the call-management and 911
 * pages shown in its custom web view, and the cast button, sharing, help link and contact-photo
 * cropping, using local test servers. Some helpers write values into the stored settings before a
 * start and pick the settings encoding key from the stored revision. waitFor and waitLong poll a
 * condition, each round advancing the Robolectric scheduler and sleeping so background threads can
 * run, and finally assert it. startWithBroadWorksAccount and startWithPortal build the shared
 * setup of several tests: an XSI server with a SIP account, or a provisioned login with portal
 * pages pointed at the local portal. clickMoreRow and loadedPage then reach a page and wait until
 * its content has been loaded.
 */
package com.lanvino.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v7.app.MediaRouteButton;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.android.R;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.CustomGuiView;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SettingsStringEncoder;
import com.lanvino.common.ui.webview.WebView;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.coloring.ColoringFactory;
import com.lanvino.stubs.server.E911Server;
import com.lanvino.stubs.server.ProvisioningServer;
import com.lanvino.stubs.server.XsiServer;
import com.lanvino.voip.calls.SipTestSupport;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.bw.ServiceMgtActivity;
import com.lanvino.voip.ui.share.ShareActivity;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlActions;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlObserver;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of the telco part, each through the started app. */
@RunWith(RobolectricTestRunner.class)
public class TelcoJobsTest {

	/**
	 * Records a bought item in the stored settings before the app starts, as a past purchase left it (the stand-in
	 * store sells nothing). Values stored under a settings revision below 4 (or none) are read with the older key.
	 */
	public static void purchased(String item) {
		// Initialises the utilities with this test's application so the settings store can be
		// reached before AppHarness.start.
		Utils.init(RuntimeEnvironment.getApplication(), false);
		stored(ESetting.BillingPurchasedItems, item);
	}

	/** Records a setting's value in the stored settings before the app starts, as purchased does. */
	public static void stored(ESetting setting, Object text) {
		Utils.init(RuntimeEnvironment.getApplication(), false);
		// The store is bound to this test's application, as AppHarness.start binds it.
		ReflectionHelpers.callInstanceMethod(SettingsPersister.OldGlobalSetitngsPersister, "initialize");
		SettingValue value = setting.getType().getInstance();
		// The value is built through the setting's own type, so its stored form matches what the
		// app reads back.
		value.assign(text);
		boolean stored = SettingsPersister.isPersisted(ESetting.SettingsRevision);
		// The key follows the stored revision: with no revision, or a revision such as "3", the
		// old key is used, and with "4" or more the new one.
		if (!stored || Integer.parseInt(SettingsPersister.readRaw(ESetting.SettingsRevision).get(0)) < 4)
			SettingsStringEncoder.useOldKey();
		SettingsPersister.writeSettingValue(setting, value);
		// Flushing writes the value out now, so the next AppHarness.start reads it from the store.
		SettingsPersister.flush();
		// Switches back to the new key so later encoding in the same test is not done with the old
		// one.
		SettingsStringEncoder.useNewKey();
	}

	private static String toastText() {
		// Reads the text of the custom toast layout, so a toast must have been shown or
		// getLatestToast has nothing to give.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvCustomToastText)).getText().toString();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 rounds, each running 100 ms of scheduler time and sleeping 50 ms of real time:
		// about 20 s scheduled and at least 10 s of wall clock. The sleep gives servers and app
		// threads time to answer.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			AppHarness.idleFor(100);
			Thread.sleep(50);
		}
		// The condition is checked once more, so a success that comes on the last round still
		// passes; otherwise the assertion fails without a message.
		assertTrue(condition.call());
	}

	@Test
	public void broadWorksServicesAreReadAndChangedOnTheServiceScreen() throws Exception {
		final XsiServer xsi = new XsiServer();
		// alice is given all seven services that the loaded check below waits for.
		xsi.addUser("alice@example.com", "secret", "CallForwardingAlways", "CallForwardingBusy", "CallForwardingNoAnswer", "DoNotDisturb",
				"RemoteOffice", "SimultaneousRingPersonal", "BroadWorksAnywhere");
		// The purchase has to be stored before the start for the service screen to be available.
		purchased("BroadWorksFeature");
		AppHarness app = AppHarness.start();
		ISettingsCtrlActions settings = (ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents();
		AccTemplate account = new AccTemplate(settings.getAccountTemplates(EAccountType.Sip, EAccTemplateType.Generic).get(0));
		account.set(EAccSetting.UserName, "alice");
		account.set(EAccSetting.Domain, "example.com");
		account.set(EAccSetting.Password, "secret");
		((IAccountsCtrlActions) app.controller().getAccountsCtrl().getEvents()).createAccount(account);
		settings.set(ESetting.BroadWorksXsiServer, xsi.getUrl());
		settings.set(ESetting.BroadWorksXsiUsername, "alice");
		settings.set(ESetting.BroadWorksXsiPassword, "secret");
		// Once the account registers, the app reads the services itself; a reload that overlaps that one
		// ends its count early, so the screen's own reload is waited for until every service is back.
		final IBWServiceMgtCtrlActions services = (IBWServiceMgtCtrlActions) app.controller().getBWServiceMgtCtrl().getEvents();
		// The services count as loaded only when none of the seven getters returns null.
		Callable<Boolean> loaded = () -> services.getCallForwardingAlways() != null && services.getCallForwardingBusy() != null
				&& services.getCallForwardingNoAnswer() != null && services.getDoNotDisturb() != null && services.getRemoteOffice() != null
				&& services.getSimultaneousRingPersonal() != null && services.getBroadWorksAnywhere() != null;
		waitFor(loaded);

		final ServiceMgtActivity screen = Robolectric.buildActivity(ServiceMgtActivity.class).setup().get();
		screen.findViewById(R.id.btn_refresh).performClick();
		// Waits for the refresh button to be enabled again, meaning the reload has finished, and
		// for all seven services to be back.
		waitFor(() -> screen.findViewById(R.id.btn_refresh).isEnabled() && loaded.call());
		// A loaded service's label is written in the contrast colour of the screen.
		int background = ((ColorDrawable) screen.getWindow().getDecorView().getBackground()).getColor();
		assertEquals(ColoringFactory.get().getContrastColor(background), ((TextView) screen.findViewById(R.id.tv_call_forward_always)).getCurrentTextColor());

		// A forward to no number is refused; one with a number is stored, then switched on.
		screen.findViewById(R.id.iv_call_forward_always).performClick();
		assertEquals(screen.getString(R.string.tBroadWorksPhoneNumberMissing), toastText());
		// Each row holds the service name on the server, the resource name of its screen row, the
		// resource name of its edit field, and the number to type in.
		String[][] edits = { { "CallForwardingAlways", "rl_call_forward_always", "phone_number_edit", "+15551234" },
				{ "CallForwardingBusy", "rl_call_forward_busy", "phone_number_edit", "2001" },
				{ "CallForwardingNoAnswer", "rl_call_forward_no_answer", "phone_number_edit", "2002" },
				{ "RemoteOffice", "rl_remote_office", "phone_number_edit", "2003" },
				{ "SimultaneousRingPersonal", "rl_simultaneous_ring", "numbers_multiLine", "2004" },
				{ "BroadWorksAnywhere", "ll_broadworks_anywhere", "numbers_multiLine", "2005" } };
		for (final String[] edit : edits) {
			screen.findViewById(Utils.getResourceId(edit[1])).performClick();
			// The latest dialog is the one the row click just opened.
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(Utils.getResourceId(edit[2]))).setText(edit[3]);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Waits until the service document on the server holds the number as element text,
			// e.g. ">2001<".
			waitFor(() -> xsi.getService("alice@example.com", edit[0]).contains(">" + edit[3] + "<"));
		}
		// Once a number is stored, the same toggle switches the forward on, and the server shows
		// active true.
		screen.findViewById(R.id.iv_call_forward_always).performClick();
		screen.findViewById(R.id.iv_do_not_disturb).performClick();
		waitFor(() -> xsi.getService("alice@example.com", "CallForwardingAlways").contains("<active>true</active>")
				&& xsi.getService("alice@example.com", "DoNotDisturb").contains("<active>true</active>"));
		xsi.stop();
	}

	@Test
	public void theAccountPickedOnTheServiceScreenIsTheBroadWorksAccount() throws Exception {
		XsiServer xsi = new XsiServer();
		xsi.addUser("alice@example.com", "secret");
		purchased("BroadWorksFeature");
		AppHarness app = AppHarness.start();
		ISettingsCtrlActions settings = (ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents();
		settings.set(ESetting.BroadWorksXsiServer, xsi.getUrl());
		// A disabled account comes first in the account list; the chooser offers the enabled one alone.
		for (String user : new String[] { "bob", "alice" }) {
			AccTemplate account = SipTestSupport.sipTemplate(app, user, "example.com");
			account.set(EAccSetting.AccountName, user);
			account.set(EAccSetting.AuthName, user);
			// Only alice is enabled automatically; bob's account stays disabled.
			account.setAutoEnable(user.equals("alice"));
			((IAccountsCtrlActions) app.controller().getAccountsCtrl().getEvents()).createAccount(account);
		}
		AppHarness.settle();
		ServiceMgtActivity screen = Robolectric.buildActivity(ServiceMgtActivity.class).setup().get();
		screen.findViewById(R.id.ll_account).performClick();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		// The chooser lists only enabled accounts, so it offers one entry.
		assertEquals(1, chooser.getListView().getCount());
		chooser.getListView().performItemClick(null, 0, 0);
		// Picking the entry fills the custom area with alice's details.
		assertTrue(AppHarness.texts(chooser.findViewById(android.R.id.custom)).contains("alice"));
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("alice", settings.getBroadWorksAccount().getUserName());
		xsi.stop();
	}

	/** Starts with BroadWorks bought, the given XSI server and alice's SIP account, which only calls out and so keeps its BroadWorks credentials (a registration would set them again). */
	static AppHarness startWithBroadWorksAccount(XsiServer xsi) {
		purchased("BroadWorksFeature");
		AppHarness app = AppHarness.start();
		((ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents()).set(ESetting.BroadWorksXsiServer, xsi.getUrl());
		AccTemplate account = SipTestSupport.sipTemplate(app, "alice", "example.com");
		account.set(EAccSetting.AuthName, "alice");
		account.set(EAccSetting.AllowIncomingCalls, false);
		((IAccountsCtrlActions) app.controller().getAccountsCtrl().getEvents()).createAccount(account);
		// Lets the account creation and the settings change finish before callers open the screen.
		AppHarness.settle();
		return app;
	}

	@Test
	public void credentialsTypedInTheAccountChooserAfterARefreshAreApplied() throws Exception {
		XsiServer xsi = new XsiServer();
		xsi.addUser("alice@example.com", "secret");
		AppHarness app = startWithBroadWorksAccount(xsi);
		ISettingsCtrlActions settings = (ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents();
		final ServiceMgtActivity screen = Robolectric.buildActivity(ServiceMgtActivity.class).setup().get();
		screen.findViewById(R.id.ll_account).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		screen.findViewById(R.id.btn_refresh).performClick();
		waitFor(() -> screen.findViewById(R.id.btn_refresh).isEnabled());
		// The chooser opened again shows the fields that Apply reads.
		screen.findViewById(R.id.ll_account).performClick();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		chooser.getListView().performItemClick(null, 0, 0);
		// The first child of the custom area holds the credential fields. Children 1 and 3 are the
		// two edit fields, the XSI user name and then the password, as the asserts below confirm.
		ViewGroup credential = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.custom)).getChildAt(0);
		((EditText) credential.getChildAt(1)).setText("alice.bw");
		((EditText) credential.getChildAt(3)).setText("typed");
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work queued by Apply run before the account is read.
		AppHarness.idle();
		assertEquals("alice.bw", settings.getBroadWorksAccount().getStr(EAccSetting.BwUserName));
		assertEquals("typed", settings.getBroadWorksAccount().getStr(EAccSetting.BwPassword));
		xsi.stop();
	}

	@Test
	public void aServiceServedAfterARefreshOpensItsDialog() throws Exception {
		XsiServer xsi = new XsiServer();
		xsi.addUser("alice@example.com", "secret");
		AppHarness app = startWithBroadWorksAccount(xsi);
		final ServiceMgtActivity screen = Robolectric.buildActivity(ServiceMgtActivity.class).setup().get();
		// Call forwarding is not served yet, so its row says that the server cannot be reached.
		screen.findViewById(R.id.rl_call_forward_always).performClick();
		AlertDialog broken = (AlertDialog) ShadowDialog.getLatestDialog();
		// Without the service the row opens a dialog that has no number field.
		assertNull(broken.findViewById(R.id.phone_number_edit));
		broken.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Once the server serves it and the screen is refreshed, the row opens the service's own dialog.
		xsi.addUser("alice@example.com", "secret", "CallForwardingAlways");
		screen.findViewById(R.id.btn_refresh).performClick();
		final IBWServiceMgtCtrlActions services = (IBWServiceMgtCtrlActions) app.controller().getBWServiceMgtCtrl().getEvents();
		// Waiting on both the button and the non-null service makes sure the refresh has finished
		// and has actually brought the service back.
		waitFor(() -> screen.findViewById(R.id.btn_refresh).isEnabled() && services.getCallForwardingAlways() != null);
		screen.findViewById(R.id.rl_call_forward_always).performClick();
		assertNotNull(((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.phone_number_edit));
		xsi.stop();
	}

	@Test
	public void applyingAServiceThatARefreshLostSaysItIsNotStored() throws Exception {
		XsiServer xsi = new XsiServer();
		xsi.addUser("alice@example.com", "secret", "CallForwardingAlways");
		AppHarness app = startWithBroadWorksAccount(xsi);
		final ServiceMgtActivity screen = Robolectric.buildActivity(ServiceMgtActivity.class).setup().get();
		final IBWServiceMgtCtrlActions services = (IBWServiceMgtCtrlActions) app.controller().getBWServiceMgtCtrl().getEvents();
		screen.findViewById(R.id.btn_refresh).performClick();
		waitFor(() -> screen.findViewById(R.id.btn_refresh).isEnabled() && services.getCallForwardingAlways() != null);
		screen.findViewById(R.id.rl_call_forward_always).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// A refresh while the server fails loses the service; its dialog opened again stores nothing and says so.
		xsi.setBroken(true);
		screen.findViewById(R.id.btn_refresh).performClick();
		waitFor(() -> screen.findViewById(R.id.btn_refresh).isEnabled());
		screen.findViewById(R.id.rl_call_forward_always).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		// Applying the dialog of a lost service stores nothing and shows the not-stored toast.
		assertEquals(screen.getString(R.string.tBroadWorksDataAreNotStored), toastText());
		xsi.stop();
	}

	@Test
	public void aClosedServiceScreenShowsNothingMore() throws Exception {
		purchased("BroadWorksFeature");
		AppHarness app = AppHarness.start();
		// The screen goes through its whole lifecycle to destroy before the setting changes.
		Robolectric.buildActivity(ServiceMgtActivity.class).setup().pause().stop().destroy();
		// With no account, an open screen would say that there is no BroadWorks account.
		ShadowToast.reset();
		((ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents()).set(ESetting.BroadWorksXsiServer, "xsi.example.com");
		AppHarness.settle();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/**
	 * Starts the app with the shipped call management pages moved from the operator portal to the loopback one (the
	 * pages are read at the start, so it starts again), and signs alice in through provisioning; her 911 address on
	 * the portal is 12 Main St, Springfield ON A1B2C3.
	 */
	private static AppHarness startWithPortal(E911Server portal, ProvisioningServer provisioning) throws Exception {
		provisioning.addUser("alice", "secret", "");
		// The parts are street number, street name, an empty third part, city, province and postal
		// code.
		portal.addUser("alice", "secret", "12", "Main St", "", "Springfield", "ON", "A1B2C3");
		ISettingsCtrlActions settings = (ISettingsCtrlActions) AppHarness.start().controller().getSettingsCtrl().getEvents();
		Map<String, CustomGuiView> views = settings.getMap(ESetting.CustomGuiViews, String.class, CustomGuiView.class);
		// Every item URL in every segment of the Call Management view has its operator host
		// replaced by the local portal's URL.
		for (CustomGuiView.CustomGuiViewSegment segment : views.get("Call Management").segments)
			for (CustomGuiView.CustomGuiViewItem item : segment.items)
				item.url = item.url.replace("https://portal.operator.example", portal.getUrl());
		settings.set(ESetting.CustomGuiViews, views);
		AppHarness app = AppHarness.start();
		settings = (ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents();
		settings.set(ESetting.RogersPortalApiBaseURL, portal.getApiBaseUrl());
		// The portal API base URL and the 911 path are set on the second start, since the pages
		// alone do not carry them.
		settings.set(ESetting.RogersPortalApi911, E911Server.API_911);
		app.ui().getProvisioningUICBase().getUICtrlEvents().logIn("alice", "secret", provisioning.getUrl(), true);
		// Callers get the app only after the provisioning login has reached LoggedIn.
		waitFor(() -> app.ui().getProvisioningUICBase().getUICtrlEvents().getLoginState() == EProvisioningLoginState.LoggedIn);
		return app;
	}

	/** Opens the More tab and clicks its row that shows the given text. */
	private static void clickMoreRow(AppHarness app, String text) {
		app.main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.MainMoreScreen);
		AppHarness.idle();
		ListView list = (ListView) app.main.findViewById(R.id.lvMainMore);
		int row = 0;
		// Each row is built with getView and its texts are collected. The loop stops only at a
		// matching row, so the text must be somewhere in the list.
		while (!AppHarness.texts(list.getAdapter().getView(row, null, list)).contains(text))
			row++;
		list.performItemClick(null, row, row);
		AppHarness.idle();
	}

	/** The portal page that the shown web view screen loaded, once it has come. */
	private static WebView loadedPage(AppHarness app) throws Exception {
		// The web view is taken from the layout of whatever screen the details container is
		// showing.
		final WebView view = (WebView) app.main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout().findViewById(R.id.custom_webview);
		// Pages arrive through loadDataWithBaseURL, so waiting for a recorded call means the page
		// content has come.
		waitFor(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
		return view;
	}

	@Test
	public void callManagementRowsOpenTheirPortalPages() throws Exception {
		ProvisioningServer provisioning = new ProvisioningServer();
		E911Server portal = new E911Server();
		AppHarness app = startWithPortal(portal, provisioning);
		int[] rows = { R.string.call_management_DoNotDisturb, R.string.call_management_CallForwarding, R.string.call_management_RingMyNumbers,
				R.string.call_management_BlockNumbers };
		// Matches rows by index: the row text at index i opens the portal page named at the same
		// index.
		String[] pages = { "donotdisturb", "callforwarding", "ringmynumbers", "blocknumbers" };
		for (int i = 0; i < rows.length; i++) {
			clickMoreRow(app, app.main.getString(rows[i]));
			assertEquals(EScreen.CustomWebViewScreen, app.main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen());
			assertEquals(app.main.getString(rows[i]), ((TextView) app.main.getScreenManager().getScreen(EScreenContainer.DetailsScreen)
					.getScreenLayout().findViewById(R.id.custom_webview_title)).getText().toString());
			ShadowWebView.LoadDataWithBaseURL page = shadowOf(loadedPage(app)).getLastLoadDataWithBaseURL();
			// For example, the first row must open the page at the portal URL followed by
			// "/portal/donotdisturb".
			assertEquals(portal.getUrl() + "/portal/" + pages[i], page.baseUrl);
			assertTrue(page.data.contains("<title>" + pages[i] + "</title>"));
		}
		portal.stop();
		provisioning.stop();
	}

	@Test
	public void activeRuleIsQueriedAgainAtEachExpiry() throws Exception {
		ProvisioningServer provisioning = new ProvisioningServer();
		E911Server portal = new E911Server();
		AppHarness app = startWithPortal(portal, provisioning);
		((ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents()).set(ESetting.RogersPortalApiActiveRule, E911Server.API_ACTIVE_RULE);
		// The portal answers DoNotDisturb as the active rule, with an expiry of 30.
		portal.setActiveRule("DoNotDisturb", 30);
		// The loaded rule page's title carries the rule's hash, so the app asks for the active rule.
		clickMoreRow(app, app.main.getString(R.string.call_management_DoNotDisturb));
		WebView view = loadedPage(app);
		String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
		// indexOf("<title>") + 7 skips the seven characters of "<title>", so the title text alone
		// is passed to onPageFinished.
		view.fireOnPageFinished(portal.getUrl() + "/portal/donotdisturb", page.substring(page.indexOf("<title>") + 7, page.indexOf("</title>")));
		final ICallManagementUICtrlActions rules = app.ui().getCallManagementUICBase().getUICtrlEvents();
		waitFor(() -> rules.getItem("call_management_DoNotDisturb").isActive());
		// At its expiry the same rule comes back; at the next one, the rule the portal has switched to. The app
		// asks at most once in 30 s of wall clock.
		waitLong(() -> portal.getActiveRuleRequests() == 2);
		portal.setActiveRule("CallForwarding", 30);
		waitLong(() -> rules.getItem("call_management_CallForwarding").isActive());
		portal.stop();
		provisioning.stop();
	}

	/** Waits as waitFor does, for up to 45 s of wall clock. */
	private static void waitLong(Callable<Boolean> condition) throws Exception {
		// Up to 450 rounds of 1000 ms scheduler time and 100 ms real sleep: at least 45 s of wall
		// clock and 450 s of scheduled time.
		for (int i = 0; i < 450 && !condition.call(); i++) {
			AppHarness.idleFor(1000);
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	@Test
	public void e911AddressIsShownAndUpdatedOnThePortalPage() throws Exception {
		ProvisioningServer provisioning = new ProvisioningServer();
		E911Server portal = new E911Server();
		AppHarness app = startWithPortal(portal, provisioning);
		final IE911AddressManagementUICtrlActions e911 = app.ui().getE911AddressManagementUICBase().getUICtrlEvents();
		// The screen goes off and on again; back in the app, the address is fetched from the portal.
		PowerManager power = (PowerManager) app.main.getSystemService(Context.POWER_SERVICE);
		shadowOf(power).setIsInteractive(false);
		app.mainController.pause();
		shadowOf(power).setIsInteractive(true);
		// The screen goes off during the pause and comes on before the resume, which is what makes
		// the app fetch the address on its return.
		app.mainController.resume();
		// The formatted address joins the street part with a comma and the city with the postal
		// code; the province and the empty part do not appear.
		waitFor(() -> e911.getFormattedE911Address().equals("12 Main St, Springfield A1B2C3"));

		// The dial pad's edit button asks first; yes opens the portal page in the custom web view, with the
		// provisioning credentials once it asks for them.
		((ViewGroup) app.main.findViewById(R.id.navigation_tabs)).getChildAt(0).performClick();
		AppHarness.idle();
		app.main.findViewById(R.id.phone_dialer_e911_edit).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		String page = portal.getUrl() + E911Server.PAGE;
		WebView view = loadedPage(app);
		assertEquals(page, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("value=\"Springfield\""));

		// The user saves a new address in the page's form; the page then shown carries the new hash in its title.
		HttpURLConnection form = (HttpURLConnection) new URL(page).openConnection();
		form.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes()));
		form.setDoOutput(true);
		form.getOutputStream().write("streetNumber=7&streetName=King+St&city=Toronto&postalCode=M5H1A1".getBytes());
		String saved = new String(form.getInputStream().readAllBytes());
		// The title of the saved page is passed to onPageFinished the same way the app receives a
		// loaded page.
		view.fireOnPageFinished(page, saved.substring(saved.indexOf("<title>") + 7, saved.indexOf("</title>")));
		waitFor(() -> e911.getFormattedE911Address().equals("7 King St, Toronto M5H1A1"));

		// The More tab's row shows the page again, with the new address.
		clickMoreRow(app, app.main.getString(R.string.call_management_911));
		final WebView again = loadedPage(app);
		// The page shown again reflects the saved address, which the portal now holds.
		waitFor(() -> shadowOf(again).getLastLoadDataWithBaseURL().data.contains("value=\"Toronto\""));
		portal.stop();
		provisioning.stop();
	}

	@Test
	public void castButtonOffersTheCastSelectorAndNoDeviceIsFound() throws Exception {
		AppHarness app = AppHarness.start();
		((ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents()).set(ESetting.ChromecastEnabled, true);
		app.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHarness.idle();
		MediaRouteButton button = (MediaRouteButton) app.main.findViewById(R.id.media_route_button);
		assertEquals(View.VISIBLE, button.getVisibility());
		// The button is expected to use the very selector object held by the cast controller, not
		// just an equal one.
		assertSame(app.ui().getCastUICBase().getUICtrlEvents().getMediaRouteSelector(), button.getRouteSelector());
		assertNotNull(app.ui().getCastUICBase().getUICtrlEvents().getVideoFrameBuffer());
	}

	@Test
	public void facebookIsSignedOutAndSharingFallsBackToMail() throws Exception {
		AppHarness app = AppHarness.start();
		IFacebookUiCtrlEvents facebook = app.ui().getFacebookUICBase().getUICtrlEvents();
		facebook.requestLastStatus("bob");
		// Asking for bob's status while signed out leaves no status to read.
		assertNull(facebook.getLastFriendStatus("bob"));
		// Sharing on Facebook asks to sign in, which does not succeed here.
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
		share.findViewById(R.id.ShareActivity_Facebook).performClick();
		AppHarness.idle();
		// The sign-in does not succeed here, so the controller stays signed out after the attempt.
		assertFalse(facebook.isLoggedIn());
		share.findViewById(R.id.ShareActivity_Email).performClick();
		Intent chooser = shadowOf(share).getNextStartedActivity();
		// Mail is offered through a chooser, whose EXTRA_INTENT holds the actual send intent.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(share.getString(R.string.tSocialMediaShareEmailText), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void facebookShareCompletesOnceSignedIn() throws Exception {
		AppHarness.start();
		// The sign-in is made to succeed for this test only; the finally resets it so later tests
		// start signed out again.
		Session.setSignInForTest(true);
		try {
			// Sharing on Facebook signs in first, then posts.
			ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
			share.findViewById(R.id.ShareActivity_Facebook).performClick();
			AppHarness.idle();
			assertEquals(share.getString(R.string.tSocialMediaShareFacebookFeedbackSuccess), toastText());
		} finally {
			Session.setSignInForTest(false);
		}
	}

	@Test
	public void helpOpensTheSupportPageInTheDevicesLanguage() throws Exception {
		AppHarness app = AppHarness.start();
		clickMoreRow(app, app.main.getString(R.string.tHelp));
		Intent help = shadowOf(app.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		// The "en" part of the path comes from the device's default language.
		assertEquals("https://support.vendor.example/help/en/", help.getDataString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aTakenContactPhotoIsCroppedByTheCropApp() throws Exception {
		// Mounted external storage lets the app provide the capture URI that the camera writes to.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppHarness app = AppHarness.start();
		// A one-element array lets the anonymous observer hand the selected image back to the
		// test.
		final Bitmap[] selected = { null };
		app.ui().getImageUICBase().getObservable().attachObserver(new IImageUICtrlObserver() {
			public void onContactImageSelected(Bitmap image) {
				selected[0] = image;
			}
		});
		ComponentName cropApp = new ComponentName("com.example.crop", "com.example.crop.CropActivity");
		shadowOf(app.main.getPackageManager()).addActivityIfNotPresent(cropApp);
		IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
		filter.addDataType("image/*");
		shadowOf(app.main.getPackageManager()).addIntentFilterForActivity(cropApp, filter);

		// The camera writes its picture where the app asked, then the crop app its square.
		writeJpeg(app.ui().getImageUICBase().getUICtrlEvents().getImageCaptureUri(), 400, 300);
		// The camera result comes without data, because the picture is already at the capture URI.
		shadowOf(app.main).callOnActivityResult(211, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = shadowOf(app.main).getNextStartedActivityForResult();
		assertEquals(cropApp, crop.intent.getComponent());
		// The crop intent names its output URI, so the 96 × 96 square is written where the app
		// will read it.
		writeJpeg((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 96, 96);
		shadowOf(app.main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		// Gives the decoding of the cropped picture and the observer call time to run.
		AppHarness.idleFor(1000);
		assertEquals(96, selected[0].getWidth());
		assertEquals(96, selected[0].getHeight());
	}

	private static void writeJpeg(Uri uri, int width, int height) throws Exception {
		// Opens the URI's path as a file, so the URI must point at a file.
		FileOutputStream out = new FileOutputStream(uri.getPath());
		// Writes a blank bitmap of the given size as JPEG at quality 90; only its size matters to
		// the tests.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}
}
