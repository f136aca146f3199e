/*
 * Screen listing BroadWorks contacts, with a tab row for switching to all contacts or buddies and
 * a side column of index letters for jumping within the list. It observes the BroadWorks contact
 * controller from construction until onDestroy. On each list update it refills the adapter,
 * updates the empty message, and schedules setupIndexLetters 500 ms later on the UI handler to
 * rebuild the letter column. Searches pass through searchContacts or initSearch into the adapter
 * and then into refreshEmptyView. onStop clears the search text and cancels any pending index
 * rebuild.
 */
package com.lanvino.voip.ui.contact;

import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.ObservableListView;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.contact.bw.IBWContactUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

public class BWContactListScreen extends ContactBaseScreen implements View.OnClickListener,
    IBWContactUICtrlObserver
{
    private ObservableListView mListView;
    private View mEmptyView;
    private ViewGroup mBwFriendsListIndex;
    private BWContactListScreenListAdapter mBWContactListAdapter;
    /**
     * Posts delayed index-letter rebuilds; onStop removes everything still queued on it.
     */
    private Handler mUiHandler;
    private Button mSwitchToAllContacts;
    private Button mSwitchToBuddies;
    private Button mSwitchToBWContact;
    /**
     * Created lazily the first time the list has entries, then reused.
     */
    private SearchControlHandler mSearchHandler;

    public BWContactListScreen( MainActivity aMainActivity )
    {
        super( aMainActivity);

        // Registered here so updates arrive while the screen exists; onDestroy detaches it again.
        aMainActivity.getUIController().getBWContactUICBase().getObservable().attachObserver(this);

        mListView = (ObservableListView)getScreenLayout().findViewById(R.id.lv_bw_contact_screen);
        View placeholder = new View(getMainActivity());
        int itemHeight = getMainActivity().getResources().getDimensionPixelSize(R.dimen.detailedListItemHeight);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
        placeholder.setLayoutParams(lp);
        // Adds an empty header one list-item high, not selectable, which pushes the first contact
        // row down by that height.
        mListView.addHeaderView(placeholder,null, false);

        mEmptyView = getScreenLayout().findViewById(R.id.tv_bw_cl_empty);
        // The list view switches to this view when the adapter is empty; refreshEmptyView chooses
        // its text.
        mListView.setEmptyView(mEmptyView);

        mBwFriendsListIndex = (ViewGroup)getScreenLayout().findViewById(R.id.broadworks_list_index);

        mUiHandler = new Handler();
        mBWContactListAdapter = new BWContactListScreenListAdapter(aMainActivity, this);
        mListView.setAdapter( mBWContactListAdapter);
        mListView.setOnItemClickListener( mBWContactListAdapter);
        // The adapter handles both item clicks and long-press context menus.
        mListView.setOnCreateContextMenuListener( mBWContactListAdapter);

        mSwitchToAllContacts = (Button)getScreenLayout().findViewById(R.id.b_switch_to_contacts);
        mSwitchToAllContacts.setBackgroundResource(R.drawable.filter_left);
        mSwitchToAllContacts.setOnClickListener(this);
        mSwitchToBuddies = (Button)getScreenLayout().findViewById(R.id.b_bwcontacts_screen_switch_to_buddies);
        mSwitchToBuddies.setBackgroundResource(R.drawable.filter_left);
        mSwitchToBuddies.setOnClickListener(this);
        mSwitchToBWContact = (Button)getScreenLayout().findViewById(R.id.b_switch_to_bw_contact);
        // The BroadWorks tab gets the pressed background because it marks the screen currently
        // shown.
        mSwitchToBWContact.setBackgroundResource(R.drawable.btn_filter_right_pressed);
        mSwitchToBWContact.setOnClickListener(this);

        recolorTabs();

        // The add-contact button from the base screen is hidden, so contacts cannot be added from
        // this list.
        if (mAddContactBtn != null){
            mAddContactBtn.setVisibility(View.GONE);
        }

        // Fills the list once at construction, before any controller update arrives.
        onContactListUpdated();
    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.bw_contact_screen;
    }

    @Override
    public EScreen getScreen()
    {
        return EScreen.eBWContactListScreen;
    }

    @Override
    public EScreenGroup getScreenGroup()
    {
        return EScreenGroup.Contact;
    }

    @Override
    protected void onCreate()
    {
        
        super.onCreate();
    }

    @Override
    protected void onDestroy()
    {
        getMainActivity().getUIController().getBWContactUICBase().getObservable().detachObserver(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aState)
    {
        
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState)
    {
        
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Updates the empty message from the adapter's current count each time the screen starts.
        refreshEmptyView();
    }

    @Override
    protected void onStop()
    {
        if (mSearchEdit != null)
        {
            // Clears any filter text the user typed before the screen stops.
            mSearchEdit.setText("");
        }
        // Cancels pending setupIndexLetters runs so they do not build views for a stopped screen.
        mUiHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    protected void mapColoringViews()
    {
        super.mapColoringViews();
        addColorViewMapping(R.id.broadworks_contacts_search_box_layout,   null,           ESetting.ColorSearchBar);
        addColorViewMapping(R.id.lv_bw_contact_screen,          null,   ESetting.ColorSelection);
        // The filter bar takes its color from a different setting depending on this brand check.
        if(Utils.isRogersAny())
        {
            addColorViewMapping(R.id.broadworks_contact_list_filters,     null,   ESetting.ColorFilterBar);
        }
        else
        {
            addColorViewMapping(R.id.broadworks_contact_list_filters,     null,   ESetting.ColorNavBar);
        }
        addColorViewMapping(R.id.search_cancel,		            null,   ESetting.ColorBrandDefault);

    }

    protected void recolorTabs()
    {

        // ColoringHelper colors the three filter buttons found inside this tab row.
        ViewGroup tabRow = (ViewGroup)getScreenLayout().findViewById(R.id.broadworks_contact_list_filters);
        int[] cached_ids = {R.id.b_switch_to_contacts, R.id.b_bwcontacts_screen_switch_to_buddies, R.id.b_switch_to_bw_contact};
        ColoringHelper.colorTabsRow(cached_ids, tabRow);
    }

    @Override
    public void onClick( View aV )
    {
        if( aV.getId() == R.id.b_switch_to_contacts )
        {
        	getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AllContacts);
        } 
        else if (aV.getId() == R.id.b_bwcontacts_screen_switch_to_buddies)
        {
        	getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.BuddyListScreen);
        } 
        //no "else" statement needed here since we are already in the BroadWorks contacts screen
      
    }
    
    /**
     * Creates letter rows.
     * !This method must be called from the UI thread only.
     */
    private void setupIndexLetters()
    {
        try
        {
            if (mBWContactListAdapter != null)
            {
                // Old letters are removed first, so repeated rebuilds replace the column instead
                // of adding to it.
                mBwFriendsListIndex.removeAllViews();
                
                // If the parent has not been laid out yet its height is 0, and every letter gets
                // size 0.
                int height = ((ViewGroup)mListView.getParent()).getHeight();
    
                String[] letters = (String[])mBWContactListAdapter.getSections();
                
                float letterSize = 0;
                // An empty section array would divide by zero; letterSize stays 0 and the loop
                // adds nothing.
                if (letters.length != 0)
                {
                    // The division is integer division before scaling: height 700 with 26 letters
                    // gives 700 / 26 = 26, times 0.7 = 18.2 px. The result is then capped at
                    // mMaxLetterSize.
                    letterSize = ( height / letters.length ) * 0.7f;
                }

                if (letterSize > mMaxLetterSize)
                {
                    letterSize = mMaxLetterSize;
                }
                
                ISettingsUiCtrlActions loSettingsSlotController = 
                    getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
                
                // Letters are added only when the settings controller is available, because the
                // tint color comes from it.
                if (loSettingsSlotController != null)
                {
                    for (int i = 0; i < letters.length; i++)
                    {
                        try
                        {
                            TextView loLetterView = new TextView(getMainActivity());
                            loLetterView.setText(letters[i]);
                            loLetterView.setTextColor(ColoringHelper.convertToColorInt(loSettingsSlotController.getStr(ESetting.ColorBrandTint)));
                            loLetterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, letterSize); 
                            loLetterView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                            loLetterView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                            // Height 0 with weight 1 gives every letter an equal share of the
                            // column's height.
                            LinearLayout.LayoutParams loParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                            loLetterView.setLayoutParams(loParams);
                            
                            Utils.applyFontToTextView(loLetterView, false);
                            
                            mBwFriendsListIndex.addView(loLetterView);
                            
                            loLetterView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View aView)
                                {
                                    TextView v = (TextView)aView;
                                    // Maps the clicked letter to a list position; -1 means the
                                    // section was not found, and the list is left where it is.
                                    int pos = mBWContactListAdapter.getListPositionForSection(v.getText().toString());
                                    if (pos > -1)
                                    {
                                        mListView.setSelection(pos);
                                    }
                                }
                            });
                        }
                        catch(Exception e)
                        {
                            // A failure on one letter stops the loop, and letters already added
                            // stay in place.
                            break;                      
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any other failure while rebuilding is only printed, and the column keeps whatever
            // was built before the error.
            e.printStackTrace();
        }
    }

    public void onContactListUpdated()
    {
        refreshEmptyView();
        
        // The adapter count after this refill decides whether the index column is shown.
        mBWContactListAdapter.refillList();
        
        if (mBWContactListAdapter.getCount() > 0)
        {
            if (mSearchHandler == null)
            {
                mSearchHandler = new SearchControlHandler(mSearchView, mListView, getMainActivity());
            }
            
            // Index letters are set up only above API level 10; on lower levels the column's
            // visibility is left unchanged.
            if (Utils.getApiLevel() > 10 )
            {
                mBwFriendsListIndex.setVisibility(View.VISIBLE);

                // Each update posts its own rebuild without cancelling earlier ones. Because every
                // rebuild clears the column first, rapid updates still end with a single set of
                // letters.
                mUiHandler.postDelayed(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        setupIndexLetters();
                    }
                    
                }, 500);
                
            }
        }
        else
        {
            // With no entries the column is emptied and hidden.
            mBwFriendsListIndex.removeAllViews();
            mBwFriendsListIndex.setVisibility(View.GONE);
            
        }
    }

    public void initSearch(String aFilterString)
    {
        // Filters the adapter by the given text, then updates the empty message to match the new
        // count.
        mBWContactListAdapter.initSearch(aFilterString);
        refreshEmptyView();
    }

    protected boolean onPrepareOptionsMenu(Menu aMenu)
    {
        return super.onPrepareOptionsMenu(aMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem)
    {
        // Reports every menu item as handled without acting on it.
        return true;
    }

    protected void refreshEmptyView()
    {
        final TextView ev = (TextView)mEmptyView;
        // Uses the trimmed search text, or an empty string when there is no search field, to
        // decide which empty message applies.
        final String lUserEntry = mSearchEdit != null ? mSearchEdit.getText().toString().trim() : "";
        
        if(mBWContactListAdapter.getCount() > 0)
        {
            ev.setText("");
            mEmptyView.setVisibility(View.GONE);
        }else{
            // A non-empty search means nothing matched it; otherwise the list itself has no
            // contacts.
            if( ! TextUtils.isEmpty( lUserEntry ) )
            {
                ev.setText(R.string.cl_warning_no_matches);
            } 
            else
            {
                ev.setText(R.string.cl_warning_no_contacts);
            }
            
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Performs the same index-column handling as onContactListUpdated, without refilling the
     * adapter or refreshing the empty view, and also tolerates a null adapter.
     */
    public void onIndicesChanged()
    {
        if (mBWContactListAdapter != null && mBWContactListAdapter.getCount() > 0)
        {
            if (mSearchHandler == null)
            {
                mSearchHandler = new SearchControlHandler(mSearchView, mListView, getMainActivity());
            }
            
            if (Utils.getApiLevel() > 10 )
            {
                mBwFriendsListIndex.setVisibility(View.VISIBLE);
                
                mUiHandler.postDelayed(new Runnable()
                {
    
                    @Override
                    public void run()
                    {
                        setupIndexLetters();
                    }
                    
                }, 500);
                
            }
        }
        else
        {
            mBwFriendsListIndex.removeAllViews();
            mBwFriendsListIndex.setVisibility(View.GONE);
            
        }
        
    }
    
    @Override
    protected void searchContacts( CharSequence loFilterString )
    {
        // A null filter is treated as an empty one, and non-null text is trimmed before searching.
        if(loFilterString != null)
        {
            mBWContactListAdapter.initSearch( loFilterString.toString().trim());
        }
        else
        {
            mBWContactListAdapter.initSearch( "" );
        }
        
        refreshEmptyView();
    }

    @Override
    protected BaseAdapter getCurrentAdapter()
    {
        // Gives the base screen access to this list's adapter.
        return mBWContactListAdapter;
    }

}
