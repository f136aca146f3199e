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
     * Asks for messages dated at or before the session's oldest: the second argument is the
     * offset into them and the third the most to fetch (the implementation's offset and limit).
     */
    public void    requestSmsMessagesOlderOrEqual(ImSession aImSess, int aNumOfMsgs, int aTimeoutMs);
    public void    smsSyncSucceeded(Date date);
}
