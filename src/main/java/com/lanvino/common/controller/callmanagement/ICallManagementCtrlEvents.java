/*
 * Declares what call-management UI code asks of its controller: active-rule state, the item list,
 * web view load and refresh notices, and signal strength.
 */
package com.lanvino.common.controller.callmanagement;

import android.telephony.SignalStrength;

import java.util.List;

public interface ICallManagementCtrlEvents {

	void requestActiveRule();

	boolean hasActiveRule();

	List<CallManagementItem> getItems();

    void webViewFinishedLoading(String url, String method);

	void refreshBlockedNumberWebView();


SignalStrength getSignalStrength() ;

}
