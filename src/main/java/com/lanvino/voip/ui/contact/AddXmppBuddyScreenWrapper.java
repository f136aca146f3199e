/*
 * Holds the add-XMPP-buddy screen's root view and looks up the save and cancel buttons and the
 * display-name and username fields the first time each is requested. Each view is cached so later
 * calls skip findViewById.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.EditText;

import com.facebook.android.R;

class AddXmppBuddyScreenWrapper
{

    private View mBaseView;
    private View mSaveButton;
    private View mCancelButton;
    private EditText mDisplayName;
    private EditText mUsername;

    public AddXmppBuddyScreenWrapper(View aBaseView)
    {
        // The root must contain the four ids used below. If an id is absent, findViewById returns
        // null, nothing is cached, and the lookup repeats on every call.
        mBaseView = aBaseView;
    }
    
    public View getSaveButton()
    {
        if(mSaveButton == null)
        {
            mSaveButton = mBaseView.findViewById(R.id.b_save_xmpp_buddy);
        }
        return mSaveButton;
    }
    
    public View getCancelButton() {
        if(mCancelButton == null)
        {
            mCancelButton = mBaseView.findViewById(R.id.b_cancel_add_to_xmpp_buddy_list);
        }
        return mCancelButton;
    }
    
    public EditText getDisplayName()
    {
        if(mDisplayName == null)
        {
            mDisplayName = (EditText) mBaseView.findViewById(R.id.edit_text_add_xmpp_buddy_displayname);
        }
        return mDisplayName;
    }

    public EditText getUsername()
    {
        if(mUsername == null)
        {
            mUsername = (EditText) mBaseView.findViewById(R.id.edit_text_add_xmpp_buddy_username);
        }
        return mUsername;
    }
    
}
