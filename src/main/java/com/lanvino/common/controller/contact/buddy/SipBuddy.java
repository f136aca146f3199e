/*
 * Buddy for SIP accounts that adds a contact id, which stays -1 until setContactId is called.
 */
package com.lanvino.common.controller.contact.buddy;

import android.text.TextUtils;

public class SipBuddy extends Buddy {
    private int mContactId = -1;

    public SipBuddy() {
    }

    /**
     * TextUtils.isEmpty covers both null and empty, so a buddy with no display name shows its IM
     * address instead.
     */
    @Override
    public String getDisplayName() {
        String lsDisplayName = super.getDisplayName();
        if (TextUtils.isEmpty(lsDisplayName)) {
            lsDisplayName = getImAddress();
        }
        return lsDisplayName;
    }

    public void setContactId(int aContactId) {
        mContactId = aContactId;
    }

    public int getContactId() {
        return mContactId;
    }

    @Override
    public EBuddyType getBuddyType() {
        return EBuddyType.SIP;
    }
}
