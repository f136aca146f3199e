package com.lanvino.voip.uicontroller.nabsync;

import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.uicf.IUICtrlEvents;

/**
 * Actions the UI layer can ask of address book sync; each call is handed to the real sync
 * controller.
 */
public interface INabSyncUICtrlActions extends IUICtrlEvents {

	void syncContacts(final NabSyncController.NabSyncTrigger triggerType);
	boolean isSyncInProgress();
	long getLastSyncTime();
}
