// Stand-in for the Amazon in-app purchasing SDK (billing service, not rebuilt): there is no
// store here. The user is a local one with no purchases, and every purchase request is answered
// FAILED (unpaid). Answers are posted to the main thread, as the SDK delivers them.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public final class PurchasingManager {
	static final String LOCAL_USER_ID = "local-user";

	private static BasePurchasingObserver sObserver = null;
	private static int sNextRequestId = 0;
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	private PurchasingManager() {}

	public static synchronized void registerObserver(final BasePurchasingObserver observer) {
		sObserver = observer;
		sHandler.post(new Runnable() {
			public void run() { observer.onSdkAvailable(false); }
		});
	}

	public static synchronized String initiateGetUserIdRequest() {
		final String requestId = nextRequestId();
		deliver(new Runnable() {
			public void run() {
				sObserver.onGetUserIdResponse(new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, LOCAL_USER_ID));
			}
		});
		return requestId;
	}

	public static synchronized String initiatePurchaseUpdatesRequest(final Offset offset) {
		final String requestId = nextRequestId();
		deliver(new Runnable() {
			public void run() {
				sObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(LOCAL_USER_ID,
						PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, Collections.<Receipt>emptySet(),
						Collections.<String>emptySet(), offset, false));
			}
		});
		return requestId;
	}

	public static synchronized String initiatePurchaseRequest(String sku) {
		final String requestId = nextRequestId();
		deliver(new Runnable() {
			public void run() {
				sObserver.onPurchaseResponse(new PurchaseResponse(requestId, LOCAL_USER_ID, PurchaseResponse.PurchaseRequestStatus.FAILED, null));
			}
		});
		return requestId;
	}

	private static String nextRequestId() {
		return "request-" + (++sNextRequestId);
	}

	private static void deliver(Runnable answer) {
		if (sObserver != null) {
			sHandler.post(answer);
		}
	}
}
