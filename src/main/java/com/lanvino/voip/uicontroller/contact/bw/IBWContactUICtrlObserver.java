/*
 * Observer type for the BW contact UI controller, with no callbacks of its own.
 */
package com.lanvino.voip.uicontroller.contact.bw;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IBWContactUICtrlObserver extends IUICtrlObserver {


}
