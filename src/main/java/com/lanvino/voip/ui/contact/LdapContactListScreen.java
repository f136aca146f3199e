/*
 * Shows directory (LDAP) search results in a list whose rows come from
 * LdapContactListScreenListAdapter, which reads them from the LDAP UI controller. The constructor
 * wires the views and registers this screen as a controller observer, and onDestroy detaches it. A
 * search starts in initSearch, through searchContacts or the Back key: it hides the list, shows
 * the progress bar and passes the text to the adapter, which sets it as the directory search
 * string. When the controller calls onDirectoryContactListUpdated, the progress bar is hidden and
 * the adapter is invalidated so the list reloads. The filter buttons switch to the all-contacts or
 * buddy screens.
 */
package com.lanvino.voip.ui.contact;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.ObservableListView;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.ldap.ILdapContactUICtrlObserver;
import com.facebook.android.R;

// UI screen that lists directory contacts
public class LdapContactListScreen extends ContactBaseScreen implements View.OnClickListener, ILdapContactUICtrlObserver {

	private static final String LOG_TAG = "LdapContactListScreen";

	private  Button mSwitchToBuddies;            // switch from this screen to the buddy list screen
	private  Button mSwitchToAllContacts;            // switch from this screen to the all contacts screen
	/**
	 * Filter button for this screen itself; onClick has no branch for its id, so tapping it does
	 * nothing.
	 */
	private  Button mSwitchToLdapContacts; 
	private ObservableListView mListView; 
	private TextView mEmptyView;
	/**
	 * Serves as the list's data source and also as its item-click and context-menu listener.
	 */
	private LdapContactListScreenListAdapter mLdapContactListAdapter;
	/**
	 * Created in onCreate, or in onDirectoryContactListUpdated if an update arrives while it is
	 * still null.
	 */
	private SearchControlHandler mSearchHandler;

	/**
	 * Swapped with the list and the empty view: it is visible while a search runs and hidden once
	 * results arrive.
	 */
	private ProgressBar mProgress;
		
	public LdapContactListScreen( MainActivity aMainActivity ) {
	    super( aMainActivity );
		// Detached again in onDestroy; between the two calls the controller can call
		// onDirectoryContactListUpdated on this screen.
		aMainActivity.getUIController().getLdapContactUICBase().getObservable().attachObserver( this );
		mListView = (ObservableListView)getScreenLayout().findViewById(R.id.lv_ldap_contact_screen);
		mEmptyView = (TextView)getScreenLayout().findViewById(R.id.tv_ldap_empty);
		// Starts blank so no "no matches" text shows before any search; initSearch sets the text
		// later.
		mEmptyView.setText("");
        mLdapContactListAdapter = new LdapContactListScreenListAdapter(aMainActivity);
        // A blank header one detailed-list-item high sits above the results; because of it, the
        // adapter's onItemClick subtracts one from the tapped position.
        View emptyListHeader = new View(getMainActivity());
        final int windowTitleHeight = getMainActivity()
            .getResources()
            .getDimensionPixelSize(R.dimen.detailedListItemHeight);
        emptyListHeader.setLayoutParams(new AbsListView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            windowTitleHeight));
        // Passing false makes the header unselectable, so taps on it do not count as item clicks.
        mListView.addHeaderView(emptyListHeader, null, false);
        // ListView shows this view when the adapter count is 0, which also happens when getCount
        // hits an error and returns 0.
        mListView.setEmptyView(mEmptyView);
		mListView.setAdapter(mLdapContactListAdapter);
        mListView.setOnItemClickListener(mLdapContactListAdapter);
        mListView.setOnCreateContextMenuListener(mLdapContactListAdapter);

		mSwitchToAllContacts = (Button)getScreenLayout().findViewById( R.id.b_contacts_screen_switch_to_contacts );
        mSwitchToAllContacts.setBackgroundResource(R.drawable.filter_left);
		mSwitchToAllContacts.setOnClickListener( this );

		mSwitchToBuddies = (Button)getScreenLayout().findViewById( R.id.b_contacts_screen_switch_to_buddies );
		mSwitchToBuddies.setOnClickListener( this );
        mSwitchToBuddies.setBackgroundResource(R.drawable.filter_left);
		if(isImEnabled())
			mSwitchToBuddies.setVisibility(View.VISIBLE);
		else
			mSwitchToBuddies.setVisibility(View.GONE);
		
		mSwitchToLdapContacts= (Button)getScreenLayout().findViewById( R.id.b_contacts_screen_switch_to_ldap );
        mSwitchToLdapContacts.setVisibility(View.VISIBLE);
        // The pressed right-hand background marks this tab as the current one among the three
        // filter buttons.
        mSwitchToLdapContacts.setBackgroundResource(R.drawable.btn_filter_right_pressed);


		mSwitchToLdapContacts.setOnClickListener( this );
		
		mProgress = (ProgressBar)getScreenLayout().findViewById( R.id.pb_ldap_search_directory );
				
		// mAddContactBtn comes from the base screen and may be null; directory results cannot be
		// added from here, so the button is hidden.
		if ( mAddContactBtn != null ) {
			mAddContactBtn.setVisibility( View.GONE );
		}
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.ldap_contact_screen;
	}	

	@Override
	public EScreen getScreen() {
		return EScreen.eLdapContactListScreen;
	}
	
	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}
	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		// The button row takes the filter-bar colour when the variant check in Utils is true, and
		// the navigation-bar colour otherwise.
		addColorViewMapping( R.id.lv_ldap_contact_screen, null, ESetting.ColorSelection );
   	 if(Utils.isRogersAny()) {
		 addColorViewMapping(R.id.contact_screen_linear_layout_buttons, null, ESetting.ColorFilterBar);
	 }else {
		 addColorViewMapping( R.id.contact_screen_linear_layout_buttons, null, ESetting.ColorNavBar );
	 }
	}
	@Override
	protected void recolorTabs() {
   	 ViewGroup vg = (ViewGroup) getScreenLayout().findViewById(R.id.contact_screen_linear_layout_buttons);
		// Recolours all three filter tabs together, located by id inside the button row.
		ColoringHelper.colorTabsRow(new int[]{R.id.b_contacts_screen_switch_to_contacts,
				R.id.b_contacts_screen_switch_to_buddies, R.id.b_contacts_screen_switch_to_ldap}, vg);
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		
		// If a search is still running when the screen is created, for example one that onStop
		// kept alive while a contact's details were shown, only the progress bar is shown;
		// otherwise the list and its empty view are shown.
		if(getMainActivity().getUIController().getLdapContactUICBase().getUICtrlEvents().isOngoingSearch()) {
			mProgress.setVisibility( View.VISIBLE );
			mProgress.setEnabled( true );
			mProgress.invalidate();
			mListView.setVisibility( View.GONE );
			mEmptyView.setVisibility( View.GONE );
		} else {
			mProgress.setVisibility( View.GONE );
			mListView.setVisibility( View.VISIBLE );
			mEmptyView.setVisibility( View.VISIBLE );
		}
		
		// Ties the search view to the list; forceShowSearchBar(true) keeps the search bar visible
		// on this screen.
		mSearchHandler = new SearchControlHandler(mSearchView, mListView,  this.getMainActivity());
		mSearchHandler.forceShowSearchBar( true );
	}

	/**
	 * Nothing is saved or restored, because the rows are read from the controller each time.
	 */
	@Override
	protected void onSaveScreenState( ScreenStateStorage.ScreenState aScreenState ) {
	}
	@Override
	protected void onRestoreScreenState( ScreenStateStorage.ScreenState aScreenState ) {
	}
	
	@Override
	public void onClick(View v) {
		if( v.getId() == R.id.b_contacts_screen_switch_to_contacts ) {
			getMainActivity().getScreenManager().showScreen( EScreenContainer.DetailsScreen, EScreen.AllContacts );
		} else if ( v.getId() == R.id.b_contacts_screen_switch_to_buddies ) {
			getBuddyUICtrl().setContactFilterType( IBuddyUICtrlEvents.EContactFilterType.eBuddies );
			getMainActivity().getScreenManager().showScreen( EScreenContainer.DetailsScreen, EScreen.BuddyListScreen );
		}
	}
	private boolean isImEnabled(){
        return getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ImPresence);		
	}

	@Override
	protected void onStop() {
		// if the user is going to the screen to see the details of the contact then we don't stop the search
		if ( getMainActivity().getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen() != EScreen.eViewLdapContact ) {
			// Passing null sets the controller's directory search string to null; this is skipped
			// only when the details screen now shows eViewLdapContact.
			mLdapContactListAdapter.initSearch( null );
		}		
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		getMainActivity().getUIController().getLdapContactUICBase().getObservable().detachObserver( this );
		super.onDestroy();
	}	 

	
	@Override
	protected boolean onPrepareOptionsMenu( Menu aMenu ) {
		// The search item is added each time the menu is prepared, with the standard search icon.
		aMenu.add( 0, R.id.miSearchContact, 0, R.string.cl_menu_search ).setIcon( android.R.drawable.ic_menu_search );
		return super.onPrepareOptionsMenu( aMenu );	
	}
	
	@Override
	protected boolean onOptionsItemSelected( MenuItem aItem ) {
		boolean retValue; 
		 
		// Only miSearchContact maps to ESearchContact; any other id becomes ENone and is handled
		// by the base class.
		ContactScreen.EMenuOptionIDs id = getMenu( aItem.getItemId() );
		
		switch( id ) {
			case ESearchContact:
				
				 getMainActivity().onSearchRequested();
				retValue = true;
				break;
			default:
				retValue = super.onOptionsItemSelected( aItem );
		}
		 
		return retValue;
	}
	protected ContactScreen.EMenuOptionIDs getMenu( int aItemId ) {
		ContactScreen.EMenuOptionIDs id = ContactScreen.EMenuOptionIDs.ENone; 
		if( aItemId == R.id.miSearchContact ) {
    		id = ContactScreen.EMenuOptionIDs.ESearchContact;
    	}
		return id;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reacts only to the first press (repeat count 0). With results listed, initSearch(null)
		// clears the search string and swaps in the progress bar, then the next lines put the list
		// back and reopen the search UI, consuming the key. With no results, false is returned and
		// the key is not consumed here.
		if ( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 )  {
			if (mLdapContactListAdapter.getCount()>0){
		    	initSearch(null);
		    	mProgress.setVisibility( View.GONE );
		    	mListView.setVisibility( View.VISIBLE );
		    	mEmptyView.setVisibility( View.VISIBLE );
		    	getMainActivity().onSearchRequested();
		    	return true;
		     }
		} else if ( keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0 ) {
	    	 // The search key always opens the search UI and is consumed.
	    	 getMainActivity().onSearchRequested();
	    	 return true;
		}
		 return false;
	}
	
	public void onFriendsContactListUpdated() {
	}

	public void onDirectoryContactListUpdated() {		
		Log.d( LOG_TAG, "onDirectoryContactListUpdated" );
		
		// Covers an update that arrives before onCreate has created the handler.
		if ( mSearchHandler == null ) {
			mSearchHandler = new SearchControlHandler( mSearchView, mListView,  this.getMainActivity() );
			mSearchHandler.forceShowSearchBar( true );
		}
		
		mProgress.setVisibility( View.GONE );
		mListView.setVisibility( View.VISIBLE );
		mEmptyView.setVisibility( View.VISIBLE );
		// Invalidating makes the list call getCount and getView again, and these read the new
		// results straight from the controller.
		mLdapContactListAdapter.notifyDataSetInvalidated();
	}

	public void onCommunitiesFound() {
	}
	/**
	 * Non-empty text prepares the "no matches" message for the case where the search finds
	 * nothing; null or "" leaves the empty view blank. For example, "smi" sets
	 * cl_warning_no_matches, and null sets "".
	 */
	public void initSearch(String text) {			
		Log.d( LOG_TAG, "initSearch" );
		
		if(text != null && !text.equals("")){
			mEmptyView.setText(R.string.cl_warning_no_matches);	
		} else {
			mEmptyView.setText("");
		}
	
		// The list and empty view stay hidden until onDirectoryContactListUpdated shows them
		// again.
		mListView.setVisibility( View.GONE );
		mEmptyView.setVisibility( View.GONE );
		mProgress.setVisibility( View.VISIBLE );
			
		mLdapContactListAdapter.initSearch( text );
	}

	@Override
	protected BaseAdapter getCurrentAdapter() {
		return mLdapContactListAdapter;
	}
	@Override
	protected void searchContacts(CharSequence filter) {
		// Called with the filter typed into the search control; each call starts a new directory
		// search.
		initSearch( filter.toString() );
	}
}
