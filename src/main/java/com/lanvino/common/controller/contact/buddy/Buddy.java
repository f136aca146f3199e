/*
 * Holds the state shared by SIP and XMPP buddies: IM address, display name, first and last name,
 * account and presence, each stored as given with no checks. Subclasses supply the buddy type and
 * may override the name getters to derive missing names.
 */
package com.lanvino.common.controller.contact.buddy;

import com.lanvino.common.controller.presence.Presence;

public abstract class Buddy implements IBuddy {
    private String mAddress = "";
    private String mDisplayName = "";
    private String mFirstName;
    private String mLastName;
    private String mAccount = "";
    private Presence mPresence = null;

    public void setImAddress(final String aAddress) {
        mAddress = aAddress;
    }

    public String getImAddress() {
        return mAddress;
    }

    public void setDisplayName(final String aDisplayName) {
        mDisplayName = aDisplayName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Package-private, so only classes in this package can set it; XmppBuddy uses it to cache a
     * name derived from the display name.
     */
    void setFirstName(final String aFirstName) {
        mFirstName = aFirstName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    void setLastName(final String aLastName) {
        mLastName = aLastName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setAccount(final String aAccount) {
        mAccount = aAccount;
    }

    public String getAccount() {
        return mAccount;
    }

    @Override
    public void setPresence(final Presence aPresence) {
        mPresence = aPresence;
    }

    @Override
    public Presence getPresence() {
        return mPresence;
    }
}
