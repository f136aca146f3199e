/*
 * Lists the calls a view makes on the BW contact UI controller: look up an item by index, get the
 * list size and set the search string, plus the screen states.
 */
package com.lanvino.voip.uicontroller.contact.bw;

import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IBWContactUICtrlEvents extends IUICtrlEvents {
	
	public BWContactDataObject getContactItem(int position);
	
	public int getListSize();
	
	public void setSearchString(String searchString);
	
	/**
	 * BWContactUICtrl starts in eDefault; nothing shown here moves it to the other states.
	 */
	public enum EBWContactUIState implements IUIStateEnum {
		eDefault,
		eMainScreen,
		eDetailedScreen
	}

}
