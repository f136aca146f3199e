/*
 * Actions a contacts sync controller offers: sync status, triggered sync and last sync time.
 */
package com.lanvino.common.controller.nabsync;

public interface INabSyncCtrlActions {
	boolean isSyncInProgress();
	void syncContacts(NabSyncController.NabSyncTrigger type);
	long getLastSyncTime();
}
