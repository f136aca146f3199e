package com.lanvino.common.controller.settings;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * This is a marker interface for Settings controller observers. <br>
 * -> see {@link ISettingsObserver} for more specialized Settings observer
 * 
 * @see {@link ISettingsObserver} {@link IRealCtrlObserver}
 * 
 */
public interface ISettingsCtrlObserver extends IRealCtrlObserver {

}
