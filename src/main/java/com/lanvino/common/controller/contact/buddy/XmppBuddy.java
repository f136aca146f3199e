/*
 * Buddy for XMPP accounts that fills in missing names from an attached vCard. The name getters
 * prefer vCard fields and otherwise split the display name at its first space, caching the result
 * in the base class.
 */
package com.lanvino.common.controller.contact.buddy;

import android.text.TextUtils;

public class XmppBuddy extends Buddy {
    private VCard mVCard = null;

    /**
     * Tries, in order, the stored display name, the vCard formatted name, the given and family
     * names joined by a space, then the IM address; for example, given Ana and family Ruiz yield
     * Ana Ruiz, and family Ruiz alone yields Ruiz.
     */
    @Override
    public String getDisplayName() {

        String lsDisplayName = super.getDisplayName();
        if (TextUtils.isEmpty(lsDisplayName)) {

            if (mVCard != null) {

                lsDisplayName = mVCard.getFormattedName();

                if (TextUtils.isEmpty(lsDisplayName)) {

                    if (!TextUtils.isEmpty(mVCard.getGivenName())) {
                        lsDisplayName = mVCard.getGivenName();
                    }

                    if (!TextUtils.isEmpty(mVCard.getFamilyName())) {
                        if (!TextUtils.isEmpty(lsDisplayName)) {
                            lsDisplayName += " ";
                        } else {
                            // The formatted name may be null here, and appending to null would
                            // produce the text null, so start from an empty string.
                            lsDisplayName = "";
                        }
                        lsDisplayName += mVCard.getFamilyName();
                    }
                }
            }
        }

        if (TextUtils.isEmpty(lsDisplayName)) {
            lsDisplayName = getImAddress();
        }

        return lsDisplayName;
    }

    @Override
    public String getFirstName() {
        //Vcard can be later loaded than super (name can be empty)
        String fName = null;
        if(mVCard != null){
            fName = mVCard.getGivenName();
            if(fName != null && !TextUtils.isEmpty(fName)){
                if(TextUtils.equals(super.getFirstName(), fName)){
                    setFirstName(fName); 
                }
                return fName != null ? fName : "";
            }
        }
        //If name isn't set try to get data from DisplayName
        fName = super.getFirstName();
        String dName = getDisplayName();
        if(TextUtils.isEmpty(fName) && !TextUtils.isEmpty(dName)){
            // Takes the text before the first space, so Ana Maria Ruiz gives Ana; a name with no
            // space is taken whole, and the cached value stays even if the display name changes
            // later.
            fName = !dName.contains(" ") ? dName : dName.substring(0, dName.indexOf(" ")); 
            setFirstName(fName);
        }
        return fName != null ? fName : "";
    }
    
    @Override
    public String getLastName() {
        String lName = null;
        if(mVCard != null){
            lName = mVCard.getFamilyName();
            if(lName != null && !TextUtils.isEmpty(lName)){
                if(TextUtils.equals(super.getLastName(), lName)){
                    setLastName(lName);
                }
                return lName != null ? lName : "";
            }
        }
        lName = super.getLastName();
        String dName = getDisplayName();
        // Takes everything after the first space, so Ana Maria Ruiz gives Maria Ruiz; without a
        // space the stored last name is kept, and an empty string is returned if it is null.
        if(TextUtils.isEmpty(lName) && !TextUtils.isEmpty(dName) && dName.contains(" ")){
            lName = dName.substring(dName.indexOf(" ")+1, dName.length() );
            setLastName(lName); 
        }
        return lName != null ? lName : "";
    }
    
    public void setVCard(VCard aVCard) {
        mVCard = aVCard;
    }

    public VCard getVCard() {
        return mVCard;
    }

    @Override
    public EBuddyType getBuddyType() {
        return EBuddyType.XMPP;
    }
}
