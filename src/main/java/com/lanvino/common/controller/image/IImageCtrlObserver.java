/*
 * Observer type for the image controller; it declares no members itself.
 */
package com.lanvino.common.controller.image;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IImageCtrlObserver extends IRealCtrlObserver {
}
