/*
 * Presence UI action interface; it adds no operations and has only one state.
 */
package com.lanvino.voip.uicontroller.presence;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IPresenceUIEvents extends IUICtrlEvents {

    enum EPresenceUIState implements IUIStateEnum {
        eDefault
    }

}
