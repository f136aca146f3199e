/*
 * Shows the list of active IM or SMS conversations and lets the user switch between IM and SMS
 * mode, change presence status, or start a new conversation by picking a recipient in a dialog.
 * The screen attaches itself as an observer to the IM, buddy and (when present) SMS-sync UI
 * controllers in onCreate and detaches in onDestroy. Their callbacks mostly refill mAdapter from
 * mImUICtrl.getAllActiveSessions() and invalidate it. The current IM/SMS mode lives in mImUICtrl,
 * and every path that starts a conversation reads it from there. Picking a recipient starts a
 * session, stores it as the controller's last session, then opens the conversation or SMS screen
 * in the details container.
 */
package com.lanvino.voip.ui.im;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents.EBuddyFilterType;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.protocols.IImManager.EImErrorType;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.coloring.ColoringHelper.EColoringMode;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents.EContactFilterType;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.lanvino.voip.uicontroller.im.rogers.ISmsSyncUICtrlObserver;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.List;

public class ImListScreen 	extends IMBaseScreen
                            implements View.OnClickListener,
                                       IBuddyUICtrlObserver,
                                       IContactsUICtrlObserver,
                                       IImUICtrlObserver,
                                       ISmsSyncUICtrlObserver

{
	/**
	 * Tag used by most log calls here; onClick's first log line uses its own literal tag instead.
	 */
	protected static final String LOG_TAG = "ImSessionScreen";

	/**
	 * Recipient-picker dialog built by activateBuddySelector; it is null until first shown and is
	 * set back to null after a recipient is picked.
	 */
	private Dialog  						  mBuddySelectDialog;

	/**
	 * Session list adapter, created at field initialization with this screen, so it exists before
	 * the constructor wires it to mListView.
	 */
	private ImSessionListAdapter              mAdapter = new ImSessionListAdapter(this);
	private ImSessionScreenHeaderWrapper      mHeader;
	private ListView               			  mListView;
	private Button                  		  mSwitchToSMS;
	private Button                  		  mSwitchToIM;
	/**
	 * Shown while an SMS sync runs; the SMS-sync callbacks at the end of the class toggle it.
	 */
	private ProgressBar  mSmsSyncProgress;
	
	/**
	 * Looks up views in the layout returned by getLayoutResourceId and wires click handling, so
	 * that layout must contain every id used here. The adapter itself handles list item clicks and
	 * context-menu creation.
	 */
	public ImListScreen(MainActivity aMainActivity) 
	{
		super(aMainActivity);

		mListView       = (ListView)    getScreenLayout().findViewById(R.id.im_session_screen_lvSessionList);
		mSwitchToSMS  = (Button) getScreenLayout().findViewById(R.id.im_session_screen_b_switch_to_sms);
		mSwitchToSMS.setOnClickListener(this);
		mSwitchToIM  = (Button) getScreenLayout().findViewById(R.id.im_session_screen_b_switch_to_im);
		mSwitchToIM.setOnClickListener(this);
		mSmsSyncProgress = (ProgressBar) getScreenLayout().findViewById(R.id.im_session_screen_pbSmsSyncing);
		mHeader = new ImSessionScreenHeaderWrapper(getScreenLayout());

		mHeader.getPresenceStatus().setOnClickListener(this);
     	mHeader.getNewImSession().setOnClickListener(this);
     	mHeader.getPersonalStatus().setOnClickListener(this);


		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setOnCreateContextMenuListener(mAdapter);
	}

	@Override
	protected int getLayoutResourceId() 
	{
		return R.layout.im_session_screen;
	}

    @Override
    public EScreen getScreen()
    {
        return EScreen.ImSessionScreen;
    }

    @Override
    public EScreenGroup getScreenGroup()
    {
        return EScreenGroup.Im;
    }
	
	@Override
	protected void onCreate() 
	{
		super.onCreate();
		
		// Registration here must mirror the detach calls in onDestroy, or a destroyed screen would
		// keep receiving callbacks.
		getMainActivity().getUIController().getImUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getBuddyUICBase().getObservable().attachObserver(this);
		// The SMS-sync controller may be absent, so it is checked for null here and again in
		// onDestroy before attaching or detaching.
		if(getMainActivity().getUIController().getSmsSyncUICBase() != null){
		getMainActivity().getUIController().getSmsSyncUICBase().getObservable().attachObserver(this);
		}
	}
	@Override
    protected void onDestroy() 
    {
		Log.d(LOG_TAG, "onDestroy() - ImSessionScreen");

		mAdapter = null;
		
		getMainActivity().getUIController().getImUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getBuddyUICBase().getObservable().detachObserver(this);
		if(getMainActivity().getUIController().getSmsSyncUICBase() != null){
		getMainActivity().getUIController().getSmsSyncUICBase().getObservable().detachObserver(this);
		}
		
		super.onDestroy();
    }
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// Any type other than eIM or eSMS, including null, is logged and treated as eIM. For
		// example, a null type shows the IM tab as selected.
		ESessionType sessionType = mImUICtrl.getSessionType();
		if(sessionType == null || 
		  (sessionType != ESessionType.eIM && sessionType != ESessionType.eSMS)){
			Log.e(LOG_TAG, "ESessionType is not set properly");
			sessionType = ESessionType.eIM;
		}
		// setSessionScreenHeader below may overwrite the controller's session type when only one
		// of IM presence or SMS is enabled. The tab highlight is set before that happens.
		_updateSwitchToImAndSmsButtons(sessionType == ImSession.ESessionType.eSMS);
		Utils.applyFontsToAllChildViews(getScreenLayout(), true);
		setSessionScreenHeader(mImUICtrl.getPresence());
		// Rebuilds the list from the controller on every start, since no screen state is saved.
		mAdapter.assignData(mImUICtrl.getAllActiveSessions());
		mAdapter.notifyDataSetInvalidated();
	}

	@Override
	protected void mapColoringViews() 
	{
		super.mapColoringViews();
		addColorViewMapping(R.id.im_session_screen_navigationBar, null, ESetting.ColorNavBar);
		addColorViewMapping(R.id.im_session_screen_sms_title, null, ESetting.ColorNavBar, EColoringMode.Inverse);
		addColorViewMapping(R.id.im_session_screen_ibPresenceStatus, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.im_session_screen_tvMyStatus, null, ESetting.ColorNavBar, EColoringMode.Inverse);
		addColorViewMapping(R.id.im_session_screen_tvPersonalStatus, null, ESetting.ColorNavBar, EColoringMode.Inverse);
		addColorViewMapping(R.id.im_session_screen_ibNewSession, null, ESetting.ColorNavBar, EColoringMode.Inverse);
		if (Utils.isRogersAny()) {
			addColorViewMapping(R.id.im_session_screen_llSessionFilter, null, ESetting.ColorFilterBar);
		}
		else {
			addColorViewMapping(R.id.im_session_screen_llSessionFilter, null, ESetting.ColorNavBar);
		}
		addColorViewMapping(R.id.im_session_screen_lvSessionList, null, ESetting.ColorSelection);
	}
	
	@Override
	protected void recolorTabs() 
	{
		super.recolorTabs();
		// Both filter tabs are recolored as one row inside the filter container; this also runs
		// after each tab switch.
		final int[] ids = {R.id.im_session_screen_b_switch_to_sms, R.id.im_session_screen_b_switch_to_im};
		ViewGroup layout =  (ViewGroup) getScreenLayout().findViewById(R.id.im_session_screen_llSessionFilter);
		ColoringHelper.colorTabsRow(ids, layout);
     	
     }
	
	@Override
	protected void onStop() 
	{
		// Closes any open recipient picker so it does not stay on screen after the list screen
		// stops.
		dismissDialog(mBuddySelectDialog);
		
		super.onStop();
	}
	
	/**
	 * Nothing is saved; onStart rebuilds the list from the controller.
	 */
	@Override
	protected void onSaveScreenState(ScreenState aToSave) 
	{

	}

	@Override
	protected void onRestoreScreenState(ScreenState aToRestore) 
	{

	}

    @Override
    public void onClick(View v)
    {
    	Log.d("ImScreen", "OnClick clicked !!!!");
    	
    	// New-conversation button. Decides whether to open the recipient picker or show a toast
    	// explaining why it cannot.
    	if(v.getId() == R.id.im_session_screen_ibNewSession)			
    	{
    		Log.d(LOG_TAG, "Create new IM Session !");
    		
    		ESessionType lSessionType = mImUICtrl.getSessionType();

			// Default toast text; only the SMS branch leaves it unchanged, because the IM branch
			// always sets its own message when it hides the picker.
			int liToastMessageId = R.string.tNoBuddiesToastAccountsSMS;
			ArrayList<IBuddy> lListOfBuddies = null;
			boolean lbShowSelector = true;

    		if(lSessionType == ESessionType.eIM){
    			//IM available when IM-accounts are available
    			int liIMAccountsNumber;
    			
    			// IM counts as available when there is at least one active account of type Xmpp or
    			// a Sip account with IM presence. For example, 0 Xmpp plus 2 Sip accounts, one
    			// with IM presence, gives 1 and continues.
    			liIMAccountsNumber = mAccountsUICtrl.getActiveAccounts(EAccountType.Xmpp).size();
    			
    			for(Account tAccount : mAccountsUICtrl.getActiveAccounts(EAccountType.Sip))
    			{
    				if(tAccount.getIsIMPresence()){
    					++liIMAccountsNumber;
    				}
    			}
    			if (liIMAccountsNumber > 0) {
	    			boolean lbGenband = mSettingsUICtrl.genbandEnabled();
					try{
						// When genbandEnabled() is true, only the list size from
						// mGenbandContactUICtrl is checked, and lListOfBuddies stays null for the
						// picker.
						if(lbGenband)
						{
							if (mGenbandContactUICtrl.getListSize(true, true) == 0) {
								lbShowSelector = false;
								liToastMessageId = R.string.tNoBuddiesToast;
							}						
						}
						else
						{
	    			        // Otherwise the picker gets the subscribed buddies; an empty list
	    			        // shows tNoBuddiesToast instead of an empty dialog.
	    			        lListOfBuddies = mBuddyUICtrl.getListOfSubscribedBuddies();
	  
	    					if (lListOfBuddies.size() == 0) {
	    						lbShowSelector = false;
	    						liToastMessageId = R.string.tNoBuddiesToast;
	    					}
						}
					}catch(GenbandException ge){
						// A GenbandException message is shown to the user and the click ends
						// without any picker or further toast.
						CustomToast.makeCustText(getMainActivity(), ge.getMessage(), Toast.LENGTH_LONG).show();
						Log.e(LOG_TAG,"",ge);
						return;
					}
    			}
    			else
    			{
    				lbShowSelector = false;
    				liToastMessageId = R.string.tNoBuddiesToastAccountsIM;
    			}
    		}else{
    			boolean lbUseSMS = mSettingsUICtrl.getBool(ESetting.Sms); 		
    			boolean lbAccountSMSExists = false;
    			for(Account tAccount : mAccountsUICtrl.getActiveAccounts(EAccountType.Sip))
    			{
    				// The |= makes this true as soon as any active Sip account supports SMS.
    				lbAccountSMSExists |= tAccount.getIsSms();
    			}	
    			// SMS needs both the global Sms setting and at least one SMS-capable account; if
    			// either is missing, the default SMS toast is shown.
    			if(!lbUseSMS || !lbAccountSMSExists)
    				lbShowSelector = false;
    			else
    				lbShowSelector = true;

    			if(lbShowSelector)
    			{
    				// The compose-SMS analytics event is sent only when the picker will actually
    				// open.
    				sendAnalyticsReport(EAnalyticsEvents.EAnalyticsEvent_ComposeSMS);
    			}
    		}

    		if(lbShowSelector)
    		{
    			activateBuddySelector(lListOfBuddies);
    		}else
    		{
				CustomToast.makeCustText(getMainActivity(), liToastMessageId, Toast.LENGTH_SHORT).show();
    		}
    	}else 
		    	if(v.getId()==R.id.im_session_screen_ibPresenceStatus
    				|| v.getId()==R.id.im_session_screen_tvPersonalStatus)
    		    {
    			// Start from the global disable setting. When genbandEnabled() is true, the
    			// primary account's own setting replaces it, if a primary account exists.
    			boolean lbDisableStatusChange = mSettingsUICtrl.getBool(ESetting.FeatureDisableStatusChange);
    			if(mSettingsUICtrl.genbandEnabled()){
					Account genbandAccount = mAccountsUICtrl.getPrimaryAccount();
		    		if (genbandAccount != null) {
		    			lbDisableStatusChange = genbandAccount.getBool(EAccSetting.GenbandAccDisableChangeMyStatus);
		    		}
    			}
    			boolean lbDisableStatusNoteChange = mSettingsUICtrl.getBool(ESetting.FeatureDisableMyStatusNote);
    			EConnType conType = getMainActivity().getUIController().getLicenseUICBase().getUICtrlEvents().getConnectionType();
    			// The status screen opens only if the status or the note can still be changed and
    			// a data connection exists.
    			if(lbDisableStatusChange && lbDisableStatusNoteChange)
    			{
    				Log.d(LOG_TAG, "Both Status and CustomNote change are disabled, so no ImStatusChangeScreen screen!");
    			}else
    			if(conType == EConnType.None)
    			{
    				Log.d(LOG_TAG, "no data connection, so no ImStatusChangeScreen screen!");
    				CustomToast.makeCustText(getMainActivity(), R.string.tThereIsNoDataChannel, Toast.LENGTH_LONG).show();
    			}else
    			{
    				Log.d(LOG_TAG, "Change presence status dialog!");
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImStatusChangeScreen);
    			}
    		}else if(v.getId() == R.id.im_session_screen_b_switch_to_sms)
    		{
				// Updates the tab visuals first, then stores the new mode in the controller. Later
				// new-session clicks read the mode back from the controller.
				_updateSwitchToImAndSmsButtons(true);
    			
				mImUICtrl.setSessionType(ESessionType.eSMS);
    		}else if(v.getId() == R.id.im_session_screen_b_switch_to_im)
    		{
				_updateSwitchToImAndSmsButtons(false);

				mImUICtrl.setSessionType(ESessionType.eIM);
    		
    		}
    }
    
    @Override
    public void onPresenceUpdate(Presence aPresence)
    {
    	setSessionScreenHeader(aPresence);
		// The navigation screen also gets the new presence so it can update its IM tab
		// notification.
		NavigationScreen tabScreen = (NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		tabScreen.updateNotificationInIMTab(aPresence);
    }

	@Override
	public void onRemotePartyPresenceUpdate(Presence aPresence) 
	{
		// Any exception here is caught and only its message is logged, so a presence update can
		// never end in an uncaught exception.
		try{
			mAdapter.assignData(mImUICtrl.getAllActiveSessions());
	 		mAdapter.notifyDataSetInvalidated();
			
			// If the recipient picker is open, the same presence is pushed into its adapter so the
			// buddy entries show the new state.
			if(mBuddySelectDialog != null && mBuddySelectDialog.isShowing()){
				ListView lListView = (ListView) mBuddySelectDialog.findViewById(R.id.im_buddy_list_lvBuddies);
				BuddyListAdapter bla = (BuddyListAdapter) lListView.getAdapter();
				bla.updateBuddyPresence(aPresence);
				bla.notifyDataSetInvalidated();
			}
		}catch(Exception e){
			Log.e(LOG_TAG, e.getMessage());
		}
	}    

	@Override
	public void onMessageQueued(InstantMessage aMessage, String aResult) {}
	@Override
	public void onMessageDeliveryFailed(InstantMessage aMessage) {
		
		Log.e(LOG_TAG, "onMessageDeliveryFailed " + aMessage.getErrorType());
		
		// eNotFound and eNotImplemented get their own messages; any other error type gets the
		// generic delivery-failed toast.
		if (aMessage.getErrorType() == EImErrorType.eNotFound) {
			CustomToast.makeCustText(getMainActivity(), R.string.tMessageDeliveryNotFound, Toast.LENGTH_SHORT).show();
		} else if (aMessage.getErrorType() == EImErrorType.eNotImplemented) {
			CustomToast.makeCustText(getMainActivity(), R.string.tMessageDeliveryNotImplemented, Toast.LENGTH_SHORT).show();
		}
		else
		{
			CustomToast.makeCustText(getMainActivity(), R.string.tMessageDeliveryFailed, Toast.LENGTH_SHORT).show();
		}
		
	}
	@Override
	public void onUserTyping(ImSession aImSession) {	}
	@Override
	public void onMessageReceived(InstantMessage aMessage) 
	{
		mAdapter.notifyDataSetInvalidated();
		// Scrolls back to the first row after a new message arrives.
		mListView.setSelection(0);
	}



	
	@Override
	public void onImSessionListChanged() 
	{	
		Log.d(LOG_TAG, "onImSessionListChanged called");
		try{
			// Exceptions are caught and logged, as in onRemotePartyPresenceUpdate.
			mAdapter.assignData(mImUICtrl.getAllActiveSessions());	
	 		mAdapter.notifyDataSetInvalidated();
		}catch(Exception e){
			Log.e(LOG_TAG, e.getMessage());
		}
	}
	
	@Override
	public void onAccountChangedDeletedOrAdded() 
	{
		// Only redraws the current data; the session list itself is not fetched again.
		mAdapter.notifyDataSetInvalidated();
	}
	
	@Override
	public void onUnreadMessageNumberUpdated(int aNumberOfUnreadMessages)
	{
		NavigationScreen tabScreen = (NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		tabScreen.updateNotificationInIMTab(aNumberOfUnreadMessages);
	}
	@Override
	public void onMessagesAddedToSession() {}
	@Override
	public void onError(EImErrorType aImErrorType, BriaError aError, Object aErrorObject) {}
	@Override
	public void onImUIShutdown() {	}
	@Override
	public void onContactListChanged(){
		mAdapter.assignData(mImUICtrl.getAllActiveSessions());	
 		mAdapter.notifyDataSetInvalidated();
	}
	

	@Override
	public void onBuddyListUpdated() 
	{
 		mAdapter.notifyDataSetInvalidated();
	}

	@Override
	public void onBuddyFilterChanged(EBuddyFilterType aBuddyFilterType) {}

	@Override
	public void onContactFilterChanged(EContactFilterType aContactFilterType) {}
	
	private void _updateSwitchToImAndSmsButtons(boolean bBtnSwitchToSmsChecked)
	{
		// Exactly one tab shows its pressed background: true gives SMS (left) pressed, false gives
		// IM (right) pressed. recolorTabs then reapplies the tab coloring.
		mSwitchToSMS.setBackgroundResource(bBtnSwitchToSmsChecked ? R.drawable.btn_filter_left_pressed : R.drawable.btn_filter_left_normal);
		mSwitchToIM.setBackgroundResource(bBtnSwitchToSmsChecked ? R.drawable.btn_filter_right_normal : R.drawable.btn_filter_right_pressed);
		recolorTabs();
	}
	
    public void onNewContactAdded(ContactData cd) {

	}

	@Override
	public void onContactDeleted() {

	}

	@Override
	public void onContactsLoaded() {

	}
	@Override
	public void onSmsSyncStarted() {
		// The spinner shows on start and is hidden on success, failure or pause.
		mSmsSyncProgress.setVisibility(View.VISIBLE);
	}
	@Override
	public void onSmsSyncSucceeded() {
		mSmsSyncProgress.setVisibility(View.GONE);
	}
	@Override
	public void onSmsSyncFailed() {
		mSmsSyncProgress.setVisibility(View.GONE);
	}
	@Override
	public void onSmsSyncPaused() {
		mSmsSyncProgress.setVisibility(View.GONE);
	}


	@Override
	public void onBuddyRequestNumberChanged (int newRequestsCounter, int allRequestsCounter) {
		// not used
	}
	

	private void activateBuddySelector(ArrayList<IBuddy> aItems)
	{
		// The adapter is built from the given items plus the global Sms setting. The items are
		// null for SMS and for the genbandEnabled() path.
		final BuddyListAdapter buddyListAdapter = new BuddyListAdapter(getMainActivity(),
				aItems, mSettingsUICtrl.getBool(ESetting.Sms));
		int liDialogTitleId = R.string.tChooseBuddyRecipient;
		boolean lbShowBuddyDialog = true;
		
		ESessionType lSessionType = mImUICtrl.getSessionType();
		// SMS mode uses a different dialog title and may skip the dialog altogether.
		if(lSessionType == ESessionType.eSMS){
			liDialogTitleId = R.string.tChooseAccountRecipient;
			
			//if there is only one element in the list, we should automatically take it
			if(buddyListAdapter.getCount() == 1){
				// With exactly one entry, the SMS session is started at once using that entry's
				// own account id, and the SMS screen opens without the dialog.
				Presence lPresence = (Presence) buddyListAdapter.getItem(0);
				ImSession loImSession = addNewSession(lPresence.getAccountId(), lPresence.getAddress(), lSessionType);
				loImSession.setPresence(lPresence);
				mImUICtrl.setLastIMSession(loImSession);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen, false);
				lbShowBuddyDialog = false;
			}
		}
		
		if(lbShowBuddyDialog){
            // API levels above 10 use the default dialog theme; level 10 and below use the
            // CustomDialog_v10 style.
            if (Utils.getApiLevel() > 10) {
                mBuddySelectDialog = new Dialog(getMainActivity());
            } else {
                mBuddySelectDialog = new Dialog(getMainActivity(), R.style.CustomDialog_v10);
            }

			mBuddySelectDialog.setContentView(R.layout.im_buddy_list);
            mBuddySelectDialog.getWindow().setBackgroundDrawableResource(R.color.white);
			mBuddySelectDialog.setTitle(liDialogTitleId);
            
			// The clear button empties the search field. The resulting text change then hides the
			// button again through the watcher.
			EditText searchView = (EditText) mBuddySelectDialog.findViewById(R.id.im_buddy_list_search_edit);
        		View clearSearchView = mBuddySelectDialog.findViewById(R.id.im_buddy_list_search_cancel);
        		clearSearchView.setOnClickListener(null);
        		clearSearchView.setOnClickListener(new View.OnClickListener() {

        			@Override
				public void onClick(View v) {
        				if (searchView != null) {
        					searchView.setText("");
        				}

				}
        		});
        		// The single shared watcher is pointed at this dialog's clear button and adapter
        		// before it is attached, so it always filters the newest picker.
        		mBuddySearchTextWatcher.setClearButton(clearSearchView);
        		mBuddySearchTextWatcher.setAdapter(buddyListAdapter);
        		// Removing before adding keeps the watcher from being registered twice on the same
        		// field.
        		searchView.removeTextChangedListener(mBuddySearchTextWatcher);
        		searchView.addTextChangedListener(mBuddySearchTextWatcher);
        		
			
			ListView lListView = (ListView) mBuddySelectDialog.findViewById(R.id.im_buddy_list_lvBuddies);
			lListView.setAdapter(buddyListAdapter);

		
			System.gc();

        	ViewGroup layout =  (ViewGroup) mBuddySelectDialog.findViewById(android.R.id.content);
        	ArrayList<ColoringData> mapping = new ArrayList<ColoringData>();
     	    // Only the buddy list view gets the selection coloring, in Simple mode.
     	    mapping.add(new ColoringData(R.id.im_buddy_list_lvBuddies, null, ESetting.ColorSelection, EColoringMode.Simple, true));
	     	ColoringHelper.colorViews(layout, mapping);
	     	
	     // The dialog is shown through the dialog UI controller under the tag "buddy_selector",
	     // and the click handler dismisses it through the same controller.
	     final IDialogUiCtrlActions dialogUiCtrl = getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents(); 
		dialogUiCtrl.show(mBuddySelectDialog, "buddy_selector");
			
			// Handles a recipient pick: find a registered account, start the session, open the
			// matching screen, then always dismiss the dialog.
			lListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> aAdapterView,
										View aView,
										int aPosition,
										long aId) 
				{
					Presence lPresence = (Presence) buddyListAdapter.getItem(aPosition);
					
					// First tries the account named by the presence. If it is missing or not
					// registered, it falls back to the first active IM account for the presence's
					// domain.
					Account lAccount = mAccountsUICtrl.getAccount(lPresence.getAccountId());
					if (lAccount == null || !lAccount.isRegistered()) {
						// The fallback account is not checked here, so an unregistered fallback
						// still ends in the tNoAccountActive toast below.
						List<Account> lAccounts = mAccountsUICtrl.getActiveImAccountsForDomain(lPresence.getDomain());
						if (lAccounts.size() != 0) {
							lAccount = lAccounts.get(0);
						}
					}
					
					if(lAccount != null && lAccount.isRegistered())
					{
						// This path passes the account's nickname as the account id, while the
						// single-entry SMS path uses the presence's account id.
						ImSession loImSession = addNewSession(lAccount.getNickname(), lPresence.getAddress(), lSessionType);
						loImSession.setPresence(lPresence);
						
						// Only Sip entries link a contact id, and only if the buddy lookup by
						// address and account finds a match.
						if(lPresence.getAccountType()==EAccountType.Sip){
							SipBuddy loBuddy = (SipBuddy) mBuddyUICtrl.getBuddy(lPresence.getAddress(), lPresence.getAccountId());
							if(loBuddy!=null){
								loImSession.setContactId(loBuddy.getContactId());
							}
						}
						mImUICtrl.setLastIMSession(loImSession);
						// The screen is chosen by the started session's own type, not by
						// lSessionType.
						EScreen screen;
						if(loImSession.getSessionType() == ESessionType.eSMS){
							screen = EScreen.ImSmsScreen;
						}else{
							screen = EScreen.ImConversationScreen;
						}
						getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screen);
						
				    }
					else
					{
						CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
					}

					// Runs whether or not a session started. The field is cleared so the screen no
					// longer holds the closed dialog.
					dialogUiCtrl.dismiss(mBuddySelectDialog);
					mBuddySelectDialog = null;						
				} // On item clicked
			});//list_item_click_listener

			// The search box is hidden in SMS mode, so the watcher has no text to react to there.
			if (lSessionType == ESessionType.eSMS) {
            
				View lEdit = mBuddySelectDialog.findViewById(R.id.im_buddy_list_searchContainer);
				lEdit.setVisibility(View.GONE);
			}

			
		} 
	}

	/**
	 * A single watcher instance shared by every picker dialog. activateBuddySelector rebinds its
	 * adapter and clear button each time a dialog is built.
	 */
	private DialogSearchWatcher mBuddySearchTextWatcher = new DialogSearchWatcher() {
		private BuddyListAdapter dialogAdapter;
		private View clearButton;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			// The text is trimmed, so whitespace-only input counts as empty. For example, "  bob "
			// filters on "bob", while "   " clears the filter and hides the clear button.
			String filter = "";
			if (s != null) {
				filter = s.toString().trim();
			}

			if (!filter.isEmpty()) {

				if (dialogAdapter != null) {
					dialogAdapter.setSearchFilter(filter);
				}
				if (clearButton != null) {
					clearButton.setVisibility(View.VISIBLE);
				}
			} else {
				if (dialogAdapter != null) {
					dialogAdapter.setSearchFilter("");
				}
				if (clearButton != null) {
					clearButton.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Empty implementation
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Empty implementation
		}

		@Override
		public void setClearButton(View clear) {
			clearButton = clear;
		}

		@Override
		public void setAdapter(BuddyListAdapter adapter) {
			dialogAdapter = adapter;
		}
	};

	/**
	 * This method creates a new IM session
	 * 
	 * @param aAccountId
	 * @param aRemoteAddress
	 * @param sessionType session type, or null for the current one
	 * @return the started session
	 */
	private ImSession addNewSession(String aAccountId, String aRemoteAddress, ESessionType sessionType)
	{
		Log.d(LOG_TAG, "addNewSession " + aAccountId + " address " + aRemoteAddress);
	
		// A null type falls back to the mode currently stored in the controller.
		if(sessionType == null) sessionType = mImUICtrl.getSessionType();
		
		ImSession loReturnValue = mImUICtrl.startImSession(aAccountId, aRemoteAddress, sessionType);
	
		mAdapter.assignData(mImUICtrl.getAllActiveSessions());
		// The session list is refilled right away, so the new session appears before any
		// list-changed callback arrives.
		mAdapter.notifyDataSetChanged();
		
		return loReturnValue;
	}
	
	/**
	 * This method sets the IM session header
	 * 
	 * @param aPresence
	 */
	private void setSessionScreenHeader(Presence aPresence) {
		// Both IM presence and SMS on: the IM/SMS filter, presence icon and note are shown, and
		// the stored session type is left as is. aPresence must be non-null in this branch and the
		// next.
		if(mSettingsUICtrl.getBool(ESetting.ImPresence) && mSettingsUICtrl.getBool(ESetting.Sms)){
			mHeader.getSessionFilter().setVisibility(View.VISIBLE);
			mHeader.getPresenceStatus().setVisibility(View.VISIBLE);
			mHeader.getPresenceStatus().setImageResource(aPresence.getStatus().getIconResourceId()); 
			mHeader.getPersonalStatusLayout().setVisibility(View.VISIBLE);
			mHeader.getPersonalStatus().setVisibility(View.VISIBLE);
			mHeader.getPersonalStatus().setText(aPresence.getPresenceNote());
			mHeader.getSmsTitle().setVisibility(View.INVISIBLE);
		}else if(mSettingsUICtrl.getBool(ESetting.ImPresence)){
			// IM-only forces the controller into IM mode and hides the filter. The note gets a
			// trailing space appended.
			mImUICtrl.setSessionType(ESessionType.eIM);
			mHeader.getSessionFilter().setVisibility(View.GONE);
			mHeader.getPresenceStatus().setVisibility(View.VISIBLE);
			mHeader.getPresenceStatus().setImageResource(aPresence.getStatus().getIconResourceId()); 
			mHeader.getPersonalStatus().setVisibility(View.VISIBLE);
			mHeader.getPersonalStatusLayout().setVisibility(View.VISIBLE);
			mHeader.getPersonalStatus().setText(aPresence.getPresenceNote()+" ");
			mHeader.getSmsTitle().setVisibility(View.INVISIBLE);
		}else if (mSettingsUICtrl.getBool(ESetting.Sms)){
			// SMS-only forces the controller into SMS mode, hides the presence views and shows the
			// SMS title. With neither setting on, the header is left untouched.
			mImUICtrl.setSessionType(ESessionType.eSMS);
			mHeader.getSessionFilter().setVisibility(View.GONE);
			mHeader.getPersonalStatus().setVisibility(View.GONE);
			mHeader.getPersonalStatusLayout().setVisibility(View.INVISIBLE);
			mHeader.getPresenceStatus().setVisibility(View.GONE);
			mHeader.getSmsTitle().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A TextWatcher that can be given a new adapter and clear button, so one instance can be
	 * reused across picker dialogs.
	 */
	public abstract class DialogSearchWatcher implements TextWatcher {
		public abstract void setAdapter(BuddyListAdapter adapter);
		public abstract void setClearButton(View clearButton);
	}
}
