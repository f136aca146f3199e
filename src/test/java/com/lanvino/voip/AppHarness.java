package com.lanvino.voip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.local.stub.ContactsProviderStandIn;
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

	/** Installs, starts and brings up the main screen. */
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

		// The host's part: create the service that the launcher started.
		Intent serviceIntent = shadowOf(splash).getNextStartedService();
		assertEquals(BriaVoipService.class.getName(), serviceIntent.getComponent().getClassName());
		Robolectric.buildService(BriaVoipService.class, serviceIntent).create().startCommand(0, 1);
		BriaVoipService service = BriaVoipService.Instance();

		// The launcher looks for the service's controllers, then opens the main activity.
		idleFor(1000);
		Intent mainIntent = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
		idle();
		return new AppHarness(splash, service, main);
	}

	public IController controller() {
		return service.GetController();
	}

	public IUIController ui() {
		return service.GetUIController();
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
