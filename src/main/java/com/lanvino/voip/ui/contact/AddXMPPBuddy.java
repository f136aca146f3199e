/*
 * Screen that adds a new XMPP buddy from a typed username and display name. onCreate takes the
 * buddy currently selected for display from the buddy controller and keeps it only if it is an
 * XmppBuddy, because that buddy's account is the fallback account for the new entry. On Save,
 * onClick fills a fresh XmppBuddy through collectPageData, which can swap the fallback for the
 * XMPP account whose domain matches the typed address. It then asks the buddy controller to add
 * the buddy, closing the screen on success and showing a toast on failure. onStart hides the
 * navigation screen and onStop shows it again.
 */
package com.lanvino.voip.ui.contact;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.facebook.android.R;

public class AddXMPPBuddy extends ContactBaseScreen implements View.OnClickListener
{

    private final static String LOG_TAG = "AddXMPPBuddy";
    
    /**
     * Field initializers run after the superclass constructor returns, so getScreenLayout() here
     * already returns the base screen's layout. The wrapper looks up the individual views only
     * when they are first requested.
     */
    private AddXmppBuddyScreenWrapper mScreen = new AddXmppBuddyScreenWrapper(getScreenLayout());
    /**
     * Stays null unless onCreate found an XmppBuddy; collectPageData reads its account as the
     * default account for the new buddy.
     */
    private XmppBuddy mXmppBuddy;
    /**
     * Used only by collectPageData to list XMPP accounts for domain matching.
     */
    private IAccountsUiCtrlActions mAccountsUIController;
    
    public AddXMPPBuddy(MainActivity mainActivity)
    {
        super( mainActivity);

        // Both buttons share this screen as listener; onClick tells them apart by view id.
        mScreen.getSaveButton().setOnClickListener(this);
        mScreen.getCancelButton().setOnClickListener(this);
        
        mAccountsUIController = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.add_xmpp_buddy_screen;
    }

    @Override
    public EScreen getScreen()
    {
        return EScreen.eAddXMPPBuddy;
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
        
        IBuddy buddy = getBuddyUICtrl().getBuddyForDisplay();
        if(buddy == null)
        {
            Log.e(LOG_TAG, "buddy is null");
        }
        else if(buddy instanceof XmppBuddy == false)
        {
            Log.e(LOG_TAG, "Specified XmppBuddy == " + buddy);
        }
        else
        {
            // mXmppBuddy is set only on this branch. If the displayed buddy is null or of another
            // type, collectPageData treats the account as empty when Save is pressed.
            mXmppBuddy = (XmppBuddy) buddy;
        
            // The selected buddy supplies only its account; its name and address are not copied,
            // so both input fields start empty.
            mScreen.getUsername().setText("");
            
            mScreen.getDisplayName().setText("");

            // Fonts are applied only when a usable XmppBuddy was found.
            Utils.applyFontsToAllChildViews(getScreenLayout(), false);
        }
    }
    
    @Override
    protected void onStart()
    {
        // The navigation screen stays hidden while this form is shown and is restored in onStop.
        super.onStart();
        
        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
    }
    
    @Override
    protected void onDestroy()
    {
        // Drops the view wrapper before the base class tears the screen down.
        mScreen = null;
        
        super.onDestroy();
    }

    @Override
    protected void onStop()
    {
        InputMethodManager loInputMethodManager = (InputMethodManager)getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
         
        // Closes the soft keyboard attached to this screen's window so it does not stay open after
        // the form is left.
        loInputMethodManager.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
        
        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
        
        super.onStop();
    }

    @Override
    protected void mapColoringViews()
    {
        super.mapColoringViews();

        addColorViewMapping(R.id.add_xmpp_buddy_topActionBar,        null,   ESetting.ColorNavBar);
        
        // Save and cancel use the brand default color for both color slots.
        addColorViewMapping(R.id.b_save_xmpp_buddy,        ESetting.ColorBrandDefault,                   ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.b_cancel_add_to_xmpp_buddy_list, ESetting.ColorBrandDefault,   ESetting.ColorBrandDefault);

        addColorViewMapping(R.id.add_xmpp_buddy_topActionBar,                    null,   ESetting.ColorNavBar);
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState state)
    {
        
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState state)
    {

    }

  // need to be implemented for the base class
    @Override
    protected void searchContacts(CharSequence loFilterString)
    {
    }

    /**
     * This screen has no list, so there is no adapter to expose to the base class.
     */
    @Override
    protected BaseAdapter getCurrentAdapter()
    {
        return null;
    }
    
    @Override
    public void onClick(View v)
    {
    	if (v.getId() == R.id.b_save_xmpp_buddy)
        {
            // A new object is filled rather than mXmppBuddy, so the selected buddy itself is never
            // modified.
            XmppBuddy loXmppBuddy = new XmppBuddy();
            
            // The boolean result is ignored; the next check tests the IM address instead, which
            // collectPageData sets only when both the account and the trimmed username are
            // non-empty.
            collectPageData( loXmppBuddy );

            if(!TextUtils.isEmpty(loXmppBuddy.getImAddress()))
            {
                // Passes the chosen account, the trimmed username as address, the display name
                // (which may be empty), the fixed values -1 and an empty string, and the XMPP
                // account type.
                boolean lbAddSucced = getBuddyUICtrl().addNewBuddyWithName(loXmppBuddy.getAccount(), loXmppBuddy.getImAddress(), -1, loXmppBuddy.getDisplayName(), "", EAccountType.Xmpp);
                if(lbAddSucced == false)
                {
                    CustomToast.makeCustText(getMainActivity(), R.string.tAddXMPPBuddyFailure, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // On success this screen is closed by removing the details container's screen,
                    // the same step Cancel performs.
                    getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false); 
                }
            }
            else
            {
                // Reached when there was no fallback account or the trimmed username was empty.
                CustomToast.makeCustText(getMainActivity(), R.string.tAddXMPPBuddyFailureEmpty, Toast.LENGTH_LONG).show();
            }
        }
        else if (v.getId() == R.id.b_cancel_add_to_xmpp_buddy_list)
        {
            getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false); 
        }
    }

	/**
	 * Returns true only when the selected buddy has a non-empty account and the trimmed username
	 * is non-empty, and only then writes the address, display name and account. For example, with
	 * "bob@lan" and an XMPP account whose domain is "lan" and nickname is "work", the account
	 * becomes "work". With "bob", the selected buddy's account is kept.
	 */
	private boolean collectPageData(XmppBuddy aBuddy)
    {
        boolean lbReturnValue = true;
        
        //Set account
        String lsAccountId = mXmppBuddy != null ? mXmppBuddy.getAccount() : null;
        // Domain matching is reached only when a fallback account exists, so a missing fallback
        // blocks saving even if the domain would match an account.
        if(!TextUtils.isEmpty(lsAccountId))
        {
            //username becomes the IM address
            String lsUsername = mScreen.getUsername().getText().toString().trim();
            if(!TextUtils.isEmpty(lsUsername))
            {
                //set displayname
                String lsDisplayname = mScreen.getDisplayName().getText().toString().trim();
                
                aBuddy.setImAddress(lsUsername);
                aBuddy.setDisplayName(lsDisplayname);
                
                // use the XMPP account whose domain matches the address, if any
                Account loAccount = null;
                if(lsUsername.contains("@"))
                {
                    String[] lsTmpStrings = lsUsername.split("@");
                    // "a@b@c" splits into three parts and "a@" into one, so neither is matched and
                    // the fallback account is kept.
                    if(lsTmpStrings.length == 2)
                    {
                        String lsDomain = lsTmpStrings[1];
                        for (Account tAccount : mAccountsUIController.getAccounts(EAccountType.Xmpp))
                        {
                            // The comparison is exact and case-sensitive, and the first matching
                            // account wins.
                            if(tAccount.getDomain().equals(lsDomain))
                            {
                                loAccount = tAccount;
                                break;
                            }
                        }
                    }
                }
                if(loAccount!=null)
                {
                    // The matched account's nickname, not its domain, is stored as the buddy's
                    // account.
                    lsAccountId = loAccount.getNickname();
                }
                aBuddy.setAccount(lsAccountId);
            }
            else
            {
                lbReturnValue = false;
            }
        }
        else
        {
            lbReturnValue = false;
        }
        
        return lbReturnValue;
    }

	

	
	
}
