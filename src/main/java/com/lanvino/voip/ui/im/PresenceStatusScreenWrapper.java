/*
 * Finds and caches the note caption and the editable note field of the presence status screen,
 * searching beneath the root view only on each getter's first call. ImStatusChangeScreen reads and
 * writes the note through getPresenceStatusText and shows or hides both views together.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.android.R;

class PresenceStatusScreenWrapper {
    private View mBaseView;
    private TextView mPresenceStatusCaption;
    private EditText mPresenceStatusText;
    
    public PresenceStatusScreenWrapper(View aBaseView)
    {
        mBaseView = aBaseView;
    }
    
    public TextView getPresenceStatusCaption()
    {
        if(mPresenceStatusCaption == null)
        {
            mPresenceStatusCaption = (TextView)mBaseView.findViewById(R.id.im_personal_status_tvPresenceNote);
        }
        return mPresenceStatusCaption;
    }
    
    public EditText getPresenceStatusText()
    {
        if(mPresenceStatusText == null)
        {
            // The view under this id must be an EditText for the cast to succeed; the status
            // screen sets its text and key listener through it.
            mPresenceStatusText = (EditText)mBaseView.findViewById(R.id.im_personal_status_etStatusMessage);
        }
        return mPresenceStatusText;
    }
}
