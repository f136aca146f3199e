/*
 * Checks the licence layer from small parts up to the running controller: the key digest helper,
 * the parser for the server's refusal document, ELicenseType's state changes after a failed check,
 * and finally the whole licence controller talking to a RefusingLicenseServer. eG729License is a
 * shared static instance, so the expiry, last-check time and state that a test sets on it outlive
 * that test. Each test therefore sets every value it relies on before acting.
 */
package com.lanvino.common.controller.license;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.lanvino.common.controller.license.xml.LicenseParser;
import com.lanvino.common.controller.license.xml.element.Error;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.stubs.server.RefusingLicenseServer;
import com.lanvino.voip.AppHarness;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Licence rules: key digest, the server's refusal, and the state a failed check leaves. */
@RunWith(RobolectricTestRunner.class)
public class LicenseRulesTest {

	@Test
	public void digestIsUpperCaseSha1Hex() {
		// The expected value is the SHA-1 digest of "abc" written as 40 upper-case hex characters,
		// so lower-case output would fail.
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", LicenseUtil.digestMessageAndEncode("abc"));
	}

	@Test
	public void refusalDocumentIsParsed() throws Exception {
		// errorDocument wraps the given code in the server's error response. The parser must
		// return both the numeric code and the human-readable text.
		Error error = LicenseParser.parseResponseError(RefusingLicenseServer.errorDocument(1209));
		assertEquals(1209, error.getErrorCode());
		assertEquals("The licence was refused.", error.getText());
	}

	@Test
	public void failedCheckKeepsGraceUntilExpiryThenExpires() {
		ELicenseType type = ELicenseType.eG729License;
		// The expiry is 1000 and the last check is 999, so the check falls before expiry. A failed
		// check then keeps the licence but records that the last attempt failed.
		type.setExpireTime(1000);
		type.setCurrentLicenseState(ELicenseState.eLicensedPreviousAttemptSuccessful);
		type.setTimeOfLastLicCheck(999);
		type.updateCurrentLicenseState(false);
		assertEquals(ELicenseState.eLicensedPreviousAttemptNotSuccessful, type.getCurrentLicenseState());

		// Moving the last check to 1001, past the expiry of 1000, turns the next failed check into
		// an expiry.
		type.setTimeOfLastLicCheck(1001);
		type.updateCurrentLicenseState(false);
		assertEquals(ELicenseState.eLicenseExpired, type.getCurrentLicenseState());

		// A revoked licence is not revived by a failed check.
		type.setCurrentLicenseState(ELicenseState.eNotLicensed);
		type.updateCurrentLicenseState(false);
		assertEquals(ELicenseState.eNotLicensed, type.getCurrentLicenseState());
	}

	/**
	 * Clears answers first so an earlier reply cannot be returned. It then polls up to 200 times,
	 * idling the app for 100 and sleeping 20 ms each round, until the asynchronous validation
	 * reports. If nothing arrives, get(0) throws and the test fails.
	 */
	private static String validate(ILicenseCtrlActions licences, List<String> answers) throws Exception {
		answers.clear();
		licences.validateLicense(ELicenseType.eG729License, "ABCD-EFGH");
		for (int i = 0; i < 200 && answers.isEmpty(); i++) {
			AppHarness.idleFor(100);
			Thread.sleep(20);
		}
		return answers.get(0);
	}

	@Test
	public void controllerKeepsGraceOnARefusalUntilExpiryAndStopsOnRevocation() throws Exception {
		RefusingLicenseServer server = new RefusingLicenseServer();
		server.setErrorCode(1209);
		AppHarness app = AppHarness.start();
		Settings.Secure.putString(app.service.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		ISettingsCtrlActions settings = (ISettingsCtrlActions) app.controller().getSettingsCtrl().getEvents();
		// Points the controller at the local refusing server instead of the configured licence
		// URL.
		settings.set(ESetting.CpLicenseServerUrl, server.getUrl());
		final List<String> answers = new ArrayList<String>();
		// The proxy records the boolean, exception kind and text arguments, in that order, from
		// each onRequestedLicenseVerified1 call. It returns null for every method, so only
		// observer methods with a void or object return type can be answered.
		app.controller().getLicenseCtrl().getObservable().attachObserver((ILicenseCtrlObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ILicenseCtrlObserver.class }, (p, m, a) -> {
					if (m.getName().equals("onRequestedLicenseVerified1"))
						answers.add(a[1] + " " + a[3] + " " + a[2]);
					return null;
				}));
		ILicenseCtrlActions licences = (ILicenseCtrlActions) app.controller().getLicenseCtrl().getEvents();
		ELicenseType g729 = ELicenseType.eG729License;
		// Expiry times are in seconds here, so 86400 puts the expiry one day ahead.
		long now = System.currentTimeMillis() / 1000L;
		g729.setCurrentLicenseState(ELicenseState.eLicensedPreviousAttemptSuccessful);
		g729.setExpireTime(now + 86400);

		// Refused before the licence expires: still licensed, the refusal is reported.
		assertEquals("true eResponseLicenseExpiredException The licence was refused.", validate(licences, answers));
		assertEquals(ELicenseState.eLicensedPreviousAttemptNotSuccessful, g729.getCurrentLicenseState());

		g729.setExpireTime(now - 1);
		assertEquals("false eResponseLicenseExpiredException The licence was refused.", validate(licences, answers));
		assertEquals(ELicenseState.eLicenseExpired, g729.getCurrentLicenseState());

		// A revoked licence stops the checks; the state is kept in the settings.
		server.setErrorCode(1205);
		assertEquals("false eResponseLicenseRevokedException The licence was refused.", validate(licences, answers));
		assertEquals(ELicenseState.eNotLicensed.ordinal(), settings.getInt(ESetting.G729LicenseState));
		server.stop();
	}
}
