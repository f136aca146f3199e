/*
 * Drives a contact sub-screen with two switchable panes: a searchable friends list backed by
 * GBFriendsContactListScreenListAdapter with a tappable letter index beside it, and a
 * buddy-requests list backed by BuddyRequestsListAdapter with accept-all and decline-all buttons.
 * The constructor attaches the screen as an observer to three UI controllers, which then push
 * friends-list, account and request-count changes into it; onDestroy detaches the same three. The
 * visible pane and highlighted filter button follow two flags, mDisplayAllGbContactsFlag and
 * mDisplayRequestsFlag. onClick, onStart and the restored screen state set these flags, and
 * _updateAllAndOnlineAndRequestsFriendButtons turns them into visibility and button backgrounds. A
 * top row of tabs switches to other contact screens, and its directory tab appears only when
 * mEnbGab is set and the first account is registered.
 */
package com.lanvino.voip.ui.contact;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.ObservableListView;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.List;

/*
 * Screen for displaying the list of Genband friends and buddy requests
 */
public class GBFriendsContactListScreen extends ContactBaseScreen implements View.OnClickListener, AdapterView.OnItemClickListener, IAccountsUiCtrlObserver, IBuddyUICtrlObserver, IGenbandContactUICtrlObserver {
    /**
     * Active XMPP accounts captured by customSpinnerForImAccount; newXmppBuddy indexes into it by
     * the row chosen in the account dialog, so it must be filled before a dialog click or a direct
     * newXmppBuddy call happens.
     */
    private List<Account> mAccountList;
    private ObservableListView mGbFriendsListView;
    private GBFriendsContactListScreenListAdapter mGBFriendsContactListAdapter;
    /**
     * Account chooser dialog, created only when the active XMPP account count is not one;
     * onItemClick dismisses it after a row is picked.
     */
    private Dialog mDialog;

    /**
     * The first three buttons form the top row that switches between contact screens; the next
     * three form the second row that filters this screen between all friends, online friends and
     * buddy requests.
     */
    private Button mSwitchToAllContacts;
    private Button mSwitchToGBFriendsContacts;
    private Button mSwitchToGBDirectoryContacts;
    private Button mDisplayAllGenbandContacts;
    private Button mDisplayOnlineGenbandContacts;
    private Button mDisplayBuddyRequestList;
    private IBuddyUICtrlEvents mBuddyUICtrl;
    private IAccountsUiCtrlActions mAccUIC;
    /**
     * Container for the index letters built by setupIndexLetters; it is emptied and hidden
     * whenever onFriendsChanged finds the friends list empty.
     */
    private ViewGroup mGbFriendsListIndex;
    /**
     * Created lazily the first time onFriendsChanged sees a non-empty list, then kept for the life
     * of the screen.
     */
    private SearchControlHandler mSearchHandler;
    private BuddyRequestsListAdapter mBuddyRequestsAdapter;
    private ListView mBuddyRequestsListView;
    /**
     * At most one of these two panes is visible at a time;
     * _updateAllAndOnlineAndRequestsFriendButtons toggles them from the requests flag alone.
     */
    private RelativeLayout mFriendsRequestsLayout;
    private RelativeLayout mFriendsListLayout;
    /**
     * Holds the accept-all and decline-all buttons; onBuddyRequestNumberChanged shows it only
     * while there are at least two requests.
     */
    private LinearLayout mAcceptDeclineAllLayout;
    private Button mAcceptAll;
    private Button mDeclineAll;

    /**
     * Key under which the requests-tab flag is written in onSaveScreenState and read back in
     * onRestoreScreenState.
     */
    private static final String GB_FRIENDS_DISPLAY_REQUESTS_TAB = "GB_FRIENDS_DISPLAY_REQUESTS_TAB";
    /**
     * True selects the all-friends filter; with both flags false the online filter is active; when
     * the requests flag is true the requests pane is shown whatever this flag holds.
     */
    private boolean mDisplayAllGbContactsFlag = true;
    private boolean mDisplayRequestsFlag = false;
    private ProgressBar loadingFriendsProgressBar;
    private TextView mEmptyView;
    /**
     * Both start false and are read from the first account in the constructor only when that
     * account is registered; onAccountStatusChanged later refreshes them from the primary account.
     */
    private boolean mEnbGab, mEnbPab;
    
    /**
     * Runs the delayed index-letter setup; onStop removes all of its pending callbacks and
     * messages.
     */
    private Handler mUiHandler;

    /**
     * Constructor.
     *
     * @param aMainActivity MainActivity instance to use for getting service interfaces.
     */
    public GBFriendsContactListScreen(MainActivity aMainActivity) {
        super(aMainActivity);

        // Once attached, controller events can reach this screen while the constructor is still
        // looking up views below; onDestroy undoes exactly these three registrations.
        aMainActivity.getUIController().getGenbandContactUICBase().getObservable().attachObserver(this);
        aMainActivity.getUIController().getAccountsUICBase().getObservable().attachObserver(this);
        aMainActivity.getUIController().getBuddyUICBase().getObservable().attachObserver(this);
        
        mAccUIC = aMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
        mBuddyUICtrl = aMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
        List<Account> accs = mAccUIC.getAccounts();
        
        // Settings come from the first account only, and only when it is registered; with no
        // accounts or an unregistered first account both flags keep their false default.
        if(accs != null && accs.size() > 0 && accs.get(0).getAccountStatus().equals(EAccountStatus.Registered)){
            mEnbGab = accs.get(0).getBool(EAccSetting.GenbandAccEnableGlobalDirectorySearch);
            mEnbPab = accs.get(0).getBool(EAccSetting.GenbandAccEnablePersonalAddressBook);
        }
        
        Log.d("GBFriendsContactListScreen", "Global Address Book " + (mEnbGab ? "enabled!" : "disabled!"));

        mGbFriendsListView = (ObservableListView) getScreenLayout().findViewById(R.id.lv_gb_contact_screen);
        mGbFriendsListIndex = (ViewGroup) getScreenLayout().findViewById(R.id.gb_friends_list_index);
        
        // The requests adapter is item-click listener for its own list and click listener for both
        // bulk buttons below, so it must tell those sources apart itself.
        mBuddyRequestsAdapter = new BuddyRequestsListAdapter(aMainActivity);
        mBuddyRequestsListView = (ListView) getScreenLayout().findViewById(R.id.gb_buddy_requests_lv);
        mBuddyRequestsListView.setAdapter(mBuddyRequestsAdapter);
        mBuddyRequestsListView.setOnItemClickListener(mBuddyRequestsAdapter);
        
        mAcceptDeclineAllLayout = (LinearLayout) getScreenLayout().findViewById(R.id.gb_buddy_requests_buttons_ll);
        mAcceptAll = (Button) getScreenLayout().findViewById(R.id.gb_buddy_requests_button_acceptAll);
        mAcceptAll.setOnClickListener(mBuddyRequestsAdapter);
        mDeclineAll = (Button) getScreenLayout().findViewById(R.id.gb_buddy_requests_button_declineAll);
        mDeclineAll.setOnClickListener(mBuddyRequestsAdapter);

        mFriendsRequestsLayout = (RelativeLayout) getScreenLayout().findViewById(R.id.rl_gb_buddy_requests_layout);
        mFriendsListLayout = (RelativeLayout) getScreenLayout().findViewById(R.id.rl_gb_friends_list_layout);

        // Created on the constructing thread, so runnables posted to it run on that thread's
        // looper.
        mUiHandler = new Handler();
        mEmptyView = (TextView) getScreenLayout().findViewById(R.id.tv_gb_empty);
        // Contact list.
        mGBFriendsContactListAdapter = new GBFriendsContactListScreenListAdapter(aMainActivity, this);
        
        //put a header in list for putting search_box in front of items
        View placeholder = new View(getMainActivity());
        // The header is one detailed list row high and added as non-selectable, so the first real
        // contact starts below the overlaid search box; the header occupies list position 0.
        int h = getMainActivity().getResources().getDimensionPixelSize(R.dimen.detailedListItemHeight);
        placeholder.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
        mGbFriendsListView.addHeaderView(placeholder, null, false);
        mGbFriendsListView.setAdapter(mGBFriendsContactListAdapter);
        // The same adapter handles both item clicks and context-menu creation for the friends
        // list.
        mGbFriendsListView.setOnItemClickListener(mGBFriendsContactListAdapter);
        mGbFriendsListView.setOnCreateContextMenuListener(mGBFriendsContactListAdapter);
        mSwitchToAllContacts = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_contacts);
        mSwitchToAllContacts.setOnClickListener(this);
        mSwitchToGBFriendsContacts = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_genband_friends);
        // The directory button gets its click listener only in setSubTabs, and only when that
        // method makes it visible.
        mSwitchToGBDirectoryContacts = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_genband_directory);
        
        loadingFriendsProgressBar = (ProgressBar) getScreenLayout().findViewById(R.id.pb_gb_loading_friends);
        // The spinner shows until the first friends load is reported; onFriendsContactListUpdated
        // then hides it and decides between list and empty view.
        if(mGBFriendsContactListAdapter.isFirstLoadingFriends()){
        	loadingFriendsProgressBar.setVisibility(View.VISIBLE);
        	mEmptyView.setVisibility(View.GONE);
        }else{
        	loadingFriendsProgressBar.setVisibility(View.GONE);
        	mEmptyView.setVisibility(View.VISIBLE);
        }
        
        mDisplayAllGenbandContacts = (Button) getScreenLayout().findViewById(R.id.b_display_all_gb_contacts);
        mDisplayAllGenbandContacts.setOnClickListener(this);
        mDisplayOnlineGenbandContacts = (Button) getScreenLayout().findViewById(R.id.b_display_online_gb_contacts);
        mDisplayOnlineGenbandContacts.setOnClickListener(this);
        mDisplayBuddyRequestList = (Button) getScreenLayout().findViewById(R.id.b_display_buddy_requests);
        mDisplayBuddyRequestList.setOnClickListener(this);
        
        
        // The add-contact button comes from the base screen and is hidden on this screen when
        // present.
        if (mAddContactBtn != null)
        	mAddContactBtn.setVisibility(View.GONE);
      
        	
        Utils.applyFontsToAllChildViews(getScreenLayout(), true);

        
        // setSubTabs relies on mEnbGab as set above; it also applies the current filter flags, and
        // recolorTabs then colors both button rows.
        setSubTabs(); 
        recolorTabs();

    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.gb_friends_contact_screen;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.eGBFriendsContactListScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Contact;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens the requests pane when new requests exist or the requests tab was last shown, but
        // only if any requests remain; for example a restored requests flag with zero requests now
        // leaves both flags false, so the online-friends pane shows instead.
        if(mBuddyUICtrl.getNewRequestsCount() > 0 || mDisplayRequestsFlag){
            mDisplayAllGbContactsFlag = false;
            if (mBuddyUICtrl.getBuddyRequestsCount() > 0) {
                mDisplayRequestsFlag = true;
            } else {
                mDisplayRequestsFlag = false;
            }
            _updateAllAndOnlineAndRequestsFriendButtons(mDisplayAllGbContactsFlag, mDisplayRequestsFlag);
            // Requests data is reloaded only on this path; a plain start with no new requests
            // leaves the current filter and adapter untouched.
            mBuddyRequestsAdapter.refreshData();
        }
        
        // Panning keeps the window size fixed while the keyboard is up; onStop sets the mode back
        // to unspecified.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void onStop() {
        // Reset filter 
        if (mSearchEdit != null) {
            mSearchEdit.setText("");
        }
        
        // Cancels a pending setupIndexLetters run so it cannot rebuild the index after the screen
        // has stopped.
        mUiHandler.removeCallbacksAndMessages(null);

        InputMethodManager loInputMethodManager = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the window token of this screen's layout before control leaves
        // the screen.
        loInputMethodManager.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
        
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Mirrors the three observer registrations in the constructor; without this the
        // controllers would keep calling into a destroyed screen.
        getMainActivity().getUIController().getGenbandContactUICBase().getObservable().detachObserver(this);
        getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
        getMainActivity().getUIController().getBuddyUICBase().getObservable().detachObserver(this);
        super.onDestroy();
    }

    @Override
    protected void onRefresh() {
        // Resorts first, then reuses the list-updated path so adapter data and the list/empty-view
        // state are refreshed before the base refresh.
        mGBFriendsContactListAdapter.reSortFriendsForDisplay();
        onFriendsContactListUpdated();
        super.onRefresh();
    }

    /**
     * Re-reads the account list on every call, so a change in registration is reflected whenever
     * accounts change status.
     */
    private void setSubTabs() {
        boolean accRegistered = false;
        List<Account> accs = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getAccounts();
        if(accs != null && accs.size() > 0){
            accRegistered = accs.get(0).getAccountStatus().equals(EAccountStatus.Registered);
        }
        // With the directory tab shown, friends is the pressed left half of a segment; without it,
        // friends is the only visible segment after the contacts tab and takes the pressed
        // right-hand drawable.
        if (mEnbGab && accRegistered) {
            mSwitchToGBDirectoryContacts.setVisibility(View.VISIBLE);
            mSwitchToGBDirectoryContacts.setBackgroundResource(R.drawable.btn_filter_right_normal);
            mSwitchToGBDirectoryContacts.setOnClickListener(this);
            mSwitchToGBFriendsContacts.setBackgroundResource(R.drawable.btn_filter_left_pressed);
        } else {
            mSwitchToGBDirectoryContacts.setVisibility(View.GONE);
            mSwitchToGBFriendsContacts.setBackgroundResource(R.drawable.btn_filter_right_pressed);
        }
        mSwitchToGBFriendsContacts.setVisibility(View.VISIBLE);
        mSwitchToGBFriendsContacts.setOnClickListener(this);

        // Keeps the second button row consistent with the current flags whenever the top tabs are
        // rebuilt.
        _updateAllAndOnlineAndRequestsFriendButtons(mDisplayAllGbContactsFlag, mDisplayRequestsFlag);
    }
    
    @Override
    protected void mapColoringViews() {
    		    	
    	super.mapColoringViews();
    	
    	// Maps view ids to color settings; the base mapping is added first and these entries
    	// follow.
    	addColorViewMapping(R.id.gb_search_box_layout, null, ESetting.ColorSearchBar);
    	addColorViewMapping(R.id.lv_gb_contact_screen, null, ESetting.ColorSelection);
    	addColorViewMapping(R.id.gb_buddy_requests_lv, null, ESetting.ColorSelection);
        // A branding check in Utils picks whether both filter rows use the filter-bar color or the
        // navigation-bar color.
        if(Utils.isRogersAny()) {
            addColorViewMapping(R.id.b_contact_screen_filter_buttons, null, ESetting.ColorFilterBar);
            addColorViewMapping(R.id.b_contact_screen_subfilter_buttons, null, ESetting.ColorFilterBar);
        } else {
            addColorViewMapping(R.id.b_contact_screen_filter_buttons, null, ESetting.ColorNavBar);
            addColorViewMapping(R.id.b_contact_screen_subfilter_buttons, null, ESetting.ColorNavBar);
        }
    	addColorViewMapping(R.id.search_cancel, null, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.gb_buddy_requests_button_acceptAll, null, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.gb_buddy_requests_button_declineAll, null, ESetting.ColorBrandDefault);

    }
    
    @Override
    protected void recolorTabs() {
    	
        super.recolorTabs();
        
        ViewGroup tabRow1 = (ViewGroup) getScreenLayout().findViewById(R.id.b_contact_screen_filter_buttons);
        ViewGroup tabRow2 = (ViewGroup) getScreenLayout().findViewById(R.id.b_contact_screen_subfilter_buttons);
        
        // Each call colors one row, so the id arrays must list the buttons that belong to that
        // row's view group.
        ColoringHelper.colorTabsRow(new int[]{
        		 R.id.b_contacts_screen_switch_to_contacts,
                 R.id.b_contacts_screen_switch_to_genband_friends,
                 R.id.b_contacts_screen_switch_to_genband_directory}, tabRow1);

        
        ColoringHelper.colorTabsRow(new int[]{
        		 R.id.b_display_all_gb_contacts,
                 R.id.b_display_online_gb_contacts,
                 R.id.b_display_buddy_requests}, tabRow2);
    }

    @Override
    public void onClick(View aView) {
        // Both screen switches clear the search field before leaving, so the next screen does not
        // start with this screen's query.
        if (aView.getId() == R.id.b_contacts_screen_switch_to_contacts) {
            initSearch(null);
            // If User clicks on "Contacts" button it will switch to the "Contacts" tab
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.GBAllContacts, false);
        } else if (aView.getId() == R.id.b_contacts_screen_switch_to_genband_directory) {
            initSearch(null);
            // if User clicks on "Directory" button on "Friends" or "Directory" tab it will switch to "Directory"
            // tab
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eGBDirectoryContactListScreen, false);
        } else if (aView.getId() == R.id.b_display_all_gb_contacts) {
            // The all and online buttons only change the flags and the adapter's show-all mode;
            // the requests button reloads the requests adapter instead of filtering friends.
            mDisplayAllGbContactsFlag = true;
            mDisplayRequestsFlag = false;
            _updateAllAndOnlineAndRequestsFriendButtons(mDisplayAllGbContactsFlag, mDisplayRequestsFlag);
            mGBFriendsContactListAdapter.setShowAllFriendsContacts(mDisplayAllGbContactsFlag);
        } else if (aView.getId() == R.id.b_display_online_gb_contacts) {
            mDisplayAllGbContactsFlag = false;
            mDisplayRequestsFlag = false;
            _updateAllAndOnlineAndRequestsFriendButtons(mDisplayAllGbContactsFlag, mDisplayRequestsFlag);
            mGBFriendsContactListAdapter.setShowAllFriendsContacts(mDisplayAllGbContactsFlag);
        } else if (aView.getId() == R.id.b_display_buddy_requests) {
            mDisplayAllGbContactsFlag = false;
            mDisplayRequestsFlag = true;
            _updateAllAndOnlineAndRequestsFriendButtons(mDisplayAllGbContactsFlag, mDisplayRequestsFlag);
            mBuddyRequestsAdapter.refreshData();
        }
    }
    
    /**
     * Turns the two flags into pane visibility and backgrounds; the requests button is visible
     * only when requests exist, and the online button's drawable depends on whether it is the
     * middle or the last visible button.
     */
    private void _updateAllAndOnlineAndRequestsFriendButtons(boolean bAllFriendsBtnChecked, boolean bRequestsBtnChecked) {

        int rightNormal = R.drawable.btn_filter_right_normal;
        int leftPressed = R.drawable.btn_filter_left_pressed;
        int leftNormal = R.drawable.btn_filter_left_normal;

        // Visibility is decided first because the online button's shape below reads it back.
        if (mBuddyUICtrl.getBuddyRequestsCount() > 0) {
            mDisplayBuddyRequestList.setVisibility(View.VISIBLE);
        } else {
           mDisplayBuddyRequestList.setVisibility(View.GONE);
        }
        if (bRequestsBtnChecked) {
            mFriendsListLayout.setVisibility(View.GONE);
            mFriendsRequestsLayout.setVisibility(View.VISIBLE);
        } else {
            mFriendsListLayout.setVisibility(View.VISIBLE);
            mFriendsRequestsLayout.setVisibility(View.GONE);
        }

        mDisplayBuddyRequestList.setBackgroundResource(bRequestsBtnChecked ? R.drawable.btn_filter_right_pressed
                : R.drawable.btn_filter_right_normal);

        mDisplayAllGenbandContacts.setBackgroundResource(bAllFriendsBtnChecked ? R.drawable.btn_filter_left_pressed
                : R.drawable.btn_filter_left_normal);

        // Trace: all=false, requests=false, requests button visible gives the online button
        // leftPressed as a middle segment; with the requests button hidden, it becomes the last
        // segment and gets the pressed right drawable; with requests checked and all false it gets
        // leftNormal.
        if (bRequestsBtnChecked) {
            mDisplayOnlineGenbandContacts.setBackgroundResource(bAllFriendsBtnChecked ? leftPressed : leftNormal);
        } else if (mDisplayBuddyRequestList.getVisibility() == View.VISIBLE) {
            mDisplayOnlineGenbandContacts.setBackgroundResource(bAllFriendsBtnChecked ? leftNormal : leftPressed);
        } else {
            mDisplayOnlineGenbandContacts.setBackgroundResource(bAllFriendsBtnChecked ? rightNormal : R.drawable.btn_filter_right_pressed);
        }
        
        // Backgrounds were just replaced, so the tab colors are applied again on top of them.
        recolorTabs();  
        
    }
 
    /**
     * Callers pass null to clear the field, since a TextView treats null text as empty; the field
     * also takes focus either way.
     */
    public void initSearch(String query) {
        if (mSearchEdit != null) {
            mSearchEdit.requestFocus();
            mSearchEdit.setText(query);
        }
    }

    @Override
    protected void searchContacts(CharSequence aQuery) {
        // A null query is turned into an empty search, and non-null queries are trimmed before
        // filtering.
        if (aQuery != null) {
            mGBFriendsContactListAdapter.initSearch(aQuery.toString().trim());
        } else {
            mGBFriendsContactListAdapter.initSearch("");
        }
        // Visibility rule shared with onFriendsContactListUpdated: the list shows unless the
        // adapter has zero rows; with zero rows the empty view appears only for a non-blank
        // search, so an empty list with blank search shows neither.
        mEmptyView.setVisibility(View.GONE);
        mGbFriendsListView.setVisibility(View.VISIBLE);
        if (mGBFriendsContactListAdapter.getCount() == 0) {
        	mGbFriendsListView.setVisibility(View.GONE);
        	if(mSearchEdit != null && mSearchEdit.getText().toString().trim().length() == 0){
        		mEmptyView.setVisibility(View.GONE);
        	}else{
        		mEmptyView.setVisibility(View.VISIBLE);
        	}
        } 
    }

    @Override
    protected boolean onPrepareOptionsMenu(Menu aMenu) {
        // The new-contact item uses the id from getMenuId so that getMenu can map it back when
        // selected.
        aMenu.add(0, getMenuId(ContactScreen.EMenuOptionIDs.ENewContact), 0, R.string.cl_menu_new).setIcon(android.R.drawable.ic_menu_add);
        
        // The new-buddy item is added only when at least one active XMPP account exists.
        int liXMPPAccountsNumber = getMainActivity().getUIController().getAccountsUICBase()
				.getUICtrlEvents().getActiveAccounts(EAccountType.Xmpp).size();
        
        if (liXMPPAccountsNumber > 0) {
	        aMenu.add(0, R.id.menu_new_xmpp_buddy, 0, getMainActivity().getString(R.string.tMenuItemNewXmppBuddy))
	        	.setIcon(R.drawable.menu_buddy);
        }
        
       
        return super.onPrepareOptionsMenu(aMenu);
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;

        // Ids other than new-contact and search map to ENone and fall through to the default
        // branch.
        ContactScreen.EMenuOptionIDs id = getMenu(menuItem.getItemId());
        switch (id) {
        case ENewContact:
            ContactFullInfo lContact = new ContactFullInfo();
            lContact.setType(ContactFullInfo.ContactFullInfoType.eGenbandFriends);

            getContactUICtrl().setContactForScreens(lContact);
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
            break;
        case ESearchContact:
            getMainActivity().onSearchRequested();
            break;
        default:
            // The new-buddy item opens the account chooser, and the item is still passed to the
            // base handler, whose result becomes the return value.
            if (menuItem.getItemId() == R.id.menu_new_xmpp_buddy) {
               
            	customSpinnerForImAccount();
            }
            handled = super.onOptionsItemSelected(menuItem);
            break;
        }
        return handled;
    }

    private int getMenuId(ContactScreen.EMenuOptionIDs aOption) {
        // Options other than new-contact and search yield -1.
        return ContactScreen.EMenuOptionIDs.ENewContact == aOption ? R.id.miNewContact : ContactScreen.EMenuOptionIDs.ESearchContact == aOption ? R.id.miSearchContact : -1;
    }

    protected ContactScreen.EMenuOptionIDs getMenu(int aOptionId) {
        return R.id.miNewContact == aOptionId ? ContactScreen.EMenuOptionIDs.ENewContact : R.id.miSearchContact == aOptionId ? ContactScreen.EMenuOptionIDs.ESearchContact
                : ContactScreen.EMenuOptionIDs.ENone;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        // Search is the search key or the menu key on its first repeat (a held press); back counts
        // only on its initial event, not on repeats.
        boolean search = keyCode == KeyEvent.KEYCODE_SEARCH || (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 1);
        boolean back = keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;

        // While a search string is active, back is consumed here and the screen stays open.
        if (back && !TextUtils.isEmpty(mGBFriendsContactListAdapter.getSearchString())) {
            // clear the active search first
            initSearch(null);
            return handled;
        } else if (search) {
            if (mSearchEdit != null) {
                mSearchEdit.requestFocus();
            }
            return handled;
        }

        // Every other key, and back with no active search, goes to the base screen.
        handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    private void newXmppBuddy(int aPosition) {
    	// aPosition is the dialog row, or 0 when only one account is active; rows and list entries
    	// share the order of mAccountList.
    	Account loAccount = mAccountList.get(aPosition);
    	if (loAccount != null)
    	{
    		XmppBuddy loXmppBuddy = new XmppBuddy();
    		// The new buddy is bound to the account by its nickname, and the controller holds it
    		// for the add-buddy screen opened next.
    		loXmppBuddy.setAccount(loAccount.getNickname());
    		getBuddyUICtrl().setBuddyForDisplay(loXmppBuddy);
    		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eAddXMPPBuddy, true);
    	}
    }

    private void customSpinnerForImAccount() {
        // The account list is fetched fresh on each request, replacing any earlier one.
        mAccountList = getMainActivity().getUIController()
                .getAccountsUICBase().getUICtrlEvents().getActiveAccounts(EAccountType.Xmpp);

        // Exactly one account skips the dialog; otherwise the dialog lists account names in
        // mAccountList order, so a clicked row index maps back to the same account.
        if(mAccountList.size()==1)
        {
        	newXmppBuddy(0);
        }else
        {		
        	Context loContext = getMainActivity();
        	mDialog = new Dialog(loContext);
        	mDialog.setContentView(R.layout.buddy_list_of_xmpp_accounts);
        	mDialog.setTitle(R.string.tMenuItemNewXmppBuddyChooseAccount);

        	ListView loListView = (ListView) mDialog.findViewById(R.id.buddy_list_of_xmpp_accounts);
        	String[] loAccountDisplayList = new String[mAccountList.size()];

        	int i=0;

        	for (Account tAccount: mAccountList) {
        		loAccountDisplayList[i++]=tAccount.getAccountName();
        	}

        	loListView.setAdapter(new ArrayAdapter<String>(loContext, android.R.layout.simple_list_item_1, loAccountDisplayList));
        	mDialog.show();
        	// This screen is the row listener, so a pick arrives in onItemClick, which creates the
        	// buddy and dismisses the dialog.
        	loListView.setOnItemClickListener(this);
        }
    }

    @Override
    public void onFriendsContactListUpdated() {
        // Visibility is reset to list-shown before refreshing, then the same zero-rows rule as in
        // searchContacts decides what stays visible.
        mEmptyView.setVisibility(View.GONE);
        mGbFriendsListView.setVisibility(View.VISIBLE);
        // The first update ends the loading state shown by the constructor.
        loadingFriendsProgressBar.setVisibility(View.GONE);
        mGBFriendsContactListAdapter.refreshData();
        mGBFriendsContactListAdapter.notifyDataSetChanged();
        if (mGBFriendsContactListAdapter.getCount() == 0) {
        	mGbFriendsListView.setVisibility(View.GONE);
        	if(mSearchEdit != null && mSearchEdit.getText().toString().trim().length() == 0){
        		mEmptyView.setVisibility(View.GONE);
        	}else{
        		mEmptyView.setVisibility(View.VISIBLE);
        	}
        } 
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int aPosition, long id) {
        // Called only by the account dialog's rows, since this screen is attached as a listener
        // only there.
        newXmppBuddy(aPosition);
        mDialog.dismiss();
    }

    @Override
    public void onAccountChangedDeletedOrAdded(Account aAccount) {
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {
    }

    @Override
    public void onPrimaryAccountChanged(Account aNewPrimaryAccount) {
    }

    @Override
    public void onAccountStatusChanged(Account aAccount, EAccountStatus aNewStatus, int aStatusCode,String aStatusText) {
        // Accounts with an empty nickname are ignored; for any other account the tabs are rebuilt,
        // and the flags are reread only when the newly registered account matches the primary
        // account by name.
        if (!TextUtils.isEmpty(aAccount.getNickname()))
        {
        	if(aNewStatus == EAccountStatus.Registered) {
        		// With no primary account the method returns before setSubTabs, so the tabs are
        		// not rebuilt on this event.
        		if(mAccUIC.getPrimaryAccount() == null){
        			return;
        		}
        		if (mAccUIC.getPrimaryAccount().getAccountName().equals(aAccount.getAccountName())) {
        			boolean temp = mAccUIC.getPrimaryAccount().getBool(EAccSetting.GenbandAccEnableGlobalDirectorySearch);
        			if (temp != mEnbGab) {
        				mEnbGab = temp;
        				Log.d("GBFriendsContactListScreen", "Global Address Book " + (mEnbGab ? "enabled!" : "disabled!"));
        			}
        			
        			temp = mAccUIC.getPrimaryAccount().getBool(EAccSetting.GenbandAccEnablePersonalAddressBook);
                    if (temp != mEnbPab) {
                    	mEnbPab = temp;
                        Log.d("GBFriendsContactListScreen", "Personal Address Book " + (mEnbPab? "enabled!" : "disabled!"));
                    }
        		}
        	}

            setSubTabs();
        }
    }

    /**
     * Reached through onDirectoryContactListUpdated; with a non-empty list on API level above 10
     * the index is shown at once and filled 500 ms later from the handler, which onStop can
     * cancel.
     */
    public void onFriendsChanged() {
	    if (mGBFriendsContactListAdapter != null && mGBFriendsContactListAdapter.getCount() > 0) {

	            if (mSearchHandler == null) {
	                mSearchHandler = new SearchControlHandler(mSearchView, mGbFriendsListView, getMainActivity());
	            }

	            if (Utils.getApiLevel() > 10) {
	                mGbFriendsListIndex.setVisibility(View.VISIBLE);
					mUiHandler.postDelayed(new Runnable() {

		                @Override
		                public void run() {
		                    setupIndexLetters();
		                }
		            }, 500);
	            }
	        } else {
	            // An empty or missing adapter clears the index so no letters point into an empty
	            // list.
	            mGbFriendsListIndex.removeAllViews();
	            mGbFriendsListIndex.setVisibility(View.GONE);
	        }
        
        
    }

    private void setupIndexLetters() {
        try {

            if(mGBFriendsContactListAdapter != null){
                mGbFriendsListIndex.removeAllViews();

                TextView lCurrentLetter;

                // Letter size is 70% of the parent height per section, with integer division
                // first, capped at mMaxLetterSize; e.g. 700 px and 26 letters gives 700/26 = 26,
                // then 26 × 0.7 = 18.2 px; no sections leaves it 0.
                int height = ((ViewGroup) mGbFriendsListView.getParent()).getHeight();
                String[] letters = (String[]) mGBFriendsContactListAdapter.getSections();

                float letterSize = 0;

                if (letters.length != 0) {
                    letterSize = (height / letters.length) * 0.7f;
                }

                if (letterSize > mMaxLetterSize) {
                    letterSize = mMaxLetterSize;
                }

                ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
                // Without a settings controller no letters are added, since each letter's color
                // comes from the brand tint setting.
                if (settings != null) {
                    for (int i = 0; i < letters.length; i++) {
                        try {
                            lCurrentLetter = new TextView(getMainActivity());
                            lCurrentLetter.setText(letters[i]);
                            lCurrentLetter.setTextColor(ColoringHelper.convertToColorInt(settings.getStr(ESetting.ColorBrandTint)));
                            lCurrentLetter.setTextSize(TypedValue.COMPLEX_UNIT_PX, letterSize);
                            lCurrentLetter.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                            lCurrentLetter.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

                            // Zero height with weight 1 makes every letter take an equal share of
                            // the index height.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
                            lCurrentLetter.setLayoutParams(params);

                            Utils.applyFontToTextView(lCurrentLetter, false);

                            mGbFriendsListIndex.addView(lCurrentLetter);

                            lCurrentLetter.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    TextView tv = (TextView) v;

                                    // Looks up the section by the tapped letter's text; -1 means
                                    // no match, and the list does not scroll.
                                    int position = mGBFriendsContactListAdapter.getListPositionForSection(tv.getText().toString());

                                    if (position > -1) {
                                        mGbFriendsListView.setSelection(position);
                                    }

                                }
                            });

                        } catch (Exception e) {
                            // A failure while building one letter ends the loop, leaving the
                            // letters added so far in place.
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures outside the per-letter loop are printed and the index is left as it stands.
            e.printStackTrace();
        }
    }

    @Override
    public void onDirectoryContactListUpdated() {
        onFriendsChanged();
    }
    
    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aOutState) {
        // Only the requests-tab flag is saved; the all/online choice is not part of the saved
        // state.
        aOutState.setData(GB_FRIENDS_DISPLAY_REQUESTS_TAB, mDisplayRequestsFlag);
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aSavedState) {

        if (aSavedState != null) {
            // A missing entry leaves the flag at its current value; onStart then decides whether
            // the requests pane opens.
            Boolean flagRequets = (Boolean) aSavedState.getData(GB_FRIENDS_DISPLAY_REQUESTS_TAB);
            if (flagRequets != null) {
                mDisplayRequestsFlag = flagRequets;
            }
        }

    }

    @Override
    protected BaseAdapter getCurrentAdapter() {
        // The base screen gets the friends adapter, not the requests adapter.
        return mGBFriendsContactListAdapter;
    }

    @Override
    public void onBuddyListUpdated() {
        // Unlike onFriendsContactListUpdated, this only refreshes adapter data and leaves the
        // list, empty-view and spinner visibility as they are.
        mGBFriendsContactListAdapter.refreshData();
        mGBFriendsContactListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {
        
    }

    @Override
    public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType aContactFilterType) {
        
    }

    @Override
    public void onBuddyRequestNumberChanged(final int newRequestsCounter, final int allRequestsCounter) {
        
        // View changes are posted through Threading to the main thread before any view is touched.
        Threading.executeOnMainThread(new Runnable() {

            @Override
            public void run() {
                // A count of 0 changes nothing here; 1 hides the bulk buttons; 2 or more shows
                // them; any positive count also reapplies the filter buttons so the requests
                // button appears.
                if (allRequestsCounter > 0) {
                    if (allRequestsCounter > 1) {
                        mAcceptDeclineAllLayout.setVisibility(View.VISIBLE);
                    } else {
                        mAcceptDeclineAllLayout.setVisibility(View.GONE);
                    }

                   _updateAllAndOnlineAndRequestsFriendButtons(mDisplayAllGbContactsFlag, mDisplayRequestsFlag);
                }
            }
        });
    }

}
