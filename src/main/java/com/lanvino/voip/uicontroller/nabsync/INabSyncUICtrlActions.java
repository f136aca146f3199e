package com.lanvino.voip.uicontroller.nabsync;

import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Actions the UI layer can ask of address book sync; each call is handed to the real sync
 * controller.
 */
public interface INabSyncUICtrlActions extends IUICtrlEvents {

	void syncContacts(final NabSyncController.NabSyncTrigger triggerType);
	boolean isSyncInProgress();
	long getLastSyncTime();

	/**
	 * The sync UI controller keeps no screen state of its own.
	 */
	public enum ENabSyncUIState implements IUIStateEnum {
	}
}
