package com.lanvino.voip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.local.stub.ContactsProviderStandIn;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * Starts the program in its host as Android does: the launcher activity from the MAIN intent, the
 * service that it starts, then the main activity that it opens. Job tests start from here.
 */
public final class AppHarness {

	public final Activity splash;
	public final BriaVoipService service;
	public final ActivityController<MainActivity> mainController;
	public final MainActivity main;

	private AppHarness(Activity splash, BriaVoipService service, ActivityController<MainActivity> mainController) {
		this.splash = splash;
		this.service = service;
		this.mainController = mainController;
		this.main = mainController.get();
	}

	/**
	 * Installs, starts and brings up the main screen. The settings store, held in a static, is bound
	 * to this test's application: empty for a new test, kept when a test starts the program again.
	 */
	public static AppHarness start() {
		ContactsProviderStandIn.install();
		// As at install with the manifest's target SDK: every requested permission is granted.
		Application app = RuntimeEnvironment.getApplication();
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			shadowOf(app).grantPermissions(info.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
		ReflectionHelpers.callInstanceMethod(SettingsPersister.OldGlobalSetitngsPersister, "initialize");

		// The host's part: create the service that the launcher started.
		Intent serviceIntent = shadowOf(splash).getNextStartedService();
		assertEquals(BriaVoipService.class.getName(), serviceIntent.getComponent().getClassName());
		Robolectric.buildService(BriaVoipService.class, serviceIntent).create().startCommand(0, 1);
		BriaVoipService service = BriaVoipService.Instance();
		// Activities opened later bind to the running service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BriaVoipService.class), service.onBind(new Intent()));

		// The launcher looks for the service's controllers, then opens the main activity.
		idleFor(1000);
		Intent mainIntent = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
		idle();
		// A first start asks for the licence agreement; the user accepts it.
		Dialog eula = ShadowDialog.getLatestDialog();
		if (eula instanceof AlertDialog && eula.isShowing()) {
			((AlertDialog) eula).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
		return new AppHarness(splash, service, main);
	}

	public IController controller() {
		return service.GetController();
	}

	public IUIController ui() {
		return service.GetUIController();
	}

	/** The texts that the visible views under the given one show, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}

	/** Runs what the main looper has due now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the given time pass on the main looper. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
