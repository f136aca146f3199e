/*
 * Shows the user's IM buddies as an indexed, searchable list, with a second panel for pending
 * buddy requests, and lets the user add SIP or XMPP buddies. The screen registers as an observer
 * of the buddy and contacts UI controllers in onCreate and detaches in onDestroy. Controller
 * callbacks such as onBuddyFilterChanged and onBuddyListUpdated drive the tab backgrounds, the
 * panel switch, the adapter refresh and the empty-view text. The add-buddy flow may chain two
 * dialogs held in the single mDialog field, so the first is dismissed before the field is reused.
 * When the IM feature or presence is off, onStart sends the user to a contacts screen instead.
 */
package com.lanvino.voip.ui.contact;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents.EBuddyFilterType;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.ObservableListView;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.coloring.ColoringHelper.EColoringMode;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents.EContactFilterType;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the list of all buddies 
 * 
 */
public class BuddyListScreen extends ContactBaseScreen
    implements
    View.OnClickListener,
    AdapterView.OnItemClickListener,
    IBuddyUICtrlObserver,
    IContactsUICtrlObserver
{
    /**
     * Tag used only by hideSoftKeyboard's error log; contactFilterChanged logs with its own
     * literal.
     */
    private static final String          LOG_TAG                  = "BuddyListScreen";

    /**
     * These initializers run after the superclass constructor returns, so they rely on
     * getMainActivity() and getScreenLayout() already being usable at that point.
     */
    private IAccountsUiCtrlActions       mAccountsUIController    = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
    private IDialogUiCtrlActions         mDialogUICtrl           = getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents();
    private Dialog                       mDialog;
    private List<Account>                mAccountList;
    /**
     * Read once at construction, so onStart's LDAP tab decision does not see a later settings
     * change, while makeTabsVisible asks ldapEnabled() again on every call.
     */
    private boolean                      mLdapEnabled            = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().ldapEnabled();
    private ISettingsUiCtrlActions       mSettingsUiCtrl         = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
    private IBuddyUICtrlEvents           mBuddyUiCtrl            = getMainActivity().getUIController().getBuddyUICBase().getUICtrlEvents();

    private ObservableListView           mBuddyListView          = (ObservableListView) getScreenLayout().findViewById(R.id.lv_buddy_screen);
    private TextView                     mEmptyView              = (TextView) getScreenLayout().findViewById(R.id.tv_bl_empty);
    private ViewGroup                    mBuddyListIndex         = (ViewGroup) getScreenLayout().findViewById(R.id.buddies_list_index);
    /**
     * Gives typed access to the tab buttons and the two panels, the buddy list and the requests
     * list, inside the inflated layout.
     */
    private BuddyListScreenWrapper       mScreen                 = new BuddyListScreenWrapper(getScreenLayout());                                                                                                                                            

    private BuddyListScreenAdapter       mBuddyListAdapter;
    private BuddyRequestsListAdapter     mBuddyRequestsAdapter;

    /**
     * Runs the delayed index-letter setup; onStop clears its queue so that work never runs on a
     * stopped screen.
     */
    private Handler                      mUiHandler;
    /**
     * Created lazily by onBuddiesChanged the first time the list has items, and reused afterwards.
     */
    private SearchControlHandler         mSearchHandler;
    
    
    /**
     * Wires the buddy list, the filter tabs and the requests panel to their listeners, then sets
     * the initial empty-view text with no search filter.
     */
    public BuddyListScreen(MainActivity aMainActivity)
    {
        super(aMainActivity);

        mBuddyListAdapter = new BuddyListScreenAdapter(aMainActivity, this);
        
        View placeholder = new View(getMainActivity());
        int height = getMainActivity().getResources().getDimensionPixelSize(R.dimen.detailedListItemHeight);
        // The header shifts every adapter row down by one in the ListView, which matters to any
        // code that maps list positions back to adapter rows.
        placeholder.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));//Add dummy item to have an empty sppace on the top of the list to show selection of the first item properly when user scrolls down.

        // Passing false for isSelectable keeps the spacer from taking clicks or selection.
        mBuddyListView.addHeaderView(placeholder, null, false);// non-selectable header
        mBuddyListView.setEmptyView(mEmptyView);
        mBuddyListView.setAdapter(mBuddyListAdapter);
        // The adapter itself handles row clicks and context menus, so this screen's own
        // onItemClick only receives clicks from the XMPP account chooser dialog.
        mBuddyListView.setOnItemClickListener(mBuddyListAdapter);
        mBuddyListView.setOnCreateContextMenuListener(mBuddyListAdapter);

        mScreen.getContactsButton().setOnClickListener(this);
        mScreen.getLdapButton().setOnClickListener(this);
        mScreen.getAllBuddiesButton().setOnClickListener(this);
        mScreen.getOnlineBuddiesButton().setOnClickListener(this);

        mBuddyRequestsAdapter = new BuddyRequestsListAdapter(aMainActivity);
        mScreen.getListBuddyRequests().setAdapter(mBuddyRequestsAdapter);
        mScreen.getListBuddyRequests().setOnItemClickListener(mBuddyRequestsAdapter);
        // Accept-all and decline-all are both handled by the requests adapter; the decline-all
        // button is looked up by id rather than through mScreen.
        mScreen.getButtonAcceptAll().setOnClickListener(mBuddyRequestsAdapter);
        getScreenLayout().findViewById(R.id.buddy_requests_button_declineAll).setOnClickListener(mBuddyRequestsAdapter);
        mScreen.getButtonDisplayBuddyRequests().setOnClickListener(this);

        mUiHandler = new Handler();
        
        // The add-contact button is provided by the base screen and can be absent from some
        // layouts, hence the null check here and in onRefresh.
        if (mAddContactBtn != null)
        {
            mAddContactBtn.setOnClickListener(this);
        }
        Utils.applyFontsToAllChildViews(getScreenLayout(), true);
        refreshEmptyView(null);
    }

    
    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.buddy_screen;
    }

    @Override
    public EScreen getScreen()
    {
        return EScreen.BuddyListScreen;
    }

    @Override
    public EScreenGroup getScreenGroup()
    {
        return EScreenGroup.Contact;
    }

    /**
     * Observer registration is paired with detachObserver in onDestroy; without the detach, the
     * controllers would keep calling back into a destroyed screen.
     */
    @Override
    protected void onCreate()
    {
        super.onCreate();
        getMainActivity().getUIController().getBuddyUICBase().getObservable().attachObserver(this);
        getMainActivity().getUIController().getContactsUICBase().getObservable().attachObserver(this);
    }

    @Override
    protected void onStart()
    {
        // Both the IM feature and presence must be on for the buddy screen to stay; otherwise the
        // else branch switches the contact filter to contacts and shows an all-contacts screen
        // instead.
        super.onStart();
        ISettingsUiCtrlActions settingsCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
        if(settingsCtrl.getBool(ESetting.FeatureImps) && settingsCtrl.getBool(ESetting.ImPresence))
        {
            // Unseen requests take priority: the filter is forced to the requests tab and its data
            // is reloaded before the tabs are drawn.
            if (mBuddyUiCtrl.getNewRequestsCount() > 0)
            {
                mBuddyUiCtrl.setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType.eRequests);
                mBuddyRequestsAdapter.refreshData();
            }
            makeTabsVisible();
            
            EBuddyFilterType loBuddyFilterType = getBuddyUICtrl().getBuddyFilterType();
            setupScreenTabs(loBuddyFilterType);
            int ldapButtonVisibility = mLdapEnabled ? View.VISIBLE : View.GONE;
            mScreen.getLdapButton().setVisibility(ldapButtonVisibility);
            // The buddies tab drawable depends on whether another tab sits to its right; the block
            // below can overwrite this choice based on the other optional button.
            if (ldapButtonVisibility == View.VISIBLE)
            {
                mScreen.getBuddiesButton().setBackgroundResource(R.drawable.btn_filter_left_pressed);
            } else
            {
                mScreen.getBuddiesButton().setBackgroundResource(R.drawable.btn_filter_right_pressed);;
            }
            
            int bwConntactsBtnVisibility = settingsCtrl.broadWorksEnabled() ? View.VISIBLE : View.GONE;
            mScreen.getBWConntactsButton().setVisibility(bwConntactsBtnVisibility);
            if (bwConntactsBtnVisibility == View.VISIBLE)
            {
                mScreen.getBuddiesButton().setBackgroundResource(R.drawable.btn_filter_left_pressed);
                mScreen.getBWConntactsButton().setOnClickListener(this);
            } else
            {
                mScreen.getBuddiesButton().setBackgroundResource(R.drawable.btn_filter_right_pressed);
                mScreen.getBWConntactsButton().setOnClickListener(null);
            }

            // Re-applies any search text still in the box so the list matches it on return.
            if (mSearchEdit != null){
                refreshBuddyAdapter(mSearchEdit.getText().toString());
            }
            
            // SOFT_INPUT_ADJUST_PAN pans the window rather than resizing it while the keyboard is
            // shown; onStop restores the unspecified mode.
            getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else
        {
            getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eContacts);
            EScreen screen = settingsCtrl.genbandEnabled() ? EScreen.GBAllContacts : EScreen.AllContacts;
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,screen,false);
        }
    }
	
    @Override
    protected void onStop()
    {
        // Clearing the text means the next onStart starts with an unfiltered list. Pending delayed
        // index setup is also dropped here.
        if (mSearchEdit != null)
        {
            mSearchEdit.setText("");
        }
        dismissDialog(mDialog);
        mUiHandler.removeCallbacksAndMessages(null);
        super.onStop();
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
    }

    @Override
    protected void onDestroy()
    {
        getMainActivity().getUIController().getBuddyUICBase().getObservable().detachObserver(this);
        getMainActivity().getUIController().getContactsUICBase().getObservable().detachObserver(this);
        super.onDestroy();
    }

    @Override
    protected void onRefresh()
    {
        super.onRefresh();
        // Re-runs the current search, allows adding only when an IM-capable SIP account or any
        // XMPP account is active, and redraws the tabs for the stored filter.
        if (mSearchEdit != null)
        {
            refreshBuddyAdapter(mSearchEdit.getText().toString());
        }
        if (mAddContactBtn != null)
        {
        	mAddContactBtn.setEnabled(hasSipAccountsWithIM() || hasXmppAccounts());
        }
        makeTabsVisible();
        setupScreenTabs(getBuddyUICtrl().getBuddyFilterType());
    }

    @Override
    protected void onSaveScreenState(ScreenState aScreenState){}

    @Override
    protected void onRestoreScreenState(ScreenState aScreenState) {}

    /**
     * A brand check in Utils decides whether the two tab rows use the filter-bar color or the
     * nav-bar color; the add button uses the nav-bar color inverted.
     */
    @Override
    protected void mapColoringViews()
    {
        super.mapColoringViews();
        addColorViewMapping(R.id.buddy_screen_search_box_layout, null, ESetting.ColorSearchBar);
        addColorViewMapping(R.id.lv_buddy_screen, null, ESetting.ColorSelection);
        addColorViewMapping(R.id.buddy_requests_lv, null, ESetting.ColorSelection);
        if (Utils.isRogersAny())
        {
            addColorViewMapping(R.id.buddy_screen_filter_layout, null, ESetting.ColorFilterBar);
            addColorViewMapping(R.id.buddy_screen_subfilter_layout, null, ESetting.ColorFilterBar);
        } else
        {
            addColorViewMapping(R.id.buddy_screen_filter_layout, null, ESetting.ColorNavBar);
            addColorViewMapping(R.id.buddy_screen_subfilter_layout, null, ESetting.ColorNavBar);
        }
        addColorViewMapping(R.id.search_cancel, null, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.add_contact, null, ESetting.ColorNavBar, EColoringMode.Inverse);
        addColorViewMapping(R.id.buddy_requests_button_acceptAll, null, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.buddy_requests_button_declineAll, null, ESetting.ColorBrandDefault);
    }

    /**
     * Colors the upper tab row (contacts, buddies, LDAP, extra contacts) and the lower row (all,
     * online, requests) as separate groups.
     */
    @Override
    protected void recolorTabs()
    {
        super.recolorTabs();
        ViewGroup tabRow1 = (ViewGroup) getScreenLayout().findViewById(R.id.buddy_screen_filter_layout);
        ViewGroup tabRow2 = (ViewGroup) getScreenLayout().findViewById(R.id.buddy_screen_subfilter_layout);
        ColoringHelper.colorTabsRow(new int[]
        {
            R.id.b_switch_to_contacts, R.id.b_switch_to_buddies, R.id.b_switch_to_ldap, R.id.b_buddies_switch_to_broadworks
        }, tabRow1);
        ColoringHelper.colorTabsRow(new int[]
        { R.id.b_display_all_buddies, R.id.b_display_online_buddies, R.id.b_display_buddy_requests, }, tabRow2);
    }

    @Override
    protected boolean onPrepareOptionsMenu(Menu menu)
    {
        // The "add buddy" item is added only when at least one active SIP account has IM presence
        // or any XMPP account is active; the method always returns true so the menu is still
        // shown.
        boolean hasSip = hasSipAccountsWithIM();
        boolean hasXmpp = hasXmppAccounts();
        if(hasSip || hasXmpp)
        menu.add(0, R.id.menu_new_buddy, 0, R.string.tAddBuddy);
        return true;
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_new_buddy)
        {
            handleAddContact();
        }
        return true;
    }

    /**
     * Handles the chooser dialog's two entries as well as the tab buttons. Clicks on the filter
     * tabs only set the filter type in the controller; the screen then updates from the
     * onBuddyFilterChanged or onContactFilterChanged callback.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.buddy_chooser_tvNewSip:
                handleNewSipBuddyClicked();
                // The SIP path dismisses the chooser afterwards, while the XMPP path dismisses it
                // inside handleNewXmppBuddyClicked, before mDialog is reused for the account list.
                dismissDialog(mDialog);
                break;

            case R.id.buddy_chooser_tvNewXmpp:
                handleNewXmppBuddyClicked();
                break;

            case R.id.b_switch_to_contacts:
                hideSoftKeyboard();
                getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eContacts);
                break;
                
            case R.id.b_switch_to_ldap:
                hideSoftKeyboard();
                getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eLdapContactListScreen);
                break;
                
            case R.id.b_buddies_switch_to_broadworks:
                hideSoftKeyboard();
                getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eBWContactListScreen);
                break;
                
            case R.id.b_display_all_buddies:
                getBuddyUICtrl().setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType.eAll);
                break;

            case R.id.b_display_online_buddies:
                getBuddyUICtrl().setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType.eOnline);
                break;

            case R.id.b_display_buddy_requests:
                // Requests are reloaded before the filter changes, so the requests panel has fresh
                // data when setupScreenTabs shows it.
                mBuddyRequestsAdapter.refreshData();
                getBuddyUICtrl().setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType.eRequests);
                break;

            case R.id.add_contact:
                handleAddContact();
                break;
            
            default:
                break;
        }
    }

    /**
     * Picks the add flow from the active accounts. Both kinds present opens a SIP/XMPP chooser
     * dialog, whose entries route back through onClick. Only one kind goes straight to that kind's
     * flow. Neither kind does nothing.
     */
    private void handleAddContact()
    {
    	boolean hasSip = hasSipAccountsWithIM();
    	boolean hasXmpp = hasXmppAccounts();
    	
        if (hasSip && hasXmpp)// to mean that we have active sip/xmpp account
        {
            Context loContext = getMainActivity();
            mDialog = new Dialog(loContext);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.buddy_new_chooser); // 2 buttons- sip and xmpp
            View newSip = mDialog.findViewById(R.id.buddy_chooser_tvNewSip);
            newSip.setOnClickListener(this);
            View newXmpp = mDialog.findViewById(R.id.buddy_chooser_tvNewXmpp);
            newXmpp.setOnClickListener(this);

            List<ColoringData> mapping = new ArrayList<ColoringData>();
            int titleId = R.id.buddy_chooser_tvTitle;
            mapping.add(new ColoringData(titleId, null, ESetting.ColorNavBar, EColoringMode.Inverse, false));
            mapping.add(new ColoringData(R.id.buddy_chooser_tvNewSip, null, ESetting.ColorSelection, EColoringMode.Simple, true));
            mapping.add(new ColoringData(R.id.buddy_chooser_tvNewXmpp, null, ESetting.ColorSelection, EColoringMode.Simple, true));
            // android.R.id.content is the dialog's content root, so coloring and fonts are applied
            // to everything set by setContentView.
            ViewGroup layout = (ViewGroup) mDialog.findViewById(android.R.id.content);
            ColoringHelper.colorViews(layout, mapping);
            Utils.applyFontsToAllChildViews(layout, false);
            Utils.applyFontToTextView((TextView)layout.findViewById(titleId), true);

            mDialogUICtrl.show(mDialog);
        } else if (hasSip)// only sip accounts
        {
            handleNewSipBuddyClicked();
        } else if (hasXmpp)// only xmpp
        {
            handleNewXmppBuddyClicked();
        }
    }

    /**
     * Starts an empty contact marked as a buddy, stores it as the shared contact for the next
     * screens, and opens the edit screen in SipBuddy mode.
     */
    private void handleNewSipBuddyClicked()
    {
        ContactFullInfo lContact = new ContactFullInfo();
        getMainActivity().forceHideKeyboard();
        lContact.setBuddyContact(true);
        getContactUICtrl().setContactForScreens(lContact);
        getMainActivity().getScreenManager().showScreen(
                EScreenContainer.DetailsScreen,
                new ScreenKey(EScreen.eEditContacts.getScreenID(),
                        ContactsEditScreen.ContactEditScreenType.SipBuddy));
    }
     
    
    @Override
    public void searchContacts(CharSequence aText)
    {
        refreshBuddyAdapter(aText.toString());
    }
    
    /**
     * Putting the text into the search box and moving the cursor to its end makes the box show the
     * given query, ready for further typing.
     */
    public void searchContactsGlobal(CharSequence aText)
    {
        if (mSearchEdit != null)
        {
            mSearchEdit.setText(aText);
            mSearchEdit.setSelection(aText.length());
        }
    }

    /**
     * Stops at the first active SIP account with IM presence, so the counter is only ever 0 or 1.
     */
    private boolean hasSipAccountsWithIM()
    {
        int liSIPBuddyAccounts = 0;
        for (Account tAccount : mAccountsUIController.getActiveAccounts(EAccountType.Sip))
        {
            if (tAccount.getIsIMPresence())
            {
                liSIPBuddyAccounts++;
                break;
            }
        }
        return liSIPBuddyAccounts > 0;
    }
    
    private boolean hasXmppAccounts()
    {
        return mAccountsUIController.getActiveAccounts(EAccountType.Xmpp).size() > 0;
    }

    /**
     * aiPosition indexes mAccountList as filled by handleNewXmppBuddyClicked; the chooser list is
     * built from that same list in the same order, so a clicked row maps to the right account.
     */
    private void newXmppBuddy(int aiPosition)
    {
        Account loAccount = mAccountList.get(aiPosition);

        if (loAccount != null)
        {
            // The blank buddy carries only the chosen account's nickname; the add-XMPP-buddy
            // screen reads it back through setBuddyForDisplay.
            XmppBuddy loXmppBuddy = new XmppBuddy(); // empty
            loXmppBuddy.setAccount(loAccount.getNickname());
            getBuddyUICtrl().setBuddyForDisplay(loXmppBuddy);// show buddy details empty screen with xmppaccount
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eAddXMPPBuddy);
        }
    }

    /**
     * With exactly one active XMPP account the buddy is created for it directly. With any other
     * count, a dialog lists the account names, and a tap reaches onItemClick, which calls
     * newXmppBuddy with the tapped row.
     */
    private void handleNewXmppBuddyClicked()
    {
        // Any open SIP/XMPP chooser must be closed here, because mDialog is overwritten below and
        // the old dialog would no longer be reachable.
        dismissDialog(mDialog);
        mAccountList = mAccountsUIController.getActiveAccounts(EAccountType.Xmpp);// all active XMPP accounts
        if (mAccountList.size() == 1)// 1 account- automatically create new xmpp buddy
        {
            newXmppBuddy(0);
        } else
        {
            Context loContext = getMainActivity();
            mDialog = new Dialog(loContext);
            mDialog.setContentView(R.layout.buddy_list_of_xmpp_accounts);
            mDialog.setTitle(R.string.tMenuItemNewXmppBuddyChooseAccount);
            ListView loListView = (ListView) mDialog.findViewById(R.id.buddy_list_of_xmpp_accounts);
            
            String[] loAccountDisplayList = new String[mAccountList.size()];
            int i=0;
            for (Account tAccount: mAccountList)
            {
                loAccountDisplayList[i++] = tAccount.getAccountName();
            }

            loListView.setAdapter(new ArrayAdapter<String>(loContext, android.R.layout.simple_list_item_1, loAccountDisplayList));

            mDialogUICtrl.show(mDialog);
            // The listener is set after show(), which still works because taps can only arrive
            // once the dialog is on screen.
            loListView.setOnItemClickListener(this);

        }

    }

    /**
     * Does nothing for null or already hidden dialogs, so it can be called in onStop and after
     * clicks without tracking dialog state.
     */
    private void dismissDialog(Dialog dialog)
    {
        if (dialog != null)
        {
            if (dialog.isShowing())
            {
                mDialogUICtrl.dismiss(dialog);
            }
        }
    }

    /**
     * Shows the contacts tab, shows the buddies tab only with the IM feature and presence on, and
     * shows the LDAP and extra-contacts tabs by their settings. Returns View.GONE only when the
     * buddies tab is hidden and LDAP is off, after hiding the contacts tab too; otherwise it
     * returns View.VISIBLE. Callers here ignore the result.
     */
    private int makeTabsVisible()
    {
        mScreen.getContactsButton().setVisibility(View.VISIBLE);
        mScreen.getContactsButton().setOnClickListener(this);

        if(mSettingsUiCtrl.checkAppFeature(ESetting.FeatureImps) && mSettingsUiCtrl .getBool(ESetting.ImPresence))
        {
            mScreen.getBuddiesButton().setVisibility(View.VISIBLE);
            mScreen.getBuddiesButton().setOnClickListener(this);
        } else
        {
            mScreen.getBuddiesButton().setVisibility(View.GONE);
            if(!mSettingsUiCtrl.ldapEnabled())
            {
                mScreen.getContactsButton().setVisibility(View.GONE);
                return View.GONE;
            }
        }

        if(mSettingsUiCtrl.ldapEnabled())
        {
            mScreen.getLdapButton().setOnClickListener(this);
            mScreen.getLdapButton().setVisibility(View.VISIBLE);
        } else
        {
            mScreen.getLdapButton().setVisibility(View.GONE);
        }

        mScreen.getContactsButton().setBackgroundResource(R.drawable.filter_left);
        // Uses the extra-contacts button visibility as set before this call; the block below only
        // ever turns that button visible, never hides it.
        if(mScreen.getLdapButton().getVisibility() == View.GONE && mScreen.getBWConntactsButton().getVisibility() == View.GONE)
        {
            mScreen.getBuddiesButton().setBackgroundResource(R.drawable.btn_filter_right_pressed);
        } else
        {
            mScreen.getBuddiesButton().setBackgroundResource(R.drawable.btn_filter_left_pressed);
        }
        
        if(mSettingsUiCtrl.broadWorksEnabled())
        {
            mScreen.getBWConntactsButton().setVisibility(View.VISIBLE);
            mScreen.getBWConntactsButton().setOnClickListener(this);
            mScreen.getBWConntactsButton().setBackgroundResource(R.drawable.filter_right);
        }
        super.recolorTabs();
        return View.VISIBLE;
    }

    /**
     * Shows the requests tab only while at least one request exists. It switches between the list
     * panel and the requests panel, and reloads the list with no text filter for the all and
     * online filters. The selected tab gets a pressed drawable; for example, eOnline marks only
     * the online tab as pressed and leaves all and requests plain.
     */
    private void setupScreenTabs(EBuddyFilterType aBuddyFilterType)
    {
        if (mBuddyUiCtrl.getBuddyRequestsCount() > 0)
        {
            mScreen.getButtonDisplayBuddyRequests().setVisibility(View.VISIBLE);
        } else
        {
            mScreen.getButtonDisplayBuddyRequests().setVisibility(View.GONE);
        }
        if (aBuddyFilterType == EBuddyFilterType.eRequests)
        {
            mScreen.getLayoutBuddyList().setVisibility(View.GONE);
            mScreen.getLayoutBuddyRequests().setVisibility(View.VISIBLE);
        } else
        {
            mScreen.getLayoutBuddyList().setVisibility(View.VISIBLE);
            mScreen.getLayoutBuddyRequests().setVisibility(View.GONE);
            mBuddyListAdapter.refreshData(aBuddyFilterType, null);
        }
        switch (aBuddyFilterType)
        {
            case eAll:
                mScreen.getAllBuddiesButton().setBackgroundResource(R.drawable.btn_filter_left_pressed);
                mScreen.getOnlineBuddiesButton().setBackgroundResource(R.drawable.filter_left);
                mScreen.getButtonDisplayBuddyRequests().setBackgroundResource(R.drawable.filter_right);
                break;

            case eOnline:
                mScreen.getAllBuddiesButton().setBackgroundResource(R.drawable.filter_left);
                mScreen.getOnlineBuddiesButton().setBackgroundResource(R.drawable.btn_filter_left_pressed);
                mScreen.getButtonDisplayBuddyRequests().setBackgroundResource(R.drawable.filter_right);
                break;

            case eRequests:
                mScreen.getAllBuddiesButton().setBackgroundResource(R.drawable.filter_left);
                mScreen.getOnlineBuddiesButton().setBackgroundResource(R.drawable.filter_left);
                mScreen.getButtonDisplayBuddyRequests().setBackgroundResource(R.drawable.btn_filter_right_pressed);
                break;

            default:
                break;
        }
        recolorTabs();
    }

    /**
     * Only eContacts causes navigation, to one of two all-contacts screens picked by a settings
     * flag; other filter types just stay on this screen.
     */
    private void contactFilterChanged(EContactFilterType aContactFilterType)
    {
        if (aContactFilterType == EContactFilterType.eContacts)
        {
            Log.d("BuddyListScreen", "contactFilterChanged(eContacts) - change active screen!");
            boolean isGenband = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled();
            EScreen screen = isGenband ? EScreen.GBAllContacts : EScreen.AllContacts;
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,screen,false);
        } else
        {
            Log.d("BuddyListScreen", "contactFilterChanged(eBuddies) - just setting up envirement!");
        }
    }

    /**
     * In requests mode the buddy list is hidden, so it is neither refreshed nor used to update the
     * empty view.
     */
    private void refreshBuddyAdapter(String aFilterString)
    {
        EBuddyFilterType loBuddyFilterType = getBuddyUICtrl().getBuddyFilterType();
        if(loBuddyFilterType != EBuddyFilterType.eRequests)
        {
            mBuddyListAdapter.refreshData(loBuddyFilterType, aFilterString);
            refreshEmptyView(aFilterString);
        }
    }

    /**
     * The warning is cleared only when the adapter has rows and contacts are loaded, either
     * through the cursor or fully sent to the UI. Otherwise a non-empty filter such as "ab" gives
     * the no-matches text and keeps the search bar. A null or empty filter gives the no-contacts
     * text and hides the search bar, because there is nothing to search.
     */
    protected void refreshEmptyView(String aFilterString)
    {
        
        boolean emptyList = mBuddyListAdapter.isEmpty();
        boolean isCursorLoaded = getContactUICtrl().isCursorLoaded();
        boolean areContactsSentToUI = getContactUICtrl().areAllContactSentToUI();
        boolean areContactsLoaded = isCursorLoaded || areContactsSentToUI ? true : false;
        boolean searchTextNotPresent = TextUtils.isEmpty(aFilterString);
        
        if (!emptyList && areContactsLoaded)// list not empty- do not show warning
        {
            mEmptyView.setText("");
            mSearchView.setVisibility(View.VISIBLE);
        } 
        else
        {
            if (aFilterString != null && !aFilterString.isEmpty())     
                mEmptyView.setText(R.string.cl_warning_no_matches);
            else
                mEmptyView.setText(R.string.cl_warning_no_contacts);
            
            if (searchTextNotPresent)
            {
                mSearchView.setVisibility(View.GONE);
            } else
            {
                mSearchView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reloads the list without a filter, resets the empty view, and then rebuilds or hides the
     * letter index.
     */
    @Override
    public void onBuddyListUpdated()
    {
        refreshBuddyAdapter(null);
        refreshEmptyView(null);
        onBuddiesChanged();
    }

    /**
     * With at least one row, search handling is set up, and on API levels above 10 the index
     * column is shown. With no rows, the old letters are removed and the column is hidden.
     */
    public void onBuddiesChanged()
    {
        if (mBuddyListAdapter.getCount() >0)
        {
            if (mSearchHandler == null)
                mSearchHandler = new SearchControlHandler(mSearchView, mBuddyListView, getMainActivity());
            
            // The letters are sized from the list parent's laid-out height, so they are built 500
            // ms later on the UI handler rather than right away.
            if(Utils.getApiLevel() > 10)
            {
                mBuddyListIndex.setVisibility(View.VISIBLE);
                //post into UI thread;
                mUiHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setupIndexLetters();
                    }
                }, 500);
            }
        } else
        {
            mBuddyListIndex.removeAllViews();
            mBuddyListIndex.setVisibility(View.GONE);
        }
    }
    
    /**
     * Rebuilds the side index, one TextView per adapter section. Each letter has zero height and
     * weight 1, so the letters share the column evenly. Any exception is printed and leaves the
     * index partly built or empty.
     */
    private void setupIndexLetters()
    {
        try
        {
            mBuddyListIndex.removeAllViews();
            ViewGroup parentList = 	(ViewGroup) mBuddyListView.getParent();
            int totalHeight = parentList.getHeight();
            String[] sections = (String[]) mBuddyListAdapter.getSections();
            float tSize = 0;
            // The division is integer division before scaling. For example, a height of 800 with
            // 26 sections gives 800/26 = 30, times 0.7 = 21 px, then capped at mMaxLetterSize.
            // With no sections the size stays 0 and the loop adds nothing.
            if(sections.length != 0)
                tSize = 0.7F*(totalHeight/sections.length);
            float textSize = tSize > mMaxLetterSize ? mMaxLetterSize : tSize;     
            ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
            if (settings == null) return;
            
            for (int i=0; i < sections.length; i++)
            {
                    TextView loLetter = new TextView(getMainActivity());
                    loLetter.setText(sections[i]);
                    loLetter.setTextColor(ColoringHelper.convertToColorInt(settings.getStr(ESetting.ColorBrandTint)));
                    loLetter.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    loLetter.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
                    loLetter.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                    LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
                    loLetter.setLayoutParams(tvParams);
                    Utils.applyFontToTextView(loLetter, false);
                    mBuddyListIndex.addView(loLetter);
                    
                    loLetter.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                        	TextView tv = (TextView) v;
                        	// A section with no matching row returns a negative position, and the
                        	// list is then left where it is.
                        	int position = mBuddyListAdapter.getListPositionForSection(tv.getText().toString());
                    		if (position > -1)
        					   mBuddyListView.setSelection(position);
                        }
                    });
            }   
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard, redraws both tab rows for the new filter, and, if the search box holds
     * text, puts it back into the box so the new filter view shows the same query. The empty view
     * then uses that text, or "" when there is none.
     */
    @Override
    public void onBuddyFilterChanged(EBuddyFilterType aBuddyFilterType)
    {
        getMainActivity().forceHideKeyboard();
        makeTabsVisible();
        setupScreenTabs(aBuddyFilterType);
        String tempString = "";
        if(mSearchEdit!=null && !TextUtils.isEmpty(mSearchEdit.getText().toString()))
        {
            tempString = mSearchEdit.getText().toString();
			searchContactsGlobal(tempString);
        }
        refreshEmptyView(tempString);
    }

    @Override
    public void onContactFilterChanged(EContactFilterType aContactFilterType)
    {
        contactFilterChanged(aContactFilterType);
    }

    /**
     * A contact list change reloads buddies without a filter, even if the search box holds text.
     */
    @Override
    public void onContactListChanged()
    {
        refreshBuddyAdapter(null);
    }

    /**
     * Only the XMPP account chooser dialog uses this screen as its item listener, so aPosition is
     * an index into mAccountList.
     */
    @Override
    public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId)
    {
        newXmppBuddy(aPosition);
        dismissDialog(mDialog);
    }

    public void onNewContactAdded(ContactData aContact)
    {
    }

    @Override
	public void onContactsLoaded() 
    {
	}


    @Override
    public void onContactDeleted()
    {

    }

    /**
     * A failure to get or use the input method service is logged and swallowed, so a tab click
     * still goes through.
     */
    private void hideSoftKeyboard()
    {
        try
        {
            InputMethodManager loInputMethodManager = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            loInputMethodManager.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
        } catch (Exception e)
        {
            Log.e(LOG_TAG, "hideSoftKeyboard error");
        }
    }

    /**
     * Lets the base screen work with the buddy adapter as the active list adapter.
     */
    @Override
    protected BaseAdapter getCurrentAdapter()
    {
        return mBuddyListAdapter;
    }


    /**
     * Accept-all and decline-all appear only when more than one request exists in total. For
     * example, 1 request hides them and 2 show them; newRequestsCounter does not affect this.
     */
    @Override
    public void onBuddyRequestNumberChanged(int newRequestsCounter, int allRequestsCounter)
    {
        if (allRequestsCounter > 1)
        {
            mScreen.getLayoutAcceptDeclineAll().setVisibility(View.VISIBLE);
        } else
        {
            mScreen.getLayoutAcceptDeclineAll().setVisibility(View.GONE);
        }
    }

}
