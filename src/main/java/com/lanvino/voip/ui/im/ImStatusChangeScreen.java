/*
 * Shows a list of presence statuses with an editable note, and publishes the user's choice. The
 * constructor binds the status list to an adapter and decides once whether list clicks are
 * accepted. onCreate fills the selection and the note from the current presence, and may subscribe
 * to presence updates. Publishing takes the adapter's selected status and the note text, builds a
 * new Presence, and hands it to the IM controller, which saves it to settings only when it reports
 * a change. With passive presence on, each list click publishes at once and pushed updates refresh
 * the screen; the back key always publishes.
 */
package com.lanvino.voip.ui.im;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.facebook.android.R;

public class ImStatusChangeScreen extends IMBaseScreen implements View.OnKeyListener, AdapterView.OnItemClickListener, IImUICtrlObserver
{
	private static final String LOG_TAG = "ImStatusChangeScreen";
	
    /**
     * Holds the presence read in onCreate, or the one built by publishPresence, which replaces it
     * with a fresh object on each call.
     */
    private Presence mPresence;  
    private ImPresenceStatusAdapter mAdapter;
    private ListView mListView;       
    private PresenceStatusScreenWrapper mScreen;
	
	public ImStatusChangeScreen(MainActivity aMainActivity) {
		super(aMainActivity);
		
		// The list and adapter are bound here, before onCreate runs, so onCreate and
		// onPresenceUpdate can use the adapter without checking it.
		mAdapter = new ImPresenceStatusAdapter(getMainActivity());
		mListView = (ListView)getScreenLayout().findViewById(R.id.im_personal_status_lvStatusList);
		mListView.setAdapter(mAdapter);
		
        mScreen = new PresenceStatusScreenWrapper(getScreenLayout());

        // Status changes are allowed unless the global setting disables them. When the genband
        // setting is on and a primary account exists, that account's own flag decides instead:
        // with the global flag set and the account flag clear, changes are allowed.
        boolean lbChangeStatusFeature = !mSettingsUICtrl.getBool(ESetting.FeatureDisableStatusChange);
        if (mSettingsUICtrl.genbandEnabled()) {
        	Account genbandAccount = mAccountsUICtrl.getPrimaryAccount();
        	if (genbandAccount != null)
        		lbChangeStatusFeature = !genbandAccount.getBool(EAccSetting.GenbandAccDisableChangeMyStatus);
        }
        
        // When changes are not allowed, no click listener is attached, so publishing can only send
        // the selection loaded in onCreate or set by an update, along with the note.
        mListView.setClickable(lbChangeStatusFeature);
        if (lbChangeStatusFeature) {
        	mListView.setOnItemClickListener(this); 
        }
		// Enter in the note field goes to onKey, which only hides the keyboard.
		mScreen.getPresenceStatusText().setOnKeyListener(this);
		Utils.applyFontsToAllChildViews(getScreenLayout(), true);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.im_personal_status;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ImStatusChangeScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Im;
	}
    
    @Override
    protected void onCreate() {
    	super.onCreate();
    	
    	// The same setting check guards the detach in onDestroy, so attach and detach stay paired
    	// only while the setting keeps the same value.
    	if(mSettingsUICtrl.getBool(ESetting.FeaturePassivePresence))
    		getMainActivity().getUIController().getImUICBase().getObservable().attachObserver(this);
        
      // The controller's presence is used without a null check; its status picks the highlighted
      // row and its note fills the text field.
      mPresence = mImUICtrl.getPresence();
      mAdapter.setSelectedItem(mPresence.getStatus());
      mScreen.getPresenceStatusText().setText(mPresence.getRealPresenceNote());
      mScreen.getPresenceStatusText().clearFocus();
      
      // The caption and the note are hidden together; with the note hidden, publishPresence still
      // reads its text, which is whatever onCreate loaded.
      int i = mSettingsUICtrl.getBool(ESetting.FeatureDisableMyStatusNote) ? View.GONE : View.VISIBLE;
      mScreen.getPresenceStatusCaption().setVisibility(i);
      mScreen.getPresenceStatusText().setVisibility(i);
    }
	
    @Override
    protected void onDestroy()
    {
        Log.d(LOG_TAG, "onDestroyUI() - ImStatusChangeScreen");
        
        if(mSettingsUICtrl.getBool(ESetting.FeaturePassivePresence))        
        	getMainActivity().getUIController().getImUICBase().getObservable().detachObserver(this);
        
        mAdapter = null;
        
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        // Resize mode lets the layout shrink above the soft keyboard while this screen is started;
        // onStop switches back to no adjustment.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onStart();
        
        // The navigation screen is hidden for as long as this screen is started and shown again in
        // onStop.
        NavigationScreen lNavigationScreen = (NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
 		lNavigationScreen.hideNavigationScreen();
    }

    @Override
    protected void onStop()
    {
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        NavigationScreen lNavigationScreen = (NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		lNavigationScreen.showNavigationScreen();
        super.onStop();    
    }    
    
    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aScreenState)
    {
    	
    }
    
    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aScreenState)
    {
    	
    }
    
    @Override 
    public boolean onKeyDown(int aKeyCode, KeyEvent aEvent)
    {
        // Back publishes the current selection and note before the base class handles the key; all
        // other keys pass straight through.
        if (aKeyCode == KeyEvent.KEYCODE_BACK)
        {
        	publishPresence();
        }
        return super.onKeyDown(aKeyCode, aEvent);
    }
    
    @Override
    protected void mapColoringViews()
    {
    	super.mapColoringViews();
    	addColorViewMapping(R.id.im_personal_status_topActionBar, null, ESetting.ColorNavBar);
    	addColorViewMapping(R.id.im_personal_status_tvMyPresence, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
    	addColorViewMapping(R.id.im_personal_status_lvStatusList, null, ESetting.ColorSelection);
    }
    
	@Override
	public void onItemClick(AdapterView<?> aParent, View aView,
			int aPosition, long aId) 
	{
		// The selection is set first, so the status read back below, and the one publishPresence
		// reads, is the row just clicked.
		mAdapter.setSelectedItem(aPosition);
		
		// Warn when Do Not Disturb is chosen while SIP or XMPP accounts are active
		Presence.EPresenceStatus lStatus = mAdapter.getSelectedItem();		
		int accCount = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getNumberActiveAccounts(EAccountType.Sip, EAccountType.Xmpp);
		if (lStatus == Presence.EPresenceStatus.eDoNotDisturb && accCount > 0) {
			CustomToast.makeCustText(getMainActivity(), R.string.pr_message_dnd_warning, Toast.LENGTH_LONG).show();
		}
		
		// Without passive presence, a click only changes the selection, and publishing waits for
		// the back key.
		if (mSettingsUICtrl.getBool(ESetting.FeaturePassivePresence))
			publishPresence();	
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only the key-down of Enter is consumed; its key-up and all other keys return false, so
		// the field still handles them.
		if (event.getAction() == KeyEvent.ACTION_DOWN) 
	    {
			if (keyCode == KeyEvent.KEYCODE_ENTER) 
			{
	            InputMethodManager loInputMethodManager = (InputMethodManager)getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	            loInputMethodManager.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);	                
	            handled = true;
			}
	    }
		return handled;
	}

	@Override
	public void onPresenceUpdate(Presence aPresence) {
		// Refreshes both the selection and the note from the pushed presence, overwriting any
		// unsaved edit in the note field.
		mAdapter.setSelectedItem(aPresence.getStatus());
	      mScreen.getPresenceStatusText().setText(aPresence.getRealPresenceNote());
	      mScreen.getPresenceStatusText().clearFocus();		
	}
	
    private void publishPresence()
    {
        Presence.EPresenceStatus lStatus = mAdapter.getSelectedItem();
        String lNote = mScreen.getPresenceStatusText().getText().toString();
        // A new object is built on each call, so the presence handed to the controller earlier is
        // never changed afterwards.
        mPresence = new Presence(null, null);
        mPresence.setStatus(lStatus);
        mPresence.setPresenceNote(lNote);
        
        mImUICtrl.updatePresence(mPresence);
        // The controller's change flag decides the outcome: with no change, a toast is shown and
        // nothing is saved; otherwise the new presence is written to settings.
        if(!mImUICtrl.isPresenceChanged()){	
    		CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tPresenceCannotBeChanged), Toast.LENGTH_LONG).show();
    	}
        else 
        	mImUICtrl.savePresenceToSettings(mPresence);
    }
    

	/**
	 * This screen has no use for the remaining observer callbacks, so they do nothing; only
	 * onImSessionListChanged writes a log line.
	 */
	@Override public void onUnreadMessageNumberUpdated(int aNumberOfUnreadMessages){};
	@Override public void onImUIShutdown(){};
	@Override public void onRemotePartyPresenceUpdate(Presence aPresence){};
	@Override public void onMessageQueued(InstantMessage aInstantMessage, String messageId) {};
	@Override public void onMessageDeliveryFailed(InstantMessage aInstantMessage){};
	@Override public void onMessageReceived(InstantMessage aInstantMessage) {};
	@Override public void onImSessionListChanged() {
		Log.d(LOG_TAG, "onImSessionListChanged called");
	};
	@Override public void onMessagesAddedToSession(){};
	@Override public void onError(IImManager.EImErrorType aImErrorType, BriaError aError, Object aInfo){};
	@Override public void onUserTyping(ImSession Session){};
	@Override public void onAccountChangedDeletedOrAdded() {};
}
