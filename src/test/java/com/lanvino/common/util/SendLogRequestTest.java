/*
 * Runs SendLog twice against a local ReceivingServer and compares the HTTP requests it records.
 * send collects the first success or failure callback through a dynamic proxy observer and pumps
 * the main looper until that callback arrives. Before that, the test points logging at a file in
 * the app's files folder, writes one line and closes the file, so there is a log to archive.
 */
package com.lanvino.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.lanvino.stubs.server.ReceivingServer;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The requests SendLog makes: the log server's folders are made when missing, then the archive is put in. */
@RunWith(RobolectricTestRunner.class)
public class SendLogRequestTest {

	private static String send() throws Exception {
		final List<String> result = new ArrayList<String>();
		// The proxy answers every observer method with null. It records only the success and
		// failure callbacks, with their first argument when there is one.
		ISendLogObserver observer = (ISendLogObserver) Proxy.newProxyInstance(SendLogRequestTest.class.getClassLoader(),
				new Class<?>[] { ISendLogObserver.class }, (p, m, a) -> {
					if (m.getName().startsWith("OnSendLogSuccess") || m.getName().startsWith("OnSendLogFailed"))
						result.add(m.getName() + (a == null ? "" : " " + a[0]));
					return null;
				});
		SendLog sendLog = new SendLog("alice", "example.com", "UA", false);
		sendLog.setObserver(observer);
		assertTrue(sendLog.sendLog());
		// Polls up to 200 times. Each round idles the shadow main looper by 100 ms and sleeps 20
		// ms of real time, so background work can post its callback. If no callback came,
		// result.get(0) throws.
		for (int i = 0; i < 200 && result.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		return result.get(0);
	}

	@Test
	public void foldersAreMadeOnceAndTheArchiveIsPutUnderItsToken() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Utils.init(app, false);
		// Logging to the log file, in this test's folder, as a first start sets it.
		Log.setDestination(1);
		Log.addDestination(2);
		ReflectionHelpers.setStaticField(Log.class, "logDirectory", app.getFilesDir().getAbsolutePath());
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ReceivingServer server = new ReceivingServer();
		// The server's URL reaches SendLog through this system property.
		System.setProperty("sendlog.server.url", server.getUrl());
		Log.d("SendLogRequestTest", "a line for the archive");
		Log.closeFile();

		String first = send();
		String second = send();
		assertTrue(first, first.startsWith("OnSendLogSuccess "));
		// The folder is the app name with spaces turned into underscores, followed by the domain.
		String folder = "/" + Utils.getApplicationName().replace(' ', '_') + "/example.com";
		// substring(17) drops OnSendLogSuccess and its space (16 + 1 characters), leaving the
		// token. The file name is the user, the literal null, the token and .zip.
		String file1 = folder + "/alice_null_" + first.substring(17) + ".zip", file2 = folder + "/alice_null_" + second.substring(17) + ".zip";
		// The first send probes with HEAD, creates both folder levels with MKCOL and then PUTs.
		// The second send's HEAD finds the folder and goes straight to PUT.
		assertEquals(Arrays.asList("HEAD " + folder, "MKCOL /" + Utils.getApplicationName().replace(' ', '_'), "MKCOL " + folder,
				"PUT " + file1, "HEAD " + folder, "PUT " + file2), server.getRequests());
		// The zip archive holds the log.
		assertTrue(server.getStored().get(file1).startsWith("PK"));
		server.stop();
	}
}
