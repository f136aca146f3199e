/*
 * Caches the icon, name and selection-mark views of one presence status row. Each getter finds its
 * view by id beneath the row view the first time it is called, then returns the stored view
 * without searching again.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.R;

class PresenceStatusItemWrapper {
    private View mBaseView;
    private ImageView mPresenceStatusImage;
    private ImageView mPresenceStatusSelected;
    private TextView mPresenceStatusText;
    
    public PresenceStatusItemWrapper(View aBaseView)
    {
        mBaseView = aBaseView;
    }
    
    public ImageView getPresenceImage()
    {
        if(mPresenceStatusImage == null)
        {
            // If the search finds nothing, the field stays null and the next call searches again.
            mPresenceStatusImage = (ImageView)mBaseView.findViewById(R.id.im_personal_status_item_ivStatus);
        }
        return mPresenceStatusImage;
    }
    
    public TextView getPresenceText()
    {
        if(mPresenceStatusText == null)
        {
            mPresenceStatusText = (TextView)mBaseView.findViewById(R.id.im_personal_status_item_tvStatusName);
        }
        return mPresenceStatusText;
    }
    
    public ImageView getSelectedImage()
    {
        if(mPresenceStatusSelected == null)
        {
            mPresenceStatusSelected = (ImageView)mBaseView.findViewById(R.id.im_personal_status_item_ivSelected);
        }
        return mPresenceStatusSelected;
    }
}
