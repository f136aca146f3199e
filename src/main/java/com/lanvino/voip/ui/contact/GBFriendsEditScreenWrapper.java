/*
 * Resolves the edit form's views from the screen layout lazily. Each getter looks its view up on
 * the first call and caches it. getSubscribe also sets the checkbox visibility on every call:
 * hidden when PRESENCE_LIST_ENABLED is set and shown otherwise.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvino.common.controller.contact.genband.GenbandContactsCtrlNew;
import com.facebook.android.R;

class GBFriendsEditScreenWrapper {

    /**
     * The layout that every lookup searches. It is fixed at construction.
     */
    private View mBaseView;
    private ImageView mFriendImage;
    private ImageView mTransparentCircle;
    private EditText  mFirstName;
    private EditText  mLastName;
    private EditText  mNickname;
    private EditText  mEmail;
    private CheckBox  mSubscribe;
    private Button    mSaveContactButton;
    private Button    mCancelButton;

    public GBFriendsEditScreenWrapper(View aBaseView) {
        mBaseView = aBaseView;
    }

    public ImageView getFriendImage() {
        // A null cache triggers the lookup. If the layout lacks the id, the lookup repeats on each
        // call and null is returned.
        if (mFriendImage == null) {
            mFriendImage = (ImageView)mBaseView.findViewById(R.id.contacts_edit_gb_ivContactImage);
        }
        return mFriendImage;
    }

    public ImageView getTransparentCircle() {
        if (mTransparentCircle == null) {
            mTransparentCircle = (ImageView)mBaseView.findViewById(R.id.contacts_edit_gb_ivTransparentCircle);
        }
        return mTransparentCircle;
    }

    public EditText getFirstName() {
        if (mFirstName == null) {
            mFirstName = (EditText) mBaseView.findViewById(R.id.contacts_edit_gb_etFirstName);
        }
        return mFirstName;
    }

    public EditText getLastName() {
        if (mLastName == null) {
            mLastName = (EditText) mBaseView.findViewById(R.id.contacts_edit_gb_etLastName);
        }
        return mLastName;
    }

    public EditText getNickname() {
        if (mNickname == null) {
            mNickname = (EditText) mBaseView.findViewById(R.id.contacts_edit_gb_etNickname);
        }
        return mNickname;
    }

    public EditText getEmail() {
        if (mEmail == null) {
            mEmail = (EditText) mBaseView.findViewById(R.id.contacts_edit_gb_etEmail);
        }
        return mEmail;
    }

    public CheckBox getSubscribe() {
        if (mSubscribe == null) {
            mSubscribe = (CheckBox) mBaseView.findViewById(R.id.contacts_edit_gb_cbSubscribePresence);
        }
        // The guard lets a layout without the checkbox return null instead of throwing.
        if (mSubscribe != null) {
            // Visibility is reapplied on each call, so the calls in both onCreate and
            // collectScreenData reset it to match the flag.
            if (GenbandContactsCtrlNew.PRESENCE_LIST_ENABLED) {
                mSubscribe.setVisibility(View.GONE);
            }
            else {
                mSubscribe.setVisibility(View.VISIBLE);
            }
        }
        return mSubscribe;
    }

    public Button getSaveContactButton() {
        if (mSaveContactButton == null) {
            mSaveContactButton = (Button)mBaseView.findViewById(R.id.contacts_edit_gb_ibSaveContact);
        }
        return mSaveContactButton;
    }

    public Button getCancelButton() {
        if (mCancelButton == null) {
            mCancelButton = (Button)mBaseView.findViewById(R.id.contacts_edit_gb_ibCancel);
        }
        return mCancelButton;
    }

}
