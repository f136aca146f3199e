/*
 * Lets observers of IM manager events attach, detach and be notified by passing each call to a
 * SyncObservableDelegate, which holds the observer list. getRemoteAddress keeps only the part
 * before the first slash, so "user@host/phone" becomes "user@host", and returns an address with no
 * slash unchanged.
 */
package com.lanvino.common.controller.im.protocols;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

public class ImManager implements IObservable<IImManagerObserver>
{
    private SyncObservableDelegate<IImManagerObserver> mObservableAdapter = new SyncObservableDelegate<IImManagerObserver>();

    public void attachObserver(IImManagerObserver aObserver)
    {
        mObservableAdapter.attachObserver(aObserver);
    }

    public void detachObserver(IImManagerObserver aObserver)
    {
        mObservableAdapter.detachObserver(aObserver);
    }

    public void notifyObserver(INotificationAction<IImManagerObserver> aAction)
    {
        mObservableAdapter.notifyObserver(aAction);        
    }
    
    /**
     * aAddress must not be null, since contains is called on it before anything else.
     */
    protected String getRemoteAddress(String aAddress)
    {        
        String lsReturnString = aAddress;
        
        if(aAddress.contains("/"))
            lsReturnString = aAddress.substring(0, aAddress.indexOf("/"));
        
        return lsReturnString;
    }
}
