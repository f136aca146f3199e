/*
 * Gives cached access to the buddy screen's switch buttons, list and request layouts, and request
 * list inside one root view. Each getter looks its view up by id on its first call and returns the
 * stored reference after that. The wrapper holds no other state, so the root view given to the
 * constructor must contain these ids. A missing id returns null, and the lookup runs again on the
 * next call.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.facebook.android.R;

class BuddyListScreenWrapper
{
    /**
     * Root view searched by every getter. It is set once in the constructor and never replaced.
     */
    private View mBaseView;

    /**
     * Each view field stays null until its getter first runs.
     */
    private Button mContactsButton;
    private Button mBuddiesButton;
    private Button mLdapButton;
    private Button mBWContactsButton;
    private Button mAllBuddiesButton;
    private Button mOnlineBuddiesButton;
    private Button mAcceptAll;
    private Button mDisplayBuddyRequestList;

    
    /**
     * Containers for the buddy list and the buddy-request panel.
     */
    private RelativeLayout mBuddyListLayout;
    private RelativeLayout mBuddyRequestsLayout;

    private ListView mBuddyRequestsListView;
    private LinearLayout mAcceptDeclineAllLayout;
    
    public BuddyListScreenWrapper(View aBaseView)
    {
        mBaseView = aBaseView;
    }

    /**
     * Every getter follows this pattern: find by id only while the field is null, cast to the
     * expected widget type, and cache the result.
     */
    public Button getContactsButton()
    {
        if(mContactsButton == null)
        {
            mContactsButton = (Button)mBaseView.findViewById(R.id.b_switch_to_contacts);
        }
        return mContactsButton;
    }

    public Button getBuddiesButton()
    {
        if(mBuddiesButton == null)
        {
            mBuddiesButton = (Button)mBaseView.findViewById(R.id.b_switch_to_buddies);
        }
        return mBuddiesButton;
    }

    public Button getBWConntactsButton()
    {
        if(mBWContactsButton == null)
        {
            mBWContactsButton = (Button)mBaseView.findViewById(R.id.b_buddies_switch_to_broadworks);
        }
        return mBWContactsButton;
    }
    
    public Button getLdapButton()
    {
        if(mLdapButton == null)
        {
            mLdapButton = (Button)mBaseView.findViewById(R.id.b_switch_to_ldap);
        }
        return mLdapButton;
    }
    
    public Button getAllBuddiesButton()
    {
        if(mAllBuddiesButton == null)
        {
            mAllBuddiesButton = (Button)mBaseView.findViewById(R.id.b_display_all_buddies);
        }
        return mAllBuddiesButton;
    }
    
    public Button getOnlineBuddiesButton()
    {
        if(mOnlineBuddiesButton == null)
        {
            mOnlineBuddiesButton = (Button)mBaseView.findViewById(R.id.b_display_online_buddies);
        }
        return mOnlineBuddiesButton;
    }

    public Button getButtonAcceptAll()
    {
        if(mAcceptAll == null)
        {
            mAcceptAll = (Button)mBaseView.findViewById(R.id.buddy_requests_button_acceptAll);
        }
        return mAcceptAll;
    }

    public Button getButtonDisplayBuddyRequests()
    {
        if(mDisplayBuddyRequestList == null)
        {
            mDisplayBuddyRequestList = (Button)mBaseView.findViewById(R.id.b_display_buddy_requests);
        }
        return mDisplayBuddyRequestList;
    }
    
    public RelativeLayout getLayoutBuddyList()
    {
        if(mBuddyListLayout == null)
        {
            mBuddyListLayout = (RelativeLayout)mBaseView.findViewById(R.id.rl_buddy_list_layout);
        }
        return mBuddyListLayout;
    }

    public RelativeLayout getLayoutBuddyRequests()
    {
        if(mBuddyRequestsLayout == null)
        {
            mBuddyRequestsLayout = (RelativeLayout)mBaseView.findViewById(R.id.rl_buddy_requests_layout);
        }
        return mBuddyRequestsLayout;
    }

    public LinearLayout getLayoutAcceptDeclineAll()
    {
        if(mAcceptDeclineAllLayout == null)
        {
            mAcceptDeclineAllLayout = (LinearLayout)mBaseView.findViewById(R.id.buddy_requests_buttons_ll);
        }
        return mAcceptDeclineAllLayout;
    }

    public ListView getListBuddyRequests()
    {
        if(mBuddyRequestsListView == null)
        {
            mBuddyRequestsListView = (ListView)mBaseView.findViewById(R.id.buddy_requests_lv);
        }
        return mBuddyRequestsListView;
    }

}
