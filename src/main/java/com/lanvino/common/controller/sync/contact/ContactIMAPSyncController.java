/*
 * A contact sync controller with no behaviour of its own: the constructor ignores its Controller,
 * shutDown does nothing, and getEvents returns the instance itself.
 */
package com.lanvino.common.controller.sync.contact;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.uicf.RCtrlBase;

public class ContactIMAPSyncController
	extends RCtrlBase<IContactIMAPSyncCtrlObserver, IContactIMAPSyncCtrlActions>
	implements IContactIMAPSyncCtrlActions{

    /**
     * Constructor.
     */
    public ContactIMAPSyncController(Controller aController) {
       
    }

    @Override
    public void shutDown() throws Throwable  {    
    }

    @Override
    public IContactIMAPSyncCtrlActions getEvents() {
        return this;
    }
    
}
