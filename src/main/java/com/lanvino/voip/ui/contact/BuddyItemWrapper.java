/*
 * Holds one buddy row view and caches its child name, note, presence, provider and picture views,
 * looking each up by id only on first access. If a lookup returns null the field stays null, so
 * the next call searches again.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.R;

/**
 * One instance per row view; the view passed in must already hold the child ids looked up here.
 */
class BuddyItemWrapper
{
    private View         mBaseView;
    private TextView     mBuddyFirstName;
    private TextView     mBuddyLastName;
    private TextView     mBuddyNote;
    private ImageView    mPresenceStatus;
    private ImageView    mPredefinedProviderIcon;
    private ImageView    mBuddyImage;
    
    public BuddyItemWrapper(View base)
    {
        mBaseView = base;
    }

    // getters, views are looked up lazily on first access
    public TextView getBuddyFirstName()
    {
        if (mBuddyFirstName == null)
        {
            mBuddyFirstName = (TextView) mBaseView.findViewById(R.id.tv_buddy_first_name);

        }
        return mBuddyFirstName;
    }
    
    public TextView getBuddyLastName()
    {
        if (mBuddyLastName == null)
        {
            mBuddyLastName = (TextView) mBaseView.findViewById(R.id.tv_buddy_last_name);
            
        }
        return mBuddyLastName;
    }

    public TextView getBuddyNote()
    {
        if (mBuddyNote == null)
        {
            mBuddyNote = (TextView) mBaseView.findViewById(R.id.tv_buddy_note);

        }
        return mBuddyNote;
    }

    public ImageView getPresenceStatus()
    {
        if (mPresenceStatus == null)
        {
            mPresenceStatus = (ImageView) mBaseView.findViewById(R.id.iv_presence_status);

        }
        return mPresenceStatus;
    }
    
    public ImageView getBuddyImage()
    {
        if (mBuddyImage == null)
        {
            // The buddy picture is read from the view with id iv_presence_image.
            mBuddyImage = (ImageView) mBaseView.findViewById(R.id.iv_presence_image);
            
        }
        return mBuddyImage;
    }
    
    public ImageView getPredefinedProviderIcon()
    {
        if(mPredefinedProviderIcon == null)
        {
            mPredefinedProviderIcon = (ImageView) mBaseView.findViewById(R.id.iv_predefined_provider_icon);
        }
        return mPredefinedProviderIcon;
    }
}
