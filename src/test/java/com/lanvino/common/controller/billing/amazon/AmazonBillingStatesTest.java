/*
 * Drives the in-app store billing implementation directly and through the billing controller,
 * checking when an item counts as bought. Listener callbacks are recorded as "item=state" strings
 * so one toString comparison checks their whole sequence. Each step that posts work to the main
 * looper is followed by idling it, because the results are only delivered once the posted work
 * runs. Receipts, revocations and user id answers are then fed in by hand to show how the
 * purchased state and the stored settings follow them.
 */
package com.lanvino.common.controller.billing.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingImplListener;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.AppHarness;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Purchase states: the store answers unpaid; only a test's own answer marks an item bought. */
@RunWith(RobolectricTestRunner.class)
public class AmazonBillingStatesTest {
	/**
	 * Filled only by the listener below, in call order; for example "[G729Codec=false]" after the
	 * first purchase.
	 */
	private final List<String> changes = new ArrayList<String>();

	private final IBillingImplListener listener = new IBillingImplListener() {
		public void onBillingSupportedResult(boolean supported) {}
		public void onBillingNotification(BillingNotification notification) {}
		// Each state change becomes "Item=true" or "Item=false", which is the form the assertions
		// compare.
		public void onItemPurchasedStateChange(EBillingItem item, boolean purchased) { changes.add(item + "=" + purchased); }
		public void onResetAllItemsPurchasedState() { changes.add("reset"); }
	};

	@Test
	public void purchaseIsAnsweredUnpaidAndOnlyAReceiptBuys() {
		// Utils must be initialised with the application before the billing implementation is
		// created.
		Utils.init(RuntimeEnvironment.getApplication(), false);
		AmazonBillingImpl billing = new AmazonBillingImpl();
		billing.create(RuntimeEnvironment.getApplication(), null, listener);
		// The store's answers are checked against the user it names.
		billing.onActivityResumed();
		// Idling the main looper runs whatever the resume step posted, so the user check is in
		// place before purchasing.
		shadowOf(Looper.getMainLooper()).idle();

		billing.purchase(EBillingItem.G729Codec, RuntimeEnvironment.getApplication());
		shadowOf(Looper.getMainLooper()).idle();
		// Only the store's unpaid answer has arrived so far, so the listener sees a single false
		// for the item.
		assertEquals("[G729Codec=false]", changes.toString());

		// A receipt (here the test's own) for the current user marks the item bought.
		billing.purchaseUpdatesResponseSuccess(null, new Receipt("video", "ENTITLED", "token"));
		// An answer for a request that was never made fulfils nothing.
		assertEquals(null, billing.updatePurchaseData(new PurchaseResponse("unknown", "local-user", PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, null)));
		// The unknown request changed nothing: only the receipt added an entry.
		assertEquals("[G729Codec=false, VideoFeature=true]", changes.toString());
	}

	@Test
	public void billingCtrlFollowsTheStoreAndKeepsPurchasesInTheSettings() {
		Application app = RuntimeEnvironment.getApplication();
		// Set before the harness starts, so the billing controller is created with this installer
		// name already in place.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
		AppHarness started = AppHarness.start();
		BillingCtrl billing = (BillingCtrl) started.controller().getBillingCtrl();
		ISettingsCtrlActions settings = (ISettingsCtrlActions) started.controller().getSettingsCtrl().getEvents();
		AmazonBillingImpl store = (AmazonBillingImpl) billing.getBillingImpl();
		store.onActivityResumed();
		AppHarness.idle();

		billing.purchase(EBillingItem.VideoFeature, started.main);
		AppHarness.idle();
		// Starting a purchase alone never marks the item bought.
		assertFalse(billing.isPurchased(EBillingItem.VideoFeature));

		// A receipt turns the feature's settings on and is kept; a revocation takes both back.
		store.purchaseUpdatesResponseSuccess(null, new Receipt("video", "ENTITLED", "token"));
		assertTrue(billing.isPurchased(EBillingItem.VideoFeature));
		assertTrue(settings.getBool(ESetting.VideoEnabled));
		// Purchased items are kept in the settings by item name.
		assertEquals("VideoFeature", settings.getStr(ESetting.BillingPurchasedItems));
		// A revocation is matched by SKU alone; it switches the video setting off and empties the
		// stored list to "".
		store.purchaseUpdatesResponseSuccessRevokedSku(null, "video");
		assertFalse(settings.getBool(ESetting.VideoEnabled));
		assertEquals("", settings.getStr(ESetting.BillingPurchasedItems));

		// Another store user's purchases don't apply.
		store.purchaseUpdatesResponseSuccess(null, new Receipt("g729ac", "ENTITLED", "token"));
		// Once the store names a different user, the earlier g729ac receipt no longer makes the
		// codec count as purchased.
		store.processGetUserIdResponse("another-user");
		assertFalse(billing.isPurchased(EBillingItem.G729Codec));
	}
}
