package com.lanvino.voip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.analytics.generic.AnalyticsTemplateManager;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.commlog.db.CallLogDBHelper;
import com.lanvino.common.controller.contact.local.stub.ContactsProviderStandIn;
import com.lanvino.common.controller.im.ImSessionHistory;
import com.lanvino.common.controller.im.protocols.SIPImManager;
import com.lanvino.common.controller.im.protocols.XMPPImManager;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.presence.XmppManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.suainterface.ConnectionManager;
import com.lanvino.common.suainterface.MwiManager;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.suainterface.VideoManager;
import com.lanvino.common.suainterface.stub.SipEngine;
import com.lanvino.common.suainterface.stub.ShadowXmppJni_swigJNI;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * Starts the program in its host as Android does: the launcher activity from the MAIN intent, the
 * service that it starts, then the main activity that it opens. Job tests start from here.
 */
public final class AppHarness {

	/**
	 * The splash activity the harness started from; tests read it to see what it launched.
	 */
	public final Activity splash;
	public final BriaVoipService service;
	public final ActivityController<MainActivity> mainController;
	public final MainActivity main;

	/**
	 * The main activity is taken from its controller once, so tests can drive its lifecycle
	 * through mainController and use main directly.
	 */
	private AppHarness(Activity splash, BriaVoipService service, ActivityController<MainActivity> mainController) {
		this.splash = splash;
		this.service = service;
		this.mainController = mainController;
		this.main = mainController.get();
	}

	/**
	 * Installs, starts and brings up the main screen, on Wi-Fi, as a new process does: the SIP stack
	 * singletons of an earlier test in this JVM are dropped first (on a phone the process ends with
	 * the service), and the settings store, held in a static, is bound to this test's application:
	 * empty for a new test, kept when a test starts the program again.
	 */
	public static AppHarness start() {
		// The last program's own threads still at work (a BroadWorks reload paces its requests over
		// seconds) end first: on a phone they end with its process.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			if (thread.getKey().getName().startsWith("Thread-")
					&& Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("com.lanvino.")))
				try {
					// Only default-named threads running code from the program's own packages are
					// waited for. Each gets at most ten seconds, and one still alive after that is
					// left running.
					thread.getKey().join(10000);
				} catch (InterruptedException e) {
					// An interrupted wait fails the test instead of going on with the last program
					// still at work.
					throw new AssertionError(e);
				}
		RegistrationManager last = RegistrationManager.getInstance();
		if (last != null) {
			// The last test's stack stops taking messages and callbacks, as at shutdown.
			ReflectionHelpers.setField(last, "mShuttingDown", true);
			// The stack thread is destroyed only if the last stack had started one.
			if (ReflectionHelpers.getField(last, "handlerThread") != null)
				ReflectionHelpers.callInstanceMethod(last, "destroyStackThread");
			// The watchdog timer is cancelled so that its task cannot fire into the next test's
			// stack.
			Timer watchdog = ReflectionHelpers.getField(last, "mWatchdogTimer");
			if (watchdog != null)
				watchdog.cancel();
		}
		// With these cleared, the next start does not reuse the last test's instances.
		for (Class<?> c : new Class<?>[] { SipStackManager.class, RegistrationManager.class, ConnectionManager.class })
			ReflectionHelpers.setStaticField(c, "mInstance", null);
		for (Class<?> c : new Class<?>[] { SIPImManager.class, XMPPImManager.class, ImSessionHistory.class })
			ReflectionHelpers.setStaticField(c, "mSingletonInstance", null);
		ReflectionHelpers.setStaticField(XmppManager.class, "mInstance", null);
		// The XMPP client's connections end with the process too (its @Resetter is not run for stubs/ shadows).
		ShadowXmppJni_swigJNI.reset();
		// The cached database helpers are dropped so that this test opens its own databases.
		ReflectionHelpers.<Map<?, ?>>getStaticField(ImDatabaseHelper.class, "sInstances").clear();
		// Logging to the log file, in this test's folder, as a first start sets it (the file is opened
		// through the bound context, so that is bound to this test's application first).
		Utils.init(RuntimeEnvironment.getApplication(), false);
		Log.setDestination(1);
		Log.addDestination(2);
		ReflectionHelpers.setStaticField(Log.class, "logDirectory", RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath());
		ReflectionHelpers.setStaticField(AnalyticsDatabaseHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(CallLogDBHelper.class, "sInstance", null);
		ReflectionHelpers.setStaticField(AnalyticsTemplateManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(BillingUtils.class, "mBillingType", null);
		// The service goes to the foreground once a process, as its first start command finds it.
		ReflectionHelpers.setStaticField(BriaVoipService.class, "mbStartForeGround", false);
		// These managers are destroyed here, before the new service creates its own.
		CallManager.destroy();
		MwiManager.destroy();
		VideoManager.destroy();
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// This connected Wi-Fi info is kept so the same object can be broadcast once the main
		// activity is up.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// Alarms go off as time passes, as the system's alarm service does.
		ShadowAlarmManager.setAutoSchedule(true);
		ContactsProviderStandIn.install();
		// As at install with the manifest's target SDK: every requested permission is granted.
		Application app = RuntimeEnvironment.getApplication();
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			// Every permission the manifest requests is granted before any activity asks for one.
			shadowOf(app).grantPermissions(info.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			// The test's own package must be installed; if it is not, the test fails here.
			throw new AssertionError(e);
		}

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
		ReflectionHelpers.callInstanceMethod(SettingsPersister.OldGlobalSetitngsPersister, "initialize");

		// The host's part: create the service that the launcher started.
		Intent serviceIntent = shadowOf(splash).getNextStartedService();
		// The launcher must have started this service, or the harness stops with a failed
		// assertion.
		assertEquals(BriaVoipService.class.getName(), serviceIntent.getComponent().getClassName());
		// Flags 0 and start id 1 stand for the service's first start command in this process.
		Robolectric.buildService(BriaVoipService.class, serviceIntent).create().startCommand(0, 1);
		// The instance is read only after create(), which is when the service exists.
		BriaVoipService service = BriaVoipService.Instance();
		// Activities opened later bind to the running service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BriaVoipService.class), service.onBind(new Intent()));

		// The launcher looks for the service's controllers, then opens the main activity.
		idleFor(1000);
		Intent mainIntent = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
		// setup() takes the main activity through create, start and resume, as the host would.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
		idle();
		// A first start asks for the licence agreement; the user accepts it.
		Dialog eula = ShadowDialog.getLatestDialog();
		// The prompt is accepted only if it is a showing AlertDialog. A restart with kept settings
		// shows none, and this step is then skipped.
		if (eula instanceof AlertDialog && eula.isShowing()) {
			((AlertDialog) eula).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
		// The system reports the network to the receivers that the app registered.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		// settle() is used here rather than idle(), so that the stack thread and the engine also
		// see the network change.
		settle();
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
		// An invisible or gone view hides its whole subtree, so its children are not visited.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Text views with empty text add nothing to the list.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}

	/** Lets the stack thread, the engine's callbacks and the main looper run until all is delivered. */
	public static void settle() {
		// There are three rounds because work delivered in one round may post to another looper,
		// and the next round runs it. Work chained more than three hops deep is left undelivered.
		for (int i = 0; i < 3; i++) {
			for (Looper looper : ShadowLooper.getAllLoopers())
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
					shadowOf(looper).idle();
			SipEngine.drain();
			idle();
		}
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
