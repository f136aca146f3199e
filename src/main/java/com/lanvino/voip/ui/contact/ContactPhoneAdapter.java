/*
 * Shows one tappable row for each of a contact's phone numbers inside a container view, and on a
 * tap opens an actions dialog to call, prefix-call, video-call, send an SMS to, or transfer the
 * current call to that number through a SIP account. assignData stores the list and redraws it.
 * Each row's tag holds its list index, which onClick turns back into the selected PhoneNumber
 * before displayAccountChoose builds the dialog for the primary account. The chosen number,
 * account, dialog and its view wrapper live in shared fields, so the action methods rely on
 * displayAccountChoose having set them first. Picking another account in the chooser rebuilds the
 * dialog for that account.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.AccountChooserDialog;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.IAccountChooserDialogCallback;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A single instance is the click listener for the number rows and for every dialog button, and it
 * is also the callback the account chooser reports back to.
 */
class ContactPhoneAdapter implements View.OnClickListener, IAccountChooserDialogCallback{
    private final String TAG = "ContactPhoneAdapter";
    /**
     * Indices into this list are stored as row tags, so the list order must not change between
     * redraw and a click.
     */
    private ArrayList<PhoneNumber> _data;
    
    private ViewGroup           mContainer;
    private MainActivity        mMainAct;
    private ContactDetailsScreen   mViewPersonScreen;    
    private LayoutInflater      mInflater;
    private IDialogUiCtrlActions mDialogUiCtrl;

    /**
     * The actions dialog built last; each action method dismisses it if it is showing.
     */
    private Dialog mDialog;
    /**
     * Account used for every action; a row tap sets it to the primary account, and the chooser can
     * replace it.
     */
    private Account mAccount;
    /**
     * Wraps the dialog's views; the enable methods and the single-touch check read and set its
     * visibilities.
     */
    private NumberActionsItemWrapper mItem;
    private String mDisplayName;
    /**
     * The number picked by the last row tap; all action methods read it.
     */
    private PhoneNumber mPhoneNumber;

    public ContactPhoneAdapter(MainActivity mainAct, ViewGroup container, ContactDetailsScreen viewPersonScreen){
        mMainAct = mainAct;
        mContainer = container;
        // Cached dialog controller, used to show and dismiss mDialog.
        mDialogUiCtrl = mMainAct.getUIController().getDialogUICBase().getUICtrlEvents();
        mViewPersonScreen = viewPersonScreen;  
        mInflater = (LayoutInflater) mMainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _data = new ArrayList<PhoneNumber>();
    }

    /**
     * Keeps the caller's list itself, so the SIP entry below is added to that same list. For
     * example, two numbers plus a non-empty sipAddress draw three rows, with the SIP row last at
     * index 2.
     */
    public void assignData(ArrayList<PhoneNumber> data, String sipAddress, String aDisplayName){
        _data = data;
        mDisplayName = aDisplayName;

        if(!TextUtils.isEmpty(sipAddress)){
            String lsSipExtensionString = mMainAct.getResources().getString(R.string.ce_contact_sip_address_label);
            // The SIP entry takes main type eSipAddress and subtype -888 as it stands; redraw
            // shows its label instead of the subtype string.
            PhoneNumber lPhoneNumber = new PhoneNumber(PhoneNumber.EPhoneNumberType.eSipAddress, -888, sipAddress, false, lsSipExtensionString, null);
            _data.add(lPhoneNumber);
        }

        redraw();
    }
    
    /**
     * Dispatches on the view id: a row button selects a number and opens the dialog, and every
     * other id is a button inside that dialog.
     */
    public void onClick(View view){
        if(view.getId() == R.id.buddy_vcard_item_llButton ){
            Object lObject = view.getTag();
         
            try{
                // The tag is the Integer index set in redraw, read back through its string form.
                // If parsing fails, the error is logged and mPhoneNumber keeps its earlier value.
                int liPosition = Integer.parseInt(lObject.toString());
                    mPhoneNumber = _data.get(liPosition);
            }catch(Exception e){
                Log.e(TAG,"Invalid convert to INT from: " + lObject);
            }
            // The primary account is always tried first; the user can switch accounts from inside
            // the dialog.
            mAccount = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
            if(mAccount != null){
                displayAccountChoose(mAccount);
            } else {
                // With no primary account, an error with code -100 goes to the status bar and no
                // dialog opens.
                BriaError error = new BriaError(BriaError.EErrorType.EERROR_GENERIC,-100,mMainAct.getString(R.string.tNoActiveAccount));
                mMainAct.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
            }

         } else if(view.getId()== R.id.buddy_vcard_accounts_rlAccounts) {
             chooseAccount();
         } else if(view.getId()==R.id.buddy_vcard_accounts_llSms) {
             sendSms(view);
         } else if(view.getId()==R.id.buddy_vcard_accounts_llCall) {
             callNumber(false);
         } else if (view.getId()==R.id.buddy_vcard_accounts_llVideoCall) {
             videoCallNumber();
         } else if (view.getId()==R.id.buddy_vcard_accounts_llTransfer) {
             transferCall();
         } else if (view.getId()==R.id.buddy_vcard_accounts_llPrefixCall) {
             callNumber(true);
         }
    }

    @Override
    public void onAccountChosen(String aAccountName) {
        // Looks the account up by the chosen name. If it is found, the old dialog is dismissed
        // before a new one is built, so only one stays open; if not, nothing changes.
        mAccount = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(aAccountName);
        if(mAccount != null){
            mDialogUiCtrl.dismiss(mDialog);
            displayAccountChoose(mAccount);
        }
    }

    /**
     * Clears the container and inflates one row per entry, in list order.
     */
    public void redraw(){
        mContainer.removeAllViews();

        for(PhoneNumber tPhone : _data){
            LinearLayout singleContainerItem = (LinearLayout)mInflater.inflate(R.layout.buddy_vcard_item, null);
            BuddyVCardItemWrapper lItem = new BuddyVCardItemWrapper(singleContainerItem);

            // indexOf returns the first element equal to this one, so two equal entries would both
            // get the first entry's index.
            int liIndexPosition = _data.indexOf(tPhone);
            ISettingsUiCtrlActions     loSettingsUiCtrl  = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
            String lsSubTypeString = tPhone.getSubTypeString();
            if( tPhone.getMainType() == PhoneNumber.EPhoneNumberType.eSipAddress){
                lsSubTypeString = tPhone.getSubtypeLabel();
            }            
            
            final boolean isDiscovery = (tPhone.getMainType() == PhoneNumber.EPhoneNumberType.eDiscovery);
            final boolean showUriDomain = loSettingsUiCtrl.getBool(ESetting.ShowUriDomain);
            // The domain part is kept when the ShowUriDomain setting is on, and always for
            // discovery entries.
            String lsPhoneNumber = tPhone.getNumber(showUriDomain || isDiscovery );
            
            // With a null number the row's texts stay as inflated, but the row is still added and
            // still clickable.
            if(lsPhoneNumber != null){
                lItem.getType().setText(lsSubTypeString);
                lItem.getNumber().setText(lsPhoneNumber);
            }
            
            // The index tag is how onClick finds the PhoneNumber again.
            lItem.getRowButton().setTag(liIndexPosition);
            lItem.getRowButton().setOnClickListener(this);

            Collection<ColoringData> mapping = new ArrayList<ColoringData>();
            // The whole row gets the brand default color and the type label gets the brand tint.
            mapping.add(new ColoringData(-1, null, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple, true));
            mapping.add(new ColoringData(R.id.buddy_vcard_item_type, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple));

            ColoringHelper.colorViews(singleContainerItem, mapping);

            mContainer.addView(singleContainerItem);
        } 
    }

    /**
     * Builds the actions dialog for the given account, decides which buttons show, and either
     * shows the dialog or skips it and places the call at once.
     */
    private void displayAccountChoose(Account aAccount){
        ISettingsUiCtrlActions settings = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
        mDialog = new Dialog(mMainAct);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.buddy_vcard_actions);

        mItem = new NumberActionsItemWrapper(mDialog);
        mItem.getCaller().setOnClickListener(this);
        mItem.getAccountChooser().setOnClickListener(this);

        // These calls need mItem assigned just above, because they set visibilities on its views;
        // the single-touch check below reads those visibilities.
        enablePrefixCall();
        enableVideo();
        enableSms();
        enableTransfer();
        
        mItem.getAccount().setText(aAccount.getAccountName());
        final String phoneNumber = mPhoneNumber.getNumber();

        final boolean showUriDomain = settings.getBool(ESetting.ShowUriDomain);
        final boolean isDiscovery = (mPhoneNumber.getMainType() == PhoneNumber.EPhoneNumberType.eDiscovery);

        String s = phoneNumber;
        if(s.contains("user=phone"))
            s = s.substring(0, s.indexOf(";"));
        if(!showUriDomain && !isDiscovery && s.contains("@"))
            s = s.substring(0, s.indexOf("@"));
        
        mItem.getCallNumber().setText(LocalString.getStr(R.string.tCallNumber) +" "+ s);
        mItem.getPrefixCallNumber().setText(LocalString.getStr(R.string.tPrefixCall) +" "+ s);
        mItem.getVideoNumber().setText(LocalString.getStr(R.string.tVideoNumber) +" "+ s);
        mItem.getSmsNumber().setText(LocalString.getStr(R.string.tSMSNumber) +" "+ s);
        mItem.getTransferNumber().setText(LocalString.getStr(R.string.tTransferNumber) +" "+ s);

        IAccountsUiCtrlActions lAccountUICtrl = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
        int accountsSize = lAccountUICtrl.getNumberActiveAccounts(EAccountType.Sip);
        // The chooser arrow is hidden with at most one active SIP account, matching chooseAccount,
        // which opens nothing in that case.
        if(accountsSize <= 1){
            mItem.getAccountChooserIcon().setVisibility(View.GONE);
        }

        final int titleId = R.id.buddy_vcard_accounts_tvAccount;        
        List<ColoringData> mapping = new ArrayList<ColoringData>();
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
        
        // Colors and fonts are applied to the dialog's content root, so every child view is
        // reached.
        ViewGroup layout = (ViewGroup) mDialog.findViewById(android.R.id.content);
        ColoringHelper.colorViews(layout, mapping);
        Utils.applyFontsToAllChildViews(layout, false);
        Utils.applyFontToTextView((TextView) layout.findViewById(titleId), true);
      
        // Starts true; only the direct-call branches below clear it.
        boolean bShowDialog = true;
        // If we have single tap calling turned on, we won't have any account buttons (sms, prefix, video, transfer)
        // and we only have 1 active sip account, then directly call
        if(settings.getBool(ESetting.SingleTouchtoCall) && !settings.prefixCallingEnabled() 
                && (mItem.getSmsSender().getVisibility() == View.GONE)
                && (mItem.getTransfer().getVisibility() == View.GONE)) {

            // If it's video call,
            if(mItem.getVideoCaller().getVisibility() != View.GONE && mAccount.getBool(EAccSetting.AlwaysOfferVideo)) {
                bShowDialog = false;
                videoCallNumber();

            // If there is no video button
            } else if(mItem.getVideoCaller().getVisibility() == View.GONE) {

                // and there is only 1 active phone account,
                IAccountsUiCtrlActions accUiCtrl = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
                if(accUiCtrl.getNumberActiveAccounts(EAccountType.Sip) == 1) {
                    // then single touch call
                    bShowDialog = false;
                    // The dialog is never shown on this path, but callNumber's dismiss is guarded
                    // by isShowing, so it does no harm.
                    callNumber(false);
                }
            }
        }
        
        if (bShowDialog) {
            // Dividers are matched to their buttons only when the dialog is actually shown.
            adaptDividerVisibilities(mItem);
            mDialogUiCtrl.show(mDialog, "contact_more_dialog");
        }
    }
    
    /**
     * Each divider takes the same visibility as its button, so a hidden action leaves no stray
     * line.
     */
    private void adaptDividerVisibilities(NumberActionsItemWrapper items) {
        items.getDividerCall().setVisibility(items.getCaller().getVisibility());
        items.getDividerPrefixCall().setVisibility(items.getPrefixCaller().getVisibility());
        items.getDividerVideo().setVisibility(items.getVideoCaller().getVisibility());
        items.getDividerSms().setVisibility(items.getSmsSender().getVisibility());
        items.getDividerTransfer().setVisibility(items.getTransfer().getVisibility());
    }

    /**
     * Opens the chooser only with two or more active SIP accounts, passing the current account and
     * this object as the callback, so a pick lands in onAccountChosen.
     */
    private void chooseAccount(){
        IAccountsUiCtrlActions lAccountUICtrl = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
        int accountsSize = lAccountUICtrl.getNumberActiveAccounts(EAccountType.Sip);
        if(accountsSize <= 1){
            Log.d(TAG,"There are less than two active accounts, no need to show chooser");
        } else {
            AccountChooserDialog lAccountDialog = new AccountChooserDialog(mMainAct, lAccountUICtrl, EAccountType.Sip, mAccount, this);
            lAccountDialog.show();
        }
    }

    /**
     * The SMS button shows only when the account supports SMS and the Sms setting is on; the
     * listener is set only when it is visible.
     */
    private void enableSms(){
        ISettingsUiCtrlActions settings = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
        if(mAccount == null || mItem == null || !mAccount.getIsSms() || !settings.getBool(ESetting.Sms)){
            mItem.getSmsSender().setVisibility(View.GONE);
        } else {
            mItem.getSmsSender().setVisibility(View.VISIBLE);
            mItem.getSmsSender().setOnClickListener(this);
        }
    }

    /**
     * The prefix-call button depends on the global prefix calling setting, not on the account.
     */
    private void enablePrefixCall() {
        ISettingsUiCtrlActions     loSettingsUiCtrl  = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
        if(mAccount == null || mItem == null || !loSettingsUiCtrl.prefixCallingEnabled()){
            mItem.getPrefixCaller().setVisibility(View.GONE);
        } else {
            mItem.getPrefixCaller().setVisibility(View.VISIBLE);
            mItem.getPrefixCaller().setOnClickListener(this);
        }
    }

    /**
     * The video button is hidden when video is off for the account, and also when the account's
     * AlwaysOfferVideo setting is on.
     */
    private void enableVideo(){
        IAccountsUiCtrlActions accountsCtrl = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
        if(mAccount == null || mItem == null || !accountsCtrl.isVideoEnabled(mAccount) || mAccount.getBool(EAccSetting.AlwaysOfferVideo)){
            mItem.getVideoCaller().setVisibility(View.GONE);
        } else {
            mItem.getVideoCaller().setVisibility(View.VISIBLE);
            mItem.getVideoCaller().setOnClickListener(this);
        }
    }
    
    /**
     * Transfer shows only when there is exactly one call, the phone state is eInCall, the
     * "CallControlTransfer" GUI key is not Hidden, the account's transfer-disable setting does not
     * apply, and the call belongs to this account, matched by nickname.
     */
    private void enableTransfer() {
        ISettingsUiCtrlActions settings = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
        IPhoneUIEvents phone = mMainAct.getUIController().getPhoneUICBase().getUICtrlEvents();
        final IPhoneCtrlEvents.EPhoneState state = mMainAct.getUIController().getPhoneUICBase().getState().getPhoneState();

        final boolean isGenband = settings.genbandEnabled();
        final IGuiKey guiTransferKey = settings.getGuiKeyMap().getGuiKeyByName("CallControlTransfer");
        final boolean guiTransferHidden = settings.getGuiVisibility(guiTransferKey) == EGuiVisibility.Hidden;

        CallData call = null;
        boolean transferDisabled = false;
        // call stays null when there are no calls, but the else branch below runs only with
        // exactly one call, so call is set whenever it is read there.
        if(phone.getCallCount() > 0 && mAccount != null) {
            call = phone.getCallListCopy().get(0);
            // The account's transfer-disable setting counts only when genbandEnabled is on and the
            // call is on this same account.
            if(isGenband && call.getAccountNickname().equals(mAccount.getNickname()))
                transferDisabled = mAccount.getBool(EAccSetting.GenbandAccDisableCallTransfer);
        }
        
        final boolean hideTransfer = transferDisabled || guiTransferHidden; 
        
        if(mAccount == null || mItem == null || phone.getCallCount() != 1
                || state != IPhoneCtrlEvents.EPhoneState.eInCall || hideTransfer) {
            mItem.getTransfer().setVisibility(View.GONE);
        } else {
            if(call.getAccountNickname().equals(mAccount.getNickname())) {
                mItem.getTransfer().setVisibility(View.VISIBLE);
                mItem.getTransfer().setOnClickListener(this);
            } else {
                mItem.getTransfer().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds an SMS address from the selected number and opens an SMS session for it. For example,
     * a SIP entry "alice" gets the account's domain appended, as "alice@" plus that domain.
     */
    private void sendSms(View aView){

        ImSession lImSession = null;
        // Needs a registered account; otherwise a toast is shown instead.
        if(mAccount != null && mAccount.isRegistered()){
            String lsAccountId = mAccount.getNickname();
            String lsRemoteAddress = mPhoneNumber.getNumber();
            // Drops everything from the first ";" when the number carries "user=phone", as the
            // dialog text does.
            if(lsRemoteAddress.contains("user=phone"))
                lsRemoteAddress = lsRemoteAddress.substring(0, lsRemoteAddress.indexOf(";"));

            // Entries with subtype -999, SIP entries and custom IM entries are passed through as
            // they are; all other types go through Validator's sanitizing. Unlike the call
            // methods, discovery entries are sanitized here.
            boolean isCustoim = mPhoneNumber.getSubType() == -999;
            boolean isSip = mPhoneNumber.getMainType() == PhoneNumber.EPhoneNumberType.eSipAddress;
            boolean isCustomIM = mPhoneNumber.getMainType() == PhoneNumber.EPhoneNumberType.eImCustom;
            if(!(isCustoim || isSip || isCustomIM))
                lsRemoteAddress = Validator.getSanitizedPhoneNumber(lsRemoteAddress);

            // An address without "@" gets the account's domain, so the session always has a full
            // address.
            if(!lsRemoteAddress.contains("@"))
                lsRemoteAddress = String.format("%s@%s", lsRemoteAddress, mAccount.getDomain());

            lImSession = mMainAct.getUIController().getImUICBase().getUICtrlEvents().startImSession(lsAccountId, lsRemoteAddress, ImSession.ESessionType.eSMS);
            // The session takes the display name given to assignData.
            lImSession.setNickname(mDisplayName);
            
            // The screen is handed the session; this adapter does nothing more with it.
            mViewPersonScreen.onSendSmsClicked(aView, lImSession);

        } else {
        	CustomToast.makeCustText(mMainAct, R.string.tNoBuddiesToastAccountsSMS, Toast.LENGTH_SHORT).show();
        }

        // The dialog is dismissed whether or not the session started.
        if(mDialog != null && mDialog.isShowing()){
            mDialogUiCtrl.dismiss(mDialog);
        }
    }

    /**
     * Calls the selected number through mAccount, with or without the dial prefix. Subtype -999,
     * SIP, custom IM and discovery entries keep their raw form; everything else is sanitized
     * first.
     */
    private void callNumber(boolean isPrefixCall){
        IUIController lUIController = mMainAct.getUIController();
        String number = mPhoneNumber.getNumber();
        
        if(mPhoneNumber.getSubType() != -999 && mPhoneNumber.getMainType() != PhoneNumber.EPhoneNumberType.eSipAddress
            && mPhoneNumber.getMainType() != PhoneNumber.EPhoneNumberType.eImCustom
            && mPhoneNumber.getMainType() != PhoneNumber.EPhoneNumberType.eDiscovery)
            number = Validator.getSanitizedPhoneNumber(number);

        // The account nickname and the contact's display name go with the call in both variants.
        boolean lbCall = isPrefixCall ?
        		lUIController.getPhoneUICBase().getUICtrlEvents().prefixCall(number, mAccount.getNickname(), mDisplayName):
        		lUIController.getPhoneUICBase().getUICtrlEvents().call(number, mAccount.getNickname(), mDisplayName);
        if (lbCall){
            int liGenbandCode = lUIController.getPhoneUICBase().getUICtrlEvents().getGenbandSpecificCallCode();
            // After a successful call, a returned call code of 100 or 101 brings up a dismissable
            // alert asking the user to wait.
            if( (liGenbandCode >= 100) && (liGenbandCode <= 101) ){
                AlertDialog.Builder builder = new AlertDialog.Builder(mMainAct);
                builder.setMessage(R.string.tCallInProgressWait).setCancelable(true).setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().show(builder.create());
            }
        } else  {
            // On failure, the phone controller's last error is posted to the status bar.
            BriaError lError = lUIController.getPhoneUICBase().getUICtrlEvents().getLastError();
            lUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
        }
        
        // Guarded, since on the direct-call path the dialog was built but never shown.
        if (mDialog != null && mDialog.isShowing()){
            mDialogUiCtrl.dismiss(mDialog);
        }
    }

    /**
     * Same number rules as callNumber, but places a video call; only failure is reported, through
     * the status bar.
     */
    private void videoCallNumber() {
        IUIController lUIController = mMainAct.getUIController();
        String number = mPhoneNumber.getNumber();
        
        if(mPhoneNumber.getSubType() != -999 && mPhoneNumber.getMainType() != PhoneNumber.EPhoneNumberType.eSipAddress
                && mPhoneNumber.getMainType() != PhoneNumber.EPhoneNumberType.eImCustom 
                && mPhoneNumber.getMainType() != PhoneNumber.EPhoneNumberType.eDiscovery)
            number = Validator.getSanitizedPhoneNumber(number);
        
        // callVideo returns false on failure, and the error is then read from the phone
        // controller.
        if (!lUIController.getPhoneUICBase().getUICtrlEvents().callVideo(number, mAccount.getNickname(), mDisplayName)){
            BriaError lError = lUIController.getPhoneUICBase().getUICtrlEvents().getLastError();
            lUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
        }
            
        if (mDialog != null && mDialog.isShowing()){
            mDialogUiCtrl.dismiss(mDialog);
        }
    }
    
    /**
     * Transfers the single active call to the selected number. With no account the nickname is
     * empty; with zero or several calls nothing is sent and the dialog is only dismissed.
     */
    private void transferCall() {
        
        IPhoneUIEvents loPhoneUiCtrl  = mMainAct.getUIController().getPhoneUICBase().getUICtrlEvents();
        String loAccNickname = "";
        
        if(mAccount != null)
            loAccNickname = mAccount.getNickname().trim();
            
        if(loPhoneUiCtrl.getCallCount() == 1){  //We can transfer call only if on single call
            CallData loCall = loPhoneUiCtrl.getCallListCopy().get(0);
            // If the call reports that transfer is not possible, a phone status message is shown
            // instead.
            if(loCall.isTransferPossible()) {
                loPhoneUiCtrl.transfer(loCall.getCallId(), mPhoneNumber.getNumber(), loAccNickname);
            } else {
            	mMainAct.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(
            	        new StatusMessage(LocalString.getStr(R.string.tPhoneTabTransferNotPossible, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY)));
            }
        }
        
        if (mDialog != null && mDialog.isShowing()){
            mDialogUiCtrl.dismiss(mDialog);
        }
    }
    
    /**
     * Re-fetches the account by nickname so later actions see its current settings; the lookup may
     * return null, leaving no account selected.
     */
    void refreshState() {
        if(mAccount != null) {
            mAccount = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(mAccount.getNickname());
        }
    }
}
