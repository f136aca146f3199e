/*
 * Shows results from a directory search in a list and reflects the state of the search. The search
 * box feeds searchContacts, which hides the list, shows a progress bar and starts the search in
 * the adapter. The screen observes the contact UI controller, and onDirectoryContactListUpdated
 * swaps the progress bar for the list or for an empty-result message. The observer is attached in
 * the constructor and detached in onDestroy. On stop, the results are kept only when the details
 * container is showing a directory contact's view; in every other case the search is reset.
 */
package com.lanvino.voip.ui.contact;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

public class GBDirectoryContactListScreen extends ContactBaseScreen implements View.OnClickListener, IGenbandContactUICtrlObserver {

	private ListView mListView;
	private TextView mEmptyView;
	private Button mSwitchToAllContacts, mSwitchToGBFriendsContacts, mSwitchToGBDirectoryContacts;
	private GBDirectoryContactListScreenListAdapter mGBDirectoryContactListAdapter;
	private ProgressBar mProgress;
	/**
	 * Settings interface from the UI controller, used to check the ImPresence flag.
	 */
	private ISettingsUiCtrlActions mSettings;


	public GBDirectoryContactListScreen(MainActivity aoMain) {
		super(aoMain);
		// Registers for directory and friends list updates, which is what
		// onDirectoryContactListUpdated relies on; onDestroy detaches it.
		mSettings = aoMain.getUIController().getSettingsUICBase().getUICtrlEvents();

		aoMain.getUIController().getGenbandContactUICBase().getObservable().attachObserver(this);
		mListView = (ListView) getScreenLayout().findViewById(R.id.lv_gb_contact_screen);
		mEmptyView = (TextView) getScreenLayout().findViewById(R.id.tv_gb_directory_empty);
        IAccountsUiCtrlActions accUic = aoMain.getUIController().getAccountsUICBase().getUICtrlEvents();
        boolean pabEnb = false;
        Account gnbAcc = accUic.getPrimaryAccount();
        // The personal address book flag is read only when the primary account exists and is
        // registered; in every other case the adapter gets false.
        if(gnbAcc!=null && gnbAcc.getAccountStatus().equals(EAccountStatus.Registered)){ 
             pabEnb = gnbAcc.getBool(EAccSetting.GenbandAccEnablePersonalAddressBook);
        }
        
		mGBDirectoryContactListAdapter = new GBDirectoryContactListScreenListAdapter(aoMain, pabEnb);
		mListView.setAdapter(mGBDirectoryContactListAdapter);

		// The adapter also serves as the list's item-click and context-menu listener, so it
		// handles row actions itself.
		mListView.setOnItemClickListener(mGBDirectoryContactListAdapter);
		mListView.setOnCreateContextMenuListener(mGBDirectoryContactListAdapter);
		mSwitchToAllContacts = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_contacts);
		mSwitchToAllContacts.setOnClickListener(this);
		mSwitchToGBFriendsContacts = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_genband_friends);
		mSwitchToGBDirectoryContacts = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_genband_directory);
		mSwitchToGBDirectoryContacts.setOnClickListener(this);
		mSwitchToGBFriendsContacts.setOnClickListener(this);

		mProgress = (ProgressBar) getScreenLayout().findViewById(R.id.pb_gb_search_directory);

		if (!mSettings.getBool(ESetting.ImPresence)) {
			mSwitchToGBFriendsContacts.setVisibility(View.GONE);
		}
		// The directory is not editable from this screen, so the add-contact button is hidden when
		// the layout has one.
		if (mAddContactBtn != null) mAddContactBtn.setVisibility(View.GONE);

		recolorTabs();
	}


	@Override
	protected int getLayoutResourceId() {
		return R.layout.gb_directory_contact_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eGBDirectoryContactListScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	@Override
	protected void onCreate() {
		super.onCreate();

		// A search may still be running when the screen is created again, so the progress bar is
		// shown in place of a list that would be stale.
		if (getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents().isOngoingSearch()) {
			mProgress.setVisibility(View.VISIBLE);
			mProgress.setEnabled(true);
			mProgress.invalidate();
			mListView.setVisibility(View.GONE);
		} else {
			mProgress.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}

		// Repeats the constructor's check, because presence can be switched off between creating
		// the screen object and showing it.
		if (!mSettings.getBool(ESetting.ImPresence)) {
			mSwitchToGBFriendsContacts.setVisibility(View.GONE);
		}

	}

	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		addColorViewMapping(R.id.gb_directory_search_box_layout, null, ESetting.ColorSearchBar);
		addColorViewMapping(R.id.lv_gb_contact_screen, null, ESetting.ColorSelection);

		// Which colour setting the filter bar uses depends on Utils.isRogersAny.
		if (Utils.isRogersAny()) {
			addColorViewMapping(R.id.gb_directory_screen_filters, null, ESetting.ColorFilterBar);
		} else {
			addColorViewMapping(R.id.gb_directory_screen_filters, null, ESetting.ColorNavBar);
		}

		addColorViewMapping(R.id.search_cancel, null, ESetting.ColorBrandDefault);
	}

	/**
	 * override only because of navigation bar coloring
	 */
	@Override
	protected void recolorTabs() {
		super.recolorTabs();
		ViewGroup tabRow = (ViewGroup) getScreenLayout().findViewById(R.id.gb_directory_screen_filters);

		// Applies tab colouring to the three filter buttons inside the filter row.
		ColoringHelper.colorTabsRow(new int[] { R.id.b_contacts_screen_switch_to_contacts,
				R.id.b_contacts_screen_switch_to_genband_friends,
				R.id.b_contacts_screen_switch_to_genband_directory }, tabRow);

	}

	@Override
	protected void onStart() {
		super.onStart();

		// pan the window so the keyboard won't hide the drop down view
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	protected void onStop() {
		// Reads the screen now in the details container to decide whether the directory results
		// should survive this stop.
		BaseScreen mCurrentScreen = getMainActivity().getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		boolean keepDirectoryList = false;
		if (mCurrentScreen instanceof ContactsViewScreen) {
			ContactsViewScreen detailsScreen = (ContactsViewScreen) mCurrentScreen;
			// Example: if the details screen is a contact view of type GenbandDirectory,
			// isSearched is false and keepDirectoryList is true, so the results and the search
			// text stay. A contact view of any other type clears the adapter's search. Any screen
			// that is not a contact view also resets everything below.
			boolean isSearched = detailsScreen.getContactViewScreenType() != ContactDetailsScreen.ContactViewScreenType.GenbandDirectory;
			keepDirectoryList = !isSearched;
			if (isSearched) {
				mGBDirectoryContactListAdapter.initSearch("");
			}
		}

		// hide keyboard when exiting screen
		InputMethodManager loInputMethodManager = (InputMethodManager) getMainActivity().getSystemService(
		        Context.INPUT_METHOD_SERVICE);
		loInputMethodManager.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);

		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

		// Unless the directory contact's list is kept, calls the screen's own initSearch, which also
		// shows the progress bar and hides the list, then empties the search box.
		if (!keepDirectoryList) {
			initSearch("");
			if (mSearchEdit != null) {
				mSearchEdit.setText("");
			}
		}

		// The base onStop runs last, after the search state has been settled.
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		getMainActivity().getUIController().getGenbandContactUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}

	// //////////////////////////////////////////////////////////////////
	// State Management
	// //////////////////////////////////////////////////////////////////
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aoState) {

	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aoState) {

	}

	// //////////////////////////////////////////////////////////////////
	// OnClickListener
	// //////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View aoView) {
		if (aoView.getId() == R.id.b_contacts_screen_switch_to_contacts) {
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.GBAllContacts,
			        false);
		} else if (aoView.getId() == R.id.b_contacts_screen_switch_to_genband_friends) {
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
			        EScreen.eGBFriendsContactListScreen, false);
		}

		// Every tab click, including the directory tab, which changes no screen, resets the
		// search: the list is hidden and the progress bar is shown.
		initSearch("");
	}

	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		// ENewContact and ENone are not handled here and go to the base class.
		ContactScreen.EMenuOptionIDs id = getMenu(item.getItemId());
		switch (id) {
			case ESearchContact:
				getMainActivity().onSearchRequested();
				break;
	
			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}
		return retVal;
	}

	protected ContactScreen.EMenuOptionIDs getMenu(int miItemId) {
		// Maps the menu item IDs to menu options; any unknown ID becomes ENone.
		return (miItemId == R.id.miNewContact ? ContactScreen.EMenuOptionIDs.ENewContact
				: miItemId == R.id.miSearchContact ? ContactScreen.EMenuOptionIDs.ESearchContact : ContactScreen.EMenuOptionIDs.ENone);
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// KeyEvent handling methods
	// /////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = true;
		// The search key, or a held menu key (repeat count of at least 1), moves focus to the
		// search box instead of going to the base handling.
		boolean isEventHandled = (keyCode == KeyEvent.KEYCODE_SEARCH)
				|| ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getRepeatCount() >= 1));

		// While there are results, Back clears the search text and shows the list, and returns
		// true so the screen stays open. With no results, Back goes to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && mGBDirectoryContactListAdapter.getCount() > 0) {
			if (mSearchEdit != null) {
				mSearchEdit.setText("");
			}
			mProgress.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		} else if (isEventHandled) {
			if (mSearchEdit != null) {
				mSearchEdit.requestFocus();
			}
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}
		return retVal;

	}

	@Override
	public void onFriendsContactListUpdated() {

	}

	@Override
	public void onDirectoryContactListUpdated() {
		mProgress.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
		// With no results, the list is hidden. The empty message appears only when a non-blank
		// query was typed: a query of "smith" with 0 hits shows it, while a blank box shows
		// neither the list nor the message. If there is no search box, the message is shown.
		if (mGBDirectoryContactListAdapter.getCount() == 0) {
			mListView.setVisibility(View.GONE);
			if (mSearchEdit != null && mSearchEdit.getText().toString().trim().length() == 0) {
				mEmptyView.setVisibility(View.GONE);
			} else {
				mEmptyView.setVisibility(View.VISIBLE);
			}
		}
		// Invalidating tells the list to rebuild from the adapter's new data.
		mGBDirectoryContactListAdapter.notifyDataSetInvalidated();
	}

	public void initSearch(String query) {
		// The list stays hidden behind the progress bar until onDirectoryContactListUpdated
		// reports the result.
		mListView.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		mGBDirectoryContactListAdapter.initSearch(query);
	}

	@Override
	protected void searchContacts(CharSequence filter) {
		// Called with the search box text, which is passed on unchanged as the query.
		initSearch(filter.toString());
	}

	@Override
	protected BaseAdapter getCurrentAdapter() {
		return mGBDirectoryContactListAdapter;
	}


}
