package com.lanvino.common.controller.im.rogers;

import com.lanvino.common.controller.im.ImSession;

import java.util.Date;

public interface ISmsSyncCtrlActions
{    
    public void    startSmsSync();
    public void    pauseSmsSync();
    public boolean canRequestMoreMessages();
    public Date    getSmsSyncRequestDate();
    /**
     * Asks for up to aNumOfMsgs messages dated at or before the session's oldest, giving up after
     * aTimeoutMs milliseconds.
     */
    public void    requestSmsMessagesOlderOrEqual(ImSession aImSess, int aNumOfMsgs, int aTimeoutMs);
    public void    smsSyncSucceeded(Date date);
}
