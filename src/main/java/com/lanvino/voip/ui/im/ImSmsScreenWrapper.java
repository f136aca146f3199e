/*
 * Gives lazy, cached access to the views of an SMS compose layout held under one root view passed
 * in at construction. Each getter finds its view by id on the first call, casts it to the widget
 * type the caller expects, and keeps it in a field so later calls skip the search. The root view
 * is the only shared state, and every lookup goes through it, so it must already contain the
 * inflated layout before any getter is called.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.voip.ui.im.chips.RecipientsEditor;
import com.facebook.android.R;

class ImSmsScreenWrapper {
    /**
     * Root of the inflated layout; every getter searches beneath it, and it is never replaced
     * after construction.
     */
    private View mBaseView;
    /**
     * This and the cached child views below start null and are filled in by their getters on first
     * use.
     */
    private TextView mCounter;
    private View mContactLayout;
    private ImageView mContactPhoto;
    private TextView mContactName;
    private Button mBtnSendFrom;
    private LinearLayout mMessageToLayout;
    private EditText mMessageText;
    private RecipientsEditor mMessageTo;
    private ImageButton mSendBtn;
    private ImageButton mMessageToBtn;
    private ImageButton mCannedMessagesButton;
    private TextView mMoreOptions;
    
    public ImSmsScreenWrapper(View aBaseView)
    {
        mBaseView = aBaseView;
    }
    
    public EditText getMessageText()
    {
        // A null field means the view has not been found yet; if findViewById itself returns null,
        // the search simply runs again on the next call.
        if(mMessageText == null)
        {
            // The cast throws ClassCastException if the view under this id is not an EditText.
            mMessageText = (EditText)mBaseView.findViewById(R.id.im_sms_screen_etMessageText);
        }
        return mMessageText;
    }
    
    public RecipientsEditor getMessageTo()
    {
        if(mMessageTo == null)
        {
            // The view under this id must be a RecipientsEditor or a subclass of it for this cast
            // to succeed.
            mMessageTo = (RecipientsEditor)mBaseView.findViewById(R.id.im_sms_screen_etMessageTo);
        }
        return mMessageTo;
    }
    
    public LinearLayout getMessageToLayout()
    {
        if(mMessageToLayout == null)
        {
            mMessageToLayout = (LinearLayout)mBaseView.findViewById(R.id.im_sms_screen_llMessageTo);
        }
        return mMessageToLayout;
    }
    
    public Button getBtnSendFrom()
    {
        if(mBtnSendFrom == null)
        {
            mBtnSendFrom = (Button)mBaseView.findViewById(R.id.im_sms_screen_btnSendFrom);
        }
        return mBtnSendFrom;
    }
    
    public View getContactLayout()
    {
        if(mContactLayout == null)
        {
            // Returned as a plain View with no cast, so any widget type under this id is accepted.
            mContactLayout = mBaseView.findViewById(R.id.im_sms_screen_ContactLayout);
        }
        return mContactLayout;
    }
    
    public TextView getContactName()
    {
        if(mContactName == null)
        {
            mContactName = (TextView)mBaseView.findViewById(R.id.im_sms_screen_tvContactName);
        }
        return mContactName;
    }
    
    public ImageView getContactPhoto()
    {
        if(mContactPhoto == null)
        {
            mContactPhoto = (ImageView)mBaseView.findViewById(R.id.im_sms_screen_ivContactImage);
        }
        return mContactPhoto;
    }
    
    public ImageButton getSendBtn()
    {
        if(mSendBtn == null)
        {
            mSendBtn = (ImageButton)mBaseView.findViewById(R.id.im_sms_screen_ibSend);
        }
        return mSendBtn;
    }
    
    public TextView getCounter()
    {
        if(mCounter == null)
        {
            mCounter = (TextView)mBaseView.findViewById(R.id.im_sms_screen_tvCounter);
        }
        return mCounter;
    }
    
    public ImageButton getMessageToBtn()
    {
        if(mMessageToBtn == null)
        {
            mMessageToBtn = (ImageButton)mBaseView.findViewById(R.id.im_sms_screen_btnMessageTo);
        }
        return mMessageToBtn;
    }
    
    public ImageButton getCannedMessagesButton()
    {
        if(mCannedMessagesButton == null)
        {
            mCannedMessagesButton = (ImageButton)mBaseView.findViewById(R.id.im_sms_screen_btnCannedMessage);
        }
        return mCannedMessagesButton;
    }
    
    public TextView getMoreOptions()
    {
        if(mMoreOptions == null)
        {
            mMoreOptions = (TextView)mBaseView.findViewById(R.id.im_sms_screen_tvMoreOptions);
        }
        return mMoreOptions;
    }
}
