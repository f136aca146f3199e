/*
 * Observer told the outcome of an ITSP request as an EItspResult.
 */
package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.settings.itsp.EItspResult;

public interface IItspUiObserver extends ISettingsUiCtrlObserver
{
	void onItspResult(EItspResult mResult);
}
