/*
 * Shows the device's contacts as a scrollable, filterable list with a lettered side index, and
 * routes taps, context-menu choices and key presses to contact details, editing, deletion, SMS,
 * IM, calls and transfers. The constructor registers the screen as an observer on several UI
 * controllers, and onDestroy detaches it. Controller callbacks such as onContactsLoaded and
 * onContactListChanged copy the contacts controller's collection into the nested
 * BriaContactsListAdapter, which rebuilds its letter index and redraws. Text search runs through
 * the adapter's ContactsFilter, which narrows results step by step using the static
 * mFilter/mFilterSize pair and then republishes the list, the index and the empty-view state.
 * Subclasses supply the delete dialog, log tag, tab visibility and per-row item views.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.ObservableListView;
import com.lanvino.common.customelements.RefreshBarHandler;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.facebook.IFacebookContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.facebook.IFacebookContactUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own click, context-menu and item-click listener and as observer for the accounts,
 * buddy, Facebook, contacts, NAB sync and settings controllers. Each attachment made in the
 * constructor is undone in onDestroy.
 */
public abstract class ContactScreen extends ContactBaseScreen
	implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener,
	IAccountsUiCtrlObserver, IBuddyUICtrlObserver, IFacebookContactUICtrlObserver, IContactsUICtrlObserver, INabSyncUICtrlObserver, ISettingsUiObserver
{
	private static final String LOG_TAG = "ContactScreen";
	
	/**
	 * Menu item ids passed to menu.add and switched on in onMenuItemClick, which tells choices
	 * apart only by id, so the values must stay distinct. This class adds and handles VIEW, EDIT,
	 * DELETE, SEND_SMS and SEND_IM.
	 */
	protected static final int CONTEXT_VIEW_ID = 1;
	protected static final int CONTEXT_CALL_ID = 2;
	protected static final int CONTEXT_EDIT_ID = 3;
	protected static final int CONTEXT_DELETE_ID = 4;
	protected static final int CONTEXT_TRANSFER_ID = 5;
	protected static final int CONTEXT_SEND_SMS_ID = 6;
	protected static final int CONTEXT_ADD_BUDDY_ID = 7;
	protected static final int CONTEXT_SEND_IM_ID = 8;

	public static final int RESET_EDIT_CONTACT_DETAIL_ID = -100;
	
	/**
	 * List position, counting the header row added in onCreate, of the last contact opened or
	 * acted on. onCreate passes it to repositionList and then resets it to -1, which
	 * repositionList ignores.
	 */
	protected int mItemIndexSelected = -1;
	/**
	 * Contact id captured when Send SMS is chosen; the SMS branch reads it back to attach the id
	 * and display name to the new session.
	 */
	protected int mContactIdSelected = -1;
	
	/**
	 * Handler created on the thread that runs the constructor. It schedules the delayed
	 * index-letter builds, and onStop drops every pending message and runnable on it.
	 */
	protected Handler mUiThread;

	/**
	 * Set only when this screen starts a manual sync itself, so that onSyncComplete shows the
	 * failure dialog just for those syncs and then clears the flag.
	 */
	private boolean mContactSyncStarted = false;
	
	protected ISettingsUiCtrlActions mSettingsUICtrl;
	/**
	 * Read once at construction. When false, mFacebookContactEvents stays null, and each use of it
	 * in this class sits behind this flag.
	 */
	private boolean mIsFacebookEnabled;
	protected IFacebookContactUICtrlEvents mFacebookContactEvents;

	protected ViewGroup mContactListIndex;
	protected ObservableListView mContactList;
	protected TextView mEmptyView;
	protected ProgressBar mProgress;
	public BriaContactsListAdapter mCurAdapter;
	/**
	 * Static, so the last filter text and its length are shared by every ContactScreen and adapter
	 * instance. ContactsFilter uses them to decide whether the previous result list can be
	 * searched again instead of the full contact set.
	 */
	protected static int mFilterSize = 0;
	protected static CharSequence mFilter = "";
	
	protected String[] mColumns;
	protected int[] mNames;

	/**
	 * Created lazily once the list has contents, from onContactsLoaded, refreshGUIIndexer or
	 * onContactListChanged; every creation is guarded by a null check, so a handler is built at
	 * most once per screen.
	 */
	private SearchControlHandler mSearchHandler;
	private RefreshBarHandler mRefreshBarHandler;
	
	protected Button mSwitchToAllContacts;
	protected Button mSwitchToGBFriendsContacts;
	
	protected enum EStringIDs {
		ENone,
		EMENU_FILTER,
		ESUBMENU_BUTTON_CANCEL,
		ESUBMENU_FILTER_BRIA,
		ESUBMENU_FILTER_ALL,
		EMENU_NEW,
		EMENU_SEARCH,
		EMENU_GROUP_CALL,
		EMENU_CLEAR_CALL_GROUP,
		EMENU_AUTO_PRESENCE,
		EMENU_CTX_EDIT,
		EMENU_CTX_VIEW,
		EMENU_CTX_CALL,
		EMENU_CTX_HEADER,
		EMENU_CTX_DEL,
		EMENU_CTX_SEND_SMS,
		EMENU_CTX_SEND_IM,
		EMENU_CTX_ADD_BUDDY,
		EMENU_YES,
		EMENU_NO,
		E_ARE_YOU_SURE,
		EPHONE_TYPE_MOBILE,
		EPHONE_TYPE_HOME,
		EPHONE_TYPE_WORK,
		EPHONE_TYPE_MAIN,
		EPHONE_TYPE_OTHER,
		EPHONE_TYPE_CALL,
		EPHONE_TYPE_TRANSFER,
		EMPTY
	}
	
	/**
	 * Maps a string key to a resource id. Keys with no case here (ENone, EMENU_SEARCH,
	 * EMENU_GROUP_CALL, EMENU_CLEAR_CALL_GROUP, EMENU_AUTO_PRESENCE, EMENU_CTX_CALL,
	 * EMENU_CTX_ADD_BUDDY) are logged under the subclass's tag and give -1, which is not a valid
	 * resource id.
	 */
	protected int getStringId(EStringIDs aStringID) {
		switch (aStringID) {
				case EMENU_FILTER:
					return R.string.cl_menu_filter;
				case EMENU_NEW:
					return R.string.cl_menu_new;
				case ESUBMENU_BUTTON_CANCEL:
					return R.string.cl_submenu_button_cancel;
				case ESUBMENU_FILTER_ALL:
					return R.string.cl_submenu_filter_all;
				case ESUBMENU_FILTER_BRIA:
					return R.string.cl_submenu_filter_bria;
				case EMENU_CTX_EDIT:
					return R.string.cl_context_edit;
				case EMENU_CTX_VIEW:
					return R.string.cl_context_view;
				case EMENU_CTX_HEADER:
					return R.string.cl_context_header;
				case EMENU_CTX_DEL:
					return R.string.cl_context_delete;
				case EMENU_CTX_SEND_SMS:
					return R.string.cl_context_send_sms;
				case EMENU_CTX_SEND_IM:
					return R.string.tBuddySendIM;
				case EMENU_YES:
					return R.string.tYes;
				case EMENU_NO:
					return R.string.tNo;
				case E_ARE_YOU_SURE:
					return R.string.tAreYouSureDialog;
				case EPHONE_TYPE_CALL:
					return R.string.tPhoneTypeCall;
				case EPHONE_TYPE_TRANSFER:
					return R.string.tPhoneTypeTransfer;
				case EPHONE_TYPE_HOME:
					return R.string.tPhoneTypeHome;
				case EPHONE_TYPE_MAIN:
					return R.string.tPhoneTypeMain;
				case EPHONE_TYPE_MOBILE:
					return R.string.tPhoneTypeMobile;
				case EPHONE_TYPE_WORK:
					return R.string.tPhoneTypeWork;
				case EPHONE_TYPE_OTHER:
					return R.string.tPhoneTypeOther;
				case EMPTY:
					return R.string.tEmptyDisplayName;
				default:
			    	Log.e(getLogTag(), "getStringId() - unknown ID");
			    	return -1;
		}
	}

	protected enum EMenuOptionIDs {
		ENone,
		ENewContact,
		ESearchContact,
		EGroupCall,
		EClearCallGroup,
		EAutoPresence
	}

	protected enum ERscIDs {
		ENone,
		EDefaultPhoto,
		EListLayout,
		EContactImage,
		EContactListIndex,
		EContactFirstName,
		EContactLastName,
		EListView,
		EListViewEmpty,
		EContactsList,
		EContactPresenceImage,
		EBuddyNote,
		EProgressBar_ID,
		EFacebookIcon,
		EFacebookImageIcon
	}
	
	/**
	 * Static so that the static nested adapter can resolve its layout and view ids too. Depending
	 * on the key, the result is a drawable, layout or view id, and ENone gives -1.
	 */
	protected static int getResourceID(ERscIDs aID)
	{
		switch(aID)
		{
		case EDefaultPhoto:
			return R.drawable.default_avatar;
		case EListLayout:
			return R.layout.contacts_list_item;
		case EContactImage:
			return R.id.contact_image;
		case EFacebookImageIcon:
			return R.id.contact_image_facebook;
		case EContactFirstName:
			return R.id.cl_contact_first_name;
		case EContactLastName:
			return R.id.cl_contact_last_name;
		case EListView:
			return R.layout.contacts_screen;
		case EListViewEmpty:
			return R.id.tv_cl_empty;
		case EContactsList:
			return R.id.contact_list;
		case EContactListIndex:
			return R.id.contact_list_index;
		case EContactPresenceImage:
			return R.id.cl_presence_status_iv;
		case EBuddyNote:
			return R.id.cl_buddy_note;
		case EProgressBar_ID:
			return R.id.pb_contact_screen;
		case EFacebookIcon:
			return R.drawable.facebook_status_icon;
		default:
			return -1;
		}
	}

	@Override
	protected int getLayoutResourceId() {
		return getResourceID(ERscIDs.EListView);
	}

	public ContactScreen(MainActivity mainActivity)
	{
		super(mainActivity);
		
		// The settings controller is fetched first because the Facebook and NAB sync branches
		// below, and _showHideBuddyList, all read flags through it.
		mSettingsUICtrl = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mainActivity.getUIController().getSettingsUICBase().getObservable().attachObserver(this);
		
		mIsFacebookEnabled = mSettingsUICtrl.getBool(ESetting.FeatureFacebook);
		if (mIsFacebookEnabled) {
			mFacebookContactEvents = mainActivity.getUIController()
					.getFacebookContactUICBase().getUICtrlEvents();
		}
		// With the NAB sync feature on, the sync button is shown and wired up. If a sync is
		// already running, the busy animation starts at once so the button matches that state.
		if(mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync))
		{
			mainActivity.getUIController().getNabSyncUICBase().getObservable().attachObserver(this);
			mSyncContactsBtn.setVisibility(View.VISIBLE);
			mSyncContactsBtn.setOnClickListener(this);
			if(mainActivity.getUIController().getNabSyncUICBase().getUICtrlEvents().isSyncInProgress())
			{
				onSyncStarted();
			}
		}
		
		// Views are looked up before initLayoutComponenents and createAdapter run, so overrides of
		// those hooks see these fields already set.
		mContactListIndex = (ViewGroup)getScreenLayout().findViewById(getResourceID(ERscIDs.EContactListIndex));
		mContactList = (ObservableListView)getScreenLayout().findViewById(getResourceID(ERscIDs.EContactsList));
		mEmptyView = (TextView)getScreenLayout().findViewById(getResourceID(ERscIDs.EListViewEmpty));
		mProgress = (ProgressBar) getScreenLayout().findViewById(getResourceID(ERscIDs.EProgressBar_ID));
		mSwitchToAllContacts = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_contacts);		
		mSwitchToGBFriendsContacts = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_genband_friends);
		
		initLayoutComponenents();

		mContactList.setFocusable(true);
	
		mCurAdapter  = createAdapter();
		
		if(mAddContactBtn != null)
			mAddContactBtn.setOnClickListener(this);
		
		_showHideBuddyList();
		
		mainActivity.getUIController().getContactsUICBase().getObservable().attachObserver(this);
		mainActivity.getUIController().getAccountsUICBase().getObservable().attachObserver(this);
		mainActivity.getUIController().getBuddyUICBase().getObservable().attachObserver(this);
		// The Facebook contact observable is joined whether or not the Facebook feature is on,
		// unlike the events object fetched above.
		mainActivity.getUIController().getFacebookContactUICBase().getObservable().attachObserver(this);

		mUiThread = new Handler();
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		Log.d(LOG_TAG, "showScreen()");
		// Runs before the adapter is attached to the list. On a first load with no cursor yet,
		// this shows the progress bar.
		refreshEmptyView();
		
		//add a placeholder row at the top of the list
		try
		{
			// The header cannot be selected and takes list position 0, so every list position used
			// by the click and menu handlers is one more than the adapter index. onMenuItemClick
			// subtracts 1 before building the delete dialog. The header's height comes from the
			// detailedListItemHeight dimension.
			View footerExtraPadding = new View(this.getMainActivity());
			int height = getMainActivity().getResources().getDimensionPixelSize(R.dimen.detailedListItemHeight);
			footerExtraPadding.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					height));
			mContactList.addHeaderView(footerExtraPadding, null, false);
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "caught exception #12");
		}
		try {
			// If the adapter is empty and no update is running, a background load starts;
			// onContactsLoaded later fills the adapter.
			mContactList.setAdapter(mCurAdapter);	
			if (mCurAdapter.getCount() == 0 && !getContactUICtrl().isUpdateInProgress()) {
				getContactUICtrl().updateContactsInBackground();
			}	
		}catch(Exception e) { 
			Log.e(LOG_TAG,"caught exception #m12");
			throw new RuntimeException(e);
		}

		mContactList.setOnItemClickListener(this);
	
		// Restores the row last opened from this screen, then clears the stored position so a
		// later onCreate does not jump again.
		repositionList(mItemIndexSelected);
		mItemIndexSelected = -1;
	
		mContactList.setOnCreateContextMenuListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		_showHideBuddyList();
		Utils.applyFontsToAllChildViews(getScreenLayout(), true);
		Utils.applyFontsToAllChildViews(mContactListIndex, false);
		mContactList.setEmptyView(mEmptyView);
		// Keeps mFilterSize in step with any text already in the search box, so ContactsFilter's
		// prefix test uses the current length.
		if (getSearchEdit() != null && getSearchEdit().getText() != null) {
			mFilterSize = getSearchEdit().getText().length();
		}

	}
	
	@Override
	protected void onStop() {
		// Cancels pending setupIndexLetters runnables so that none runs while the screen is
		// stopped.
		mUiThread.removeCallbacksAndMessages(null);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		if(getMainActivity() != null)
		{
			// Marking the cursor as not loaded makes refreshEmptyView show the progress bar until
			// contacts load again.
			getContactUICtrl().setCursorLoaded(false);
			getMainActivity().getUIController().getSettingsUICBase().getObservable().detachObserver(this);
			getMainActivity().getUIController().getContactsUICBase().getObservable().detachObserver(this);
			getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
			getMainActivity().getUIController().getFacebookContactUICBase().getObservable().detachObserver(this);
			getMainActivity().getUIController().getBuddyUICBase().getObservable().detachObserver(this);
			// Detached under the same setting that guarded the attach in the constructor.
			if(mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync))
			{
				getMainActivity().getUIController().getNabSyncUICBase().getObservable().detachObserver(this);
			}
		}
		try
		{
			// Clears the displayed list and notifies the ListView; any exception is logged and
			// rethrown unchecked.
			if(mCurAdapter != null)
				mCurAdapter.emptyList();
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "caught exception #11");
			throw new RuntimeException(e);
		}
		super.onDestroy();
	}
	
	// Menu handlers
	@Override
	protected boolean onOptionsItemSelected(MenuItem item)
	{
		boolean lRes = true;
		EMenuOptionIDs menuID = getMenu(item.getItemId());

		// Only the search item is handled here. It opens the search activity when genbandEnabled()
		// is true and otherwise does nothing, and it returns true either way. Every other id goes
		// to the base class.
		switch (menuID)
		{
			case ESearchContact:
			{
				if(mSettingsUICtrl.genbandEnabled())
				{
					getContactUICtrl().searchContactActivity(getMainActivity());
				}
			    break;
			}				
			default:
				lRes = super.onOptionsItemSelected(item); 
			break;
		}
		return lRes;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn)
	{
		Log.d(LOG_TAG,"onCreateContextMenu!");
		AdapterView.AdapterContextMenuInfo menuInfo;
		try
		{
			// If the menu info is not an adapter one, the method returns without adding any items.
			menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
		}
		catch (ClassCastException e) 
		{
			Log.e(LOG_TAG,"bad menuInfoIn",e);
			return;
		}
		
		int lPosition = menuInfo.position;
		// menuInfo.position is a list position. getContactFB resolves it through the list's own
		// adapter, so the header row offset is handled there.
		ContactFullInfo lContact = getContactFB(lPosition);
		
		menu.setHeaderTitle(getMainActivity().getString(getStringId(EStringIDs.EMENU_CTX_HEADER)));
		menu.add(0, CONTEXT_VIEW_ID, 0, getMainActivity().getString(getStringId(EStringIDs.EMENU_CTX_VIEW))).setOnMenuItemClickListener(this);
		menu.add(0, CONTEXT_EDIT_ID, 0, getMainActivity().getString(getStringId(EStringIDs.EMENU_CTX_EDIT))).setOnMenuItemClickListener(this);
		
		// Delete is offered when Facebook support is off, or when the contact exists and is not
		// Facebook-only. The same test also gates SMS and IM below.
		if (!mIsFacebookEnabled || (lContact != null && lContact.isFacebookOnly() == false)) {
			menu.add(0, CONTEXT_DELETE_ID, 0, getMainActivity().getString(getStringId(EStringIDs.EMENU_CTX_DEL))).setOnMenuItemClickListener(this);
		}
		// SMS needs the IMPS app feature, the Sms setting and at least one active SIP account with
		// SMS enabled.
		if (mSettingsUICtrl.checkAppFeature(ESetting.FeatureImps)) {
			if (mSettingsUICtrl.getBool(ESetting.Sms) && (!mIsFacebookEnabled || (lContact != null && lContact.isFacebookOnly() == false))) {
				IAccountsUiCtrlActions accountsUIController = 
				getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
				if(!accountsUIController.getActiveAccountsWithEnabledSMS(EAccountType.Sip).isEmpty()){
					menu.add(0, CONTEXT_SEND_SMS_ID, 0, getMainActivity().getString(getStringId(EStringIDs.EMENU_CTX_SEND_SMS))).setOnMenuItemClickListener(this);
					
				}
			}
			if(mSettingsUICtrl.getBool(ESetting.ImPresence) && (!mIsFacebookEnabled || (lContact != null && lContact.isFacebookOnly() == false))){
				// IM also needs the ImPresence setting and a non-empty extension on the contact.
				if(lContact != null && !TextUtils.isEmpty(lContact.getExtension())){
					menu.add(0, CONTEXT_SEND_IM_ID, 0, getMainActivity().getString(getStringId(EStringIDs.EMENU_CTX_SEND_IM))).setOnMenuItemClickListener(this);				
				}
			}
		}
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		// The menu info is the one built for the long-pressed row. Its position is resolved again
		// to a full contact, and any failure there is rethrown unchecked.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		int menuItemIndex = info.position;
		int lContactId = -1;
		ContactFullInfo lContact = null;	
		try 
		{
			lContact = getContactFB(menuItemIndex);
			// Stored before the switch, so returning from any of the screens opened below restores
			// this row in onCreate.
			mItemIndexSelected = menuItemIndex;
			if (lContact != null)
			{
				lContactId = lContact.getId();
			}
		}
		catch(Exception e) { 
			Log.e(LOG_TAG,"caught exception #19");
			throw new RuntimeException(e);
		}
		
		switch (item.getItemId()) {
		   case CONTEXT_VIEW_ID: {
			   getContactUICtrl().setContactForScreens(lContact);
			   getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);	   
			   mItemIndexSelected = menuItemIndex;
			   return true;
		   }
		   case CONTEXT_EDIT_ID: {
			   getContactUICtrl().setContactForScreens(lContact);
			   getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);	   
			   mItemIndexSelected = menuItemIndex;
			   return true;
		   }
		   case CONTEXT_DELETE_ID: {		
				// menuItemIndex - 1 removes the header row: long-pressing list position 3 passes 2
				// to the subclass dialog.
				AlertDialog alert = createDeleteContactDialog(lContactId, menuItemIndex-1);
				alert.show();
			   return true;
		   }
		   case CONTEXT_SEND_SMS_ID:{
			   mContactIdSelected = lContactId;
			   // SMS uses the primary account, not the contact's account. If the primary account
			   // is absent or unregistered, only a toast is shown.
			   Account lAccount = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
			   if(lAccount == null || !lAccount.isRegistered()){
				   CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tNoBuddiesToastAccountsSMS), Toast.LENGTH_SHORT).show();
			   }
			   else{
				   String accountId = lAccount.getNickname();
				   // SMS sessions are opened under this fixed username; the contact is tied to the
				   // session through setContactId.
				   String username = "#SMS_SESSION#";

				   ImSession lImSession = getMainActivity().getUIController().getImUICBase().getUICtrlEvents().
						   startImSession(accountId, username, ImSession.ESessionType.eSMS);
					
				   if (lImSession!= null) {
		   				String lsDisplayName = getContactUICtrl().getDisplayName(mContactIdSelected);
		   				lImSession.setContactId(mContactIdSelected);
		   				lImSession.setNickname(lsDisplayName);
		   				getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(lImSession);	
		   				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);	   				
				   }
			   }		   
			   return true;		   			   
		   }case CONTEXT_SEND_IM_ID:
		   {
			   if(lContact != null){
			   		// Starts from the account the contact belongs to. If that account is missing,
			   		// unregistered or without IM presence, and the contact has a domain, the first
			   		// active IM account for that domain replaces it.
			   		Account lAccount = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(lContact.getAccountId());
			   		if((lAccount == null || !lAccount.isRegistered() || !lAccount.getIsIMPresence() ) && lContact.getDomain() != null){
			   			IAccountsUiCtrlActions accountsUI = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
			   			List<Account> lImAccounts = accountsUI.getActiveImAccountsForDomain(lContact.getDomain());
			   			if(lImAccounts.size() != 0){
			   				lAccount = lImAccounts.get(0);
			   			}
			   		}
		   			// After the fallback, the chosen account must still be registered with IM
		   			// presence, and the extension with domain must be non-empty. Each failed check
		   			// shows its own toast.
		   			if(lAccount != null && lAccount.isRegistered() && lAccount.getIsIMPresence()){   				
		   				
		   				String lsExtension = lContact.getExtensionWithDomain();
		   				String lsDisplayName = lContact.getDisplayNameForUI();
		   				
		   				if((!TextUtils.isEmpty(lsExtension))){
		   					
		   					ImSession lImSession = getMainActivity().getUIController().getImUICBase().getUICtrlEvents().
		   							startImSession(lAccount.getNickname(),lsExtension,ImSession.ESessionType.eIM);
		   			
		   					lImSession.setNickname(lsDisplayName);
							lImSession.setContactId(lContact.getId());	
									
							getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(lImSession);
							getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
		   				}else{
		   					CustomToast.makeCustText(getMainActivity(), R.string.tNoExtensionSelected, Toast.LENGTH_LONG).show();
		   				}
		   			}else{
		   				CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
		   			}
			   }
			   return true;
		   }
		}
		return false;
	}


	// Configuration
	protected abstract AlertDialog createDeleteContactDialog(int contactId, int itemIndexSelected);
	
	protected abstract String getLogTag();
	protected abstract int makeTabsVisible();
	
	/**
	 * Decides whether the sub-tab button row is shown. It is GONE by default, or whatever
	 * makeTabsVisible returns when a billing controller is present; any exception during that
	 * check keeps GONE. The row is forced GONE when both FeatureImps and FeatureLdap are off.
	 */
	private void _showHideBuddyList() {
		int liVisibility = View.GONE;
		try {
			if (getMainActivity().getUIController().getBillingUICBase().getUICtrlEvents() != null)
				liVisibility = makeTabsVisible();
		}
    	catch (Exception e) {
    		Log.w(LOG_TAG, "Something is null here. Bad controller!");
    	}
	
		if (null != getScreenLayout()) {
			LinearLayout lLayout = (LinearLayout)getScreenLayout().findViewById(R.id.contact_screen_linear_layout_buttons);
			//If both IMPS and LDAP features are turned off, sub tabs shouldn't be shown
			if(!mSettingsUICtrl.getBool(ESetting.FeatureImps) && !mSettingsUICtrl.getBool(ESetting.FeatureLdap)){
				lLayout.setVisibility(View.GONE);
			}else{
				lLayout.setVisibility(liVisibility);
			}
		}
		if(mSettingsUICtrl.genbandEnabled() && mSwitchToGBFriendsContacts != null &&
			!mSettingsUICtrl.getBool(ESetting.ImPresence))
		{
			//if presence is turned off tab for genband buddies (direct contacts) should be removed
			mSwitchToGBFriendsContacts.setVisibility(View.GONE);
		}	
	}
	
    public ListView getList() {
        return mContactList;
    }
    
	/**
	 * Protected so a subclass can return its own adapter. A construction failure is logged and
	 * rethrown unchecked.
	 */
	protected BriaContactsListAdapter createAdapter() {
		try {
			return new BriaContactsListAdapter(getMainActivity(), this);
		}catch(Exception e) { 
    		Log.e(LOG_TAG,"caught exception #09");
    		throw new RuntimeException(e);
    	}
	}
	/**
	 * Only the search item id maps to a value. Every other id becomes ENone, which
	 * onOptionsItemSelected hands to the base class.
	 */
	protected EMenuOptionIDs getMenu(int aMenuOptionID) {
        return aMenuOptionID == R.id.miSearchContact ? EMenuOptionIDs.ESearchContact : EMenuOptionIDs.ENone;
    }

	/**
	 * Reverse of getMenu for the two items that have ids; any other value gives -1.
	 */
	protected int getMenuId(EMenuOptionIDs aMenuOptionID) {
		switch (aMenuOptionID)
		{
			case ESearchContact:
		        return R.id.miSearchContact;
			case ENewContact:
		        return R.id.miNewContact;
			default:
		        return	-1;
		}
	}

	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		addColorViewMapping(R.id.contact_screen_search_box_layout, null, ESetting.ColorSearchBar);
		addColorViewMapping(R.id.contact_list, null, ESetting.ColorSelection);
		if (Utils.isRogersAny()) {
			addColorViewMapping(R.id.contact_screen_linear_layout_buttons, null, ESetting.ColorFilterBar);
		} else {
			addColorViewMapping(R.id.contact_screen_linear_layout_buttons, null, ESetting.ColorNavBar);
		}
		addColorViewMapping(R.id.search_cancel, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.sync_contacts, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
		addColorViewMapping(R.id.add_contact, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
	}

	@Override
	protected void recolorTabs() {
		super.recolorTabs();
		ViewGroup tabRow = (ViewGroup) getScreenLayout().findViewById(R.id.contact_screen_linear_layout_buttons);
		ColoringHelper.colorTabsRow(new int[] {R.id.b_contacts_screen_switch_to_contacts,
				R.id.b_contacts_screen_switch_to_buddies, R.id.b_contacts_screen_switch_to_broadworks,
				R.id.b_contacts_screen_switch_to_genband_friends, R.id.b_contacts_screen_switch_to_genband_directory,
				R.id.b_contacts_screen_switch_to_ldap}, tabRow);
	}
	
	// behaviors
	@Override
	public void searchContacts(CharSequence filterBy) {
	}
	
	/**
	 * Puts s into the search box and moves the cursor to its end. s must be non-null because its
	 * length is read.
	 */
	public void searchContactsGlobal(CharSequence s)
	{
		if(mSearchEdit != null) {
			mSearchEdit.setText(s);
			mSearchEdit.setSelection(s.length());
		}
	}
	@Override
	protected BaseAdapter getCurrentAdapter() {
		return mCurAdapter;
	}

	/**
	 * The index is a list position with the header included. -1 and anything at or past the
	 * wrapped adapter's count are ignored; for example, with 10 contacts plus the header, indexes
	 * 0 to 10 are accepted.
	 */
	public void repositionList(int index) {
		Log.d(LOG_TAG, "rePosition() - " + index);
		if (mContactList != null
		  && mContactList.getAdapter() != null 
		  && index > -1 
		  && index < mContactList.getAdapter().getCount())
		{
			mContactList.setSelection(index);
		}
	}
	
	// request data
    public void refreshList()
    {
    	// Asks the controller for a fresh load without a cursor. With Facebook on, the friend map
    	// fetched with an empty filter goes along. The search box is then cleared.
    	try 
    	{
    		if (mIsFacebookEnabled) {
    			Map<String, FacebookContactDataObject> fbFriends = mFacebookContactEvents.getFilteredFbFriends("");   			
        		mCurAdapter.requestContactsUpdate(null, fbFriends);	
        	}
    		else {
    			mCurAdapter.requestContactsUpdate(null, null);
    		}
    		
    		refreshEmptyView();
    	}
    	catch(Exception e) { 
    		Log.e(LOG_TAG, "caught exception #13");
    		throw new RuntimeException(e);
    	}

    	mContactList.requestFocus();
    	if (mSearchEdit != null) {
    		mSearchEdit.setText("");
    	}
    }

	/**
	 * Chooses between the progress bar, the empty message and the search bar. While the cursor is
	 * not loaded, the message and search bar are hidden, and the progress bar shows only if no
	 * rows exist yet. Once loaded, the progress bar is hidden. With rows, the search bar shows.
	 * With none, the message reads no matches or no contacts depending on whether trimmed search
	 * text exists, and the search bar stays visible only in the first case.
	 */
	protected void refreshEmptyView()
	{
		Log.d(LOG_TAG, "refreshEmptyView() called");
		if (!getContactUICtrl().isCursorLoaded())
		{
			mEmptyView.setVisibility(View.GONE);
			mEmptyView.setText("");
			
			mSearchView.setVisibility(View.GONE);
			if (mCurAdapter.getCount() < 1) {
				mProgress.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			String curSearch = "";
			if(mSearchEdit != null)
			{
				curSearch = mSearchEdit.getText().toString().trim();
			}
			if(!curSearch.isEmpty())
			{
				mEmptyView.setText(R.string.cl_warning_no_matches);
			}
			else
			{
				mEmptyView.setText(R.string.cl_warning_no_contacts);
			}
			//user shouldn't be able to perform filtering of an empty list
			mProgress.setVisibility(View.GONE);
			if (mCurAdapter.getCount() > 0) {
				mEmptyView.setVisibility(View.GONE);
				mSearchView.setVisibility(View.VISIBLE);
			}
			else
			{				
				//empty view is shown, and show only when the user is filtering
				mEmptyView.setVisibility(View.VISIBLE);
				mSearchView.setVisibility(curSearch.isEmpty() ? View.GONE : View.VISIBLE);
			}
		}
	}

	/**
	 * True only when exactly one call exists, which is the call makeTransfer takes from the list.
	 */
	protected boolean isTransferAvailable() {
		Log.i(getLogTag(), "Check is transfer available");
		IUIController lController = getMainActivity().getUIController();
		IPhoneUIEvents lPhoneCtrl = lController.getPhoneUICBase().getUICtrlEvents();
		return lPhoneCtrl.getCallCount() == 1 ? true : false;
	}

	/**
	 * Hands the number to the phone controller with an empty second argument; it returns true
	 * whatever the call's outcome.
	 */
	protected boolean makeCall(String number) {
		Log.i(getLogTag(), "makeCall " + number);
		IUIController lController = getMainActivity().getUIController();
		lController.getPhoneUICBase().getUICtrlEvents().call(number,"");
		return true;
	}

	protected boolean makeTransfer(String number) {
		Log.i(getLogTag(), "makeTransfer " + number);
		IUIController lController = getMainActivity().getUIController();
		IPhoneUIEvents lPhoneCtrl = lController.getPhoneUICBase().getUICtrlEvents();
		// Works on a copy of the call list and transfers its first call. When that call cannot be
		// transferred, a status-bar message is posted instead. The method returns true in both
		// cases.
		List<CallData> lCalls = lPhoneCtrl.getCallListCopy();
		CallData lCallData = lCalls.get(0);
		if(lCallData.isTransferPossible())
		{
			lPhoneCtrl.transfer(lCallData.getCallId(), number, "");
		}
		else
		{
			getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(LocalString.getStr(R.string.tPhoneTabTransferNotPossible, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY)));
		}
		return true;
	}

    
	//list events
	@Override
	public void onItemClick(AdapterView<?> aAdapterView, View aView, int aPosition, long aId)
	{	
		// When genbandEnabled() is true, the friend list is dumped to the debug log before the
		// click is handled. Controller errors are only logged and do not stop the click.
		if ( mSettingsUICtrl.genbandEnabled() )
		{
			IGenbandContactUICtrlEvents gbUIController = 
				getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
			
			String debugInfo = ">>>>>>> Friend list state:";
			
			try 
			{
				for ( int i=0; i<gbUIController.getListSize(true); i++ )
				{
					GenbandContactDataObject contact = gbUIController.getContactItem(i, true);
					debugInfo += "\n" + contact.getFirstName() + ":" + contact.getLastName() + ":"
					+ contact.getName() + ":" + contact.getPrimaryContact() +  ":" + contact.getType()
					+ (contact.getPresence() != null && contact.getPresence().getStatus() != null ? ":" + contact.getPresence().getStatus().getString() : ":null");
				}
				Log.d(LOG_TAG, debugInfo);
			} 
			catch (GenbandException e) 
			{
				Log.e(LOG_TAG, e.getMessage());
			}
		}
		
		// The row's full data goes to the contacts controller for the details screen.
		// GBAllContacts opens the details view with its own view type; any other screen uses
		// Regular.
		ContactFullInfo lContact = getContactFB(aPosition);

		getContactUICtrl().setContactForScreens(lContact);	
		if ( getScreen() == EScreen.GBAllContacts )
		{
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
					new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.Genband));
		}
		else
		{
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen ,
					new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.Regular));
		}
        // Clears the search, hides the keyboard and stores the list position, so repositionList
        // can restore it on return.
        if(mSearchEdit != null)
        	mSearchEdit.setText("");
        getMainActivity().forceHideKeyboard();
        mItemIndexSelected = aPosition;
	}
	
	protected void handleContactSyncRequest()
	{	
		// With the wifi-only sync setting on and no wifi, only an information dialog appears and
		// no sync starts.
		if(!Utils.isWifiConnected() && mSettingsUICtrl.getBool(ESetting.NabSyncAllowWifiOnly))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
			builder.setTitle(LocalString.getStr(R.string.tNabSyncNoWifiDlgTitle))
			       .setMessage(LocalString.getStr(R.string.tNabSyncNoWifiDlgDescr))
			       .setCancelable(true)
			       .setPositiveButton(LocalString.getStr(R.string.tOk), null);
			builder.create();
			builder.show();
		}
		else
		{
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getMainActivity().getApplicationContext());

			// The first manual request asks for confirmation. Answering yes stores
			// NabSync_ManualSyncDialogShown in the default shared preferences, so later requests
			// sync directly through the else branch. Both paths set mContactSyncStarted before
			// syncing so that a failure is reported.
			if (!prefs.getBoolean("NabSync_ManualSyncDialogShown", false))
			{
				AlertDialog.Builder loDialogBuilder = new AlertDialog.Builder(getMainActivity());
	
				loDialogBuilder.setMessage(LocalString.getStr(R.string.tNabSyncManualDlgDescr)).setCancelable(false)
						.setPositiveButton(LocalString.getStr(R.string.tYes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface aDialog,
											int aId) {
										SharedPreferences.Editor editor = prefs
												.edit();
										editor.putBoolean(
												"NabSync_ManualSyncDialogShown",
												true);
										// commit writes synchronously, so the flag is stored
										// before the sync starts.
										editor.commit();
										
										mContactSyncStarted = true;
										getMainActivity()
												.getUIController()
												.getNabSyncUICBase()
												.getUICtrlEvents()
												.syncContacts(
														NabSyncController.NabSyncTrigger.MANUAL);
									}
								})
						.setNegativeButton(LocalString.getStr(R.string.tNo),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface aDialog,
											int aId) {
										aDialog.cancel();
									}
								});
	
				loDialogBuilder.setTitle(LocalString
						.getStr(R.string.tNabSyncManualDlgTitle));
				loDialogBuilder.setIcon(R.drawable.icon);
	
				loDialogBuilder.show();
			}
			else
			{
				mContactSyncStarted = true;
				getMainActivity().getUIController().getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.MANUAL);
			}
		}
	}
	
	/**
	 * Turns a list position into full contact data in one of three ways. A Facebook-only row is
	 * wrapped directly, a merged row is expanded by the controller, and any other row is fetched
	 * by id. The list's adapter is read rather than mCurAdapter, so the position already counts
	 * the header row.
	 */
	private ContactFullInfo getContactFB(int aPosition)
	{
		ContactFullInfo lContact = null;
		ContactData lAdapterCont = (ContactData)mContactList.getAdapter().getItem(aPosition);
		int conId = lAdapterCont.getId();
		if (lAdapterCont.isFacebookOnly()) {
			lContact = new ContactFullInfo(lAdapterCont);
		}
		else if(lAdapterCont.isFacebookMerged())
		{
			lContact = getContactUICtrl().getFullDataForFbMergedContact(lAdapterCont);
		}
		else {
			lContact = getContactUICtrl().getFullContactData(conId);
		}
		
		return lContact;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = true;
		boolean handled = false;
		
		// The search key and a menu key reported with repeat count 1 both just focus the search
		// box and return true.
		if (keyCode == KeyEvent.KEYCODE_SEARCH 
			|| (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 1))
		{
			handled = true;
		}
		
		// Back first clears an active controller filter, the global search and the search box.
		// Only when no filter is set does Back fall through to the base class.
		if(keyCode == KeyEvent.KEYCODE_BACK)		
		{
			String curfilterText = getContactUICtrl().getFilterText();
			if (!TextUtils.isEmpty(curfilterText))
			{							
				getContactUICtrl().setFilterText("");
				getMainActivity().searchContacts("");
				if(mSearchEdit != null)
				{
					mSearchEdit.setText("");
				}	
			}
			else
			{
				ret = super.onKeyDown(keyCode, event);
			}
		}
		
		else if (handled)
		{
			if(mSearchEdit != null){
				mSearchEdit.requestFocus();  // need to set focus on this edittext, to get keyboard to show
			}
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onContactsLoaded() {
		Log.d(LOG_TAG, "onContactsLoaded() called");
		mCurAdapter.refreshData();
		refreshEmptyView();
		if(getContactUICtrl().areAllContactSentToUI() && mCurAdapter.getCount() > 0)
		{
			if(mSearchHandler == null){
				mSearchHandler = new SearchControlHandler(mSearchView, mContactList, getMainActivity());
			}
			if(mRefreshBarHandler == null && mRefreshView != null){
				mRefreshBarHandler = new RefreshBarHandler(mRefreshView, mContactList, getMainActivity());
			}
			if(Utils.getApiLevel() > 10){
				mContactListIndex.setVisibility(View.VISIBLE);
				mUiThread.postDelayed(new Runnable(){
					@Override
					public void run() {
						setupIndexLetters();		
					}
				},500);				
			}

		}else{
			mContactListIndex.removeAllViews();
			mContactListIndex.setVisibility(View.GONE);	
		}
	}

	@Override
	public void onContactDeleted() {
		Log.d(LOG_TAG, "onContactDeleted() Called");
		mCurAdapter.refreshData();
		refreshEmptyView();
	}
	/**
	 * Rebuilds the side index from the adapter's sections. Each letter's text size is 70% of the
	 * parent height divided by the section count, with the division done in integers and the
	 * result capped at mMaxLetterSize: a 610 px parent with 20 sections gives 610/20 = 30, then 21
	 * px. Weight 1 with zero height splits the height equally among letters. An exception is
	 * printed and leaves the letters added so far.
	 */
	private void setupIndexLetters(){
		try
		{
			mContactListIndex.removeAllViews();
			ViewGroup parent = ((ViewGroup)(mContactList.getParent()));
			int totalHeight = parent.getHeight();
	
			String[] sections = (String[]) mCurAdapter.getSections();
			float maxTextSize = 0;
			// With no sections, the size stays 0 and the loop adds no letters.
			if(sections.length != 0)
			{
				maxTextSize = (float)(totalHeight / sections.length)* 0.7f;
			}
	
			if(maxTextSize > mMaxLetterSize)
			{
				maxTextSize = mMaxLetterSize;
			}		
			ISettingsUiCtrlActions sett = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
			for (int i = 0; i < sections.length; i++) {
				
				TextView letter = new TextView(getMainActivity());
				letter.setText(sections[i]);
				letter.setTextColor(ColoringHelper.convertToColorInt(sett.getStr(ESetting.ColorBrandTint)));
				letter.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
				letter.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
				letter.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
				letter.setLayoutParams(params);
				Utils.applyFontToTextView(letter, false);
				mContactListIndex.addView(letter);
	
				letter.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						TextView tv = (TextView) v;
						// Tapping a letter jumps to the first row whose display name starts with
						// it and makes the next drawn row force a photo reload. A letter with no
						// entry returns -1 and does nothing.
						int position = mCurAdapter.getListPositionForSection(tv
								.getText().toString());
						if (position > -1) {
							setReloadPhotos(true);
							mContactList.setSelection(position);
						}
					}
				});
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Per-row view bundle that subclasses extend through createItemViews and fill through
	 * managePresence.
	 */
	protected class ContactsListItemViews
	{
		public TextView			buddyNote;
		public ImageView		presence;
	}
	
	protected abstract <T extends ContactsListItemViews> T createItemViews();
	protected abstract void managePresence(ContactsListItemViews itemViews, int aPosition);

	/**
	 * Shows a copy of the contacts controller's collection, plus a letter index over it. The list
	 * is replaced as a whole by refreshData, refillList or a published filter result, and cleared
	 * by emptyList.
	 */
	protected static class BriaContactsListAdapter extends BaseAdapter implements Filterable, SectionIndexer
	{
		private boolean mImpsEnabled = false;
		
		/**
		 * Both are rebuilt on each published filter result: mSearchResults keyed by contact id,
		 * mSearchList in result order. mSearchList is also the base that the next narrowing search
		 * runs over.
		 */
		private HashMap<Integer, ContactData> mSearchResults = null;
		private ArrayList<ContactData> mSearchList = null;
        private ContactsFilter mContactsFilter;
        /**
         * One-shot flag: the next getView asks for a forced photo reload and then clears it.
         */
        private boolean mReloadPhotos = false;

		static class ViewHolder
		{
			public ImageView photo;
			public ImageView photoFacebookIcon;
			public TextView firstName;
			public TextView lastName;
			public ImageView community;
			public ImageView discovery;
			public ImageView presence;
			public TextView buddyNote;
		}

		private LayoutInflater mInflater;

		private MainActivity mMainAct;
		private ContactScreen mScreen;
		private IFacebookContactUICtrlEvents mFacebookUiController;
		private IContactsUICtrlEvents mContactsUiController;
		private ISettingsUiCtrlActions mSettingsUICtrl;
		private IContactDiscoveryCtrlActions mDiscoveryController;
		private List<ContactData> mContacts;
		/**
		 * Maps an uppercase initial, or '#', to the index of the first contact that has it;
		 * mSections holds those keys sorted.
		 */
		private Map<String, Integer> mIndexer;
		private String[] mSections;
		private Drawable mDefaultPhoto;
		
		public BriaContactsListAdapter(Context aContext, ContactScreen cs)
		{
			mInflater = LayoutInflater.from(aContext);
			// The context must be the MainActivity, because it is cast to reach the UI
			// controllers. The discovery controller comes from the service singleton.
			mMainAct = (MainActivity) aContext;
			mScreen = cs;
			mFacebookUiController = mMainAct.getUIController().getFacebookContactUICBase().getUICtrlEvents();
			mContactsUiController = mMainAct.getUIController().getContactsUICBase().getUICtrlEvents();
			mSettingsUICtrl = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
			mDiscoveryController = BriaVoipService.Instance().GetController().getContactDiscoveryCtrl().getEvents();
			
			mContacts = new ArrayList<ContactData>();
			
			mIndexer = new HashMap<String, Integer>();
			mSections = new String[0];
			mDefaultPhoto = mMainAct.getResources().getDrawable(ContactScreen.getResourceID(ERscIDs.EDefaultPhoto));
			mImpsEnabled = mSettingsUICtrl.getBool(ESetting.FeatureImps) && mSettingsUICtrl.getBool(ESetting.ImPresence);
			if(mContactsUiController.getContacts() != null)
				Log.d("LOG_TAG", "konstruktor: " + mContactsUiController.getContacts().size());
		}

		public void requestContactsUpdate(Cursor aNativeContacts, Map<String, FacebookContactDataObject> fbFriends)
		{
			// Clears the controller's all-sent flag before requesting, so onContactsLoaded keeps
			// the side index hidden until that flag is true again.
			mContactsUiController.setAllContactSentToUI(false);
			mContactsUiController.requestContactsUpdate(aNativeContacts, fbFriends);
		}
		
		public int getCount() {
			return mContacts != null ? mContacts.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			if (mContacts != null)
			{			
				return mContacts.get(position);
			}
			return null;
		}

		/**
		 * Row ids are positions, so an id refers to whatever contact sits at that position after a
		 * refill.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Draws one contact row, reusing aConvertView through a ViewHolder stored as its tag. A
		 * null entry returns the recycled view unchanged. Every drawn position asks the controller
		 * to load photos, and the load is forced once after setReloadPhotos(true).
		 */
		public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
			ContactData conData = mContacts.get(aPosition);
			if(conData == null) {
				Log.d(LOG_TAG, "conData is null cannot get Contact in position: " + aPosition);
				return aConvertView;
			}
			else {
				ViewHolder holder;
	
				if(mReloadPhotos)
				{
					mContactsUiController.loadPhotos(aPosition, true);
					mReloadPhotos = false;
				}
				else
				{
					mContactsUiController.loadPhotos(aPosition);
				}
				if (aConvertView == null) {
					aConvertView = mInflater.inflate(ContactScreen.getResourceID(ERscIDs.EListLayout), null);
	
					// Creates a ViewHolder and store references to the views
					holder = new ViewHolder();
					holder.photo = (ImageView) aConvertView.findViewById(ContactScreen.getResourceID(ERscIDs.EContactImage));
					holder.firstName = (TextView) aConvertView.findViewById(ContactScreen.getResourceID(ERscIDs.EContactFirstName));
					holder.lastName = (TextView) aConvertView.findViewById(ContactScreen.getResourceID(ERscIDs.EContactLastName));
					holder.photoFacebookIcon = (ImageView) aConvertView.findViewById(ContactScreen.getResourceID(ERscIDs.EFacebookImageIcon));
					holder.presence = (ImageView) aConvertView.findViewById(ContactScreen.getResourceID(ERscIDs.EContactPresenceImage));
					holder.buddyNote = (TextView) aConvertView.findViewById(ContactScreen.getResourceID(ERscIDs.EBuddyNote));
					holder.community = (ImageView) aConvertView.findViewById(R.id.cl_community_iv);
					holder.discovery = (ImageView) aConvertView.findViewById(R.id.cl_discovery); 
							
					aConvertView.setTag(holder);
				}
				else {
					// Get the ViewHolder back to get fast access to the TextViews
					holder = (ViewHolder) aConvertView.getTag();
				}
				
				String firstName = conData.getFirstName();
				String lastName = conData.getLastName();
				// ContactDisplayOrder 1 puts the first name in the first text view; any other
				// value swaps the two, so "Ann Lee" shows as "Lee Ann". A null or empty part hides
				// its view.
				if(holder != null && mSettingsUICtrl.getInt(ESetting.ContactDisplayOrder) == 1){
					if(firstName != null &&!firstName.isEmpty())
					{
						holder.firstName.setText(firstName);
						holder.firstName.setVisibility(View.VISIBLE);
					}
					else
					{
						holder.firstName.setVisibility(View.GONE);
					}
					
					if(lastName != null && !lastName.isEmpty())
					{
						holder.lastName.setText(lastName);
						holder.lastName.setVisibility(View.VISIBLE);
					}
					else
					{
						holder.lastName.setVisibility(View.GONE);
					}
				}
				else if(holder != null){
					if(lastName != null && !lastName.isEmpty())
					{
						holder.firstName.setText(lastName);
						holder.firstName.setVisibility(View.VISIBLE);
					}
					else
					{
						holder.firstName.setVisibility(View.GONE);
					}
					if (firstName != null && !firstName.isEmpty()) {
						holder.lastName.setText(firstName);
						holder.lastName.setVisibility(View.VISIBLE);
					} else {
						holder.lastName.setVisibility(View.GONE);
					}
				}
				
				// The presence icon and note show only when ImPresence is on and a status is known
				// for this contact id. Otherwise both are set to GONE, which also resets recycled
				// views.
				if(holder != null && mSettingsUICtrl.getBool(ESetting.ImPresence)){
					Presence lPresence = mContactsUiController.getPresence(conData.getId());
					if(lPresence != null && lPresence.getStatus() != null){
						holder.presence.setImageDrawable(lPresence.getStatus().getIcon());
						holder.buddyNote.setText(lPresence.getPresenceNote());
						holder.presence.setVisibility(View.VISIBLE);
						holder.buddyNote.setVisibility(View.VISIBLE);
					}else{
						holder.presence.setVisibility(View.GONE);
						holder.buddyNote.setVisibility(View.GONE);
	
					}
				}else if(holder != null){
					holder.presence.setVisibility(View.GONE);
					holder.buddyNote.setVisibility(View.GONE);				
				}
				Bitmap loPhoto = null;
				boolean asyncLoadPhoto = false;
				// Facebook-only and merged contacts take their avatar by Facebook uid and show the
				// Facebook badge. Other contacts use the cached bitmap. If none is cached but a
				// photo exists, the default avatar shows while getPhotoAsync fills the view, and
				// asyncLoadPhoto keeps the default from being set over it below.
				if (conData.isFacebookOnly() || conData.isFacebookMerged()) {
					loPhoto = mFacebookUiController.getFacebookAvatarByUid(conData.getFacebookUid());
					if(holder != null)
						holder.photoFacebookIcon.setVisibility(View.VISIBLE);
				}
				else {
					if(holder != null){
						loPhoto = conData.getCachedPhoto();
						if (loPhoto == null && conData.getHasPhoto()) {
							holder.photo.setImageDrawable(mDefaultPhoto);
							asyncLoadPhoto = true;
							conData.getPhotoAsync(holder.photo);
						}
						holder.photoFacebookIcon.setVisibility(View.GONE);
					}
				}
	
				if (holder != null && loPhoto != null)
				{
					holder.photo.setImageBitmap(loPhoto);
				}
				else if(holder != null && !asyncLoadPhoto)
				{
					holder.photo.setImageDrawable(mDefaultPhoto);
				}

				if(holder != null)
				{
							
					// The discovery badge follows the discovery controller's answer for this
					// contact id.
					if(mDiscoveryController.isDiscoveryContact(conData.getId())){
						holder.discovery.setVisibility(View.VISIBLE);
					}else{
						holder.discovery.setVisibility(View.GONE);
					}
				}
				if(holder != null){
					Utils.forceThinFont(holder.firstName, true);
					Utils.forceThinFont(holder.lastName, false);
				}
	
				return aConvertView;
			}
		}
		public void emptyList()
		{
			mContacts.clear();
			notifyDataSetChanged();
		}
		
		/**
		 * Replaces the displayed list with a fresh copy of the controller's contacts, or with an
		 * empty list when the controller returns null. It then rebuilds the letter index and
		 * notifies.
		 */
		public void refreshData() {
			
			Log.d(LOG_TAG, "refreshData() Called");
			if(mContactsUiController.getContacts() != null)
				Log.d("LOG_TAG", "refreshData: " + mContactsUiController.getContacts().size());

			if(mContacts != null){
				mContacts.clear();
			}

			mContacts = new ArrayList<ContactData>();
			Collection<? extends ContactData> contacts = mContactsUiController.getContacts();
			if(contacts != null){
				Log.d(LOG_TAG, "contacts.size: " + contacts.size());
				mContacts.addAll(contacts);	
			}
			if(mContactsUiController.getContacts() != null)
				Log.d("LOG_TAG", "after refreshData: " + mContactsUiController.getContacts().size());
			refreshIndexer();
			notifyDataSetChanged();
		}
		/**
		 * Makes the same copy as refreshData but does not rebuild the index. onContactListChanged
		 * follows it with a filter pass whose publishResults rebuilds the index.
		 */
		public void refillList() {
			
			Log.d(LOG_TAG, "refillList() Called");
			if(mContactsUiController.getContacts() != null)
				Log.d("LOG_TAG", "before refillList: " + mContactsUiController.getContacts().size());

			if(mContacts != null){
				mContacts.clear();
			}

			mContacts = new ArrayList<ContactData>();
			Collection<? extends ContactData> contacts = mContactsUiController.getContacts();
			Log.d(LOG_TAG, "contacts.size: " + (contacts==null?0:contacts.size()));
			if(mContactsUiController.getContacts() != null){
				mContacts.addAll(contacts);	
				Log.d("LOG_TAG", "after refillList: " + mContactsUiController.getContacts().size());
			}
			Log.d(LOG_TAG, "notifyDataSetChanged called");
			notifyDataSetChanged();
			Log.d(LOG_TAG, "refillList finished");
		}

		/**
		 * Scans the contacts in list order. Null entries and empty display names are skipped,
		 * non-letter initials count as '#', and only the first index for each key is kept. For
		 * "anna", "Bob", "alex", "3com" the index is A=0, B=1, #=3, and the sorted sections are
		 * "#", "A", "B", because '#' sorts before letters.
		 */
		public void refreshIndexer() {
			mIndexer = new HashMap<String, Integer>();
			
			int size = mContacts.size();
			
			for (int x = 0; x < size; x++) {
				ContactData contact = mContacts.get(x);
				if(contact == null || contact.getDisplayName() == null || contact.getDisplayName().length() == 0)
					continue;
				char sectionChar = contact.getDisplayName().charAt(0);
				if(!Character.isLetter(sectionChar))
					sectionChar = '#';
				
				// The key is uppercased before it is looked up and stored, so a lowercase initial
				// after an uppercase one with the same letter keeps the first position.
				String key = new String("" + (sectionChar)).toUpperCase(Locale.getDefault());
				if (!mIndexer.containsKey(key)) {
					
					mIndexer.put(key, x);	
				}

			}

			Set<String> sectionLetters = mIndexer.keySet();
			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
			Collections.sort(sectionList);
			mSections = new String[sectionList.size()];
			mSections = sectionList.toArray(mSections);
		}
		
		/**
		 * Section numbers past the end map to the last contact. With sections "#", "A", "B",
		 * section 5 gives mContacts.size() - 1, and section 1 gives the first index for A.
		 */
		public int getPositionForSection(int section) {
			int mSectionPos = 0;
			if (section > (mSections.length - 1)) {
				mSectionPos = mContacts.size() - 1;
			} else {
				mSectionPos = mIndexer.get(mSections[section]);
			}
			return mSectionPos;
		}

		public int getSectionForPosition(int position) {
			return 1;
		}

		public Object[] getSections() {
			return mSections;
		}
		
		/**
		 * Exact key lookup used by the side index letters; a missing key gives -1, which the tap
		 * handler ignores.
		 */
		public int getListPositionForSection(String Section)
		{
			if(mIndexer.containsKey("" + Section))
				return mIndexer.get(Section);
			else
				return -1;
		}
		/**
		 * Null until the first filter result has been published.
		 */
		public HashMap<Integer, ContactData> getSearchResults()
		{
			return mSearchResults;
		}
		
		public void removeFromSearchResults(int position)
		{
			mSearchList.remove(position);
		}
		
		/**
		 * Filters the controller's contacts by a case-insensitive substring of the display, first
		 * or last name. performFiltering builds the result list, and publishResults installs it as
		 * the displayed list.
		 */
		class ContactsFilter extends Filter {
			private boolean isFiltering = false;

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				isFiltering = true;
				// A non-empty constraint draws from one of three sources. The same text as last
				// time reuses the previous result list as it is. Text that starts with the
				// previous text searches only the previous results. Anything else searches all
				// contacts. Typing "an" then "ann" searches the "an" results; deleting back to "a"
				// searches everything.
				if (constraint != null && constraint.length() != 0) {
					List<ContactData> contactList;
					contactList = new ArrayList<ContactData>();
					Collection<? extends ContactData> contacts = new ArrayList<ContactData>();			

					// When we have a Keyword & Results, we find diff & search the Results
					if(constraint.equals(mFilter) && mSearchList != null){
						results.values = mSearchList;
			            results.count = mSearchList.size();
			            return results;
					}
					else if (mSearchList != null && mFilterSize <= constraint.length()
							&& constraint.subSequence(0, mFilterSize).equals(mFilter))
					{
						contacts = mSearchList;
					} else {
						contacts = mContactsUiController.getContacts();
					}
					Log.d(LOG_TAG, "contacts.size: " + contacts.size());
					// Recorded before matching, so the next call compares against this text.
					mFilterSize = constraint.length();
					mFilter = constraint;
					// The else-if chain adds each contact at most once, even when several of its
					// names match.
					for (ContactData contact : contacts) {
						if (contact.getDisplayName()
								.toUpperCase(Locale.getDefault()).contains(constraint.toString().toUpperCase(Locale.getDefault()))) {
							contactList.add(contact);
						}					
						else if (contact.getFirstName() != null &&
								contact.getFirstName().toUpperCase(Locale.getDefault()).contains(
								constraint.toString().toUpperCase(Locale.getDefault()))) {
							contactList.add(contact);
						}
						else if (contact.getLastName() != null &&
								contact.getLastName().toUpperCase(Locale.getDefault()).contains(
								constraint.toString().toUpperCase(Locale.getDefault()))) {
							contactList.add(contact);
						}
					}
					results.values = contactList;
					results.count = contactList.size();
				} else {
					// An empty or null constraint returns the controller's full collection.
					Collection<? extends ContactData> contacts = mContactsUiController.getContacts();
					Log.d(LOG_TAG, "contacts.size: " + contacts.size());
					results.values = contacts;
					results.count = contacts.size();
				}
				isFiltering = false;
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Installs the result. mSearchResults and mSearchList are rebuilt from it, with a
				// duplicate id keeping its last entry in the map. The displayed list is then
				// replaced, the letter index rebuilt, the screen's side index rescheduled, the
				// rows redrawn and the empty view refreshed.
				if (!isFiltering) {
					List<ContactData> collection = (List<ContactData>) results.values;
					Log.d(LOG_TAG,"results.count: " + results.count);
					if (mSearchResults != null) {
						mSearchResults.clear();
					} else {
						mSearchResults = new HashMap<Integer, ContactData>();
					}
					if (mSearchList != null) {
						mSearchList = new ArrayList<ContactData>();
					} else {
						// Search List Is For Diffing Purposes
						mSearchList = new ArrayList<ContactData>();
					}
					for (ContactData cd : collection) {
						mSearchResults.put(cd.getId(), cd);
						mSearchList.add(cd);					
					}

					if (mContacts != null) {
						mContacts.clear();
					} else {
						mContacts = new ArrayList<ContactData>();
					}
					mContacts.addAll(collection);	
					refreshIndexer();
					mScreen.refreshGUIIndexer();
					notifyDataSetChanged();
					mScreen.refreshEmptyView();
				}

			}

		}

		@Override
		public Filter getFilter() {
			// One filter per adapter, created on first use.
			if(mContactsFilter == null)
			{
				mContactsFilter = new ContactsFilter();
			}
			return mContactsFilter;
		}
		
		public void setReloadPhotos(boolean reloadPhotos)
		{
			mReloadPhotos = reloadPhotos;
		}
    }
	
	/**
	 * Forwards to the adapter so the next row drawn forces a photo reload; the side index letter
	 * taps call it before jumping.
	 */
	public void setReloadPhotos(boolean reloadPhotos)
	{
		Log.d(LOG_TAG, "reloadPhotos: " + reloadPhotos);
		mCurAdapter.setReloadPhotos(reloadPhotos);
	}

	/**
	 * Tab visibility is re-evaluated on every change. Rows are redrawn only when ImPresence
	 * changed, because getView reads that setting for each row.
	 */
	public void onSettingsChanged( Set<ESetting> aChanged )
	{
		_showHideBuddyList();
		if( aChanged.contains(ESetting.ImPresence) )
				mCurAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Called from publishResults. Unlike onContactsLoaded, it does not check that rows exist, so
	 * for an empty result the index is made visible but setupIndexLetters adds no letters.
	 */
	public void refreshGUIIndexer()
	{
		if(mSearchHandler == null && getMainActivity()!=null){
			mSearchHandler = new SearchControlHandler(mSearchView, mContactList, getMainActivity());
		}
		if(mRefreshBarHandler == null && mRefreshView != null){
			mRefreshBarHandler = new RefreshBarHandler(mRefreshView, mContactList, getMainActivity());
		}
		if(Utils.getApiLevel() > 10){
			mContactListIndex.setVisibility(View.VISIBLE);
			mUiThread.postDelayed(new Runnable(){
				@Override
				public void run() {
					setupIndexLetters();		
				}
			},500);				
		}	
	}

	@Override
	public void onContactListChanged() {
		Log.d(LOG_TAG, "onContactListChanged() called");
		mCurAdapter.refillList();
		mCurAdapter.getFilter().filter(mSearchEdit.getText().toString().trim());		
		if((mSearchEdit != null && !TextUtils.isEmpty(mSearchEdit.getText().toString())) || !TextUtils.isEmpty(getContactUICtrl().getFilterText())){
			if(mSearchHandler == null){
				mSearchHandler = new SearchControlHandler(mSearchView, mContactList, getMainActivity());
			}
			if(mRefreshBarHandler == null && mRefreshView != null){
				mRefreshBarHandler = new RefreshBarHandler(mRefreshView, mContactList, getMainActivity());
			}
			if(Utils.getApiLevel() > 10){
				mContactListIndex.setVisibility(View.VISIBLE);
				mUiThread.postDelayed(new Runnable(){
					@Override
					public void run() {
						setupIndexLetters();		
					}
				},500);				
			}
			refreshEmptyView();
		}else{
			
			try
			{
				Log.d(LOG_TAG, "onContactListChanged() -- requestContactsUpdate() called");
				String searchString = "";
				if(mSearchEdit != null)
					searchString = mSearchEdit.getText().toString().trim();
				Cursor loCursor = getContactUICtrl().getExistingCursor();
				if (mIsFacebookEnabled) {
		    		Map<String, FacebookContactDataObject> fbFriends = mFacebookContactEvents.getFilteredFbFriends(searchString);   			
		        	mCurAdapter.requestContactsUpdate(loCursor, fbFriends);	
		    	}
		    	else {
		    		mCurAdapter.requestContactsUpdate(null, null);
		    	}
				
				refreshEmptyView();
			}
			catch(Exception e) {
				Log.e(LOG_TAG, "caught exception #14");
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void onBuddyListUpdated() {
		try {
			mCurAdapter.notifyDataSetChanged();
		}catch(Exception e) { 
			Log.e(LOG_TAG,"caught exception #15");
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onFacebookFriendListChanged() {
		// A change in Facebook friends starts a full background reload of contacts.
		getContactUICtrl().updateContactsInBackground();
	}
	/**
	 * Hook that the constructor runs after the views are found and before the adapter is created;
	 * it is empty here.
	 */
	protected void initLayoutComponenents() {
	}

	/**
	 * Marks a sync as running. The button is disabled and kept at half opacity by an alpha
	 * animation held with fillAfter, combined with an endlessly repeating rotation; onSyncComplete
	 * clears both.
	 */
	public void onSyncStarted()
	{
		mSyncContactsBtn.setEnabled(false);
		AnimationSet s = new AnimationSet(false);
		AlphaAnimation disable = new AlphaAnimation(0.5f, 0.5f);
		disable.setFillAfter(true);
		s.addAnimation(disable);
		Animation rotation = AnimationUtils.loadAnimation(getMainActivity(), R.anim.rotate);
		rotation.setRepeatCount(Animation.INFINITE);
		s.addAnimation(rotation);
		mSyncContactsBtn.startAnimation(s);
	}
	
	/**
	 * Runs whenever a sync ends. The failure dialog with the error code appears only when this
	 * screen started the sync and it failed, and the flag is cleared either way.
	 */
	public void onSyncComplete(boolean success, String errorCode)
	{
		mSyncContactsBtn.setEnabled(true);
		mSyncContactsBtn.clearAnimation();
		if(mContactSyncStarted && !success)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
			builder.setTitle(LocalString.getStr(R.string.tNabSyncFailedDlgTitle))
			       .setMessage(LocalString.getStr(R.string.tNabSyncFailedDlgDescr) + "\n(" + errorCode + ")")
			       .setCancelable(true)
			       .setPositiveButton(LocalString.getStr(R.string.tOk), null);
			builder.create();
			builder.show();
		}
		mContactSyncStarted = false;	
	}
}
