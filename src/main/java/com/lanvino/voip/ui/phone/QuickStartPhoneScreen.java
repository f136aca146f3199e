/*
 * Builds and runs a short menu of pre-call actions for the primary account. When the screen starts
 * and an outgoing call is permitted, createDataLists refills the shared mQsItems list from the
 * call count, push-to-cell state, VoIP availability and the registered primary account's settings,
 * and refreshList tells the adapter to redraw. When no outgoing call is permitted, the details
 * screen is removed instead. A tap looks up the item by its list position, reads the account
 * settings again, runs the matching phone controller action and shows any returned error string in
 * the status bar. The navigation screen stays hidden from onStart until onStop.
 */
package com.lanvino.voip.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.List;

/*
 * 
 * List of pre call actions: Voice Mail, Call Grabber, Push to cell, Push to VoIP and Meet-me conference.
 * 
 */
public class QuickStartPhoneScreen extends PhoneBaseScreen implements AdapterView.OnItemClickListener {

	private static final String LOG_TAG = "QuickStartPhoneScreen";

	/**
	 * Action ids stored in each QSItem and switched on in onItemClick; they do not set the display
	 * order, which is meet-me first, then at most one grabber or push item, then voicemail last.
	 */
	public static final int ITEM_VOICEMAIL = 0;
	public static final int ITEM_CALL_GRABBER = 1;
	public static final int ITEM_PUSH_TO_CELL = 2;
	public static final int ITEM_PUSH_TO_VOIP = 3;
	public static final int ITEM_MEET_ME_CONF = 4;

	private ListView mLvMain;
	private QuickStartPhoneScreenAdapter mAdapter;
	/**
	 * The same list instance goes to the adapter, so clearing and refilling it changes what the
	 * list view shows, and click positions index straight into it.
	 */
	private List<QSItem> mQsItems;

	private ISettingsUiCtrlActions mSettings;

	/**
	 * Read once in the constructor and never refreshed; it stays null when there is no primary
	 * account.
	 */
	private String mPrimAccNickName;
	private Account mPrimaryAccount;
	/**
	 * Recomputed on every createDataLists and later passed to callGrabber, so a click uses the
	 * value from the last refresh.
	 */
	private boolean mVoipAvailable; //! True if outgoing VoIP calls are available.

	public QuickStartPhoneScreen(MainActivity aMainActivity) {
		super(aMainActivity);
		
		// The primary account is captured once here; later refreshes read its settings but never
		// look up a different account.
		final IAccountsUiCtrlActions accountCtrl = aMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
		mPrimaryAccount = accountCtrl.getPrimaryAccount();

		if (mPrimaryAccount != null){
			mPrimAccNickName = mPrimaryAccount.getNickname();
		}
		else{
			Log.w(LOG_TAG, "No valid active account!");
		}

		View screenView = getScreenLayout();
		mLvMain = (ListView)screenView.findViewById(R.id.quickstart_list);
		mSettings = aMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();

		// Starts empty and is first filled by refreshList from onStart.
		mQsItems = new ArrayList<QSItem>();
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.phone_quick_start;
	}
	
	@Override
	public EScreen getScreen() {
		return EScreen.eQuickStart;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Phone;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		
		// Needs mLvMain and mQsItems from the constructor, and refreshList relies on mAdapter
		// already existing.
		mAdapter = new QuickStartPhoneScreenAdapter(getMainActivity(), R.layout.phone_quick_menu_item, mQsItems);
		mLvMain.setAdapter(mAdapter);
		mLvMain.setOnItemClickListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// When no outgoing call is permitted, the list is not rebuilt and the details screen is
		// removed.
		if(!getPhoneUICtrl().isAnyOutgoingCallPermitted()) {
			getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
		}
		else {
			refreshList();
		}
		
		((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
	}
	
	@Override
	protected void onStop() {
		// Shows the navigation screen again, undoing the hide done in onStart.
		super.onStop();

		((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();

		//Navigation context bar (top) - color with NavigationBarColor
		addColorViewMapping(R.id.quickstart_topActionBar, null, ESetting.ColorNavBar);
		addColorViewMapping(R.id.quickstart_title, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
		addColorViewMapping(R.id.quickstart_list, null, ESetting.ColorSelection);
	}

	//************************************************************************

	/*
	 * Helper private method used to see if the client can initiate and hosted call.
	 * There are some network modes for which we cannot initiate an hosted call
	 */
	private boolean isMeetMeConfAllowed(int callMode){
		// Only positive modes other than 2 pass, for example 1 gives true, while 2 and the default
		// -1 for an unregistered account give false.
		boolean result = true;

		if(callMode <= 0){
			result = false;
		}
		else if(callMode == 2){
			result = false;
		}

		return result;
	}

	/*
	 * Create the data list to populate the list view with the actions.
	 */
	private void createDataLists() {

		int numOfCalls = getPhoneUICtrl().getCallCount();
		boolean isPushedToCell = getPhoneUICtrl().isPushedToCell();
		mVoipAvailable = getPhoneUICtrl().isVoIPOutgoingCallAvailable();

		boolean isCallGrabberEnabled = false; //! From GenbandAccEnableCallGrabber
		boolean isHostedCallEnabled = false; //! From GenbandAccEnableMeetMeConference
		boolean isCallGrabbingEnabled = false; //! From GenbandAccGrabCallEnabled
		boolean isPushToCellEnabled = false; //! From GenbandAccEnablePushToCell
		int callingMode = -1;
		// A missing or unregistered account leaves every flag false and callingMode at -1, so only
		// voicemail ends up in the list.
		if(mPrimaryAccount != null && mPrimaryAccount.isRegistered()){
			isCallGrabberEnabled = mPrimaryAccount.getBool(EAccSetting.GenbandAccEnableCallGrabber);
			isHostedCallEnabled = mPrimaryAccount.getBool(EAccSetting.GenbandAccEnableMeetMeConference);
			isCallGrabbingEnabled = mPrimaryAccount.getBool(EAccSetting.GenbandAccGrabCallEnabled);
			isPushToCellEnabled  = mPrimaryAccount.getBool(EAccSetting.GenbandAccEnablePushToCell);

			callingMode = mPrimaryAccount.getInt(EAccSetting.GenbandMobileDataCallingMode);
		}
		else{
			Log.w(LOG_TAG, "Primary account is null or not registered!");
		}

		// The list is rebuilt from scratch on each call, so refreshing twice never duplicates
		// items.
		mQsItems.clear();

		QSItem item = null;

		// we need voip for hosted and no-hosted anyway
		if((isHostedCallEnabled == true) && mVoipAvailable && isMeetMeConfAllowed(callingMode)){
			// Reached only when isHostedCallEnabled is true, which needs a registered account, so
			// the mPrimaryAccount reads in the logging below have an account to read from.
			item = new QSItem(ITEM_MEET_ME_CONF, R.string.tMeetMeConferenceItem, R.drawable.ic_meet);
			mQsItems.add( item );
			Log.d(LOG_TAG, "meet-me-conference Uri: " + mPrimaryAccount.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri));
			Log.d(LOG_TAG, "meet-me-conference access code: " + mPrimaryAccount.getStr(EAccSetting.GenbandAccMeetMeAccessCode));
		}
		if(item != null){
			Log.d(LOG_TAG, "Added item " + getMainActivity().getString(item.mName) );
		}

		/* These two expressions are now mutually exclusive.
		 * Either Call Grabber or push to VoIP.
		 *
		 * If we have no calls and we are push to cell, let the user push back to VoIP.
		 * If we have no calls - push to cell option is not enabled.
		 * If we have a single call push to cell is enabled.
		 */
		item = null;
		// Zero calls can offer push-to-VoIP or call grabber, one call can offer push-to-cell, and
		// two or more calls add nothing here.
		if(0 == numOfCalls){

			if(isPushedToCell){
				// Push-to-VoIP also requires callingMode above 0, for example mode 1 with grabbing
				// enabled and VoIP available adds it.
				if(isCallGrabbingEnabled == true && mVoipAvailable){
					if(callingMode > 0){
						item = new QSItem(ITEM_PUSH_TO_VOIP, R.string.tPushToVoIPItem, R.drawable.icon_callvoip);
						mQsItems.add( item );
					}
				}
				else{
					Log.w(LOG_TAG, "PushToVoIP is not available. Can not move back to VoIP!");
				}
			}
			else{
				if((isCallGrabberEnabled == true)){
					// Mode 2 alone is enough, so grabber enabled, VoIP unavailable and callingMode
					// 2 still adds the item, while mode 1 needs VoIP available.
					if( (mVoipAvailable && callingMode > 0) |
							callingMode == 2){
						item = new QSItem(ITEM_CALL_GRABBER, R.string.tCallGrabberItem, R.drawable.icon_callgrabber);
						mQsItems.add( item );
					}
				}
			}
		}
		else if(numOfCalls == 1){ // This option must be mutually exclusive with the previous call

			// Also requires cell service from the phone controller at refresh time.
			if(isPushToCellEnabled == true && getPhoneUICtrl().isCellServiceAvailable()){
				item = new QSItem(ITEM_PUSH_TO_CELL, R.string.tPushToCellItem, R.drawable.icon_pushcell);
				mQsItems.add( item );
			}
		}

		if(item != null){
			Log.d(LOG_TAG, "Added item " + getMainActivity().getString(item.mName) );
		}

		// VoiceMail, always available
		item = new QSItem(ITEM_VOICEMAIL, R.string.tVoiceMail, R.drawable.btn_dialpad_voice_mail);
		// Added last and without conditions, so the list is never empty and voicemail is always
		// the bottom row.
		mQsItems.add( item );
	}

	/**
	 * createDataLists must run before notifyDataSetChanged so the adapter sees the refilled list.
	 */
	public void refreshList(){
		createDataLists();
		// update items
		mAdapter.updateItems(mQsItems);
		// refresh list
		mAdapter.notifyDataSetChanged();
	}

	//****************************************************************************
	// Click on the list view items
	//****************************************************************************
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String stErr = null;
		// Assumes the list has not changed since it was drawn, so position matches the tapped row.
		QSItem item = mQsItems.get(position);

		// Read again at click time, so an option whose setting was turned off after the list was
		// built does nothing when tapped.
		boolean isCallGrabberEnabled = false; //! From GenbandAccEnableCallGrabber
		boolean isHostedCallEnabled = false; //! From GenbandAccEnableMeetMeConference

		// Get actual settings change.
		if(mPrimaryAccount != null && mPrimaryAccount.isRegistered()){
			isCallGrabberEnabled = mPrimaryAccount.getBool(EAccSetting.GenbandAccEnableCallGrabber);
			isHostedCallEnabled = mPrimaryAccount.getBool(EAccSetting.GenbandAccEnableMeetMeConference);
		}

		switch(item.mId){

		case ITEM_VOICEMAIL:
			// With an empty or null nickname no call is made and stErr stays null, so control
			// falls through to the call code check.
			if (!TextUtils.isEmpty(mPrimAccNickName)) {
				stErr = getPhoneUICtrl().callVoiceMail(mPrimAccNickName);
			}
			break;

		case ITEM_CALL_GRABBER:

			if(isCallGrabberEnabled == true){
				stErr = getPhoneUICtrl().callGrabber(mPrimAccNickName, mVoipAvailable);
			}
			break;

		case ITEM_PUSH_TO_CELL:

			// The controller returns a boolean here, so failure becomes a fixed error message,
			// unlike the other actions, which return their own error string.
			boolean result = ( getPhoneUICtrl().pushToCell(mPrimAccNickName) );
			if(!result){
				stErr = "Failed to place Cell Call!";
			}
			break;

		case ITEM_PUSH_TO_VOIP:

			stErr = getPhoneUICtrl().pushToVoIP(mPrimAccNickName);
			break;

		case ITEM_MEET_ME_CONF:

			if(isHostedCallEnabled == true){
				stErr = getPhoneUICtrl().meetMeConference(mPrimAccNickName);
			}
			break;

		default:
			Log.w(LOG_TAG," Pressed an inactive option!");
			break;
		}

		// A null stErr means the action reported no error, and only then is the controller's call
		// code checked.
		if(stErr != null){
			getStatusBarUICtrl().sendNewErrorMsg(stErr, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
		}
		else{
			//! Let the user know the server is busy.
			int genbandCallCode = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getGenbandSpecificCallCode();
			// Codes 100 and 101 show a cancelable dialog with the wait message and an OK button
			// that dismisses it, and any other code shows nothing.
			switch(genbandCallCode){
			case 100:
			case 101:

				AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
				builder.setMessage(R.string.tCallInProgressWait)
				.setCancelable(true)
				.setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int id) {
						dialog.dismiss();
					}
				});
				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(builder.create());
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// getScreen returns eQuickStart in this class, so Back switches the phone UI to idle,
			// and a subclass returning another screen would instead remove the details screen.
			if( getScreen() == EScreen.eQuickStart ){
				getPhoneUICtrl().switchToState(IPhoneUIEvents.EPhoneUIState.eIdle);
			}
			else{
				getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
			}
			// Back is always consumed here, and other keys go to the base screen.
			result = true;
		}
		else{
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	//************************************************************************


	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
	}
}
