package com.lanvino.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as Android does (AppHarness): the launcher activity from the MAIN intent, the
 * service that it starts, then the activity that it opens. Prints the texts of the first screen and
 * of the main screen with its tabs, and writes pictures of them to target/start/first.png and main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void programStartsAndShowsTheMainScreenWithItsTabs() throws Exception {
		// Runs the launcher activity from the MAIN intent, the service it starts and the main
		// screen it opens.
		AppHarness app = AppHarness.start();
		assertNotNull(app.controller());
		assertNotNull(app.ui().getStatusBarUICBase());
		assertNotNull(app.ui().getTabUICBase());
		// The launcher activity finishes once it has opened the main screen.
		assertTrue(app.splash.isFinishing());
		// The status bar shows the service's ongoing notification with the registration state.
		Notification ongoing = shadowOf(app.service).getLastForegroundNotification();
		System.out.println("Status bar: " + ongoing.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ " - " + ongoing.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals("Logged out", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// It has no account yet: the main screen opens on the accounts screen.
		View decor = app.main.getWindow().getDecorView();
		System.out.println("First screen texts: " + AppHarness.texts(decor));
		// Drawn before going back, so the picture shows the accounts screen.
		draw(decor, new File("target/start/first.png"));

		// Back from it, as the user does, to the More tab with the tabs below.
		app.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHarness.idle();
		List<String> texts = AppHarness.texts(decor);
		System.out.println("Main screen texts: " + texts);
		// IM is a feature to buy (the billing stand-in sells nothing): no Messages tab.
		for (String tab : new String[] { "Phone", "Contacts", "Call log", "More" })
			assertTrue(tab + " tab missing from " + texts, texts.contains(tab));
		draw(decor, new File("target/start/main.png"));
	}

	private static void draw(View decor, File png) throws Exception {
		// The result is ignored; a folder that already exists is fine. The path is relative to the
		// working folder.
		png.getParentFile().mkdirs();
		// createBitmap throws on a zero width or height, so the decor view must already be laid
		// out. Native graphics mode is what makes draw and compress give real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality of 100 does not change the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
