/*
 * Holds one phone row's view and looks up its type label, number and button on first request,
 * caching each result so later calls skip findViewById; a lookup that finds nothing returns null
 * and is tried again on the next call.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.TextView;

import com.facebook.android.R;

/**
 * Finds the views of one phone row of a vCard lazily and keeps them.
 */
class BuddyVCardItemWrapper
{
    /**
     * The row all lookups search in, fixed at construction.
     */
    private View mBaseView;
    private TextView mType;
    private TextView mNumber;
    private View mRowButton;

    public BuddyVCardItemWrapper(View aBaseView)
    {
        mBaseView = aBaseView;
    }

    public TextView getType()
    {
        if (mType == null)
            mType = (TextView) mBaseView.findViewById(R.id.buddy_vcard_item_type);
        return mType;
    }

    public TextView getNumber()
    {
        if (mNumber == null)
            mNumber = (TextView) mBaseView.findViewById(R.id.buddy_vcard_item_number);
        return mNumber;
    }

    public View getRowButton()
    {
        if (mRowButton == null)
            mRowButton = mBaseView.findViewById(R.id.buddy_vcard_item_llButton);
        return mRowButton;
    }
}
