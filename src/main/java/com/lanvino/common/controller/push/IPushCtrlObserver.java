package com.lanvino.common.controller.push;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Marker type for observers of the push controller; it adds no callbacks.
 */
public interface IPushCtrlObserver extends IRealCtrlObserver {
}
