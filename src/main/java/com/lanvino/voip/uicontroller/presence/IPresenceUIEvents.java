package com.lanvino.voip.uicontroller.presence;

import com.lanvino.common.uicf.IUICtrlEvents;

/**
 * Marker type for presence UI actions; it declares no methods of its own.
 */
public interface IPresenceUIEvents extends IUICtrlEvents {
    

}
