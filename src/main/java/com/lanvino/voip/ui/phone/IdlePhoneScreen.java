/*
 * Drives the idle dialpad screen. It builds a dialing string in an edit box from keypad taps,
 * hardware keys, restored state or numbers pushed in by controllers. It then hands that string to
 * the phone controller for a normal, prefix or callback call. The constructor wires the views and
 * listeners, applies the input settings, and attaches the screen as an observer of the accounts
 * controller and, when the E911 address setting is on, the E911 address controller. Lifecycle
 * hooks and observer callbacks then keep the primary account line, the voicemail/quick-menu button
 * and the E911 footer in step with account, phone and network state.
 */
package com.lanvino.voip.ui.phone;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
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
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.annotations.Inject;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.AccountChooserDialog;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.IAccountChooserDialogCallback;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.ENavigation;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlActions;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.BriaSendLog;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Acts as its own click, long-click and account-chooser listener. onClick, onLongClick and
 * onAccountChosen below therefore receive events from every registered keypad view and from the
 * chooser opened by a long press on the dial button.
 */
public class IdlePhoneScreen extends PhoneBaseScreen
implements View.OnClickListener, View.OnLongClickListener,
IAccountChooserDialogCallback, IAccountsUiCtrlObserver,IE911AddressManagementUICtrlObserver
{
	private final static String LOG_TAG = "IdlePhoneScreen";

	private TextView mTvPrimaryAccountNickname;
	private TextView mTvPrimaryAccountStatus;
	@Inject(back=ESetting.ColorNavBar, fade=true, id=R.id.phone_company_logo, inv=true, tag=0)
	private ImageView mIvLogoImage;
	private ImageView mIvPrimaryAccountIcon;
	private AccountChooserDialog mAccountDialog;

	private LinearLayout mE911Layout;
	private TextView mE911AddressTv;

	/**
	 * Maps each clickable view id registered in the constructor to its view. onKeyDown uses it to
	 * move focus between keypad buttons without repeating findViewById lookups.
	 */
	private SparseArray<View> mButtons = new SparseArray<View>();
	/**
	 * Upper bound on edit box length for keypad input. Digit, star and hash taps and the
	 * long-press plus are dropped once the text reaches 63 characters. Backspace, clear and
	 * programmatic setText calls are not limited by it.
	 */
	private int mEditBoxMaxSize = 63;
	/**
	 * True while the voicemail button shows the quick-start menu icon. It is set and cleared by
	 * updateQuickStartMenuStatus, and read by updateVMButtonStatus and onClick to send a voicemail
	 * button tap to the quick-start state.
	 */
	private boolean mGenbandQSMenu = false;

    /**
     * Kept so onSaveScreenState can tell whether the E911 confirmation dialog is open and dismiss
     * it; onRestoreScreenState then builds a new one.
     */
    private AlertDialog mE911EditDialog;

    /**
     * Recomputed by refreshPrimaryAccountIcon; true only when more than one enabled SIP account
     * exists.
     */
    private boolean mAccountIconEnabled = false;

	private ISettingsUiCtrlActions mSettingsCtrl;
	private IAccountsUiCtrlActions mAccountsCtrl;
	/**
	 * Edit box text captured in onDestroy and written back in onCreate when the screen opens
	 * without a number. Dialing sets it to empty so a number already dialed is not brought back.
	 */
	private CharSequence smEditBoxText;

	/**
	 * Assigned only when the E911 address setting is on. Every use below sits behind the same
	 * setting check, or behind a null check on mE911AddressTv, which is also set only under that
	 * setting.
	 */
	private IE911AddressManagementUICtrlActions mE911AddressManagementUICtrl;

	@SuppressLint("NewApi")
    public IdlePhoneScreen(MainActivity activity)
	{
		super(activity);

		// Attached first so account callbacks reach this screen; onDestroy detaches it again.
		activity.getUIController().getAccountsUICBase().getObservable().attachObserver(this);

		mTvPrimaryAccountNickname = (TextView)getScreenLayout().findViewById(R.id.tvPrimaryAccountNickname_PhoneIdle);
		mTvPrimaryAccountStatus = (TextView)getScreenLayout().findViewById(R.id.phone_primary_account_status);
		mIvPrimaryAccountIcon = (ImageView)getScreenLayout().findViewById(R.id.phone_primary_account_icon);
        mEditTextClearButton = (ImageView)getScreenLayout().findViewById(R.id.ib_phone_edit_button_clear);

		// Both controllers must be fetched before refreshPrimaryAccountIcon runs, since it reads
		// mAccountsCtrl and the icon view found above.
		mSettingsCtrl =activity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mAccountsCtrl = activity.getUIController().getAccountsUICBase().getUICtrlEvents();

		if (mSettingsCtrl.getBool(ESetting.ShowBalloonOnIdlePhoneScreen))
		{
		    getScreenLayout().findViewById(R.id.rlOverlayContainer_PhoneIdle).setVisibility(View.VISIBLE);
		}

		refreshPrimaryAccountIcon();

        mEditText = (EditText)getScreenLayout().findViewById(R.id.phone_edit);

		// With the native keyboard disabled, only the raw input type changes. On Honeycomb and
		// later the text also stays selectable; older releases get TYPE_NULL but stay focusable,
		// so dispatched key events still land in the box. Otherwise the email-address variation is
		// used, and onClick applies it again after every tap.
		if (mSettingsCtrl.getBool(ESetting.DisableNativeKeyboardOnDialpad))
		{
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				mEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
				mEditText.setTextIsSelectable(true);
			}
			else
			{
				mEditText.setRawInputType(InputType.TYPE_NULL);
				mEditText.setFocusable(true);
			}
		}
		else
		{
			mEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}

		mEditText.addTextChangedListener(mPhoneNumberTextWatcher);

		if(mSettingsCtrl.getBool(ESetting.DisableEditMenuOnDialpad))
		{
		    mEditText.setOnLongClickListener(new View.OnLongClickListener()
	        {
	            // Disable the 'paste' or other commands when long clicking on the EditText
	            @Override
	            public boolean onLongClick(View v) {
	                return true;
	            }
	        });
		}

		// Runs after the input type set above, so with formatting on, the phone input type
		// replaces it and the platform watcher inserts separators. processDial strips those
		// separators again before dialing.
		if (mSettingsCtrl.getBool(ESetting.FeaturePhoneNumberFormatting))
		{
			mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
			mEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		}

		if (mSettingsCtrl.getBool(ESetting.FeatureRogersE911Address)) //Rogers specific
		{
			mE911AddressManagementUICtrl = activity.getUIController().getE911AddressManagementUICBase().getUICtrlEvents();
			activity.getUIController().getE911AddressManagementUICBase().getObservable().attachObserver(this);
		}

		// Every id here must exist in phone_idle_2, because the loop below calls
		// setOnClickListener on each lookup result without a null check.
		int[] clickableButtonIds =
		{
				R.id.phone_dial, R.id.phone_vm,
				R.id.button1,	R.id.button2, R.id.button3,
				R.id.button4,	R.id.button5, R.id.button6,
				R.id.button7,	R.id.button8, R.id.button9,
				R.id.buttonAsterisk,	R.id.button0, R.id.buttonHash,
				R.id.phone_backspace,
				R.id.phone_dialer_e911_edit,
				R.id.rlBalloon_PhoneIdle,
				R.id.ib_phone_edit_button_clear,
				R.id.phone_primary_account_icon,
				R.id.phone_company_logo
				};
		for (int i :clickableButtonIds)
        {
            View btn = getScreenLayout().findViewById(i);
            btn.setOnClickListener(this);
            mButtons.put(i, btn);
        }

		// Needs the click listeners in place. It reads the quick-start flag, which is still false
		// at this point, so only callback, prefix-calling and hide settings decide the first icon.
		updateVMButtonStatus();
		
		// By default a long press on hash uploads logs. When long-press-one-for-voicemail is on,
		// the array is replaced so button1 takes hash's place, and its digit label is swapped for
		// a voicemail glyph.
		int[] longClickableButtonIds =
			{
					R.id.phone_dial, R.id.button0, R.id.phone_backspace,
					R.id.buttonHash
					};
		if (mSettingsCtrl.getBool(ESetting.LongPressOneForVoicemail))
		{
			longClickableButtonIds = new int[]{R.id.phone_dial, R.id.button0, R.id.phone_backspace, R.id.button1};
			getScreenLayout().findViewById(R.id.tv_button1).setVisibility(View.GONE);
			getScreenLayout().findViewById(R.id.iv_button1_vm).setVisibility(View.VISIBLE);
		}

		for (int i :longClickableButtonIds)
        {
            View viewI = getScreenLayout().findViewById(i);
            viewI.setLongClickable(true);
            viewI.setOnLongClickListener(this);
        }

		// Shows the E911 footer. An empty formatted address means none is known yet, so the
		// loading prompt stays until onStart or onE911AddressUpdated supplies one.
		if (mSettingsCtrl.getBool(ESetting.FeatureRogersE911Address)) //Rogers specific
		{
			mE911Layout = (LinearLayout)getScreenLayout().findViewById(R.id.phone_dialer_e911_ll_footer);
			mE911AddressTv = (TextView)getScreenLayout().findViewById(R.id.phone_dialer_e911_current_location);
			mE911Layout.setVisibility(View.VISIBLE);

			String currentAddress = mE911AddressManagementUICtrl.getFormattedE911Address();
			if (currentAddress.equals(""))
			{
				mE911AddressTv.setText(R.string.tDialerE911LoadingPrompt);
			}
			else
			{
				mE911AddressTv.setText(currentAddress);
			}
		}
	}

	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.phone_idle_2;
	}

	@Override
	public EScreen getScreen()
	{
		return EScreen.IdlePhoneScreen;
	}

	@Override
	public EScreenGroup getScreenGroup()
	{
		return EScreenGroup.Phone;
	}

	@Override
	protected void onCreate()
	{
		super.onCreate();

        Log.i(LOG_TAG, "IdlePhoneScreen.showScreen() called.");

		// The screen instance id carries optional parameters, and a first element is taken as a
		// String number to prefill. That number is also stored as PhoneEditTextContent, so a later
		// onRestoreScreenState shows the same number instead of older text.
		ArrayList<Object> listOfParams = getScreenKey().getScreenInstanceId();
		
		if (listOfParams.size() > 0)
		{
			String contactToCall =(String)listOfParams.get(0);
			if (!TextUtils.isEmpty(contactToCall))
			{
				mEditText.setText(contactToCall);
				ScreenStateStorage.ScreenState state = new ScreenStateStorage.ScreenState();
				ScreenStateStorage.ScreenKey screenKey = getScreenKey();
				state.setData("PhoneEditTextContent", contactToCall);
				getMainActivity().getUIController().saveScreenState(screenKey, state);
			}
		}
		else
		{
			// No parameters, so the text captured by onDestroy is restored; before any destroy
			// this field is null, which setText shows as empty.
			mEditText.setText(smEditBoxText);
		}

		// A missing primary account leaves the nickname blank.
		String primaryAccountName = "";
		IAccountsUiCtrlActions accountsUiCtrl =
				getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();

		Account primaryAccount = accountsUiCtrl.getPrimaryAccount();
		if (primaryAccount != null)
		{
			primaryAccountName = primaryAccount.getAccountName();
		}
		mTvPrimaryAccountNickname.setText(primaryAccountName);
		mTvPrimaryAccountNickname.setFocusable(true);
		mTvPrimaryAccountNickname.setFocusableInTouchMode(true);

		mEditText.setFocusable(true);
		mEditText.setFocusableInTouchMode(true);

		if (mSettingsCtrl.getBool(ESetting.ShowBalloonOnIdlePhoneScreen))
		{
			// The balloon is placed only once layout has given the voicemail button real
			// coordinates. The listener removes itself on its first call, so later layouts do not
			// move the balloon again.
			ViewTreeObserver vto = getScreenLayout().getViewTreeObserver();
			if (vto.isAlive())
			{
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
							{
								@Override
								public void onGlobalLayout()
								{
									Log.i(LOG_TAG, "entered in onGlobalLayout()");

									getScreenLayout().getViewTreeObserver().removeGlobalOnLayoutListener(this);

									// The screen may have lost its activity by the time layout
									// completes, so positioning is skipped then.
									if (getMainActivity() != null)
									{
										// Point the balloon tip at the voicemail button
										View btn = getScreenLayout().findViewById(R.id.phone_vm);
										int[] location =
                                    			{ 0, 0 };
										btn.getLocationInWindow(location);
										Rect rect = new Rect();
										getScreenLayout().getWindowVisibleDisplayFrame(rect);
										// Window coordinates include the status bar. Its height,
										// taken as the top of the visible display frame, is
										// subtracted from the button's window y below.
										int statusBarHeight = rect.top;
										int btnCenterX = location[0] + btn.getWidth() / 2;
										int btnTopEdgeY = location[1];
										float tipPikeBelowBtnTopEdge = getMainActivity().getResources().getDimension(R.dimen.phoneIdle_BalloonTipPikeBelowBtnUpperEdge);
										int tipPikeX = btnCenterX;
										// Example: a button at window (200, 900) with width 120, a
										// status bar of 50 and a tip dimension of 20 give tipPikeX
										// 260 and tipPikeY 20 + 900 - 50 = 870.
										int tipPikeY = (int)tipPikeBelowBtnTopEdge + btnTopEdgeY - statusBarHeight;

										View rlBalloon = getScreenLayout().findViewById(R.id.rlBalloon_PhoneIdle);
										RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)rlBalloon.getLayoutParams();
										int leftAndRithMarginSum = lp.leftMargin + lp.rightMargin;
										float tipHorizOffset = getMainActivity().getResources().getDimension(R.dimen.phoneIdle_BalloonBkgTipPikeHorizOffset);
										// Continuing the example, a horizontal tip offset of 40
										// and a balloon height of 150 give leftMargin 220 and
										// topMargin 720. The tip then sits over the button's
										// center, the tip dimension below its top edge.
										int balloonHorizOffset = tipPikeX - (int)tipHorizOffset;
										int balloonVertOffset = tipPikeY - rlBalloon.getHeight();

										Log.i(LOG_TAG, "baloonHorizOffset=" + balloonHorizOffset + " balloonVertOffset=" + balloonVertOffset);

										lp.leftMargin = balloonHorizOffset;
										// The right margin absorbs the change, so the sum of both
										// horizontal margins stays as the layout defined it.
										lp.rightMargin = leftAndRithMarginSum - lp.leftMargin;
										lp.topMargin = balloonVertOffset;
										rlBalloon.setLayoutParams(lp);
									}
								}
							});
			}
		}
	}

    @SuppressLint("NewApi")
    @Override
    protected void onStart()
	{
		super.onStart();

		// ADJUST_NOTHING keeps the dialpad from resizing when a soft keyboard appears; onDestroy
		// sets the mode back to UNSPECIFIED.
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		// If the proximity sensor lock flag is set, the sensor is deactivated and the flag
		// cleared. Entering this screen therefore leaves the sensor off and the flag consistent
		// with it.
		if (getProximitySensorLock())
		{
			deactivateProximitySensor();
			setProximitySensorLock(false);
		}

		// Clearing show-when-locked stops the activity window from being displayed over the lock
		// screen while the dialpad is up.
		getMainActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		Log.d(LOG_TAG, "justPresentedToUser - entered!");

        sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_DialpadOpen);

		updateQuickStartMenuStatus();

		// With no address known yet, a fetch is requested only when at least one SIP account is
		// active. The loading prompt is shown either way, until onE911AddressUpdated or an account
		// change replaces it.
		if (mSettingsCtrl.getBool(ESetting.FeatureRogersE911Address)) //Rogers specific
		{
			String currentAddress = mE911AddressManagementUICtrl.getFormattedE911Address();
			if (currentAddress.equals(""))
			{
				if (_isThereAnyRegisteredAccount())
				{
					mE911AddressManagementUICtrl.requestE911Address();
				}
				mE911AddressTv.setText(R.string.tDialerE911LoadingPrompt);
			}
			else
			{
				mE911AddressTv.setText(currentAddress);
			}
		}

		// The cursor stays hidden until the user taps the edit box while it holds text; a tap on
		// an empty box keeps it hidden.
		if (mSettingsCtrl.getBool(ESetting.HideInitialCursorOnDialpad)) {
			mEditText.setCursorVisible(false);

			mEditText.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					mEditText.setCursorVisible(mEditText.getText().length() > 0);
				}
			});
		}

		syncPrimaryAccountStatusWithGUI(mAccountsCtrl.getPrimaryAccount());

		Utils.applyFontsToAllChildViews(getScreenLayout(), true);

		// Only the first four dialer rows get per-key fonts here. Each row child must be a
		// ViewGroup whose first child is also a ViewGroup, with the label TextView as that inner
		// group's first child; the casts throw if the layout differs.
		int[] rowIDs = {R.id.dialer_row_1, R.id.dialer_row_2, R.id.dialer_row_3, R.id.dialer_row_4};
		ViewGroup[] layouts = new ViewGroup[rowIDs.length];
		for(int i=0; i<rowIDs.length; i++)
		{
			layouts[i] = (ViewGroup) getScreenLayout().findViewById(rowIDs[i]);
		}
		
		for(ViewGroup row : layouts)
		{
			for(int i=0; i<row.getChildCount(); i++)
			{
				ViewGroup vgWrapper = (ViewGroup)row.getChildAt(i);
				vgWrapper = (ViewGroup)vgWrapper.getChildAt(0);
				
				if(vgWrapper.getChildAt(0) instanceof TextView)
				{
					TextView tv = (TextView)vgWrapper.getChildAt(0);
					Utils.applyFontToTextView(tv, false);
				}
			}
		}

		// When branding hides the Accounts GUI entry, the icon is disabled, so its click no longer
		// opens the account chooser.
		if (EGuiVisibility.Hidden == mSettingsCtrl.getGuiVisibility(mSettingsCtrl.getGuiKeyMap().getGuiKeyByName("Accounts")))
		{
			getScreenLayout().findViewById(R.id.phone_primary_account_icon).setEnabled(false);
		}

		// Entering the dialpad always makes the navigation screen visible if it is currently
		// hidden.
		NavigationScreen navScreen = (NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		if (navScreen.isNavigationScreenHidden())
		{
			navScreen.showNavigationScreen();
		}
    }

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// Undoes the soft input mode set in onStart and detaches this screen from the observables
		// it joins. The E911 detach mirrors the conditional attach in the constructor.
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
		IUIBaseType.Phone phoneUIBase = getMainActivity().getUIController().getPhoneUICBase();
		phoneUIBase.getObservable().detachObserver(this);

		if (mSettingsCtrl.getBool(ESetting.FeatureRogersE911Address)) //Rogers specific
		{
			getMainActivity().getUIController().getE911AddressManagementUICBase().getObservable().detachObserver(this);
		}

		// The text is copied to a String before super.onDestroy; onCreate puts it back.
		if (mEditText != null)
		{
			smEditBoxText = mEditText.getText().toString();
		}

		super.onDestroy();
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state)
	{
		// The Editable itself is stored; onRestoreScreenState reads it back through toString.
		state.setData("PhoneEditTextContent", mEditText.getText());
		// An open E911 dialog is recorded and dismissed through the dialog controller so it does
		// not outlive the screen; restore reopens it.
		if (mE911EditDialog != null && mE911EditDialog.isShowing())
		{
			state.setData("isE911DialogShown", true);
			getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mE911EditDialog);
		}
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state)
	{
		if (state != null)
		{
			if (state.getData("PhoneEditTextContent") != null)
			{
				String text = state.getData("PhoneEditTextContent").toString();
				mEditText.setText(text);
				// The cursor goes to the end so further key presses append.
				mEditText.setSelection(text.length());
			}
			// The cast expects the flag stored as a Boolean, which is how onSaveScreenState writes
			// it.
			if (state.getData("isE911DialogShown") != null && (Boolean)state.getData("isE911DialogShown"))
			{
				showE911EditDialog();
			}
		}
	}

	private void refreshPrimaryAccountIcon()
	{
		// Example: three accounts with two enabled SIP ones make the icon visible and clickable.
		// Two accounts with one enabled SIP account, or a single account, hide it. The outer size
		// check skips the loop when fewer than two accounts exist.
		mAccountIconEnabled = false;

		int totalEnabledSipAccounts = 0;

		if (mAccountsCtrl.getAccountsSize() > 1)
		{
			for (Account a : mAccountsCtrl.getAccounts())
			{
				if (a.isEnabled() && a.getType() == EAccountType.Sip)
				{
					++totalEnabledSipAccounts;
				}
			}
			if (totalEnabledSipAccounts > 1)
				mAccountIconEnabled = true;
		}
		mIvPrimaryAccountIcon.setVisibility(!mAccountIconEnabled ? View.GONE : View.VISIBLE);
		mIvPrimaryAccountIcon.setClickable(mAccountIconEnabled);
	}

	private void showE911EditDialog()
	{
	    // Non-cancelable confirmation. Yes switches to the More tab and opens the call-management
	    // web view for the 911 item; No only cancels. The dialog is kept in mE911EditDialog for
	    // save and restore.
	    AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
	    builder.setTitle(LocalString.getStr(R.string.tDailerE911FooterTitle))
	           .setMessage(LocalString.getStr(R.string.tDialerE911AreYouSure))
	           .setCancelable(false)
	           .setPositiveButton(LocalString.getStr(R.string.tYes), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id)
			            {
							getMainActivity().setSelectedTab(ENavigation.More);
							ICallManagementUICtrlActions _callManagementUICtrl = getMainActivity().getUIController().getCallManagementUICBase().getUICtrlEvents();
							// The item is looked up by its fixed key, and the web view receives
							// whatever the call-management controller returns for it.
							CallManagementItem cmItem = _callManagementUICtrl.getItem("call_management_911");	
							_callManagementUICtrl.setCallManagementItem(cmItem);
							getMainActivity().getUIController().getWebViewUICBase().getUICtrlEvents()
									.showWebView(getMainActivity(), cmItem);
			           }
			});
	    builder.setNegativeButton(LocalString.getStr(R.string.tNo), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id)  {
											dialog.cancel();
									   }
				 });

	    mE911EditDialog = builder.create();
	    // Shown through the dialog controller, the same one onSaveScreenState uses to dismiss it.
	    getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mE911EditDialog);

		Log.d(LOG_TAG, "e911 modal dialog is displayed");
	}

	private boolean _isThereAnyRegisteredAccount()
	{
		// Counts only active SIP accounts; onStart uses this to decide whether an E911 address
		// request is worth sending.
		IAccountsUiCtrlActions accountsController =
			    getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();

		// Check for non-zero active accounts
		return (accountsController.getNumberActiveAccounts(EAccountType.Sip) > 0);
	}

	@Override
	protected void mapColoringViews()
	{
		super.mapColoringViews();

		// Each mapping pairs a view id with the color setting for one of two slots. The action bar
		// and account icon use only the last slot; the two account text views use only the middle
		// slot.
		addColorViewMapping(R.id.phone_action_bar, null, ESetting.ColorNavBar);
		addColorViewMapping(R.id.phone_primary_account_status, ESetting.ColorBrandDefault, null);
		addColorViewMapping(R.id.tvPrimaryAccountNickname_PhoneIdle, ESetting.ColorBrandDefault, null);
		addColorViewMapping(R.id.phone_primary_account_icon, null, ESetting.ColorBrandDefault);
	}

	@Override
	protected void recolorDialer()
	{
		super.recolorDialer();

		ViewGroup[] layouts;
		// Unlike the font pass in onStart, recoloring covers five rows, including dialer_row_5,
		// which also anchors the options list popup.
		int[] rowIDs = {R.id.dialer_row_1, R.id.dialer_row_2, R.id.dialer_row_3, R.id.dialer_row_4, R.id.dialer_row_5};
		layouts = new ViewGroup[rowIDs.length];
		for(int i=0; i<rowIDs.length; i++)
		{
			layouts[i] = (ViewGroup) getScreenLayout().findViewById(rowIDs[i]);
		}
		    
		// mEditTextClearButton is assigned in the constructor, so recoloring before that point
		// would pass null.
		ColoringHelper.colorDialer(mEditText, mEditTextClearButton, layouts);
	}

	/**
	 * Empty input is not dialed; the box is filled with the last called number instead. Non-empty
	 * input is normalized, validated and passed to callFromDialer, or to prefixCall when
	 * isPrefixCall is set, with nickname selecting the account (empty for none). Failures surface
	 * as a dialog or a status bar message and clear the edit box.
	 */
	private void processDial(CharSequence dialled, String nickname, boolean isPrefixCall)
	{
		if (getMainActivity() != null)
		{
			if (getMainActivity().getUIController() != null)
			{
				if (dialled.length() == 0)
				{
					// Empty edit box: fill it with the last called number
					if (getMainActivity().getUIController().getPhoneUICBase() != null)
					{
						if (getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents() != null)
						{
							String redial = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getLastCalled();
							if (redial.length() > 0)
							{
								// Example: a last called value of 'sip:100@host;transport=udp'
								// loses 'sip:' and then everything from the first semicolon,
								// leaving '100@host'. A semicolon at index 0 is not cut, since
								// only a positive index is used.
								if (redial.startsWith("sip:"))
								{
									redial = redial.substring(4, redial.length());
								}
								// Cut everything from ;, including ;
								int liRemoveFrom = redial.indexOf(";");
								if (liRemoveFrom > 0)
								{
									redial = (String) redial.subSequence(0, liRemoveFrom);
								}
								
									// The text is written only when the accounts controller is
									// reachable; otherwise an error is logged and the box stays
									// empty.
									IUIBaseType.Accounts acuic = getMainActivity().getUIController().getAccountsUICBase();
									if (acuic == null)
									{
										Log.e(LOG_TAG, "Bad UIController");
									}
									else
									{
										IAccountsUiCtrlActions accountsController = acuic.getUICtrlEvents();
										if (accountsController == null)
										{
											Log.e(LOG_TAG, "Bad Accounts UIController");
										}
										else
										{
											mEditText.setText(redial);
											mEditText.setSelection(mEditText.getText().length());
										}
									}
							}
						}
					}
				}
				else
				{
					String editStr = dialled.toString();
					// Normalization order: trim and drop spaces, strip platform separators when
					// formatting is on, then let formatNumber drop anything else not allowed.
					editStr = editStr.trim().replace(" ", "");
					if (mSettingsCtrl.getBool(ESetting.FeaturePhoneNumberFormatting))
					{
						editStr = PhoneNumberUtils.stripSeparators(editStr);
					}
					editStr = formatNumber(editStr);

					// Accepted when it validates as either a user name or a phone number.
					if (Validator.isValidUserName(editStr) || Validator.isValidPhoneNumber(editStr))
					{
							if (getMainActivity().getUIController().getPhoneUICBase() != null)
							{
								if (getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents() != null)
								{
									IPhoneUIEvents phoneCtrl = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
									// Both controller calls return false on failure; the cause is
									// then read from getLastError and wrapped in a phone-category
									// status message.
									if (isPrefixCall ? !phoneCtrl.prefixCall(editStr, nickname, null) : !phoneCtrl.callFromDialer(editStr, nickname))
									{
										final BriaError error = phoneCtrl.getLastError();
										StatusMessage statMsg = new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);

										// With this feature flag on, the error is shown as a modal
										// dialog; otherwise it goes to the status bar.
										if(getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled())
										{
											final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getMainActivity());
							        		builder.setTitle(statMsg.Title)
									               .setMessage(statMsg.Message)
									               .setCancelable(true)
									               .setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
				    									public void onClick(DialogInterface dialog, int id) {
				    										dialog.dismiss();
				    								} });
									        getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(builder.create());
										}
										else
										{
											getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statMsg);
										}
										// Cleared after a failure so the user starts over.
										mEditText.setText("");
									}
									else
									{
										// On success, codes 100 and 101 from the controller keep
										// the number in the box and show a wait notice. Any other
										// code clears the edit box.
										switch (phoneCtrl.getGenbandSpecificCallCode())
										{
											case 100:
											case 101:
												{
													final AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
													builder.setMessage(R.string.tCallInProgressWait)
										               .setCancelable(true)
										               .setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
					    									public void onClick(DialogInterface dialog, int id) {
					    										dialog.dismiss();
					    								} });
													getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(builder.create());
												}
												break;
											default:
												{
													mEditText.setText("");
												}
												break;
										}
									}
								}
							}
					}
					else
					{
							// Wrong user name or number
							if (getMainActivity().getUIController().getStatusBarUICBase() != null)
							{
								if (getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents() != null)
								{
									// Invalid input keeps the text so it can be corrected, and an
									// urgent warning is posted.
									StatusMessage statMsg = new StatusMessage();
									statMsg.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
									statMsg.Title = LocalString.getStr(R.string.tWarning); 
									// The warning text is an HTML string resource, converted to
									// plain text.
									statMsg.Message = Html.fromHtml(LocalString.getStr(R.string.tDialNumberIncorrect1)).toString();
									getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statMsg);
								}
							}

					}
				}
		}


		}
	}

	/**
	 * Keeps the characters the platform counts as non-separators (digits, star, hash, plus among
	 * them), plus ASCII letters, underscore, at sign and dot. A dash is kept only when StripDash
	 * is off. Example: '+1(555)123-4567' becomes '+1555123-4567', or '+15551234567' with StripDash
	 * on.
	 */
	private String formatNumber(String num)
	{
		StringBuilder returnString = new StringBuilder();

		for (int i = 0; i < num.length(); i++)
		{
			char c = num.charAt(i);
			if (PhoneNumberUtils.isNonSeparator(c) ||
				('a' <= c && c <= 'z') ||
				('A' <= c && c <= 'Z') ||
				c == '_' || c == '@' || c == '.')
			{
				returnString.append(c);
			}
			else
			{
				if (mSettingsCtrl.getBool(ESetting.StripDash) == false && c == '-')
				{
					returnString.append(c);
				}
			}
		}
		return returnString.toString();
	}

	private void updateVMButtonStatus()
	{
		// Skipped entirely when the Utils brand check is true, leaving the button as the layout
		// and earlier calls set it.
		if (!Utils.isRogersAny())
		{
			// Hiding only makes the icon INVISIBLE, so it keeps its space. The quick-menu branch
			// below can make it visible again, and the enable check at the end follows whatever
			// visibility results.
			if (mSettingsCtrl.getBool(ESetting.FeatureHideVoiceMailButton) == true)
			{
				getScreenLayout().findViewById(R.id.phone_vm_icon).setVisibility(View.INVISIBLE);
			}

			// Icon priority: callback options first, then the quick menu when the quick-start flag
			// or prefix calling is on, and voicemail otherwise.
			if(mSettingsCtrl.isCallbackEnabled())
			{
				((ImageView) getScreenLayout().findViewById(R.id.phone_vm_icon)).setImageResource(R.drawable.btn_dialpad_more_oprions);
			}
			else if(mGenbandQSMenu || mSettingsCtrl.prefixCallingEnabled())
			{
				getScreenLayout().findViewById(R.id.phone_vm_icon).setVisibility(View.VISIBLE);
				((ImageView) getScreenLayout().findViewById(R.id.phone_vm_icon)).setImageResource(R.drawable.btn_dialer_quick_menu);
			}
			else
			{
				((ImageView) getScreenLayout().findViewById(R.id.phone_vm_icon)).setImageResource(R.drawable.btn_dialpad_voice_mail);
			}
			// The button is enabled only while its icon is visible. It is recolored then, so the
			// newly set icon picks up the dialer colors.
			if(getScreenLayout().findViewById(R.id.phone_vm_icon).getVisibility() == View.VISIBLE)
			{
				getScreenLayout().findViewById(R.id.phone_vm).setEnabled(true);
				getScreenLayout().findViewById(R.id.phone_vm).setClickable(true);
				recolorDialer();
			}
			else
			{
				getScreenLayout().findViewById(R.id.phone_vm).setEnabled(false);
				getScreenLayout().findViewById(R.id.phone_vm).setClickable(false);
			}
		}

	}
	
	/**
	 * Decides whether the voicemail button shows the quick-start menu. That needs the feature flag
	 * from the settings controller, a brand name different from the literal below, and at least
	 * one permitted outgoing call. The icon is swapped only when the flag changes. The grab-call
	 * setting also shows the quick-menu icon but leaves the flag false, so taps take the grab-call
	 * path in onClick.
	 */
	private void updateQuickStartMenuStatus()
	{
		boolean genbandEnb =
			getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled();
            
		boolean grabCallEnabled = mSettingsCtrl.getBool(ESetting.GrabCallShowOnDialpad);
	            
		boolean outgoingCallPermitted =
			getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().isAnyOutgoingCallPermitted();

		// This block only logs the three inputs; the decision itself follows.
		if(!genbandEnb)
		{
			Log.w(LOG_TAG, "Genband feature not enabled. No Quick Start menu!");
		}
		else
		{
			Log.d(LOG_TAG, "Genband feature enabled!");
			final String brandName = Utils.getBrandName();
			Log.d(LOG_TAG, "Brand name is " +  brandName);
			if(!outgoingCallPermitted)
			{
				Log.w(LOG_TAG, "No any call permitted. No Quick Start menu!");
			}
			else
			{
				Log.d(LOG_TAG, "Outgoing calls are permitted!");
			}
		}
		
		if(genbandEnb && !Utils.getBrandName().equals("GENBAND-V") && outgoingCallPermitted)
		{
			if(!mGenbandQSMenu)
			{
				ImageView qm = ((ImageView) getScreenLayout().findViewById(R.id.phone_vm_icon));
				qm .setImageResource(R.drawable.btn_dialer_quick_menu);
				mGenbandQSMenu  = true;
			}
		}
		else if(mGenbandQSMenu)
		{
			((ImageView)getScreenLayout().findViewById(R.id.phone_vm_icon)).setImageResource(R.drawable.btn_dialpad_voice_mail);
			mGenbandQSMenu  = false;
		}
		else if(grabCallEnabled)
		{
			ImageView qm = ((ImageView) getScreenLayout().findViewById(R.id.phone_vm_icon));
			qm .setImageResource(R.drawable.btn_dialer_quick_menu);
			mGenbandQSMenu = false;
		}
	}

	@Override
	public void onClick(View v) {
		// Read once before any branch, so the length limit below uses the text as it was before
		// this tap.
		int editBoxCurrentSize = mEditText.getText().length();

		if (v.getId() == R.id.phone_dial)
		{
			CharSequence cs = mEditText.getText();
			Log.d(LOG_TAG, "Got phone_dial " + cs);
			// Dials with no account nickname; smEditBoxText is reset so onCreate does not bring
			// back a number already dialed.
			processDial(cs, "", false);
			smEditBoxText = "";
		}
		else if (v.getId() == R.id.phone_backspace)
		{
			// Backspace goes through a synthetic key event, so the edit box deletes at the cursor
			// as it would for a hardware key.
			mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		}
		else if (v.getId() == R.id.phone_vm)
        {
            sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessVoicemail);
			// When the Utils brand check is true, a tap only fills in the voicemail number looked
			// up by the text shown in the nickname view; nothing is dialed.
			if(Utils.isPhytter())
			{
				String strVmNumber = getPhoneUICtrl().getVoiceMailNumber(mTvPrimaryAccountNickname.getText().toString());
				if (strVmNumber != null && !strVmNumber.equals(""))
				{
					mEditText.setText(strVmNumber);
					mEditText.setSelection(strVmNumber.length());
				}
			}
		    else
		    {
		    	// Otherwise a tap is routed by mode. With the quick-start flag set, it goes to the
		    	// quick-start state when outgoing calls are allowed, else to a network error. With
		    	// grab-call on, the primary account is pushed to VoIP. With callback or prefix
		    	// calling on, the options popup opens. Failing all of those, the voicemail number
		    	// is put in the edit box.
		    	if(mGenbandQSMenu)
		    	{
		            if (getPhoneUICtrl().isAnyOutgoingCallPermitted())
		    		{
		                getPhoneUICtrl().switchToState(IPhoneUIEvents.EPhoneUIState.eQuickStart);
		    		}
		    		else
		    		{
		    			String title = LocalString.getStr(R.string.tQuickStartDisabled);
		    			String msg = LocalString.getStr(R.string.tNoWlanInternetAccess);
		    			getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents()
		    			        .sendNewErrorMsg(title, msg, StatusMessage.EStatusMsgCategory.NETWORK_CATEGORY);
		    		}
		    	}
		    	else if(mSettingsCtrl.getBool(ESetting.GrabCallShowOnDialpad))
		    	{
		    		Account primAccount =
		    			getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
		    		if(primAccount != null)
		    		{
		    			getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().pushToVoIP(primAccount.getNickname());
		    		}
		    	}
		    	else
		    	{
		    		if (mSettingsCtrl.isCallbackEnabled() || mSettingsCtrl.prefixCallingEnabled())
		    		{
		    			showCustomOptionsPopup();
		    		}
		    		else
		    		{
		    			callVoiceMail();
		    		}
		    	}
		    }
	    }
        else if (v.getId() == R.id.phone_dialer_e911_edit)//Rogers
        {
            Log.d(LOG_TAG, "onItemClick() e911 edit button");
            showE911EditDialog();
        }
        else if (v.getId() == R.id.rlBalloon_PhoneIdle)
        {
           // Dismissing the balloon also clears its setting, so the constructor and onCreate no
           // longer show or place it.
           getScreenLayout().findViewById(R.id.rlOverlayContainer_PhoneIdle).setVisibility(View.GONE);
           mSettingsCtrl.set(ESetting.ShowBalloonOnIdlePhoneScreen, false);
        }
        else if (v.getId() == R.id.ib_phone_edit_button_clear)
        {
            mEditText.setText("");
        } else if (v.getId() == R.id.phone_primary_account_icon) {
			mAccountDialog = new AccountChooserDialog(getMainActivity(), mAccountsCtrl, EAccountType.Sip, mAccountsCtrl.getPrimaryAccount(), new IAccountChooserDialogCallback() {
				@Override
				public void onAccountChosen(String nickname) {
						if (mAccountsCtrl != null) {
							mAccountsCtrl.setPrimaryAccount(mAccountsCtrl.getAccount(nickname));
						}
					}
			});
			mAccountDialog.show();
        } else if (v.getId() == R.id.phone_company_logo) {
            sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessHelpSettings);
			// Example: a help URL containing '${langCode}' with an English locale gets 'en' in its
			// place before branded string substitution. The browser intent is sent only when web
			// help is on and a URL is set.
			String webHelpUrl = mSettingsCtrl.getStr(ESetting.HelpServerUrl);
			boolean isFeatureWebHelp = mSettingsCtrl.getBool(ESetting.FeatureWebHelp);
			if (isFeatureWebHelp && !TextUtils.isEmpty(webHelpUrl)) {
				Locale curLocale = getMainActivity().getResources().getConfiguration().locale;
				String langCode = curLocale.getLanguage();
				webHelpUrl = webHelpUrl.replace("${langCode}", langCode);

				webHelpUrl = LocalString.getBrandedString(webHelpUrl);

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webHelpUrl));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				getMainActivity().startActivity(intent);
			}

        }
		else if (editBoxCurrentSize < mEditBoxMaxSize)
		{
			switch (v.getId())
			{
				case R.id.buttonAsterisk:
                    mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STAR));
                    break;

				case R.id.buttonHash:
                    mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POUND));
					break;

				case R.id.button0:
                    mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
					break;

				case R.id.button1:
                    mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
					break;

				case R.id.button2:
                    mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
					break;

				case R.id.button3:
                    mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
					break;

				case R.id.button4:
                    mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
					break;

				case R.id.button5:
                    mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
					break;

				case R.id.button6:
                    mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6));
					break;

				case R.id.button7:
                    mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
					break;

				case R.id.button8:
                    mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8));
					break;

				case R.id.button9:
                    mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
					break;

				default:
					Log.e(LOG_TAG, "Unexpected Button " + v.getId());
			}
			// The tone plays for any id that reaches this switch, including one that only hits the
			// default case and logs an error.
			if(getMainActivity() != null && getMainActivity().getUIController() != null)
			{
				getMainActivity().getUIController().playDTMF(24);
			}
		}

		// Runs after every tap, including dial, backspace and non-keypad buttons, so the input
		// type is set back to the email-address variation each time.
		if(!mSettingsCtrl.getBool(ESetting.DisableNativeKeyboardOnDialpad))
		{// Keep the native keyboard enabled when it is not disabled for the dialpad
			mEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
	}

	/**
	 * Replaces the edit box text with the primary account's voicemail number so the user can dial
	 * it; nothing is called here. Without a primary account or with a null or empty number, a
	 * status bar error is posted and the text is left alone.
	 */
	private void callVoiceMail()
	{
		Editable textEditBox = mEditText.getText();
		IAccountsUiCtrlActions accountsUiCtrl =
				getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();

		Account primaryAccount = accountsUiCtrl.getPrimaryAccount();
		String rStr = "";
		if (primaryAccount != null)
		{
			rStr = getPhoneUICtrl().getVoiceMailNumber(primaryAccount.getNickname());
		}

		if (primaryAccount == null || rStr == null || rStr.length() == 0)
        {
			getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents()
				.sendNewErrorMsg(getMainActivity().getResources().getString(R.string.msgVMNumberNotPresent),
					StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
        }
        else
        {
			// Clear and insert edit the existing Editable, then it is set back and the cursor is
			// moved to the end.
			textEditBox.clear();
			textEditBox.insert(0, rStr);
			mEditText.setText(textEditBox);
			mEditText.setSelection(textEditBox.length());

			// Play short tone for regular button presses
			getMainActivity().getUIController().playDTMF(24);
        }
	}

	/**
	 * Same as a dial tap, but through the controller's prefix-call path.
	 */
	private void prefixCall()
	{
		CharSequence cs = mEditText.getText();
		Log.d(LOG_TAG, "Got prefix phone_dial " + cs);
		processDial(cs, "", true);
		smEditBoxText = "";
	}

	/**
	 * Passes the raw edit box text to the controller's callBack, without the normalization and
	 * validation that processDial applies.
	 */
	public void callBack()
	{
		String number = mEditText.getEditableText().toString();
		IPhoneUIEvents phoneUIEvents =  getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
		phoneUIEvents.callBack(number);
	}

	/**
	 * Options dialog used before Honeycomb, which lacks ListPopupWindow. Rows for callback, prefix
	 * call and voicemail are revealed only when their settings allow, and each row runs its action
	 * and then dismisses the dialog through the dialog controller.
	 */
	private void showCustomOptionDialog()
	{
		final Dialog dialog = new Dialog(getMainActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.phone_idle_actions);
		dialog.show();
		final Dialog d = dialog;

		if(mSettingsCtrl.isCallbackEnabled())
		{
			dialog.findViewById(R.id.phone_idle_accounts_llCallBack).setVisibility(View.VISIBLE);
			TextView callbackButton = (TextView)dialog.findViewById(R.id.phone_idle_accounts_tvCallBackNumber);
			callbackButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					callBack();
					if(d.isShowing())
					{
						getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(d);
					}
				}
			});
		}

		if (mSettingsCtrl.prefixCallingEnabled())
		{
			dialog.findViewById(R.id.phone_idle_accounts_llPrefixCall_div).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.phone_idle_accounts_llPrefixCall).setVisibility(View.VISIBLE);
			TextView menuTitle = (TextView)dialog.findViewById(R.id.phone_idle_accounts_tvTitle);
			// With prefix calling on, the dialog title is changed to the quick-menu string.
			menuTitle.setText((getMainActivity().getResources().getString(R.string.tQuickMenu)));
			TextView prefixCallButton = (TextView)dialog.findViewById(R.id.phone_idle_accounts_tvPrefixCallNumber);
			prefixCallButton.setText((getMainActivity().getResources().getString(R.string.tPrefixCall)));
			prefixCallButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					prefixCall();
					if (d.isShowing())
					{
						getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(d);
					}
				}
			});
		}
		if (!mSettingsCtrl.getBool(ESetting.FeatureHideVoiceMailButton))
		{
			dialog.findViewById(R.id.phone_idle_accounts_llVoiceMail_div).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.phone_idle_accounts_llVoiceMail).setVisibility(View.VISIBLE);
			TextView vmButton = (TextView) dialog.findViewById(R.id.phone_idle_accounts_tvVoiceMail);
			vmButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					callVoiceMail();
					if(d.isShowing())
					{
						getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(d);
					}
				}
			});
		}
	}

	/**
	 * Builds one list entry per enabled action, in the order callback, prefix call, voicemail, and
	 * anchors the list to dialer_row_5.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showCustomOptionListPopUpWindow()
	{
		ArrayList<String> actionsList = new ArrayList<String>();

		if (mSettingsCtrl.isCallbackEnabled())
		{
			actionsList.add(getMainActivity().getResources().getString(R.string.tCallBack));
		}
		if (mSettingsCtrl.prefixCallingEnabled())
		{
			actionsList.add(getMainActivity().getResources().getString(R.string.tPrefixCall));
		}
		if (!mSettingsCtrl.getBool(ESetting.FeatureHideVoiceMailButton))
		{
			actionsList.add(getMainActivity().getResources().getString(R.string.tVoiceMail));
		}

		final String[] actions =  actionsList.toArray(new String[actionsList.size()]);

		View view = getScreenLayout().findViewById(R.id.dialer_row_5);

		final ListPopupWindow listPopupWindow = new ListPopupWindow(getMainActivity());
		listPopupWindow.setAdapter(new ArrayAdapter<String>(getMainActivity(), R.layout.call_back_item, actions));
		listPopupWindow.setAnchorView(view);
		// A negative offset lifts the popup over its anchor; for example, a 115 px row gives an
		// offset of -100.
		listPopupWindow.setVerticalOffset((int)(-view.getHeight() / 1.15));
		listPopupWindow.setModal(true);
		listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
			    // The tapped label is matched against the same localized strings used to build the
			    // list, so these three strings must stay distinct for the right action to run.
			    String action = actions[position];
				if (action.equals(getMainActivity().getResources().getString(R.string.tCallBack)))
				{
					callBack();
				}
				else if (action.equals(getMainActivity().getResources().getString(R.string.tPrefixCall)))
				{
					prefixCall();
				}
				else if (action.equals(getMainActivity().getResources().getString(R.string.tVoiceMail)))
				{
					callVoiceMail();
				}
				listPopupWindow.dismiss();
			}

		});
		listPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override public void onDismiss()
			{
			}
		});

		listPopupWindow.show();
	}

	/**
	 * Does nothing when callback, prefix calling and voicemail are all off. Otherwise it picks the
	 * dialog or the list popup by platform release.
	 */
	private void showCustomOptionsPopup()
	{
		if (mSettingsCtrl.prefixCallingEnabled() || mSettingsCtrl.isCallbackEnabled() ||
			!mSettingsCtrl.getBool(ESetting.FeatureHideVoiceMailButton))
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				showCustomOptionDialog();
			}
			else {
				showCustomOptionListPopUpWindow();
			}
		}
	}

	/**
	 * Called by the chooser that a long press on dial opens with this screen as callback, and
	 * dials the current text with the chosen account. The chooser opened from the account icon
	 * uses its own callback, which changes the primary account instead.
	 */
	@Override
	public void onAccountChosen(String accountNickname)
	{
		Log.d(LOG_TAG, "onAccountChosen " + accountNickname);
		CharSequence cs = mEditText.getText();
		processDial(cs, accountNickname, false);
	}

	@Override
	public boolean onLongClick(View v)
	{
		// Returning true tells the framework the long press was consumed, so no click follows.
		// Returning false lets the normal click also run on release.
		boolean finished = false;

		if (v.getId() == R.id.phone_dial)
		{
			CharSequence cs = mEditText.getText();
			Log.d(LOG_TAG, "Got long phone_dial " + cs);

			// Do not call if there is no text in the editbox
			if (cs.length() <= 0)
			{
				finished = true;
			}
			else
			{
				IUIBaseType.Accounts acuic = getMainActivity().getUIController().getAccountsUICBase();
				if (acuic == null)
				{
					Log.e(LOG_TAG, "Bad UIController");
				}
				else
				{
					IAccountsUiCtrlActions accountsController = acuic.getUICtrlEvents();
					if (accountsController == null)
					{
						Log.e(LOG_TAG, "Bad NetLogin UIController");
					}
					else
					{
						// With at most one active SIP account, no chooser is shown and finished
						// stays false, so the press also reaches onClick as an ordinary dial tap.
						if (accountsController.getNumberActiveAccounts(EAccountType.Sip) <= 1)
						{
							Log.e(LOG_TAG, "There are less than two active accounts, no need to show chooser");
						}
						else
						{
							mAccountDialog = new AccountChooserDialog(getMainActivity(), accountsController, EAccountType.Sip, null, this);
							mAccountDialog.show();
							finished = true;
						}
					}
				}
			}
		}
		else if (v.getId() == R.id.button0)
		{
			int editBoxCurrentSize = mEditText.getText().length();
			if (editBoxCurrentSize < mEditBoxMaxSize)
			{
                // A long press on 0 types a plus sign under the same length limit; the press is
                // consumed even at the limit.
                mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS));
				getMainActivity().getUIController().playDTMF(24);
			}
			finished = true;
		}
		else if (v.getId() == R.id.phone_backspace)
		{
			// A long press on backspace clears the whole number.
			mEditText.setText("");
			finished = true;
		}
		else if (v.getId() == R.id.button1)
		{
			Account primAccount =
				getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
			if(primAccount != null)
			{
				// Unlike a voicemail button tap, this asks the controller to call voicemail for
				// the primary account directly.
				getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().callVoiceMail(primAccount.getNickname());
			}
			finished = true;
		}
		else if (v.getId() == R.id.buttonHash)
		{
			// #1. Create log uploader object
			BriaSendLog bsl = new BriaSendLog(getMainActivity(), getMainActivity().getUIController(), getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents(), false);
			// #2. Initiate file upload
			bsl.uploadFile();
			// #3. Hand the object to the status bar controller so it can report upload status and errors
			getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().setBriaSendLog(bsl);
		}
		else
		{
			Log.e(LOG_TAG, "Unexpected id: v.getId() = " + v.getId());
		}

		return finished;
	}

	/**
	 * Refreshes everything that depends on account state: icon visibility, quick-menu flag,
	 * voicemail button, E911 footer, call-management rule and the primary account line.
	 * updateQuickStartMenuStatus must run before updateVMButtonStatus, which reads the flag it
	 * sets.
	 */
	@Override
	public void onAccountStatusChanged(final Account account, final EAccountStatus newAccountStatus, int errorCode, String errorMessage)
	{
	    super.onAccountStatusChanged(account, newAccountStatus, errorCode, errorMessage);

	    refreshPrimaryAccountIcon();

	    updateQuickStartMenuStatus();

		updateVMButtonStatus();

		if (mSettingsCtrl.getBool(ESetting.FeatureRogersE911Address)) //Rogers specific
		{
			// The two tests are exact opposites, so exactly one applies. An unusable account shows
			// not-available; an enabled, registered one triggers a fetch and shows the cached
			// address or the loading prompt. Both react to whichever account changed, not only the
			// primary one.
			if (!account.isEnabled() || !account.isRegistered())
			{
				mE911AddressTv.setText(R.string.tDialerE911NotAvailable);
			}
			if (account.isEnabled() && account.isRegistered())
			{
				mE911AddressManagementUICtrl.requestE911Address();

				String currentAddress = mE911AddressManagementUICtrl.getFormattedE911Address();
				if (currentAddress.equals(""))
				{
					mE911AddressTv.setText(R.string.tDialerE911LoadingPrompt);
				}
				else
				{
					mE911AddressTv.setText(currentAddress);
				}
			}
		}

		if (mSettingsCtrl.getBool(ESetting.FeatureRogersCallManagement)) //Rogers specific
		{
			if (account.isEnabled() && !account.isRegistered())
			{
			}
			// An enabled, registered account makes the call-management controller request its
			// active rule.
			if (account.isEnabled() && account.isRegistered())
			{
				getMainActivity().getUIController().getCallManagementUICBase().getUICtrlEvents().requestActiveRule();
			}
		}

	    syncPrimaryAccountStatusWithGUI(mAccountsCtrl.getPrimaryAccount());
	}

	/**
	 * Null means there is no primary account. The status then reads no-active-account when no
	 * accounts exist at all, and primary-disabled otherwise. For a non-null account, each
	 * EAccountStatus maps to an icon and a text, and any status not listed is shown as
	 * registration failed.
	 */
	private void syncPrimaryAccountStatusWithGUI(Account acc)
	{
	    int imageId;
	    if (acc == null)
	    {
	        mTvPrimaryAccountNickname.setText("");
	        if (mAccountsCtrl.getAccountsSize() == 0)
	        {
	            mTvPrimaryAccountStatus.setText(R.string.tNoActiveAccount);
	        }
	        else
	        {
	            mTvPrimaryAccountStatus.setText(R.string.tPrimaryAccountDisabled);
	        }
            mIvPrimaryAccountIcon.setImageResource(R.drawable.account_status_disabled);
	    }
        else
        {
            mTvPrimaryAccountNickname.setText(acc.getAccountName());

            EAccountStatus status = acc.getAccountStatus();
            switch (status)
            {
            case Disabled:
                imageId = R.drawable.account_status_disabled;
                mTvPrimaryAccountStatus.setText(R.string.tPrimaryAccountDisabled);
                break;

            case TryingToRegister:
                imageId = R.drawable.account_status_trying_to_register;
                mTvPrimaryAccountStatus.setText(R.string.tPrimaryAccountTryingToRegister);
                break;

            case Registered:
                imageId = R.drawable.account_status_registred;
                mTvPrimaryAccountStatus.setText(R.string.tPrimaryAccountRegistered);
                break;

            case RegisteredOutboundOnly:
                imageId = R.drawable.account_status_registred_outgoing;
                mTvPrimaryAccountStatus.setText(R.string.tPrimaryAccountRegisteredOutbound);
                break;

            case Unregistered:
                imageId = R.drawable.account_status_registration_failed;
                mTvPrimaryAccountStatus.setText(R.string.tPrimaryAccountUnRegistered);
                break;

            default:
                imageId = R.drawable.account_status_registration_failed;
                mTvPrimaryAccountStatus.setText(R.string.tPrimaryAccountRegistrationFailed);
                break;
            }

            mIvPrimaryAccountIcon.setImageResource(imageId);
        }
        mTvPrimaryAccountNickname.invalidate();
        mTvPrimaryAccountStatus.invalidate();
        mIvPrimaryAccountIcon.invalidate();
	}

	@Override
	public void onPrimaryAccountChanged(Account primaryAccount)
	{
	    refreshPrimaryAccountIcon();
	    syncPrimaryAccountStatusWithGUI(primaryAccount);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean keyHandled = false;
		// The search key, or a menu key on its first repeat (a held menu key), is swallowed
		// without action.
		boolean isSearch = (KeyEvent.KEYCODE_SEARCH == keyCode) || ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getRepeatCount() == 1));

		if (isSearch)
		{
			keyHandled = true;
		}
		else if (KeyEvent.KEYCODE_CALL == keyCode && event.getRepeatCount() == 0)
		{
			CharSequence strToCall = mEditText.getText();
			if (!TextUtils.isEmpty(strToCall))
			{
				getPhoneUICtrl().callFromDialer(strToCall.toString(), "");
			}
			keyHandled = true;
		}
		else if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode)
		{
			if (mButtons.get(R.id.button3).hasFocus())
			{
				mButtons.get(R.id.button1).requestFocus();
			}
			else if (mButtons.get(R.id.button6).hasFocus())
			{
				mButtons.get(R.id.button4).requestFocus();
			}
			else if (mButtons.get(R.id.button9).hasFocus())
			{
				mButtons.get(R.id.button7).requestFocus();
			}
			else if (mButtons.get(R.id.buttonHash).hasFocus())
			{
				mButtons.get(R.id.buttonAsterisk).requestFocus();
			}
			else if (mButtons.get(R.id.phone_backspace).hasFocus())
			{
				mButtons.get(R.id.phone_vm).requestFocus();
			}
			else
			{
				return false;
			}

			keyHandled = true;
		}
		else if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode)
		{
			if (mButtons.get(R.id.button1).hasFocus())
			{
				mButtons.get(R.id.button3).requestFocus();
			}
			else if (mButtons.get(R.id.button4).hasFocus())
			{
				mButtons.get(R.id.button6).requestFocus();
			}
			else if (mButtons.get(R.id.button7).hasFocus())
			{
				mButtons.get(R.id.button9).requestFocus();
			}
			else if (mButtons.get(R.id.buttonAsterisk).hasFocus())
			{
				mButtons.get(R.id.buttonHash).requestFocus();
			}
			else if (mButtons.get(R.id.phone_vm).hasFocus())
			{
				mButtons.get(R.id.phone_backspace).requestFocus();
			}
			else
			{
				return false;
			}

			keyHandled = true;
		}
		else
		{
			keyHandled = super.onKeyDown(keyCode, event);
		}

		return keyHandled;
	}

	@Override
	public void onE911AddressUpdated()
	{
		// The footer text view exists only when the E911 setting was on at construction, which
		// also guarantees the controller field is set.
		if (mE911AddressTv != null)
		{
			mE911AddressTv.setText(mE911AddressManagementUICtrl.getFormattedE911Address());
		}
	}

	@Override
	public void refreshForDataConnection(INetworkCtrlObserver.EConnType ntkType)
	{
		super.refreshForDataConnection(ntkType);

		// Connection changes can change which outgoing calls are permitted, which
		// updateQuickStartMenuStatus reads.
		refreshPrimaryAccountIcon();
		updateQuickStartMenuStatus();
	}

	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState uiState, Object param[])
    {
		super.onPhoneStatusChanged(uiState, param);

		// Extends the base handling with an icon visibility refresh.
		refreshPrimaryAccountIcon();
	}

	@Override
	public void onSetPhoneNumber(String phoneNumber)
	{
		getMainActivity().setSelectedTab(ENavigation.Phone);
		// Example: with ShowUriDomain off, '100@host' shows as '100'. StringTokenizer skips
		// leading delimiters, so '@host' shows 'host'.
		if (!mSettingsCtrl.getBool(ESetting.ShowUriDomain) && phoneNumber.contains("@"))
		{
			StringTokenizer token = new StringTokenizer(phoneNumber, "@");
			mEditText.setText(token.nextToken());
		}
		else
		{
			mEditText.setText(phoneNumber);
		}

	}

	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType ntkType)
	{
	    Log.i(LOG_TAG, "onDataConnectionStatusChanged() - " + ntkType);

	    // Losing every data connection while calls exist warns with a long toast and a tone; with
	    // no calls nothing is shown.
	    if (ntkType == INetworkCtrlObserver.EConnType.None)
	    {
	        ArrayList<CallData> calls = getPhoneUICtrl().getCallListCopy();
	        if (calls != null && calls.size() > 0)
	        {
	            CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.sbDataConnectionLost), Toast.LENGTH_LONG).show();
	            getMainActivity().getUIController().playDTMF(24);
	        }
	    }

	    // refreshForDataConnection already refreshes the icon and quick menu; the primary account
	    // line is resynced afterwards.
	    refreshForDataConnection(ntkType);
	    refreshPrimaryAccountIcon();
	    syncPrimaryAccountStatusWithGUI(mAccountsCtrl.getPrimaryAccount());
	}
}
