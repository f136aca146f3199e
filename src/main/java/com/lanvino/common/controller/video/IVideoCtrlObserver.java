package com.lanvino.common.controller.video;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the video controller; video state changes of calls reach the GUI through the phone
 * controller (OnCallVideoStateChanged).
 */
public interface IVideoCtrlObserver extends IRealCtrlObserver
{
}
