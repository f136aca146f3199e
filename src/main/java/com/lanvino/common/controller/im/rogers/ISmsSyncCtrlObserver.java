/*
 * Callbacks for SMS sync observers: the sync lifecycle (failure with a reason, success, pause,
 * resume), retrieved thread lists, and older-or-equal message fetches for one thread, which
 * deliver parsed results or report failure by thread ID.
 */
package com.lanvino.common.controller.im.rogers;

import com.lanvino.common.controller.im.rogers.xml.SmsMessagesParsedResult;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ISmsSyncCtrlObserver extends IRealCtrlObserver
{
    public void onSmsSyncFailed(SmsSyncController.ESmsSyncFailureReason aReason);
    public void onSmsSyncSucceeded();
    public void onSmsSyncPaused();
    public void onSmsSyncResumed();
    
    public void onSmsThreadsRetrieved(SmsThreadsParsedResult aResult);
    
    public void onSmsMessagesOlderOrEqualRetrieved(SmsMessagesParsedResult aResult, String aThreadId);
    public void onFailedToRetrieveSmsMessagesOlderOrEqual(String aThreadId);
}
