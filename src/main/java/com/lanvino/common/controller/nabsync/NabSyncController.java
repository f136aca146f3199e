/*
 * Placeholder contacts sync controller that serves as its own action set. It never syncs, always
 * reports no sync in progress, and gives zero as the last sync time.
 */
package com.lanvino.common.controller.nabsync;

import com.lanvino.common.controller.IController;
import com.lanvino.common.uicf.RCtrlBase;

public class NabSyncController extends RCtrlBase<INabSyncCtrlObserver, INabSyncCtrlActions> implements INabSyncCtrlActions {

	/**
	 * Reasons a sync may be requested; they are passed to syncContacts.
	 */
	public enum NabSyncTrigger {
		AUTH_FAILED,
		MANUAL,
		SCHEDULED,
		FOREGROUND,
		BACKGROUND,
		CONTACTCHANGEEXTERNAL,
		CONTACTCHANGEINTERNAL
	}

	public NabSyncController(IController ctrl) {
	}

	@Override
	public boolean isSyncInProgress() {
		return false;
	}

	@Override
	public void syncContacts(NabSyncTrigger type) {	}

	@Override
	public long getLastSyncTime() {
		return 0;
	}

	@Override
	public void shutDown() throws Throwable { 	}

	@Override
	public INabSyncCtrlActions getEvents() {
		return this;
	}
}
