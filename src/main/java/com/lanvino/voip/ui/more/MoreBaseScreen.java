package com.lanvino.voip.ui.more;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

/**
 * Base of the screens under the More tab.
 */
public abstract class MoreBaseScreen extends BaseScreen {

	public MoreBaseScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	/**
	 * The settings UI controller, through the main activity's UI controller.
	 */
	protected ISettingsUiCtrlActions getSettingsUICtrl() {
		// The chain is walked on every call; nothing is kept.
		return getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
	}

	/**
	 * The accounts UI controller, through the main activity's UI controller.
	 */
	protected IAccountsUiCtrlActions getAccountsUICtrl() {
		// Like getSettingsUICtrl, this looks the controller up anew on every call.
		return getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
	}
}
