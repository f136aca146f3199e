/*
 * Callback the emergency address controller sends to observers after a fetched address hash
 * differs from the last one.
 */
package com.lanvino.common.controller.e911;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IE911AddressManagementCtrlObserver extends IRealCtrlObserver
{
	public void onE911AddressUpdated();
}
