/*
 * Drives the incoming-call screen. It reads a copy of the phone controller's call list to find the
 * ringing call, shows the caller's name, account and photo, and lets the user answer or decline by
 * dragging one of two slider panels. onCreate and onRefresh both call refreshCallData, which sets
 * mCall and the incoming and active call ids. The panel, click and update callbacks later pass
 * those ids back to the phone controller. The call's own photo, a Genband lookup and a Facebook
 * friend picture all write to the same image view. A static wake lock keeps the screen on from
 * onRefresh until onStop, and onStop may finish MainActivity when the call went unanswered.
 */
package com.lanvino.voip.ui.phone;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.genband.GenbandUtils;
import com.lanvino.voip.ui.GuiUtils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.Panel;
import com.lanvino.voip.ui.SettingsActivityBase;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.facebook.android.R;
import com.facebook.model.GraphUser;

import java.util.ArrayList;

/**
 * Registers itself as a phone and Facebook UI observer in the constructor and detaches in
 * onDestroy, so updates arrive only while the screen exists.
 */
public class IncomingCallPhoneScreen extends PhoneBaseScreen implements View.OnClickListener, Panel.OnPanelListener, IFacebookUiCtrlObserver, IPhoneUIObserver
{
	private static final String TAG = "IncomingCallPhoneScreen";
	
	/**
	 * Id of the call in STATE_INCOMING or STATE_EARLY that accept, decline, disposition and update
	 * handling act on; -1 means none has been recorded.
	 */
	private int mIncomingCallId = -1;
	/**
	 * Id of the other call in the list, which is put on hold when the new call is accepted;
	 * refreshCallData sets it back to -1 when the list holds a single call.
	 */
	private int mActiveCallId = -1;
	private Panel mAcceptPanel;
	private Panel mDeclinePanel;
	
	
	/**
	 * Records which slider artwork is currently applied, so onPanelMoved swaps drawables only when
	 * the drag crosses into a new band rather than on every move event.
	 */
	private enum PanelState
	{
		Closed,
		AcceptLessThanHalf,
		DeclineLessThanHalf,
		AcceptMoreThanHalf,
		DeclineMoreThanHalf,
		AcceptMoreThanThreeQuarters,
		DeclineMoreThanThreeQuarters
	}
	
	private PanelState mPanelState = PanelState.Closed;

	private ISettingsUiCtrlActions mSettingsUiCtrl;
	TextView mTvDisplayName;
	TextView mTvIncomingInfo;
	LinearLayout mLlAccountName;
	TextView mTvAccountName;
	private ImageView mIvContactDetailsChevron;
	/**
	 * Copied from the phone controller in onStart and cleared by either panel opening, so it stays
	 * true only if the user neither answers nor declines.
	 */
	private boolean mbDestroyMainActIfUserMissesCall = false;

	private CallData mCall;
	private CallData mCall1;
	private CallData mCall2;
	private ArrayList<CallData> mCalls;
	/**
	 * Snapshot of whether the settings activity was alive when the call arrived; onStop will not
	 * finish MainActivity while this is true.
	 */
	private boolean mCallArrivedWhenSettingsOpen = false; 

	ImageView mIvContactImage;
	private ImageView mIvArrows;
	private String mFacebookFriendId;
	
	/**
	 * Set in onCreate when Genband reports no incoming VoIP for the account, so later panel
	 * callbacks keep the accept slider hidden instead of showing it again.
	 */
	private boolean mHideAnswerButton = false;

	/**
	 * Static, so one wake lock is shared across screen instances; onRefresh creates it lazily and
	 * onStop releases it and drops the reference.
	 */
	static PowerManager.WakeLock mWakelock = null;
	static KeyguardManager mKeyguardManager = null;

	public IncomingCallPhoneScreen(MainActivity act)
	{
		super(act);
		mSettingsUiCtrl = act.getUIController().getSettingsUICBase().getUICtrlEvents();
		
		// These attachments must be matched by the detach calls in onDestroy, or the controllers
		// keep notifying a dead screen.
		getMainActivity().getUIController().getPhoneUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getFacebookUICBase().getObservable().attachObserver(this);	
		mAcceptPanel = (Panel)getScreenLayout().findViewById(R.id.acceptPanel);
		mDeclinePanel = (Panel)getScreenLayout().findViewById(R.id.declinePanel);
		mAcceptPanel.setOnPanelListener(this);
		mDeclinePanel.setOnPanelListener(this);
		// Flinging is turned off and onPanelFling does nothing, so a panel only reaches
		// onPanelOpened by being dragged.
		mAcceptPanel.setCanFling(false);
		mDeclinePanel.setCanFling(false);
		
		// init UI components
		mTvDisplayName = (TextView) getScreenLayout().findViewById(R.id.tvDisplayName_Incoming);
		mTvIncomingInfo = (TextView) getScreenLayout().findViewById(R.id.tvIncomingInfo);
		mLlAccountName = (LinearLayout) getScreenLayout().findViewById(R.id.llAccountName_Incoming);
		mTvAccountName = (TextView) getScreenLayout().findViewById(R.id.tvAccountName_Incoming);
		mIvContactDetailsChevron = (ImageView) getScreenLayout().findViewById(R.id.ivContactDetailsChevron);
		// The chevron gets this listener, but onCreate hides it, and its id falls into the default
		// branch of onClick.
		mIvContactDetailsChevron.setOnClickListener(this);
		mIvContactImage = (ImageView) getScreenLayout().findViewById(R.id.ivContactImage_Incoming);
		mIvArrows = (ImageView) getScreenLayout().findViewById(R.id.incomingArrows);
		mIvArrows.setBackgroundResource(R.drawable.slider_arrows);
	}

	@Override
	protected int getLayoutResourceId() 
	{
		return R.layout.phone_incoming_call_2;
	}
	
	@Override
	protected void mapColoringViews() 
	{
		super.mapColoringViews();
		
		// overwrite with specific entries
		addColorViewMapping(R.id.incoming_topDimmedArea, null, ESetting.ColorCallBackground);
		addColorViewMapping(R.id.tvDisplayName_Incoming, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvIncomingInfo, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.ivContactDetailsChevron, ESetting.ColorCallText, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.incoming_topDimmedArea, null, ESetting.ColorCallBackground);
		addColorViewMapping(R.id.btnPushToMobile, ESetting.ColorCallText, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.btnSendToVM, ESetting.ColorCallText, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.incoming_bottomDimmedArea, null, ESetting.ColorCallBackground);
	}
	
	@Override
	public EScreen getScreen() 
	{
		return EScreen.IncomingCallPhoneScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() 
	{
		return EScreenGroup.Phone;
	}

	/**
	 * Sets up the call's image, the Genband-specific controls and the starting slider artwork
	 * once, when the screen is created. Text and wake lock handling happen in onRefresh.
	 */
	@Override
	protected void onCreate() 
	{
		// we have received an incoming call, so let's remember the state of the settings activity:
		// 		- if settings tab was opened when call arrived, then we will not finish() Main Activity if call is missed
		Log.i(TAG, "IncomingCallPhoneScreen.onCreate() called.");
		// Taken before super.onCreate so the snapshot reflects the state at the moment the call
		// screen appears.
		mCallArrivedWhenSettingsOpen = SettingsActivityBase.isSettingsActAlive();
		super.onCreate();
	
		// Passing true lets a missing incoming call raise a status-bar error here; onRefresh
		// passes false so repeated refreshes stay quiet.
		String accNickname = refreshCallData(true);
		
		// A null result means no incoming or early call id was found, so the screen is left
		// without its photo and panel setup; an unknown account gives an empty string and still
		// proceeds.
		if (accNickname != null)
		{
			Bitmap image = null;
			if(mCall != null && mCall.getRemotePhotoId() != null) {
				image = mCall.getPhoto();
			}
			
			// The default avatar is set first, so it stays when the ContactImage setting is off,
			// or when call info exists but Genband is disabled.
			mIvContactImage.setImageResource(R.drawable.default_avatar);

			// hide the contact details chevron
			mIvContactDetailsChevron.setVisibility(View.GONE);
		
			if (mSettingsUiCtrl.getBool(ESetting.ContactImage))
			{
				if(image != null)
				{
					mIvContactImage.setImageBitmap(image);
				}
				else if(mCall != null && mCall.getCallInfo() != null && !mCall.getCallInfo().equals("")){
					if(mSettingsUiCtrl.genbandEnabled())
					{
						if(mCall.getRemotePhoto() == null) 
						{
							GenbandUtils.loadPhotoBitmapOnDifferentThread(mIvContactImage, mCall);
						}
						else {
							mIvContactImage.setImageBitmap(mCall.getRemotePhoto());
						}
					}
				}
				else {
					mIvContactImage.setImageResource(R.drawable.company_avatar);
				} 
			}
			
			if(mSettingsUiCtrl.genbandEnabled()){
				Log.d(TAG, "Incoming Call - setting genband specific elements");
				
				// When incoming VoIP is not available for the call's account, the accept slider is
				// hidden and its listener removed, and mHideAnswerButton keeps it hidden through
				// later panel callbacks.
				if (getPhoneUICtrl().isIncomingVoIPAvailable(mCall.getAccountNickname()))	//TODO: refactor the checks
				{
					mHideAnswerButton = false;
					mAcceptPanel.setVisibility(View.VISIBLE);
					mAcceptPanel.setOnPanelListener(this);
				}
				else 
				{
					mHideAnswerButton = true;
					mAcceptPanel.setVisibility(View.GONE);
					mAcceptPanel.setOnPanelListener(null);
				}
				// The disposition buttons are shown only when the primary account is registered
				// and has the GenbandAccCCCDEnable setting on. If the layout lacks their
				// container, their listeners are cleared instead.
				Account primAcc = getAccountsController().getPrimaryAccount();
				if (primAcc != null && primAcc.getAccountStatus().equals(EAccountStatus.Registered) && primAcc.getBool(EAccSetting.GenbandAccCCCDEnable))
				{
					View callDispossitionView = getScreenLayout().findViewById(R.id.llCallDisposition);
					if(callDispossitionView != null) {
						callDispossitionView.setVisibility(View.VISIBLE);
						getScreenLayout().findViewById(R.id.btnPushToMobile).setOnClickListener(this);					
						getScreenLayout().findViewById(R.id.btnSendToVM).setOnClickListener(this);
					} else{
						Log.e(TAG, "Can not find llCallDisposition view, removing listeners");
						getScreenLayout().findViewById(R.id.btnPushToMobile).setOnClickListener(null);					
						getScreenLayout().findViewById(R.id.btnSendToVM).setOnClickListener(null);
					}
				}
			}
			
			// Resets both sliders to closed with the neutral content and the matching start
			// handle, the same look onPanelClosed restores.
			int[] buttonIds = {R.id.acceptPanel, R.id.declinePanel};
			for (int i : buttonIds) 
			{
				Panel panel = (Panel)getScreenLayout().findViewById(i);
				panel.setOpen(false, false);
				panel.setContent(R.drawable.slider_content);
				// The handle is what the user drags: without it the slider can't be moved.
				panel.setHandle(i == R.id.acceptPanel ? R.drawable.slider_answer_start : R.drawable.slider_decline_start);
			}
		}
	}

	@Override
	protected void onRefresh() 
	{
		// we have received an incoming call, so let's remember the state of the settings activity:
	 	// 		- if settings tab was opened when call arrived, then we will not finish() Main Activity if call is missed
		mCallArrivedWhenSettingsOpen = SettingsActivityBase.isSettingsActAlive();
		super.onRefresh();
		
		// Re-reads the call list on every refresh, because the call at index 0 or 1 may have
		// changed state since onCreate.
		String accNickname = refreshCallData(false);
		if (mCall != null)
		{
			Log.i(TAG, "Current state: " + mCall.getCallState().name());
			if (accNickname != null)
			{
				mTvIncomingInfo.setText(R.string.tIncomingCallFrom);
				mTvAccountName.setText(accNickname);
				// The account row is shown only when more than one account exists. With one
				// account it would tell the user nothing.
				if (getAccountsController().getAccountsSize() > 1)
					mLlAccountName.setVisibility(View.VISIBLE);
				else
					mLlAccountName.setVisibility(View.GONE);
				refreshDisplayName();
				
				// The window flag is set only when a new wake lock is created, which happens on
				// the first refresh after onStop has dropped the previous one.
				if (mWakelock == null)
				{
					PowerManager pm = (PowerManager) getMainActivity().getSystemService(Context.POWER_SERVICE);
					getMainActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

					mWakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
															PowerManager.ACQUIRE_CAUSES_WAKEUP,
																	"IncomingCallPhoneScreen2");
				}
				// Acquired on each refresh with an incoming call, and released in onStop.
				mWakelock.acquire();

				GuiUtils.sCollapseNotificationBar(getMainActivity());
				Utils.applyFontsToAllChildViews(getScreenLayout(), false);				
			}
		}
		else 
		{
			Log.w(TAG, "mCall is null (probably after missed native call)!");
			// With no incoming call left in the list, the phone UI state is corrected instead of
			// showing an empty incoming screen.
			fixPhoneState();
		}
	}
	
	/**
	 * Counts calls that are confirmed or on hold. With none, the UI is reset to idle, the details
	 * container is cleared and the communication log is shown. With at least one, the UI state is
	 * moved to in-call unless the phone state is already eInCall.
	 */
	private void fixPhoneState()
	{
		// let's see if there are active calls at all..
		int nActiveAndOnHoldCallCount = 0;
		if (mCalls != null)
		{
			for (CallData zCallData : mCalls)
			{
				if (zCallData.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED ||
					zCallData.getCallState() == ICallStateObserver.ECallStates.STATE_ON_HOLD)
				{
					nActiveAndOnHoldCallCount++;
				}
			}
		}
		
		if (nActiveAndOnHoldCallCount == 0)
		{
			getPhoneUICtrl().resetPhoneUIState(IPhoneUIEvents.EPhoneUIState.eIdle);
			getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.CommLogMainScreen);
		}
		else if (getPhoneUICtrl().getPhoneUIState().getPhoneState() != IPhoneCtrlEvents.EPhoneState.eInCall)
		{
			getPhoneUICtrl().resetPhoneUIState(IPhoneUIEvents.EPhoneUIState.eInCall);
		}
	}
	
	/**
	 * Scans the first two entries of the call list. An entry in STATE_INCOMING or STATE_EARLY
	 * becomes mCall and supplies mIncomingCallId, and any other state supplies mActiveCallId.
	 * Example: [confirmed id 4, incoming id 7] gives active 4, incoming 7, mCall = second entry.
	 * Returns that call's account name, "" when its account is unknown, or null when the list is
	 * empty or no incoming id is set.
	 */
	private String refreshCallData(boolean showErrors)
	{
		String strAccountNickname = "";
		// mCall is cleared on each pass, so onRefresh can detect a list without an incoming call
		// by mCall staying null.
		mCall = null;
		// Works on a copy, so the list used here and later in refreshDisplayName and onPanelOpened
		// does not change under this screen.
		mCalls = getPhoneUICtrl().getCallListCopy();
		if (mCalls.size() > 0)
		{
			mCall1 = mCalls.get(0);
			Log.d(TAG, "mCall1 state " + mCall1.getCallState().name());
			// STATE_INCOMING and STATE_EARLY are handled the same way: both count as the call this
			// screen is ringing for.
			if (mCall1.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING)
			{
				mIncomingCallId = mCall1.getCallId();
				mCall = mCalls.get(0);
				
				// see if the acc nick is OK and display a warning if not
				if (getAccountsController().getAccount(mCall1.getAccountNickname()) == null)
				{
					Log.e(TAG, "mCall1.accNick: " + mCall1.getAccountNickname() + " is not in acc list | " + mCall1.getCallInfo() + ", mCall1.callInfo: " + mCall1.getCallInfo());
					for(Account act : getAccountsController().getAccounts())
					{
						Log.e(TAG, "available accounts: " + act.getNickname() + "act.getNickname()");
					}
				}
				
				// A call on an account that is not in the list shows no account name.
				Account account = getAccountsController().getAccount(mCall1.getAccountNickname());
				// Returns the account's display name rather than its nickname; an unknown nickname
				// yields an empty string, not null.
				strAccountNickname = account != null ? account.getAccountName() : "";
			}
			else if (mCall1.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY)
			{
				mIncomingCallId = mCall1.getCallId();
				mCall = mCalls.get(0);
				
				// see if the acc nick is OK and display a warning if not
				if (getAccountsController().getAccount(mCall1.getAccountNickname()) == null)
				{
					Log.e(TAG, "mCall1.accNick: " + mCall1.getAccountNickname() + " is not in acc list | " + mCall1.getCallInfo() + ", mCall1.callInfo: " + mCall1.getCallInfo());
					for(Account act : getAccountsController().getAccounts())
					{
						Log.e(TAG, "available accounts: " + act.getNickname() + "act.getNickname()");
					}
				}
				
				Account account = getAccountsController().getAccount(mCall1.getAccountNickname());
				strAccountNickname = account != null ? account.getAccountName() : "";
			}
			else
			{
				// A first entry that is neither incoming nor early is treated as the call already
				// in progress.
				mActiveCallId = mCall1.getCallId();
			}
			
			// A ringing second entry overrides whatever the first entry set, so with two calls the
			// second one is the one shown and answered.
			if (mCalls.size() > 1)
			{
				mCall2 = mCalls.get(1);
				if (mCall2.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING)
				{
					mIncomingCallId =mCall2.getCallId(); 
					mCall = mCalls.get(1);
					
					// see if the acc nick is OK and display a warning if not
					if (getAccountsController().getAccount(mCall1.getAccountNickname()) == null)
					{
						Log.e(TAG, "mCall1.accNick: " + mCall1.getAccountNickname() + " is not in acc list | " + mCall1.getCallInfo() + ", mCall1.callInfo: " + mCall1.getCallInfo());
						for(Account act : getAccountsController().getAccounts())
						{
							Log.e(TAG, "available accounts: " + act.getNickname() + "act.getNickname()");
						}
					}
					
					Account account = getAccountsController().getAccount(mCall2.getAccountNickname());
					strAccountNickname = account != null ? account.getAccountName() : "";
				}
				else if (mCall2.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY)
				{
					mIncomingCallId =mCall2.getCallId(); 
					mCall = mCalls.get(1);
					
					// see if the acc nick is OK and display a warning if not
					if (getAccountsController().getAccount(mCall1.getAccountNickname()) == null)
					{
						Log.e(TAG, "mCall1.accNick: " + mCall1.getAccountNickname() + " is not in acc list | " + mCall1.getCallInfo() + ", mCall1.callInfo: " + mCall1.getCallInfo());
						for(Account act : getAccountsController().getAccounts())
						{
							Log.e(TAG, "available accounts: " + act.getNickname() + "act.getNickname()");
						}
					}
					
					Account account = getAccountsController().getAccount(mCall2.getAccountNickname());
					strAccountNickname = account != null ? account.getAccountName() : "";
				}
				else
				{
					mActiveCallId =mCall2.getCallId(); 
				}
				Log.d(TAG, "mCall2 state " + mCall2.getCallState().name());
			} else      
			{
				mCall2 = null;
			}
			
			// A single-entry list has no other call to hold, so any active id left from an earlier
			// refresh is cleared.
			if (mCalls.size() == 1)
			{
				mActiveCallId = -1;
			}
			
			// mIncomingCallId is not cleared at the start of this method, so this check reports
			// failure only while no incoming id has yet been recorded.
			if (mIncomingCallId == -1)
			{
				Log.e(TAG, "Incoming Call State Failure");		                
				if (showErrors)
				{
					getStatusBarUICtrl().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabIncomingCallFailure), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
				}
				// Null, not an empty string, tells both callers that there is no incoming call to
				// display.
				strAccountNickname = null;
			}
		}
		else 
		{
			Log.e(TAG, "Call list is corrupt");		                
			if (showErrors)
			{
				getStatusBarUICtrl().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabIncomingCallFailure), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			}
			strAccountNickname = null;
		}
		
		return strAccountNickname;
	}
	
	/**
	 * Picks the remote name, number and contact method from index 0 when the list has one entry or
	 * from index 1 when it has more, matching refreshCallData's choice. It then formats the number
	 * and falls back from name to number to the unknown label.
	 */
	private void refreshDisplayName()
	{
		if (mCalls != null)
		{
			String strDisplayName = "";
			String strExtension = "";
			String strContactMethod = "";
			// With one entry the name is taken only if that call is ringing, and with two or more
			// only if the second call is ringing; otherwise all three strings stay empty.
			if (mCalls.size() == 1)
			{
				CallData call1 = mCalls.get(0);
				if (call1.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING || 
					call1.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY)
				{
					strExtension = call1.getRemoteUser();
					strContactMethod = call1.getContactMethod();
					strDisplayName = call1.getRemoteDisplayName();
				}
			}
			else if (mCalls.size() > 1)
			{
				CallData call2 = mCalls.get(1);
				if (call2.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING || 
					call2.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY)
				{
					mIncomingCallId = call2.getCallId();
					strExtension = call2.getRemoteUser();
					strContactMethod = call2.getContactMethod();
					strDisplayName = call2.getRemoteDisplayName();
				}
			}
			
			// For Metaswitch the formatted number replaces the extension when a display name
			// exists, and becomes the display name when there is none. Other builds use the phone
			// controller's number formatting.
			if(Utils.isMetaswitch()) {
				String formattedMetaswitchExtension = Validator.getMetaswitchFormattedNumber(strExtension);
				if(strDisplayName.length() > 0)
				{
					strExtension = formattedMetaswitchExtension;
				}
				else
				{
					strDisplayName = formattedMetaswitchExtension;
				}
			} else{
				strExtension = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(strExtension, true);
			}
			
			// The contacts count includes the caller's own match, so one is subtracted. Example:
			// three contacts sharing the number give 2 and append "(+2 …)". A count of 0 or 1
			// gives no suffix.
			int extraContacts = -1;
			if(mCall != null)
			{
				extraContacts = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getNumberOfContactsByPhoneNumber(mCall.getRemoteUser()) - 1;
			}
			
			if (extraContacts > 0)
			{
				strDisplayName += "(+" + extraContacts + " " + LocalString.getStr(R.string.tInCallExtraContacts) + ")";
			}				
			
			String displayText = strDisplayName;
			// Example: no name, extension "100" and contact method "Work" show "100 (Work)"; an
			// empty contact method shows just "100".
			if(TextUtils.isEmpty(displayText))
			{
				// there is no contact name, let's display the phone number
				displayText = strExtension + (TextUtils.isEmpty(strContactMethod) ? "" : (" (" + strContactMethod + ")"));
			}
			
			// if we have neither phone number, nor a valid contact name, then show the caller as unknown
			if(TextUtils.isEmpty(displayText))
			{
				displayText = getMainActivity().getString(R.string.tUnknown);
			}
			
			mTvDisplayName.setText(displayText);
			mTvDisplayName.setVisibility(View.VISIBLE);
			mTvDisplayName.invalidate();
		}		
	}
	
	@Override
	protected void onStart() 
	{
		Log.i(TAG, "#3# IncomingCallPhoneScreen::onStart() called: mbDestroyMainAct=" + mbDestroyMainActIfUserMissesCall);
		// The navigation screen is hidden while the call rings and shown again in onStop. The
		// finish-on-miss flag is moved from the phone controller into this screen and cleared
		// there, so it applies to this ringing call only.
		super.onStart();		
		((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();

		// take over the flag from the phone ui ctrl
		mbDestroyMainActIfUserMissesCall = getPhoneUICtrl().getDestroyMainActIfUserMissesCall();
		
		// and reset it there
		getPhoneUICtrl().setDestroyMainActIfUserMissesCall(false);
	}
	
	/**
	 * Releases the wake lock, restores the navigation screen and, for a missed call, finishes
	 * MainActivity. The finish happens after super.onStop has run.
	 */
	@Override
	protected void onStop() 
	{
		Log.i(TAG, "#3# -> IncomingCallPhoneScreen::onStop() mbDestroyMainActIfUserMissesCall=" + mbDestroyMainActIfUserMissesCall + " mCallArrivedWhenSettingsOpen=" + mCallArrivedWhenSettingsOpen);
		
		// Releasing and clearing the static reference means the next onRefresh builds a fresh wake
		// lock and sets the window flag again.
		if (mWakelock != null && mWakelock.isHeld())
		{
			mWakelock.release();
			mWakelock = null;
		}
		
		((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
		super.onStop();
		
		// Finishes only if neither slider was opened, which clears the flag, and the settings
		// activity was not alive when the call arrived.
		if (mbDestroyMainActIfUserMissesCall && (mCallArrivedWhenSettingsOpen == false))
		{
			// the call was missed and the settings activity was not open when it arrived: finish the MainActivity
			Log.d(TAG, "#3# IncomingCallPhoneScreen::onStop() : destroying MainActivity");
			getMainActivity().doNotCallMainActDestroyed();
			getMainActivity().finish();
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getFacebookUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}
	
	/**
	 * Ignores updates for any call other than the ringing one; mIncomingCallId filters them, so
	 * updates for the held call do not touch this screen.
	 */
	@Override
	public void OnCallDataUpdated(CallData callData) 
	{
		// The call's photo is applied first, and a cached Facebook picture found below replaces
		// it. Both are gated on the ContactImage setting.
		if (callData != null && callData.getCallId() == mIncomingCallId)
		{
			super.OnCallDataUpdated(callData);

			// show the contact photo if one is available
			if(callData.getRemotePhotoId() != null) {
				ISettingsUiCtrlActions zSettingsUiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
				if(zSettingsUiCtrl.getBool(ESetting.ContactImage))
				{
					mIvContactImage.setImageBitmap(callData.getPhoto());
				}
			}
				
			refreshDisplayName();
			
			// The Facebook id is kept so onFacebookLoginStateChanged and
			// onFacebookFriendPictureChanged can fetch the picture later.
			mFacebookFriendId = callData.getRemoteUserFacebookUid();
			IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
			
			Bitmap pic = facebook.getFriendProfilePicture(mFacebookFriendId);
			if (pic != null)
			{
				if (mSettingsUiCtrl.getBool(ESetting.ContactImage))
				{
					mIvContactImage.setImageBitmap(pic);
				}
			}
			
			// Requests the picture when logged in; when it arrives, onFacebookFriendPictureChanged
			// sets it on the image view.
			refreshFacebookData();
		}
	}	
	
	/**
	 * Opening a slider fully answers or declines the ringing call. Any exception thrown while
	 * doing so is caught and logged, so the panel callback does not propagate it.
	 */
	@Override
	public void onPanelOpened(Panel panel) 
	{
		try{
			if (panel.getId() == R.id.acceptPanel)
			{
				Log.d(TAG, "#3# IncomingCallPhoneScreen::onPanelOpened(): user accepted call, setting mbDestroyMainActIfUserMissesCall to FALSE");
				mbDestroyMainActIfUserMissesCall = false;
				// Holds the other call only when one was recorded and the list still has more than
				// one entry, so a lone ringing call is accepted directly.
				if (mActiveCallId >= 0 && mCalls.size() > 1)
				{
					CallData zCallData = null;
					for (int i = 0; i < mCalls.size(); i++)
					{
						CallData zCall = mCalls.get(i);
						if (mActiveCallId == zCall.getCallId())
						{
							zCallData = zCall;
							break;
						}
					}
					
					// Only a call that was not already on hold is marked as forced onto hold by
					// this VoIP call; a call the user held earlier keeps that status.
					if (zCallData != null && zCallData.getOnHold() == false)
					{
						zCallData.setForcedHoldByVOIPCall(true);
					}
					
					// The hold request is issued before the accept, so the existing call is held
					// before the new one is answered.
					getPhoneUICtrl().hold(mActiveCallId);
				}
				getPhoneUICtrl().incomingVoipCallAccepted(mIncomingCallId);
			}
			else if (panel.getId() == R.id.declinePanel)
			{
				Log.d(TAG, "#3# IncomingCallPhoneScreen::onPanelOpened(): user declined call, setting mbDestroyMainActIfUserMissesCall to FALSE");
				mbDestroyMainActIfUserMissesCall = false;
				
				// The call is reported as declined before being flagged cancelled; without a found
				// call only the decline is sent.
				getPhoneUICtrl().incomingVoipCallDeclined(mIncomingCallId);
				
				if (mCall != null)
				{
					mCall.setCallCancelled(true);
				}
			}
			else
			{
				Log.e(TAG, "onClick(), error: unexpected button pressed !");
			}
		}catch(Throwable e)
		{
			Log.e(TAG, "Unable to handle user action: " + e.getMessage());
		}
		
	}

	/**
	 * Maps the drag position into three bands per slider and swaps artwork when the band changes.
	 * With a content width of 300, the accept thresholds are -100 and -150: posX -50 gives
	 * AcceptMoreThanThreeQuarters, -120 gives AcceptMoreThanHalf, -200 gives AcceptLessThanHalf.
	 * The decline thresholds are 100 and 150, compared the other way round.
	 */
	@Override
	public void onPanelMoved(Panel panel, float posX, float posY) 
	{
		if (panel.getId() == R.id.acceptPanel)
		{
			// Near the open end the decline slider is hidden, so both sliders cannot be dragged
			// through at once.
			if (posX > panel.getContentWidth() / -3)
			{
				if (mPanelState != PanelState.AcceptMoreThanThreeQuarters)
				{
					mPanelState = PanelState.AcceptMoreThanThreeQuarters;
					panel.setContent(R.drawable.slider_answer_content);
					panel.setHandle(R.drawable.slider_answer_end);
					mDeclinePanel.setVisibility(View.GONE);
				}
			}
			else if (posX > panel.getContentWidth() / -2)
			{
				if (mPanelState != PanelState.AcceptMoreThanHalf)
				{
					mPanelState = PanelState.AcceptMoreThanHalf;
					panel.setContent(R.drawable.slider_answer_content);
					panel.setHandle(R.drawable.slider_answer_end);
					mDeclinePanel.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				// The arrows drawable is set on every move in this band, not only when the state
				// changes.
				mIvArrows.setBackgroundResource(R.drawable.slider_answer_arrows);
				if (mPanelState != PanelState.AcceptLessThanHalf)
				{
					mPanelState = PanelState.AcceptLessThanHalf;
					panel.setContent(R.drawable.slider_content);
					panel.setHandle(R.drawable.slider_answer_start);
					mDeclinePanel.setVisibility(View.VISIBLE);
					mDeclinePanel.setHandle(R.drawable.slider_decline_disabled);
				}
			}
		}
		else if (panel.getId() == R.id.declinePanel)
		{
			// The decline panel moves in the positive direction, so its bands are reached by posX
			// falling below a third and then a half of the content width.
			if (posX < panel.getContentWidth() / 3)
			{
				if (mPanelState != PanelState.DeclineMoreThanThreeQuarters)
				{
					mPanelState = PanelState.DeclineMoreThanThreeQuarters;
					panel.setContent(R.drawable.slider_decline_content);
					panel.setHandle(R.drawable.slider_decline_end);
					mAcceptPanel.setVisibility(View.GONE);
				}
			}
			else if (posX < panel.getContentWidth() / 2)
			{
				if (mPanelState != PanelState.DeclineMoreThanHalf)
				{
					mPanelState = PanelState.DeclineMoreThanHalf;
					panel.setContent(R.drawable.slider_decline_content);
					panel.setHandle(R.drawable.slider_decline_end);
					if(!mHideAnswerButton)
					{
						mAcceptPanel.setVisibility(View.VISIBLE);
					}
				}
			}
			else
			{
				mIvArrows.setBackgroundResource(R.drawable.slider_decline_arrows);
				if (mPanelState != PanelState.DeclineLessThanHalf)
				{
					mPanelState = PanelState.DeclineLessThanHalf;
					panel.setContent(R.drawable.slider_content);
					panel.setHandle(R.drawable.slider_decline_start);
					if(!mHideAnswerButton)
					{
						mAcceptPanel.setVisibility(View.VISIBLE);
					}				
					mAcceptPanel.setHandle(R.drawable.slider_answer_disabled);
				}
			}
		}
		else
		{
			Log.e(TAG, "onPanelMoved(), error: unexpected button pressed !");
		}	
	}

	/**
	 * Restores both sliders to their idle look after a drag is released. mHideAnswerButton decides
	 * whether the accept slider comes back.
	 */
	@Override
	public void onPanelClosed(Panel panel) 
	{
		if (mHideAnswerButton)
		{
			mAcceptPanel.setVisibility(View.GONE);
		}
		else 
		{
			mAcceptPanel.setVisibility(View.VISIBLE);
		}
		mDeclinePanel.setVisibility(View.VISIBLE);

		mAcceptPanel.setHandle(R.drawable.slider_answer_start);
		mDeclinePanel.setHandle(R.drawable.slider_decline_start);
		mIvArrows.setBackgroundResource(R.drawable.slider_arrows);
		mPanelState = PanelState.Closed;
	}
	
	/**
	 * Left empty because flinging is disabled on both panels in the constructor.
	 */
	@Override
	public void onPanelFling(Panel panel, float velocityY) 
	{
	}

	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState uiState, Object[] params) 
	{
		Log.d(TAG, "onPhoneStatusChanged -- State: " + uiState);
		super.onPhoneStatusChanged(uiState, params);
	}
	
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {}
	
	/**
	 * Asks for the friend's picture only when logged in and an id is known. The result comes back
	 * through onFacebookFriendPictureChanged.
	 */
	private void refreshFacebookData() 
	{
		IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
		if (facebook.isLoggedIn() && mFacebookFriendId != null)
		{
			facebook.requestFriendProfilePicture(mFacebookFriendId);
		}		
	}

	@Override
	public void onFacebookLoginStateChanged() 
	{
		refreshFacebookData();
	}

	public void onFacebookCurrentUserChanged(GraphUser me) {}
	@Override
	public void onFacebookFriendStatusChanged() {}
	
	/**
	 * Applies the freshly fetched picture if the ContactImage setting allows it. This replaces
	 * whatever photo the view held.
	 */
	@Override
	public void onFacebookFriendPictureChanged() 
	{
		IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
		if (facebook.isLoggedIn() && mFacebookFriendId != null)
		{
			Bitmap picture = facebook.getFriendProfilePicture(mFacebookFriendId); 
			if (picture != null)
			{
				if (mSettingsUiCtrl.getBool(ESetting.ContactImage))
				{
					mIvContactImage.setImageBitmap(picture);
				}
			}
		}		
	}

	@Override
	public void onFacebookPublishCompleted(FacebookController.FacebookPublishState state) {}

	/**
	 * Handles the two Genband disposition buttons, which onCreate wires up only for a registered
	 * primary account with GenbandAccCCCDEnable on.
	 */
	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
			// Both dispositions act on the ringing call's id from refreshCallData, not on the
			// active call.
			case R.id.btnPushToMobile:
			{
				getPhoneUICtrl().dispositionPushToMobile(mIncomingCallId);
				break;
			}
			case R.id.btnSendToVM:
			{
				getPhoneUICtrl().dispositionSendToVoicemail(mIncomingCallId);
				break;
			}
			default:
				Log.w(TAG, "Clickable component not handled!");
		}
	}

}
