/*
 * Drives the main screen's user jobs through an app started by SipTestSupport.start, mostly from
 * the tab bar reached by backing out of the accounts screen. Each test acts as a user or the
 * system would, through key events, clicks, settings, widget clicks and menu items. It then reads
 * back the details screen, started intents, the latest dialog, the widget's views or the account
 * notification. AppHarness.idle runs the main looper after each step, so work posted to it is done
 * before the assertions.
 */
package com.lanvino.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.facebook.android.R;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.calls.SipTestSupport;
import com.lanvino.voip.ui.AdvancedSettingsAct;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.PreferencesAct;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.share.ShareActivity;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.widget.SmartphoneAppWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of the main screen, each through the started app: tabs, the More tab, the status bar, the widget, exit. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

	/** Starts the app and goes back from the first start's accounts screen to the tabs. */
	private static AppHarness startOnTabs() {
		AppHarness app = SipTestSupport.start();
		back(app.main);
		return app;
	}

	private static void back(MainActivity main) {
		// Only ACTION_DOWN is sent. The idle after it runs whatever the back key put on the main
		// looper before the caller looks at the screen.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHarness.idle();
	}

	/** The IM feature counts as bought (the billing stand-in sells nothing): a test's own setting. */
	private static void imBought(AppHarness app) {
		app.ui().getSettingsUICBase().getUICtrlEvents().set(ESetting.FeatureAutoBuyImps, true);
	}

	private static EScreen shown(AppHarness app) {
		// Tab and More entries open their screens in the details container, so this is the screen
		// they opened.
		return app.main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen();
	}

	/** The text of the status bar's account notification. */
	static String accountText() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads EXTRA_TEXT of the notification posted under R.id.notificaitonId. It is
		// package-visible because ShellRulesTest reads it too.
		return shadowOf(nm).getNotification(R.id.notificaitonId).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void eachTabShowsItsScreen() {
		AppHarness app = startOnTabs();
		// There are four tabs without IM. After IM is bought, a new MainActivity is built, because
		// the tab set is checked on a new activity.
		assertEquals(4, ((ViewGroup) app.main.findViewById(R.id.navigation_tabs)).getChildCount());
		// With IM bought, the main screen opened again has the IM tab too.
		imBought(app);
		app.mainController.pause().stop().destroy();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		back(main);
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.navigation_tabs);
		// The expected tab order, left to right. Clicking each tab must select it and put its
		// group in the details container.
		EScreenGroup[] expected = { EScreenGroup.Phone, EScreenGroup.Contact, EScreenGroup.CallLog, EScreenGroup.Im, EScreenGroup.Settings };
		assertEquals(expected.length, tabs.getChildCount());
		for (int i = 0; i < expected.length; i++) {
			tabs.getChildAt(i).performClick();
			AppHarness.idle();
			assertEquals(expected[i], main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenGroup());
			assertTrue(tabs.getChildAt(i).isSelected());
		}
	}

	@Test
	public void moreTabEntriesOpenTheirScreens() {
		AppHarness app = startOnTabs();
		String[] entries = { "Accounts", "Preferences", "Advanced settings", "About", "Share" };
		for (String entry : entries) {
			// The More screen is shown again before each entry, since opening the previous entry
			// may have left it.
			app.main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.MainMoreScreen);
			AppHarness.idle();
			ListView list = (ListView) app.main.findViewById(R.id.lvMainMore);
			int position = 0;
			// Entries are found by the texts of their adapter views, not by a fixed position.
			while (!AppHarness.texts(list.getAdapter().getView(position, null, list)).toString().contains(entry))
				position++;
			list.performItemClick(null, position, position);
			AppHarness.idle();
			// Both the next started activity and the latest dialog are read for every entry, and
			// each case checks only the one its entry produces.
			Intent started = shadowOf(app.main).getNextStartedActivity();
			Dialog dialog = ShadowDialog.getLatestDialog();
			switch (entry) {
			case "Accounts":
				assertEquals(EScreen.AccountsMoreScreen2, shown(app));
				break;
			case "Preferences":
				assertEquals(PreferencesAct.class.getName(), started.getComponent().getClassName());
				break;
			case "Advanced settings":
				assertEquals(AdvancedSettingsAct.class.getName(), started.getComponent().getClassName());
				break;
			case "About":
				assertTrue(dialog.isShowing());
				dialog.dismiss();
				break;
			default:
				assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
			}
		}
	}

	@Test
	public void statusBarNotificationFollowsTheRegistration() {
		AppHarness app = SipTestSupport.start();
		assertEquals("Logged out", accountText());
		// Adding a SIP account is expected to log it in. Disabling it and settling turns the text
		// back to "Logged out".
		Account account = SipTestSupport.addSipAccount(app, "alice", "example.com");
		assertEquals("Logged in", accountText());
		SipTestSupport.accounts(app).disableAccount(account);
		SipTestSupport.settle();
		assertEquals("Logged out", accountText());
	}

	@Test
	public void widgetShowsTheImStateAndOpensTheAppOnItsTab() {
		AppHarness app = startOnTabs();
		int id = shadowOf(AppWidgetManager.getInstance(app.main)).createWidget(SmartphoneAppWidgetProvider.class, R.layout.widget);
		View widget = shadowOf(AppWidgetManager.getInstance(app.main)).getViewFor(id);
		// IM is not bought: no IM tab. Once bought, it follows the IM and SMS settings.
		assertEquals(View.GONE, widget.findViewById(R.id.widget_tab_im).getVisibility());
		imBought(app);
		// With IM bought, the widget's IM tab stays with SMS off but goes once IM presence is off
		// too.
		ISettingsUiCtrlActions settings = app.ui().getSettingsUICBase().getUICtrlEvents();
		settings.set(ESetting.Sms, false);
		AppHarness.idle();
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_tab_im).getVisibility());
		settings.set(ESetting.ImPresence, false);
		AppHarness.idle();
		assertEquals(View.GONE, widget.findViewById(R.id.widget_tab_im).getVisibility());

		widget.findViewById(R.id.widget_tab_call_log).performClick();
		// The widget click starts an activity with the call log action. Handing it to the running
		// main activity as a new intent opens the call log screen.
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("ACTION_WIDGET_SMP_CALL_LOG", open.getAction());
		app.mainController.newIntent(open);
		AppHarness.idle();
		assertEquals(EScreen.CommLogMainScreen, shown(app));
	}

	@Test
	public void exitFromTheMenuEndsTheMainScreenAndTheService() {
		AppHarness app = startOnTabs();
		shadowOf(app.main).clickMenuItem(R.id.miExit);
		assertTrue(app.main.isFinishing());
		// The click only makes the activity finish, so its lifecycle is run to destroy before the
		// service is checked.
		app.mainController.pause().stop().destroy();
		assertTrue(shadowOf(app.service).isStoppedBySelf());
	}
}
