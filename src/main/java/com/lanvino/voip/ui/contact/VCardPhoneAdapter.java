/*
 * Shows a contact's phone numbers as tappable rows and, for a tapped number, opens an actions
 * dialog offering call, prefix call, video call, SMS and transfer through the primary account.
 * assignData replaces the numbers and redraws the rows. A row tap records mPhoneNumber and
 * mAccount, then builds the dialog in displayAccountChoose. That method shows the dialog, or dials
 * at once when single-touch calling leaves nothing else to offer. The dialog's action views share
 * this onClick, and each handler reads the number, account and display name left by the last row
 * tap before closing the dialog. Picking another account through the chooser replaces mAccount for
 * the open dialog.
 */
package com.lanvino.voip.ui.contact;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.AccountChooserDialog;
import com.lanvino.voip.ui.IAccountChooserDialogCallback;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class VCardPhoneAdapter implements View.OnClickListener, IAccountChooserDialogCallback{
 	
	private LayoutInflater 				mInflater;
	/**
	 * Numbers shown as rows; each row button's tag is its index in this list.
	 */
	private ArrayList<VCard.PhoneNumberType> 				_data;
	/**
	 * Reassigned to every newly inflated row during redraw, so the constructor's inflate is
	 * replaced by the first redraw.
	 */
	private LinearLayout 			mSingleContainerItem;
	/**
	 * Actions dialog for the last tapped number, recreated on every row tap.
	 */
	private Dialog					mDialog;
	/**
	 * Views of the current actions dialog; the enable methods read it, so it must be set before
	 * they run.
	 */
	private NumberActionsItemWrapper mItem;
	/**
	 * Number chosen by the last row tap, read by every action handler.
	 */
	private VCard.PhoneNumberType mPhoneNumber;
	private IUIController 			mUIController;
	/**
	 * Account used by the actions; set to the primary account on each row tap and replaced by a
	 * chooser selection.
	 */
	private Account mAccount;
	/**
	 * Name passed along with calls and set as the SMS session nickname.
	 */
	private String mDisplayName;
	private ViewVCardScreen mViewPersonScreen;
	private ViewGroup mContainer;
	private ISettingsUiCtrlActions mSettings; 
	private MainActivity mMainAct;

	/**
	 * Keeps the activity's controllers and the container that redraw fills; no rows appear until
	 * assignData is called.
	 */
	public VCardPhoneAdapter(MainActivity aMainAct, ViewGroup aContainer, ViewVCardScreen aVCardScreen) {
        mMainAct = aMainAct;
        mUIController = mMainAct.getUIController();
        mContainer = aContainer;
        mViewPersonScreen = aVCardScreen;
		mInflater = (LayoutInflater) mMainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		_data = new ArrayList<VCard.PhoneNumberType>();
		mSingleContainerItem = (LinearLayout) mInflater.inflate(R.layout.buddy_vcard_item, null);
		mSettings = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
	}

	public void assignData(ArrayList<VCard.PhoneNumberType> aData, String aDisplayName) {
		// Keeps the caller's list itself and then rebuilds every row from it.
		_data = aData;
		mDisplayName = aDisplayName;
		redraw();
	}

	@Override
	public void onClick(View aView) {
		if (aView.getId() == R.id.buddy_vcard_item_llButton) {			
			// The tag is the row index set in redraw, read back through its string form.
			Object lObject = aView.getTag();
			int liPosition = -1;
			try {
				liPosition = Integer.parseInt(lObject.toString());
				mPhoneNumber = _data.get(liPosition);
			} catch (Exception e) {
				Log.e("VCardPhoneAdapter", "Invalid convert to INT from: "+lObject);
			}
			
			// The primary account is fetched on every row tap, so an account picked earlier
			// through the chooser does not carry over to the next number.
			mAccount = mUIController.getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
			if (mAccount != null) {
				mPhoneNumber = _data.get(liPosition);
				displayAccountChoose(mAccount);
			} else {
				// inform user
				BriaError error = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, mMainAct.getString(R.string.tNoActiveAccount));
				// Without a primary account no dialog opens; the user only gets a status bar
				// error.
				mMainAct.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY ));
			}
		} else if (aView.getId() == R.id.buddy_vcard_accounts_rlAccounts) {
			// The remaining ids belong to views inside the actions dialog, which all use this same
			// listener.
			chooseAccount();			
		} else if (aView.getId() == R.id.buddy_vcard_accounts_llSms) {
		    sendSms(aView);
		} else if (aView.getId() == R.id.buddy_vcard_accounts_llCall) {
		    // The flag selects plain dialling (false) or prefix dialling (true).
		    callNumber(false);
		} else if (aView.getId() == R.id.buddy_vcard_accounts_llVideoCall) {
		    videoCallNumber();
		} else if (aView.getId() == R.id.buddy_vcard_accounts_llTransfer) {
		    transferCall();
		} else if (aView.getId() == R.id.buddy_vcard_accounts_llPrefixCall) {
		    callNumber(true);
		}
	}

	@Override
	public void onAccountChosen(String aAccountName) {		
		// The chooser reports a name; when the lookup returns null, mAccount is left null and the
		// dialog is not touched.
		mAccount = mUIController.getAccountsUICBase().getUICtrlEvents().getAccount(aAccountName);
		if(mAccount != null) {
			mItem.getAccount().setText(mAccount.getAccountName());
			// Dismissing and showing again keeps the same dialog open with the new account label,
			// and only SMS availability is recomputed for the new account.
			mDialog.dismiss();
			mDialog.show();
			enableSms();
		}
	}

	private void redraw() {
		// Clearing first keeps repeated assignData calls from stacking duplicate rows.
		mContainer.removeAllViews();
		for(final VCard.PhoneNumberType tPhone : _data) {
			mSingleContainerItem = (LinearLayout) mInflater.inflate(R.layout.buddy_vcard_item, null);	
			BuddyVCardItemWrapper lItem = new BuddyVCardItemWrapper(mSingleContainerItem);
			
			// indexOf returns the first equal entry, so if two entries compare equal, both rows
			// carry the first one's index.
			int liIndexPosition = _data.indexOf(tPhone);
			
			lItem.getType().setText(tPhone.phoneType.name());
			lItem.getNumber().setText(tPhone.number);
			lItem.getRowButton().setTag(liIndexPosition);
			lItem.getRowButton().setOnClickListener(this);
			
			Collection<ColoringData> mapping = new ArrayList<ColoringData>();
			mapping.add(new ColoringData(-1, null, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple, true));
			mapping.add(new ColoringData(R.id.buddy_vcard_item_type, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple)); 
			// Each row is colored before it is added to the container.
			ColoringHelper.colorViews(mSingleContainerItem, mapping);
			
			mContainer.addView(mSingleContainerItem);
		}
	}
	
	private void displayAccountChoose(Account aAccount) {
		ISettingsUiCtrlActions settings =  mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
		
		// A fresh dialog is built on every tap, so views and listeners from an earlier tap are not
		// reused.
		mDialog = new Dialog(mMainAct);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.buddy_vcard_actions);
        
        mItem = new NumberActionsItemWrapper(mDialog);
		
     	mItem.getCaller().setOnClickListener(this);
    	mItem.getAccountChooser().setOnClickListener(this);
    	
    	// These checks read mItem and mAccount, so they must follow the wrapper creation above;
    	// enableSms must also run before the single-touch test below, which reads the SMS view's
    	// visibility.
    	enableVideo();
    	enableSms();
    	enablePrefixCall(); //only when prefix calling is enabled
    	enableTransfer();
    	
    	//set values of the buttons
    	mItem.getAccount().setText(aAccount.getAccountName());

    	
        // The number is trimmed for the labels only; the actions use mPhoneNumber.number. E.g.
        // 100@host;user=phone becomes 100@host, and then 100 when ShowUriDomain is off.
        String phoneNumber = mPhoneNumber.number;

        boolean showUriDomain = (mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowUriDomain));

        if(phoneNumber.contains("user=phone")) {
        	// Everything from the first semicolon is dropped, which removes user=phone along with
        	// any other parameters.
        	phoneNumber = phoneNumber.substring(0, phoneNumber.indexOf(";"));
        }
        if(!showUriDomain && phoneNumber.contains("@")){
        	phoneNumber = phoneNumber.substring(0, phoneNumber.indexOf("@"));
        }

    	mItem.getCallNumber().setText(LocalString.getStr(R.string.tCallNumber)+" "+phoneNumber);
        mItem.getPrefixCallNumber().setText(LocalString.getStr(R.string.tPrefixCall)+" "+phoneNumber);
    	mItem.getVideoNumber().setText(LocalString.getStr(R.string.tVideoNumber)+" "+phoneNumber);
    	mItem.getSmsNumber().setText(LocalString.getStr(R.string.tSMSNumber)+" "+phoneNumber);
    	
    	//Check if the account choose arrow should be displayed or not; 
    	//it is not necessary to be displayed if there is no more than 1 account
		IAccountsUiCtrlActions lAccountUICtrl = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
		if (lAccountUICtrl.getNumberActiveAccounts(EAccountType.Sip) <= 1) {
			mItem.getAccountChooserIcon().setVisibility(View.GONE);
		}
        
        //Set coloring
        List<ColoringData> mapping = new ArrayList<ColoringData>();
        final int titleId = R.id.buddy_vcard_accounts_tvAccount;
        mapping.add(new ColoringData(R.id.buddy_vcard_accounts_rlAccounts, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple, false));
		mapping.add(new ColoringData(titleId, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, false));
		mapping.add(new ColoringData(R.id.buddy_vcard_accounts_ivArrowIcon, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, true));		
		mapping.add(new ColoringData(R.id.buddy_vcard_accounts_llCall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		mapping.add(new ColoringData(R.id.buddy_vcard_accounts_llPrefixCall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		mapping.add(new ColoringData(R.id.buddy_vcard_accounts_llVideoCall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		mapping.add(new ColoringData(R.id.buddy_vcard_accounts_llSms, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		mapping.add(new ColoringData(R.id.buddy_vcard_accounts_llTransfer, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));		
		mapping.add(new ColoringData(R.id.buddy_vcard_ivCallNumber, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
		mapping.add(new ColoringData(R.id.buddy_vcard_ivPrefixCallNumber, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
		mapping.add(new ColoringData(R.id.buddy_vcard_ivCallVideo, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
		mapping.add(new ColoringData(R.id.buddy_vcard_ivCallSms, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
		mapping.add(new ColoringData(R.id.buddy_vcard_ivCallTransfer, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));

		// Coloring and fonts are applied through the dialog's content view, which holds the layout
		// set above.
		ViewGroup layout = (ViewGroup) mDialog.findViewById(android.R.id.content);
		ColoringHelper.colorViews(layout, mapping);
		//call font setter
		Utils.applyFontsToAllChildViews(layout, false);
		TextView tv = (TextView) layout.findViewById(titleId);
		// The account title gets its font applied separately, after all child views.
		Utils.applyFontToTextView(tv, true);
        
        //With single touch to call enabled, no prefix calling and no SMS option the number is called directly;
        //otherwise the actions dialog is shown.
    	if (settings.getBool(ESetting.SingleTouchtoCall) && !settings.prefixCallingEnabled() && mItem.getSmsSender().getVisibility() == View.GONE ){ 
    		// In this direct path the dialog is never shown, so callNumber's isShowing check skips
    		// the dismiss.
    		callNumber(false);
    	}else{
    	    // Adjust dividers visibilities which depend on items visibilities.
    	    adaptDividerVisibilities(mItem);
    		mDialog.show();
    	}
	}
	
    private void adaptDividerVisibilities(NumberActionsItemWrapper aItems) 
    {
    	// Each divider copies its item's visibility, so a hidden action also hides its divider.
    	aItems.getDividerCall().setVisibility(aItems.getCaller().getVisibility());
        aItems.getDividerPrefixCall().setVisibility(aItems.getPrefixCaller().getVisibility());
        aItems.getDividerVideo().setVisibility(aItems.getVideoCaller().getVisibility());
        aItems.getDividerSms().setVisibility(aItems.getSmsSender().getVisibility());
        aItems.getDividerTransfer().setVisibility(aItems.getTransfer().getVisibility());
    }
	

	private void chooseAccount(){
		
		IAccountsUiCtrlActions lAccountUICtrl = mUIController.getAccountsUICBase().getUICtrlEvents();
		
		if (lAccountUICtrl.getNumberActiveAccounts(EAccountType.Sip) <= 1) {
			// With one or zero active SIP accounts the tap only writes a debug log.
			Log.d("VCardPhoneAdapter", "There are less than two active accounts, no need to show chooser");
		} else {
			// This adapter is the callback, so the choice arrives in onAccountChosen.
			AccountChooserDialog lAccountDialog = new AccountChooserDialog(mMainAct, lAccountUICtrl, EAccountType.Sip, null, this);
			lAccountDialog.show();
		}
	}
	
    private void enablePrefixCall(){
    	
    	ISettingsUiCtrlActions loSettingsUiCtrl = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
    	
    	// The listener is attached only when the prefix row is shown.
    	if (mAccount != null && mItem != null && loSettingsUiCtrl.prefixCallingEnabled()) {
    		mItem.getPrefixCaller().setVisibility(View.VISIBLE);
			mItem.getPrefixCaller().setOnClickListener(this);
    	} else{
    		mItem.getPrefixCaller().setVisibility(View.GONE);
    	}
    }
    
    private void enableSms() {
        // SMS needs both the account's SMS flag and the global SMS setting.
        if (mAccount != null && mItem != null && mAccount.getIsSms() && mSettings.getBool(ESetting.Sms)) {
        	mItem.getSmsSender().setVisibility(View.VISIBLE);
        	mItem.getSmsSender().setOnClickListener(this);
        } else {
        	mItem.getSmsSender().setVisibility(View.GONE);
        }
    }
    
    private void enableVideo() {
    	IAccountsUiCtrlActions accountsCtrl = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
        // Video also needs the accounts controller to report video as enabled for this account.
        if (mAccount != null && mItem != null && accountsCtrl.isVideoEnabled(mAccount) && !mAccount.getBool(EAccSetting.AlwaysOfferVideo)) { ///dont show if AlwaysOfferVideo is enabled. 
        	mItem.getVideoCaller().setVisibility(View.VISIBLE);
        	mItem.getVideoCaller().setOnClickListener(this);
        } else {
        	mItem.getVideoCaller().setVisibility(View.GONE);
        }
    }
    
    private void enableTransfer() {
    	
    	ISettingsUiCtrlActions loSettingsUiCtrl = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
    	
        // Transfer can be disabled only when that settings flag is on and the account is
        // registered; then either the account's disable-transfer setting or a hidden
        // CallControlTransfer GUI key disables it.
        boolean callTransferDisabled = false;
        if (loSettingsUiCtrl.genbandEnabled() && mAccount != null) {
            if (mAccount.getAccountStatus().equals(EAccountStatus.Registered)) {
                callTransferDisabled = mAccount.getBool(EAccSetting.GenbandAccDisableCallTransfer)
                        || loSettingsUiCtrl.getGuiVisibility(loSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer")) ==
                        EGuiVisibility.Hidden;
            }
        }
        
    	IPhoneUIEvents loPhoneUiCtrl = mMainAct.getUIController().getPhoneUICBase().getUICtrlEvents();
    	IPhoneCtrlEvents.EPhoneState loPhoneState = mMainAct.getUIController().getPhoneUICBase().getState().getPhoneState();
    	
    	// Transfer is offered only with exactly one call, the phone in call, transfer not
    	// disabled, and that call on the same account nickname as mAccount; e.g. with two calls
    	// the row stays hidden.
    	if (mAccount != null && mItem != null && loPhoneUiCtrl.getCallCount() == 1 
    			&& loPhoneState == IPhoneCtrlEvents.EPhoneState.eInCall && !callTransferDisabled) {
    		
    		CallData loCallData = loPhoneUiCtrl.getCallListCopy().get(0);
    		if (loCallData.getAccountNickname().equals(mAccount.getNickname())) {
    			mItem.getTransfer().setVisibility(View.VISIBLE);
    			mItem.getTransfer().setOnClickListener(this);
    		} else {
           		mItem.getTransfer().setVisibility(View.GONE);
    		}
    	} else {
    		mItem.getTransfer().setVisibility(View.GONE);
    	}
    }
    
    private void sendSms(View aView) {
    	String lsAccountId;
    	String lsRemoteAddress;
    	
    	if (mAccount != null) {
    		// The session is addressed through the account's nickname.
    		lsAccountId = mAccount.getNickname();
			lsRemoteAddress = mPhoneNumber.number;
			// Same trimming as the label: 100@host;user=phone becomes 100@host.
			if(lsRemoteAddress.contains("user=phone")) {
				lsRemoteAddress = lsRemoteAddress.substring(0, lsRemoteAddress.indexOf(";"));
			}
     
     		// A bare number is completed with the account's domain, e.g. 100 on domain host
     		// becomes 100@host.
     		if (!lsRemoteAddress.contains("@")) {
     			lsRemoteAddress = String.format("%s@%s", lsRemoteAddress, mAccount.getDomain());
     		}
    
    		// A new SMS session is started on each send, named with the contact's display name,
    		// and handed to the screen.
    		ImSession lImSession = mUIController.getImUICBase().getUICtrlEvents().startImSession(lsAccountId, lsRemoteAddress, ImSession.ESessionType.eSMS);
    		lImSession.setNickname(mDisplayName);    	
    		
    		mViewPersonScreen.onSendSmsClicked(aView, lImSession);
    	}
    	
    	// The dialog is closed even when no account was set.
    	if (mDialog != null && mDialog.isShowing()) {
    		mDialog.dismiss();
    	}
    }
    
	private void callNumber(boolean isPrefixCall) {
		
		// The validator sanitizes the stored number, unlike the label, which is only trimmed.
		String number = Validator.getSanitizedPhoneNumber(mPhoneNumber.number);
		boolean success = false;
		if (isPrefixCall) {
		    success = mUIController.getPhoneUICBase().getUICtrlEvents().prefixCall(number, mAccount.getNickname(),
		            mDisplayName);
		} else {
		    success = mUIController.getPhoneUICBase().getUICtrlEvents().call(number, mAccount.getNickname(),
		            mDisplayName);
		}
		// On failure the phone controller's last error is posted to the status bar.
		if (!success) {
			BriaError lError = mUIController.getPhoneUICBase().getUICtrlEvents().getLastError();
			mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
		} 
    	
		// After the direct single-touch call the dialog was never shown, so this is skipped.
		if (mDialog != null && mDialog.isShowing()) {
    		mDialog.dismiss();
    	}
	}
	
	private void videoCallNumber(){
		
		IUIController lUIController = mMainAct.getUIController();
		// The stored number goes to the video call as it is, without the sanitizing used for voice
		// calls.
		if (!lUIController.getPhoneUICBase().getUICtrlEvents().callVideo(mPhoneNumber.number, mAccount.getNickname(),
		        mDisplayName)) {
			BriaError lError = lUIController.getPhoneUICBase().getUICtrlEvents().getLastError();
			lUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
		}
		
		if (mDialog != null && mDialog.isShowing()) {
			// Closed through the dialog controller rather than directly on the dialog.
			mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
		}
	}

	/**
	 * Transfers the single call to the number, if the call can still be transferred, and closes
	 * the dialog.
	 */
	private void transferCall() {
		IPhoneUIEvents loPhoneUiCtrl = mUIController.getPhoneUICBase().getUICtrlEvents();
		// The call count is checked again at tap time; with no call or more than one, the tap only
		// closes the dialog.
		if (loPhoneUiCtrl.getCallCount() == 1) {
			CallData loCall = loPhoneUiCtrl.getCallListCopy().get(0);
			// When the call cannot be transferred, a phone-category status message reports it
			// instead.
			if (loCall.isTransferPossible()) {
				loPhoneUiCtrl.transfer(loCall.getCallId(), mPhoneNumber.number, mAccount.getNickname());
			} else {
				mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewStatusMsg(LocalString.getStr(R.string.tPhoneTabTransferNotPossible), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			}
		}
		
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	void refreshState() {
		if(mAccount != null) {
			// Re-reads the account by nickname so later actions see its current state from the
			// accounts controller.
			mAccount = mUIController.getAccountsUICBase().getUICtrlEvents().getAccount(mAccount.getNickname());
		}
	}
 }
