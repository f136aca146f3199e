package com.lanvino.common.controller.billing.google;

/**
 * Constants of the market's in-app billing protocol.
 */
public class GoogleBillingConsts {

	/** State of an order as the market reports it. */
	public enum PurchaseState {
		/**
		 * Declaration order is the index valueOf maps: 0 PURCHASED, 1 CANCELED, 2 REFUNDED.
		 * Reordering changes what an index means.
		 */
		PURCHASED,
		CANCELED,
		REFUNDED;

		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			// An index out of range counts as CANCELED, so an unknown state never marks an item
			// purchased.
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}

	/** Answer to a billing request; the market sends the ordinal. */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			// An index out of range is read as RESULT_ERROR; the constants' order fixes each
			// index.
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	public static final String EXTRA_REQUEST_ID = "request_id";
	public static final String EXTRA_RESPONSE_CODE = "response_code";
}
