package com.lanvino.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.controller.contact.local.stub.ContactsProviderStandIn;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SplashScreenActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the program as Android does: the launcher activity from the MAIN intent, the service
 * that it starts, then the activity that it opens. Prints the texts of the first screen and of the
 * main screen with its tabs, and writes pictures of them to target/start/first.png and main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void programStartsAndShowsTheMainScreenWithItsTabs() throws Exception {
		ContactsProviderStandIn.install();
		// As at install with the manifest's target SDK (19): every requested permission is granted.
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();

		// The host's part: create the service that the launcher started.
		Intent serviceIntent = shadowOf(splash).getNextStartedService();
		assertEquals(BriaVoipService.class.getName(), serviceIntent.getComponent().getClassName());
		Robolectric.buildService(BriaVoipService.class, serviceIntent).create().startCommand(0, 1);
		BriaVoipService service = BriaVoipService.Instance();
		assertNotNull(service.GetController());
		assertNotNull(service.GetUIController().getStatusBarUICBase());
		assertNotNull(service.GetUIController().getTabUICBase());
		// The status bar shows the service's ongoing notification with the registration state.
		Notification ongoing = shadowOf(service).getLastForegroundNotification();
		System.out.println("Status bar: " + ongoing.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ " - " + ongoing.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals("Logged out", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The launcher looks for the service's controllers every 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent mainIntent = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// A first start asks for the licence agreement; the user accepts it.
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("Dialog: " + shadowOf(eula).getTitle());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// It has no account yet: the main screen opens on the accounts screen.
		View decor = main.getWindow().getDecorView();
		System.out.println("First screen texts: " + texts(decor));
		draw(decor, new File("target/start/first.png"));

		// Back from it, as the user does, to the More tab with the tabs below.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = texts(decor);
		System.out.println("Main screen texts: " + texts);
		for (String tab : new String[] { "Phone", "Contacts", "Call log", "Messages", "More" })
			assertTrue(tab + " tab missing from " + texts, texts.contains(tab));
		draw(decor, new File("target/start/main.png"));
	}

	private static void draw(View decor, File png) throws Exception {
		png.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	private static List<String> texts(View view) {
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
}
