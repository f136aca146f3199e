/*
 * Base for call log screens. The constructor pulls the phone, contacts, call log and accounts
 * controller handles from the activity's UI controller once, and subclasses read them through the
 * getters instead of walking that chain again. The lifecycle overrides only pass on to BaseScreen.
 */
package com.lanvino.voip.ui.calllog;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

public abstract class CallLogBaseScreen extends BaseScreen {

	protected IPhoneUIEvents mPhoneUICtrl;
	protected IContactsUICtrlEvents mContactUICtrl;
	protected ICommLogUICtrlEvents mCallLogUICtrl;
	protected IAccountsUiCtrlActions mAccountUICtrl;

	public CallLogBaseScreen(MainActivity mainActivity) {
		super(mainActivity);
		// Each handle is fetched once, at construction, so the getters below keep returning these
		// same objects for the life of the screen.
		mPhoneUICtrl = mainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
		mContactUICtrl = mainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
		mCallLogUICtrl = mainActivity.getUIController().getLogUICBase().getUICtrlEvents();
		mAccountUICtrl = mainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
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

	public IPhoneUIEvents getPhoneUICtrl() {
		return mPhoneUICtrl;
	}

	public IContactsUICtrlEvents getContactUICtrl() {
		return mContactUICtrl;
	}

	public ICommLogUICtrlEvents getCallLogUICtrl() {
		return mCallLogUICtrl;
	}

	public IAccountsUiCtrlActions getAccountUICtrl() {
		return mAccountUICtrl;
	}
}
