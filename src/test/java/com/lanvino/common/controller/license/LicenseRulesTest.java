package com.lanvino.common.controller.license;

import static org.junit.Assert.assertEquals;

import com.lanvino.common.controller.license.xml.LicenseParser;
import com.lanvino.common.controller.license.xml.element.Error;
import com.lanvino.stubs.server.RefusingLicenseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Licence rules: key digest, the server's refusal, and the state a failed check leaves. */
@RunWith(RobolectricTestRunner.class)
public class LicenseRulesTest {

	@Test
	public void digestIsUpperCaseSha1Hex() {
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", LicenseUtil.digestMessageAndEncode("abc"));
	}

	@Test
	public void refusalDocumentIsParsed() throws Exception {
		Error error = LicenseParser.parseResponseError(RefusingLicenseServer.errorDocument(1209));
		assertEquals(1209, error.getErrorCode());
		assertEquals("The licence was refused.", error.getText());
	}

	@Test
	public void failedCheckKeepsGraceUntilExpiryThenExpires() {
		ELicenseType type = ELicenseType.eG729License;
		type.setExpireTime(1000);
		type.setCurrentLicenseState(ELicenseState.eLicensedPreviousAttemptSuccessful);
		type.setTimeOfLastLicCheck(999);
		type.updateCurrentLicenseState(false);
		assertEquals(ELicenseState.eLicensedPreviousAttemptNotSuccessful, type.getCurrentLicenseState());

		type.setTimeOfLastLicCheck(1001);
		type.updateCurrentLicenseState(false);
		assertEquals(ELicenseState.eLicenseExpired, type.getCurrentLicenseState());

		// A revoked licence is not revived by a failed check.
		type.setCurrentLicenseState(ELicenseState.eNotLicensed);
		type.updateCurrentLicenseState(false);
		assertEquals(ELicenseState.eNotLicensed, type.getCurrentLicenseState());
	}
}
