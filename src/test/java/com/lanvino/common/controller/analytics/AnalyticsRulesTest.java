/*
 * Checks that the analytics database counts miscellaneous values, stores calls under an account
 * and deletes them with it, and that the template manager renders the stored data into an XML
 * report. The test fills the database through the app harness's controller, then parses the
 * template output with the JDK DOM parser and checks elements by tag name. The account deletion at
 * the end is checked against the same database.
 */
package com.lanvino.common.controller.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.analytics.generic.AnalyticsTemplateManager;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDO;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper;
import com.lanvino.voip.AppHarness;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The analytics store and the report built from it with the bundled template. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsRulesTest {

	/**
	 * Builds one call record for user alice with a fixed audio codec; a null video codec gives a
	 * call whose report block has no video part.
	 */
	private static AnalyticsDO call(String account, String videoInCodec) {
		AnalyticsDO call = new AnalyticsDO();
		call.setValue("userName", "alice");
		call.setValue("accountId", account);
		call.setValue("audioInCodec", "G711u");
		call.setValue("videoInCodec", videoInCodec);
		return call;
	}

	@Test
	public void reportHasABlockPerStoredCallAndDropsEmptyParts() throws Exception {
		AppHarness app = AppHarness.start();
		AnalyticsDatabaseHelper db = AnalyticsDatabaseHelper.getInstance(app.controller());
		// Two increments of the same key give the "2" read back from the num_crashes element.
		db.incMiscDataValue("numCrashes");
		db.incMiscDataValue("numCrashes");
		// A call names its account as "acc_N"; the account row is made for it.
		assertTrue(db.insertCall(call("acc_3", null)));
		// A bare "3" resolves to the same account as "acc_3", so the nick list below holds one
		// entry, not two.
		assertTrue(db.insertCall(call("3", "H264")));
		assertEquals(Arrays.asList("acc_3"), db.getAllAccountsNicks4User("alice"));

		AnalyticsTemplateManager template = AnalyticsTemplateManager.getInstance(app.controller(), db);
		template.setUserName("alice");
		// The rendered template must be well-formed XML, or the parse throws and the test fails
		// before any check.
		Document report = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(template.parseTemplate(100).getBytes(StandardCharsets.UTF_8)));
		assertEquals("2", report.getElementsByTagName("num_crashes").item(0).getTextContent());
		NodeList calls = report.getElementsByTagName("call");
		// One call block per stored call, in the order they were inserted: the first has no video
		// codec, the second has H264.
		assertEquals(2, calls.getLength());
		Element first = (Element) calls.item(0), second = (Element) calls.item(1);
		assertEquals("acc_3", first.getAttribute("account"));
		assertEquals("G711u", first.getElementsByTagName("audio_in_codec").item(0).getTextContent());
		// Video and voice-quality parts are left out of a call that has none.
		assertEquals(0, first.getElementsByTagName("videoIn").getLength());
		// The video codec is nested as a codec element inside videoIn rather than held as an
		// attribute.
		assertEquals("H264", ((Element) second.getElementsByTagName("videoIn").item(0)).getElementsByTagName("codec").item(0).getTextContent());
		assertEquals(0, second.getElementsByTagName("vqm_report").getLength());
		// No SIP account exists: its block is removed.
		assertEquals(0, ((Element) report.getElementsByTagName("sip_accounts").item(0)).getElementsByTagName("account").getLength());

		// Removing the account removes its calls.
		assertTrue(db.deleteUserAccount("acc_3", "alice"));
		// Both calls were stored under acc_3, so after the account goes none remain for alice.
		assertEquals(0, db.getCallsBasic4User("alice", null).size());
	}
}
