/*
 * Base for IM screens that gives subclasses ready references to the IM, status bar, settings,
 * accounts, buddy and dialog controllers. Each reference is fetched once per screen from the main
 * activity's UI controller. The lifecycle overrides only delegate to the parent.
 */
package com.lanvino.voip.ui.im;

import android.app.Dialog;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;

public abstract class IMBaseScreen extends BaseScreen {

    /**
     * These initializers run after the parent constructor returns and before this constructor's
     * body, so getMainActivity() must already work at that point.
     */
    protected IImUICtrlEvents mImUICtrl = getMainActivity().getUIController().getImUICBase().getUICtrlEvents();
    protected IStBarUICtrlEvents mStBarUICtrl = getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents();
    protected ISettingsUiCtrlActions mSettingsUICtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
    protected IAccountsUiCtrlActions mAccountsUICtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
    protected IBuddyUICtrlEvents mBuddyUICtrl = getMainActivity().getUIController().getBuddyUICBase().getUICtrlEvents();
    protected IDialogUiCtrlActions mDialogUICtrl = getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents();
    /**
     * Stays null unless the settings report the external directory as enabled at construction, so
     * subclasses must check it before use.
     */
    protected IGenbandContactUICtrlEvents mGenbandContactUICtrl;
    

	public IMBaseScreen(MainActivity aMainActivity) {
		super(aMainActivity);

		if (mSettingsUICtrl.genbandEnabled()) {
			mGenbandContactUICtrl = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
		}
	}

	@Override
	protected void onCreate() {
		super.onCreate();
	}
	
	@Override
    protected void onStart() {
    	super.onStart();
    }

	@Override
    protected void onStop() {
    	super.onStop();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Only a non-null dialog that is currently showing is passed to the dialog controller, so
	 * calling this twice or with null does nothing further.
	 */
	protected void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing() == true) {
            mDialogUICtrl.dismiss(dialog);
        }
    }
	

}
