/*
 * Observer contract for the video UI controller; it adds no callbacks.
 */
package com.lanvino.voip.uicontroller.video;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IVideoUICtrlObserver extends IUICtrlObserver {
}
