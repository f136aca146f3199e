/*
 * A call-log sync controller with no behaviour of its own: the constructor ignores its Controller,
 * shutDown does nothing, and getEvents returns the instance itself.
 */
package com.lanvino.common.controller.sync.callog;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.uicf.RCtrlBase;

public class CallLogIMAPSyncController
	extends RCtrlBase<ICallLogIMAPSyncCtrlObserver, ICallLogIMAPSyncCtrlActions>
	implements ICallLogIMAPSyncCtrlActions{

    /**
     * Constructor.
     */
    public CallLogIMAPSyncController(Controller aController) { 
    }
  
    @Override
    public void shutDown()  throws Throwable {
    }
    
    @Override
    public ICallLogIMAPSyncCtrlActions getEvents() {
        return this;
    }
    
}
