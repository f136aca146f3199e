/*
 * Receives notices when the Genband friends list or directory list changes, and defines the
 * community-find status values.
 */
package com.lanvino.voip.uicontroller.contact.genband;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IGenbandContactUICtrlObserver extends IUICtrlObserver {
	
	public void onFriendsContactListUpdated();
	
	public void onDirectoryContactListUpdated();
	
	/**
	 * GenbandContactUICtrl sets eNotStarted in its constructor.
	 */
	public enum ECommunityFindStatus{
		eNotStarted,
		eCollecting,
		eCollected,
		eChecking,
		eDone
	}
}
