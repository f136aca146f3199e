/*
 * Holds one billing event for clients: its type, which fixes a severity, plus a numeric code and
 * an optional message supplied by the sender.
 */
package com.lanvino.common.controller.billing;

public class BillingNotification {

	public enum EBillingNotificationSeverity {
		Info,
		Warning,
		Error
	};
	
	/**
	 * Each type's severity is fixed in its constant; both not-supported types are Warning.
	 */
	public enum EBillingNotificationType {
		
		GenericInfo(EBillingNotificationSeverity.Info),	
		GenericWarning(EBillingNotificationSeverity.Warning),
		GenericError(EBillingNotificationSeverity.Error),
		
		// Google
		GoogleBillingNotSupported(EBillingNotificationSeverity.Warning),
		GoogleCouldNotRestoreTransactions(EBillingNotificationSeverity.Warning),
		
		// Amazon
		AmazonBillingNotSupported(EBillingNotificationSeverity.Warning),
		;
		
		private EBillingNotificationSeverity mSeverity;
		
		private EBillingNotificationType(EBillingNotificationSeverity severity) {
			mSeverity = severity;
		}
		
		public EBillingNotificationSeverity getSeverity() {
			return mSeverity;
		}
		
	};
	
	private EBillingNotificationType mNotificationType;
	/**
	 * The controller's own not-supported notifications use -1 here with a null message.
	 */
	private int mCode;
	private String mMessage;
	
	public BillingNotification(EBillingNotificationType notificationType, int code, String message) {
		mNotificationType = notificationType;
		mCode = code;
		mMessage = message;
	}

	public EBillingNotificationType getNotificationType() {
		return mNotificationType;
	}

	public String getMessage() {
		return mMessage;
	}
	
}
