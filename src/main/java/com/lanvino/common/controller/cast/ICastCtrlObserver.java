package com.lanvino.common.controller.cast;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the cast controller; the cast controller reports nothing beyond its shutdown.
 */
public interface ICastCtrlObserver extends IRealCtrlObserver {
}
