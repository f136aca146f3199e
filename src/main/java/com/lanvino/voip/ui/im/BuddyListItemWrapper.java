/*
 * Holds one buddy row's view and looks up its status icon and two name text views on first
 * request, caching each one so a recycled row skips repeated findViewById calls. A view that is
 * not found stays null and is searched for again on the next call.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.R;

class BuddyListItemWrapper {
    
    private TextView mBuddyFirstName;
    private TextView mBuddyLastName;
    private ImageView mPresenceImage;
    private View mBaseView;
    
    public BuddyListItemWrapper( View aBaseView) {
        mBaseView = aBaseView;
    }
    
    public ImageView getPresenceImage() {
        if (mPresenceImage == null) {
            mPresenceImage = ((ImageView)mBaseView.findViewById(R.id.iv_presence_status));
        }
        return mPresenceImage;
    }
    
    public TextView getBuddyFirstName() {
        if (mBuddyFirstName == null) {
            mBuddyFirstName = ((TextView)mBaseView.findViewById(R.id.tv_buddy_first_name));
        }
        return mBuddyFirstName;
    }

    public TextView getBuddyLastName() {
        if (mBuddyLastName == null) {
            mBuddyLastName = ((TextView)mBaseView.findViewById(R.id.tv_buddy_last_name));
        }
        return mBuddyLastName;
    }


}
