/*
 * Runs the dialpad screen shown during a call, used to dial a second number, transfer the current
 * call or cancel back to it. onCreate takes a snapshot of the call list, keeps its first entry as
 * mCall1 for transfer and resume, and sets which buttons are shown and enabled from settings and
 * account state. Keypad clicks become key events on the edit box, capped at mEditBoxMaxSize
 * characters. A long press on add-call opens an account chooser when more than one SIP account is
 * active, and onAccountChosen then dials through dialSecondContact. The saveState flag decides
 * whether onSaveScreenState keeps the typed number; every action that leaves the screen clears it.
 */
package com.lanvino.voip.ui.phone;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.AccountChooserDialog;
import com.lanvino.voip.ui.IAccountChooserDialogCallback;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.ENavigation;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The screen is its own click, long-click and account-chooser listener, so each handler picks its
 * action from the view id.
 */
public class AddCallPhoneScreen extends PhoneBaseScreen implements View.OnClickListener, View.OnLongClickListener,
        IAccountChooserDialogCallback {

    private static final String LOG_TAG = "AddCallPhoneScreen";

    /**
     * First call of the snapshot taken in onCreate, or null when there were no calls; transfer and
     * resume act on it.
     */
    private CallData mCall1;

    private AccountChooserDialog mAccountDialog;

    /**
     * Only its size is read, in the transfer branch, where more than one call allows a transfer
     * with an empty edit box.
     */
    private ArrayList<CallData> mCalls;
    private SparseArray<View> mButtons = new SparseArray<View>();

    /**
     * Digit presses and the long-press plus are ignored once the text reaches 63 characters;
     * backspace is never limited.
     */
    private int mEditBoxMaxSize = 63;
    /**
     * Starts true and is set false by add-call, cancel, quick start, transfer and Back, so
     * onSaveScreenState stores nothing after those actions.
     */
    boolean saveState = true;

    private ISettingsUiCtrlActions mSettingsUiCtrl;

    private ImageView mTransferIcon;
    private ImageView mAddCallIcon;

    @SuppressLint("NewApi")
    public AddCallPhoneScreen(MainActivity mainActivity) {
        super(mainActivity);
        // This must be assigned before the setting checks below, which all read it.
        mSettingsUiCtrl = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();

        int[] mButtonIds = { R.id.ibAddCall_cancel, R.id.ibBackspace_AddCall_Icon, R.id.ibTransferCall_AddCall,
                R.id.ibAddCall_AddCall,
                R.id.ib1_AddCall, R.id.ib2_AddCall, R.id.ib3_AddCall,
                R.id.ib4_AddCall, R.id.ib5_AddCall, R.id.ib6_AddCall,
                R.id.ib7_AddCall, R.id.ib8_AddCall, R.id.ib9_AddCall,
                R.id.ib0_AddCall,
                R.id.ibHash_AddCall, R.id.ibAsterisk_AddCall };

        // Each id must exist in the layout, because findViewById returns null for a missing id and
        // setOnClickListener would then throw.
        for (int id : mButtonIds) {
            View btn = getScreenLayout().findViewById(id);
            btn.setOnClickListener(this);
            mButtons.put(id, btn);
        }
        mEditText = (EditText) getScreenLayout().findViewById(R.id.editText_AddCall);
        // With the native keyboard disabled, no soft keyboard input is taken but the text stays
        // selectable; below API 11 setTextIsSelectable is unavailable, so raw input type 0 and
        // focusable are used instead.
        if(mSettingsUiCtrl.getBool(ESetting.DisableNativeKeyboardOnDialpad)){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                mEditText.setRawInputType(Configuration.KEYBOARD_NOKEYS);
                mEditText.setTextIsSelectable(true);
            }
            else{
                mEditText.setRawInputType(0);
                mEditText.setFocusable(true);
            }
        }
        if(mSettingsUiCtrl.getBool(ESetting.DisableEditMenuOnDialpad)){
            // Returning true consumes the long press, so the system edit menu never opens on the
            // number field.
            mEditText.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        }
        // The base watcher is always attached; the formatting watcher is added only when the
        // formatting feature is on.
        mEditText.addTextChangedListener(mPhoneNumberTextWatcher);
        if(mSettingsUiCtrl.getBool(ESetting.FeaturePhoneNumberFormatting)){
            // The formatter inserts separators while typing; onClick and dialSecondContact strip
            // them before dialing.
            mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
            mEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        }

        // Only 0, transfer, add-call and backspace get long-press handling; a long press on 0
        // types a plus.
        View zeroButton = getScreenLayout().findViewById(R.id.ib0_AddCall);
        zeroButton.setLongClickable(true);
        zeroButton.setOnLongClickListener(this);

        mTransferIcon = (ImageView)getScreenLayout().findViewById(R.id.ibTransferCall_AddCall_Icon);
        getScreenLayout().findViewById(R.id.ibTransferCall_AddCall).setOnLongClickListener(this);
        mAddCallIcon = (ImageView)getScreenLayout().findViewById(R.id.ibAddCall_AddCall_Icon);
        getScreenLayout().findViewById(R.id.ibAddCall_AddCall).setOnLongClickListener(this);
        mEditTextClearButton = (ImageView) getScreenLayout().findViewById(R.id.ibBackspace_AddCall_Icon);
        mEditTextClearButton.setLongClickable(true);
        mEditTextClearButton.setOnLongClickListener(this);

        View btnQS = getScreenLayout().findViewById(R.id.ibQuickStart_AddCall);
        // The quick start button is shown and wired only when this setting flag is on and the
        // brand name differs from the fixed value; otherwise it is gone and has no listener.
        if (mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled() && !Utils.getBrandName().equals("GENBAND-V")) {
            btnQS.setVisibility(View.VISIBLE);
            btnQS.setOnClickListener( this);
        } else {
            btnQS.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.phone_add_call_2;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.AddCallPhoneScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Phone;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG, "AddCallPhoneScreen2.showScreen() called.");

        // A fresh snapshot is taken on every create; mCall1 becomes element 0, or null on an empty
        // list.
        mCalls = getPhoneUICtrl().getCallListCopy();
        if (mCalls.size() > 0)
        {
            mCall1 = mCalls.get(0);
        }
        else
        {
            mCall1 = null;
        }

        View transferButton = getScreenLayout().findViewById(R.id.ibTransferCall_AddCall);
        View addCallButton = getScreenLayout().findViewById(R.id.ibAddCall_AddCall);

        // This is read before the branch but used only in the else branch; null means no entry,
        // which leaves the button as it is.
        EGuiVisibility isCallControlVisible = mSettingsUiCtrl.getGuiVisibility(mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer"));
        // In this branch, transfer is shown only when the primary account is Registered and does
        // not disable transfer; a null controller or account hides it.
        if (mSettingsUiCtrl.genbandEnabled()) {
            IAccountsUiCtrlActions accountsController = getMainActivity().getUIController().getAccountsUICBase()
                    .getUICtrlEvents();
            Account gnbAcc = null;
            if (accountsController != null ) {
                gnbAcc = accountsController.getPrimaryAccount();
            }
            if (gnbAcc != null && gnbAcc.getAccountStatus().equals(EAccountStatus.Registered)){
                if (!gnbAcc.getBool(EAccSetting.GenbandAccDisableCallTransfer)) {
                    transferButton.setVisibility(View.VISIBLE);
                    transferButton.setOnClickListener(this);
                } else {
                    transferButton.setOnClickListener(null);
                    transferButton.setVisibility(View.GONE);
                }
            } else {
                transferButton.setOnClickListener(null);
                transferButton.setVisibility(View.GONE);
            }
        } else {
            // Here transfer is hidden only on an explicit Hidden value; other values leave the
            // current visibility unchanged.
            if (isCallControlVisible != null) {
                if (isCallControlVisible == EGuiVisibility.Hidden) {
                    transferButton.setOnClickListener(null);
                    transferButton.setVisibility(View.GONE);
                }
            }
        }
        // The same views are reused on every create, so both the disabled and the enabled state
        // must be set explicitly, icons included.
        if(getPhoneUICtrl().isNativeCallInProgress()) {
            transferButton.setEnabled(false);
            addCallButton.setEnabled(false);
            mTransferIcon.setImageResource(R.drawable.btn_transfer_disabled);
            mAddCallIcon.setImageResource(R.drawable.btn_add_call_disabled);
        }else{
            transferButton.setEnabled(true);
            addCallButton.setEnabled(true);
            mTransferIcon.setImageResource(R.drawable.btn_transfer_dark);
            mAddCallIcon.setImageResource(R.drawable.btn_add_call);
        }

        // The field is cleared on each create; onRestoreScreenState can put a saved number back.
        mEditText.setText("");
        mEditText.clearFocus();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onStart() {
        super.onStart();
        
        // When Utils.isCompatible(11) holds, ADJUST_NOTHING keeps the layout from resizing under
        // the soft keyboard; otherwise the mode is left unspecified.
        if(Utils.isCompatible(11)){
            getMainActivity().getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }else{
            getMainActivity().getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        }

        
        // Each row child must be a ViewGroup whose first child is a wrapper ViewGroup, or the
        // casts throw; only a TextView in the wrapper's first slot gets the font.
        final int[] rowIDs = {
                R.id.add_call_row1,
                R.id.add_call_row2,
                R.id.add_call_row3,
                R.id.add_call_row4,
        };

        ViewGroup[] layouts = new ViewGroup[rowIDs.length];
        for (int i = 0; i < rowIDs.length; i++) {
            layouts[i] = (ViewGroup) getScreenLayout().findViewById(rowIDs[i]);
        }
        for (ViewGroup row : layouts) {
            for (int i = 0; i < row.getChildCount(); i++) {
                final ViewGroup button = (ViewGroup) row.getChildAt(i);
                final ViewGroup vgWrapper = (ViewGroup) button.getChildAt(0);
                if (vgWrapper.getChildAt(0) instanceof TextView) {
                    final TextView number = (TextView) vgWrapper.getChildAt(0);
                    Utils.applyFontToTextView(number, false);
                }
            }
        }
        // The cast assumes the screen manager returns a NavigationScreen for this container; the
        // navigation bar is shown again if it was hidden.
        final NavigationScreen navScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
        if (navScreen.isNavigationScreenHidden()) {
            navScreen.showNavigationScreen();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unhandled, so Android also fires the normal click
        // on release; add-call with one or no active account thus still dials through onClick.
        boolean handled = false;
        Editable textEditBox = mEditText.getText();

        if (v.getId() == R.id.ib0_AddCall)
        {
            // The press counts as handled even at the limit, so a 0 is never typed after a long
            // press.
            if (textEditBox.length() < mEditBoxMaxSize)
            {
                mEditText.dispatchKeyEvent(new KeyEvent(android.view.KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_PLUS));
                getMainActivity().getUIController().playDTMF(24);
            }
            handled = true;
        } else if (v.getId() == R.id.ibAddCall_AddCall)
        {
            Log.d(LOG_TAG, "Got long phone_dial " + textEditBox);
            // With an empty field the press is consumed and nothing happens.
            if (textEditBox.length() <= 0)
            {
                handled = true;
            }
            else
            {
                IAccountsUiCtrlActions accountsController = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
                // in case there is less than 2 active accounts there is no need to show dialog
                if (accountsController.getNumberActiveAccounts(EAccountType.Sip) <= 1)
                {
                    Log.d(LOG_TAG, "There are less than two active accounts, no need to show chooser");
                }
                else
                {
                    // The dialog reports the chosen account back through onAccountChosen.
                    mAccountDialog = new AccountChooserDialog(getMainActivity(), accountsController, EAccountType.Sip, null, this);
                    mAccountDialog.show();
                    handled = true;
                }
            }
        } else if (v.getId() == R.id.ibBackspace_AddCall_Icon)
        {
            Log.d(LOG_TAG, "Got long backspace_dial");
            // Clears the whole number; on an empty field it returns false, so the click then sends
            // a delete key.
            if (textEditBox.length() > 0)
            {
                textEditBox.clear();
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void onClick(View v) {

        // The length is read before any branch runs; a digit press at 63 characters falls through
        // to the error log branch.
        int editBoxCurrentSize = mEditText.getText().length();

        if (v.getId() == R.id.ibAddCall_AddCall)
        {
             saveState = false;
            String enteredNumber = mEditText.getText().toString();
            Log.d(LOG_TAG, "btn AddCall pressed, entered number = " + enteredNumber);
            // Separators added by the formatting watcher are removed, for example "555-1234"
            // becomes "5551234".
            if(mSettingsUiCtrl.getBool(ESetting.FeaturePhoneNumberFormatting)){
                enteredNumber = PhoneNumberUtils.stripSeparators(enteredNumber);
            }
            if (enteredNumber.length() > 0)
            {
                // On failure only a status message is shown; the add-in-call state is left in both
                // cases.
                boolean result = getPhoneUICtrl().callFromDialer(enteredNumber, "");
                if (!result)
                {
                    getStatusBarUICtrl().sendNewStatusMsg(LocalString.getStr(R.string.msgAddCallErrorBasic), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                }
                getPhoneUICtrl().removeAddInCall();
            }
            else
            {
                // On an empty number the first call, if any, is resumed, since no second call was
                // started.
                getStatusBarUICtrl().sendNewStatusMsg(LocalString.getStr(R.string.msgAddCallError), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                getPhoneUICtrl().removeAddInCall();
                if (mCall1 != null) {
                    getPhoneUICtrl().resume(mCall1.getCallId());
                }
            }

            getMainActivity().getScreenManager().removeFromBackStack(EScreenGroup.Phone);
        } else if (v.getId() == R.id.ibAddCall_cancel)
        {
            saveState = false;
            getPhoneUICtrl().removeAddInCall();
        } else if (v.getId() == R.id.ibQuickStart_AddCall) {
            saveState = false;
            getPhoneUICtrl().switchToState(IPhoneUIEvents.EPhoneUIState.eQuickStartInCall);
        } else if (v.getId() == R.id.ibTransferCall_AddCall)
        {
            saveState = false;
            final CharSequence text = mEditText.getText();
            Log.d(LOG_TAG, "Got btnAddTransfer " + text);

            if (mCall1 != null) {
                // A transfer needs typed text or a second call; with one call and an empty field
                // an error is shown and the call resumes.
                if (mCalls.size() <= 1 && text.length() == 0)
                {
                    getStatusBarUICtrl().sendNewStatusMsg(LocalString.getStr(R.string.msgTransferError), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                    getPhoneUICtrl().resume(mCall1.getCallId());
                }
                else
                {
                    // A transfer is requested only when mCall1 reports it as possible; otherwise a
                    // not-possible message is sent.
                    if (mCall1.isTransferPossible())
                    {
                        getPhoneUICtrl().transfer(mCall1.getCallId(), text.toString(), "");
                        getStatusBarUICtrl().sendNewStatusMsg(LocalString.getStr(R.string.tPhoneTabTransferringTo) + " " + text, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                    }
                    else
                    {
                        getStatusBarUICtrl().sendNewMsg(new StatusMessage(LocalString.getStr(R.string.tPhoneTabTransferNotPossible, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY)));
                    }
                }
            }
            // The field is cleared and the screen left on every transfer press, even when mCall1
            // is null.
            mEditText.setText("");
            getPhoneUICtrl().removeAddInCall();
            getMainActivity().getScreenManager().removeFromBackStack(EScreenGroup.Phone);
        } else if (v.getId() == R.id.ibBackspace_AddCall_Icon)
        {
            mEditText.dispatchKeyEvent(new KeyEvent(android.view.KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        } else if (editBoxCurrentSize < mEditBoxMaxSize)
        {
            // Each digit, star and hash button sends its own key event, so the edit box and its
            // text watchers handle the typed character like a key press.
            switch (v.getId())
            {
            case R.id.ib1_AddCall:
                mEditText.dispatchKeyEvent(new KeyEvent(android.view.KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
                break;
            case R.id.ib2_AddCall:
                mEditText.dispatchKeyEvent(new KeyEvent(android.view.KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
                break;
            case R.id.ib3_AddCall:
                mEditText.dispatchKeyEvent(new KeyEvent(android.view.KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
                break;
            case R.id.ib4_AddCall:
                mEditText.dispatchKeyEvent(new KeyEvent(android.view.KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
                break;
            case R.id.ib5_AddCall:
                mEditText.dispatchKeyEvent(new KeyEvent(android.view.KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
                break;
            case R.id.ib6_AddCall:
                mEditText.dispatchKeyEvent(new KeyEvent(android.view.KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6));
                break;
            case R.id.ib7_AddCall:
                mEditText.dispatchKeyEvent(new KeyEvent(android.view.KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
                break;
            case R.id.ib8_AddCall:
                mEditText.dispatchKeyEvent(new KeyEvent(android.view.KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8));
                break;
            case R.id.ib9_AddCall:
                mEditText.dispatchKeyEvent(new KeyEvent(android.view.KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
                break;
            case R.id.ibAsterisk_AddCall:
                mEditText.dispatchKeyEvent(new KeyEvent(android.view.KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STAR));
                break;
            case R.id.ib0_AddCall:
                mEditText.dispatchKeyEvent(new KeyEvent(android.view.KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
                break;
            case R.id.ibHash_AddCall:
                mEditText.dispatchKeyEvent(new KeyEvent(android.view.KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POUND));
                break;
            default:
                Log.e(LOG_TAG, "Unexpected Button " + v.getId());
                break;
            }
            // The tone plays for every press that reaches the switch, including the default
            // branch.
            getMainActivity().getUIController().playDTMF(24);
        } else
        {
            Log.e(LOG_TAG, "onClick(), error: unexpected button pressed !");
        }
        // This runs after every click branch, so with the native keyboard enabled the field's
        // input type is reset on each press.
        if(!mSettingsUiCtrl.getBool(ESetting.DisableNativeKeyboardOnDialpad)){
            mEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean consumed;

        // A repeat count of 0 keeps a held Call key from dialing again; the key is consumed even
        // when the field is empty, and the text is passed to call() without separator stripping.
        if (KeyEvent.KEYCODE_CALL == keyCode && event.getRepeatCount() == 0)
        {
            final CharSequence strToCall = mEditText.getText();
            if (!TextUtils.isEmpty(strToCall))
            {
                getPhoneUICtrl().call(strToCall.toString(), "");
            }
            consumed = true;

        } else
        {
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                // Back leaves the add-in-call state and skips saving the number; the base class
                // still handles the key.
                saveState = false;
                getPhoneUICtrl().removeAddInCall();
            }
            consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }

    @Override
    protected void mapColoringViews() {
        super.mapColoringViews();

        // The top bar and the title are colored from the nav bar setting, the title in inverse
        // mode, and the cancel button from the brand default.
        this.addColorViewMapping(R.id.add_call_topActionBar, null, ESetting.ColorNavBar);
        this.addColorViewMapping(R.id.add_call_title, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
        this.addColorViewMapping(R.id.add_call_topActionBar, null, ESetting.ColorNavBar);
        this.addColorViewMapping(R.id.ibAddCall_cancel, ESetting.ColorBrandDefault, ESetting.ColorBrandDefault);
    }

    @Override
    protected void recolorDialer() {
        super.recolorDialer();

        // All five dialer rows are given to ColoringHelper together with the edit box and its
        // clear button.
        final int[] rowIDs = {
                R.id.add_call_row1,
                R.id.add_call_row2,
                R.id.add_call_row3,
                R.id.add_call_row4,
                R.id.add_call_row5
        };
        ViewGroup[] layouts = new ViewGroup[rowIDs.length];
        for (int i = 0; i < rowIDs.length; i++) {
            layouts[i] = (ViewGroup)getScreenLayout().findViewById(rowIDs[i]);
        }

        ColoringHelper.colorDialer(mEditText, mEditTextClearButton, layouts);
    }

    public void setPhoneNumber(String phoneNumber) {
        mEditText.setText(phoneNumber);
    }

    @Override
    public void onSetAddCallPhoneNumber(final String phoneNumber) {
        super.onSetAddCallPhoneNumber(phoneNumber);
        // Switches to the phone tab and enters the add-in-call state before filling in the number.
        getMainActivity().setSelectedTab(ENavigation.Phone);

        getPhoneUICtrl().showAddInCall();

        // Unless ShowUriDomain is on, everything from the first "@" is dropped, for example
        // "1234@host" becomes "1234"; StringTokenizer skips a leading "@", so "@host" gives
        // "host".
        if (getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowUriDomain) || !phoneNumber.contains("@")) {
                setPhoneNumber(phoneNumber);
        } else {
            StringTokenizer token = new StringTokenizer(phoneNumber, "@");
            setPhoneNumber(token.nextToken());
        }
    }

    @Override
    public void onAccountChosen(String accountNickname) {
        // A null or blank nickname, for example from a dismissed chooser, dials nothing.
        if (accountNickname == null || accountNickname.trim().isEmpty())
        {
            return;
        }
        Log.d(LOG_TAG, "onAccountChosen " + accountNickname);
        final CharSequence text = mEditText.getText();
        dialSecondContact(text, accountNickname);
    }

    private void dialSecondContact(final CharSequence dialed, final String account) {

        // Trims the text and removes inner spaces, so " 12 34 " becomes "1234".
        String enteredNumber = dialed.toString().trim().replace(" ", "");

        Log.d(LOG_TAG, "btn AddCall pressed, entered number = "
                + enteredNumber);

        if(mSettingsUiCtrl.getBool(ESetting.FeaturePhoneNumberFormatting)){
            enteredNumber = PhoneNumberUtils.stripSeparators(enteredNumber);
        }
        // The number must pass at least one validator; if not, an urgent warning is shown and the
        // screen stays in the add-in-call state.
        if (!Validator.isValidUserName(enteredNumber) && !Validator.isValidPhoneNumber(enteredNumber)) {
            StatusMessage statMsg = new StatusMessage();
            statMsg.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
            statMsg.Title = LocalString.getStr(R.string.tWarning);
            statMsg.Message = (Html.fromHtml(LocalString.getStr(R.string.tDialNumberIncorrect1))).toString();
            getStatusBarUICtrl().sendNewMsg(statMsg);
        } else {
            // After a valid dial, the add-in-call state is left and the first call, if any, is
            // resumed.
            getPhoneUICtrl().call(enteredNumber, account);
            getPhoneUICtrl().removeAddInCall();
            if (mCall1 != null) {
                getPhoneUICtrl().resume(mCall1.getCallId());
            }
        }
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
        // The number is stored under "entered_number" only while saveState is still true.
        if (saveState) {
            state.setData("entered_number", mEditText.getText().toString());
        }
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
        // Only a non-empty stored String is restored, with the cursor placed at its end.
        if (state != null && !TextUtils.isEmpty((String) state.getData("entered_number"))) {
            final String number = (String) state.getData("entered_number");
            mEditText.setText(number);
            mEditText.setSelection(number.length());
        }
    }

    @Override
    public void onMicrophoneMuteStateChanged() {
    }
}
