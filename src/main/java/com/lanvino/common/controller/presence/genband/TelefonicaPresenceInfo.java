/*
 * Holds an ordered list of presence entries, each built from an address, an account and raw
 * integer presence fields. Entries are appended with addPresence and read back by position with
 * getPresence. getPresence returns null for an out-of-range index instead of throwing.
 * clearPresence drops all entries at once.
 */
package com.lanvino.common.controller.presence.genband;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Log;

import java.util.ArrayList;

public class TelefonicaPresenceInfo {

    private ArrayList<TelefonicaPresence> mPresences = new ArrayList<TelefonicaPresence>();

    public void addPresence(TelefonicaPresence aPre) {
        mPresences.add(aPre);
    }

    public void clearPresence() {
        mPresences.clear();
    }

    public int size() {
        return mPresences.size();
    }

    public TelefonicaPresence getPresence(int index) {
        TelefonicaPresence ret = null;

        // Accepts 0 through size()-1. With three entries, index 3 or -1 yields null rather than an
        // IndexOutOfBoundsException.
        if (index >= 0 && index <= (size() - 1)) {
            ret = mPresences.get(index);
        }

        return ret;
    }

    public static class TelefonicaPresence extends Presence {

        public int mTimestamp;
        public int mPrecedence;
        public int mResourceType;
        public String mOtherText = null;

        public TelefonicaPresence(String aAddress, Account aAccount, int aTimeStamp, int aDmPresenceState, int aPreDomPresenceState, int aResourceType, String aOtherNetworkType, String aPresenceNote) {
            super(aAddress, aAccount);

            Log.i("TelefonicaPresenceInfo", "TelefonicaPresence 12 - " + aTimeStamp + " " + aDmPresenceState + " " + aPreDomPresenceState + " " + aResourceType + " " + aOtherNetworkType + " " + aPresenceNote);

            // The status comes only from aDmPresenceState, looked up by numeric id.
            // aPreDomPresenceState is kept separately as mPrecedence.
            setStatus(EPresenceStatus.getEPresenceStatusById(aDmPresenceState));

            setSubscription(true);

            setPresenceNote(aPresenceNote);
            Log.i("TelefonicaPresenceInfo", "TelefonicaPresence 12.1 - " + getStatus() + " " + getStatus().getId());

            mTimestamp = aTimeStamp;
            mPrecedence = aPreDomPresenceState;
            mResourceType = aResourceType;
            mOtherText = aOtherNetworkType;
        }
	}
}
