/*
 * Decides whether a contact's presence status should be shown, reaching the settings and contact
 * controllers through the running service instance. The answer stays true unless the feature is
 * enabled and the first contact found for the presence address and account is of type ePab and is
 * either not a buddy or has no presence.
 */
package com.lanvino.voip.util;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.List;

public class GenbandUIUtil {
	
	/**
	 * A null presence, a missing controller, the feature being off or no matching contact all
	 * leave the result true.
	 */
	public static boolean showPresenceStatus(Presence presence) {
		boolean result = true;
		
		if(presence != null) {
			ISettingsUiCtrlActions settingsController = getSettingsController();
			IGenbandContactUICtrlEvents genbandController = getGenbandContactController();
			
			if (settingsController != null && genbandController != null) {
				
				boolean genbandEnabled = settingsController.genbandEnabled();
				if (genbandEnabled) {
					
					List<GenbandContactDataObject> genbandDOArr = genbandController.getContactByAddress(presence.getAddress(), presence.getAccountId());
					if (genbandDOArr != null && !genbandDOArr.isEmpty()) {
						// Only the first match is checked.
						GenbandContactDataObject genbandDO = genbandDOArr.get(0);
						if (genbandDO != null && genbandDO.getType() == GenbandContactDataObject.ContactType.ePab) {
							
							if(!genbandDO.isBuddy() || genbandDO.getPresence() == null) {
								result = false;
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null when the service instance, its UI controller or the settings base is absent.
	 */
	private static ISettingsUiCtrlActions getSettingsController() {
		
		if ( BriaVoipService.Instance() != null ) {
			IUIController uiController = BriaVoipService.Instance().GetUIController();
			if(uiController != null && uiController.getSettingsUICBase() != null) {
				return uiController.getSettingsUICBase().getUICtrlEvents();	
			} 
		}
		return null;
	}
	
	private static IGenbandContactUICtrlEvents getGenbandContactController() {
		
		if ( BriaVoipService.Instance() != null ) {
			IUIController uiController = BriaVoipService.Instance().GetUIController();
			if(uiController != null && uiController.getGenbandContactUICBase()!= null) {
				return uiController.getGenbandContactUICBase().getUICtrlEvents();	
			} 
		}
		return null;
	}

}
