/*
 * Feeds a list view with one row per contact presence or per SMS-capable account, chosen by the IM
 * session type that the IM controller reports. reloadData builds mBuddyData from that source,
 * sorts it by nickname and calls filterList. filterList derives mFilteredBuddyData from the search
 * text and notifies the view, and getCount, getItem and getView read only that filtered list.
 * setSearchFilter and updateBuddyPresence change state and then refilter. getView splits each name
 * across two text views and highlights every occurrence of the search text in them.
 */
package com.lanvino.voip.ui.im;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class BuddyListAdapter extends BaseAdapter {
    
    private static final String mTag = BuddyListAdapter.class.getSimpleName();
    
    /**
     * Sorted rows from the last reload; presence updates are written into these objects in place.
     */
    private ArrayList<Presence> mBuddyData;
    private MainActivity mMainAct;
    /**
     * Only when this is true does an eSMS session produce the per-account SMS rows.
     */
    private boolean mUseSms;
    
    private ArrayList<IBuddy> mBuddyList;
    
    /**
     * Rows currently shown; when the filter is blank this is the same list object as mBuddyData,
     * not a copy.
     */
    private ArrayList<Presence> mFilteredBuddyData;
    
    /**
     * Assigned again in each getView call before it is used, so it carries nothing from one row to
     * the next.
     */
    private Drawable mDrawableStatusIcon;
    
    /**
     * Search text; null or blank means no filtering and no highlighting.
     */
    private String mSearchFilter;

    /**
     * Address given to the synthetic SMS presences; getView compares each row's address with it to
     * pick the SMS icon.
     */
    private static final String SMS_SESSION = "#SMS_SESSION#";
    
    /**
     * The buddy list is kept by reference and read on every reload; the filter starts empty, so
     * the first reload shows every row.
     */
    public BuddyListAdapter(MainActivity aMainAct, ArrayList<IBuddy> aBuddyList, boolean aUseSms) {
        mMainAct = aMainAct;
        mUseSms = aUseSms;
        
        mBuddyList = aBuddyList;
        mSearchFilter = "";
        reloadData();
    }
    
    /**
     * Rebuilds all rows from scratch: SMS rows in an eSMS session, buddy or directory rows in an
     * eIM session, and no rows for any other session type. It must be called again after the
     * buddies, accounts or session type change, because nothing in this class watches them.
     */
    public void reloadData() {
        mBuddyData = new ArrayList<Presence>();
        IImUICtrlEvents imUiCntr = mMainAct.getUIController().getImUICBase().getUICtrlEvents();
        IAccountsUiCtrlActions accounts = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();

        ImSession.ESessionType sessionType = imUiCntr.getSessionType();
        // Adds one row per active SIP account that has SMS enabled, each a new presence carrying
        // the SMS marker address.
        if (mUseSms == true && sessionType == ImSession.ESessionType.eSMS) {
            List<Account> accountList = accounts.getActiveAccounts(EAccountType.Sip);
            if (accountList != null) {
                for (Account acc : accountList) {
                    if (acc.getIsSms() == true) {
                        Presence lPresence = new Presence(SMS_SESSION, acc);
                         mBuddyData.add(lPresence);
                    }
                }
            }
        }
        if (sessionType == ImSession.ESessionType.eIM) {

            // Without the external directory, rows come from the buddies given to the constructor,
            // and each buddy's display name overwrites the presence nickname that is used for
            // sorting and display.
            if (!mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled()) {
                
                // A buddy without a presence is skipped and gets no row.
                for (IBuddy buddy : mBuddyList) {
                    Presence presence = buddy.getPresence();
                    if (presence == null) {
                        Log.e(mTag, "Buddy (" + buddy.getImAddress() + ") Presence is NULL, find reason why!!!");
                        continue;
                    }
                    presence.setNickname(buddy.getDisplayName());
                    mBuddyData.add(presence);
                }
            } else {
                try {
                    IGenbandContactUICtrlEvents genband = mMainAct.getUIController().getGenbandContactUICBase().getUICtrlEvents();
                    // The size call and the item lookups pass the same two flags, so index i
                    // addresses the same list that was counted.
                    int genebendFriendsSize = genband.getListSize(true, true);
                    for (int i = 0; i < genebendFriendsSize; i++) {
                        GenbandContactDataObject friend = genband.getContactItem(i, true, true);
                        Presence presence = friend.getPresence();
                        // A contact without a presence still gets a row: a placeholder built from
                        // its primary contact and account, marked unknown and unsubscribed.
                        if (presence == null) {
                            Account friendAcc = accounts.getAccount(friend.getAccountId());
                            presence = new Presence(friend.getPrimaryContact(), friendAcc);
                            presence.setStatus(Presence.EPresenceStatus.eUnknown);
                            presence.setSubscription(false);
                        }
                        
                        String displayName = getGenbandDisplayName(friend);
                        presence.setNickname(displayName);
                    
                        mBuddyData.add(presence);
                    }
                } catch (GenbandException e) {
                    // An exception ends the loop early; rows already added are kept and are still
                    // sorted and filtered below.
                    Log.w(mTag, "Genband Exception ", e);
                }

            }
            
        }
        
        // Orders rows by nickname, ignoring case, so "alice" comes before "bob", which comes
        // before "Carol".
        Collections.sort(mBuddyData,
                new Comparator<Presence>() {
                        public int compare(Presence p1, Presence p2) {
                            return p1.getNickname().compareToIgnoreCase(p2.getNickname());
                        }
                    });
        
        filterList();
        
        

    }
    
    /**
     * A blank filter reuses mBuddyData itself. Otherwise only rows whose lower-cased nickname
     * contains the lower-cased filter are kept, so "AN" keeps "Anna" and "Dan", and rows with a
     * null nickname are dropped. Every path ends with notifyDataSetChanged so the view reads the
     * rows again.
     */
    private void filterList() {
        mFilteredBuddyData = new ArrayList<Presence>();
        
        if (mSearchFilter == null || mSearchFilter.trim().isEmpty()) {
            mFilteredBuddyData = mBuddyData;

        } else {
            for(Presence buddy : mBuddyData) {
                if (buddy.getNickname() != null && buddy.getNickname().toLowerCase(Locale.US).contains(mSearchFilter.toLowerCase())) {
                    mFilteredBuddyData.add(buddy);
                }
            }
  
        }
        notifyDataSetChanged();
    }
    
    
    /**
     * Copies status and note into the first stored row that isPresenceEqual matches, then
     * refilters so the view redraws. The rows are not re-sorted, and a presence with no match
     * changes nothing.
     */
    public void updateBuddyPresence(Presence relevantPresence) {
        for (Presence presence : mBuddyData) {
            if (presence.isPresenceEqual(relevantPresence)) {
                presence.setStatus(relevantPresence.getStatus());
                presence.setPresenceNote(relevantPresence.getRealPresenceNote());
                break;
            }
        }
        filterList();
    }

    @Override
    public int getCount() {
        return mFilteredBuddyData.size();
    }

    @Override
    public Object getItem(int position) {
        return mFilteredBuddyData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the filtered list, so the same id names a different row after the
        // filter or the data changes.
        return position;
    }

    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View view, ViewGroup parent) {
        View listRowView = view;
        BuddyListItemWrapper listItem;
        // A recycled row reuses the holder stored in its tag; a new row inflates the simple item
        // layout and stores a fresh holder.
        if(listRowView == null) {
            LayoutInflater inflater = (LayoutInflater) mMainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listRowView = inflater.inflate(R.layout.buddy_list_item_simple, null);
            listItem = new BuddyListItemWrapper(listRowView);
            listRowView.setTag(listItem);
        } else {
            listItem = (BuddyListItemWrapper)listRowView.getTag();
        }
        
        Presence buddy = mFilteredBuddyData.get(position);
        
        // SMS rows get the fixed SMS icon; every other row gets the icon of its presence status.
        if (buddy.getAddress().equals(SMS_SESSION)) {
            mDrawableStatusIcon = mMainAct.getResources().getDrawable(R.drawable.im_sms_icon);
        } else {
            mDrawableStatusIcon = buddy.getStatus().getIcon();
        }

        
        listItem.getPresenceImage().setImageDrawable(mDrawableStatusIcon);

        ImSession.ESessionType sType = mMainAct.getUIController().getImUICBase().getUICtrlEvents().getSessionType();
        // In an IM session the nickname is split across the two name fields; otherwise the row
        // shows the send-SMS label followed by the account.
        if (sType.ordinal() == ImSession.ESessionType.eIM.ordinal()) {
            changeGuiForFirstLastName(listItem.getBuddyFirstName(), listItem.getBuddyLastName(), buddy.getNickname());
        } else {
            // accName falls back step by step: first the default text, then the account id, then
            // the account name. If getAccount throws, or returns null so that getAccountName
            // fails, the account id stays shown.
            String accName = "Account";
            try {
                accName = buddy.getAccountId();
                accName = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(buddy.getAccountId()).getAccountName();
            } catch (Exception e) {
                Log.w(mTag, "Can't get account name ", e);
            }
            String display = mMainAct.getResources().getString(R.string.tSendSms) + " - " + accName;

            // Both visibilities are set explicitly because a recycled row may still have the other
            // layout's hidden state.
            listItem.getBuddyLastName().setVisibility(View.GONE);
            listItem.getBuddyFirstName().setVisibility(View.VISIBLE);
            listItem.getBuddyFirstName().setText(display);
        }
        
        Utils.forceThinFont(listItem.getBuddyFirstName(), true);
        Utils.forceThinFont(listItem.getBuddyLastName(), false);

        // Highlighting runs after the text is set and works on each field separately, so a match
        // that would cross the first/last name split is not marked. Any failure is only logged,
        // and the row is still returned.
        try {
            markFilterText(listItem.getBuddyFirstName());
            markFilterText(listItem.getBuddyLastName());
        } catch (Exception e) {
            Log.w(mTag, "Exception while marking ", e);
            
        }
        
        return listRowView;
    }
    
    /**
     * Colours every occurrence of the trimmed filter in the view's current text with the brand
     * tint, ignoring case; it does nothing for a null view or a blank filter.
     */
    private void markFilterText(TextView view) throws Exception {
        
        if (view == null) return;
        // This return also keeps the search loop below finite: an empty filter matches at every
        // index, and indexOf would keep returning the text length.
        if (mSearchFilter == null || mSearchFilter.trim().isEmpty()) return;
        
        String colorString = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.ColorBrandTint);
        
        int color = ColoringHelper.convertToColorInt(colorString);

        
        String text = view.getText().toString();
        String textLower = text.toLowerCase(Locale.US);
        String filter = mSearchFilter.trim().toLowerCase(Locale.US);
        int len = filter.length();

        List<Integer> indices = new ArrayList<Integer>();
        int i = 0;
        // Each hit at k stores k and the search resumes at k+1, so overlapping matches count:
        // "anna" with filter "n" gives 1 and 2, and "aaa" with "aa" gives 0 and 1.
        while ((i = textLower.indexOf(filter, i)+1) > 0) {
            indices.add(i-1);
        }
        
        // Spans are applied to the original text, so its case is kept while the ranges come from
        // the lower-cased copy.
        Spannable textSpan = new SpannableString(text);
        for (Integer idx : indices) { 
            textSpan.setSpan(new ForegroundColorSpan(color), idx, idx + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(textSpan);
        
    }

    
    /**
     * Shows the first word in firstName and the remaining words in lastName, hiding any field that
     * would be empty. "Mary Ann Smith" gives "Mary" and "Ann Smith", and " Bob" gives "Bob" with
     * lastName hidden. A null argument leaves both views untouched.
     */
    private void changeGuiForFirstLastName(TextView firstName, TextView lastName, String displayName) {

        if (firstName == null || lastName == null || displayName == null) return;
        
        if (displayName.contains(" ")) { // first name, last name
           
            String firstNameString = "";
            String lastNameString = "";
            
            String []splitName = displayName.trim().split(" ");
            
            firstNameString = splitName[0].trim();
            // The remaining words are rejoined with single spaces, but empty pieces from repeated
            // spaces keep extra inner spaces: "A  B  C" shows "B  C".
            for (int i=1;i<splitName.length;i++) { 
                lastNameString = lastNameString + " " + splitName[i];
            }
            if (firstNameString.trim().isEmpty() == true) {
                firstName.setVisibility(View.GONE);
            } else {
                firstName.setText(firstNameString.trim());
                firstName.setVisibility(View.VISIBLE);
            }
            if (lastNameString.trim().isEmpty() == true ) {
                lastName.setVisibility(View.GONE);
                
            } else {
                lastName.setText(lastNameString.trim());
                lastName.setVisibility(View.VISIBLE);
            }

        } else {
            // A single word goes to firstName, and lastName is hidden so a recycled row shows no
            // old surname.
            lastName.setVisibility(View.GONE);
            if (displayName.trim().isEmpty() == true) {
                firstName.setVisibility(View.GONE);
            } else {
                firstName.setText(displayName.trim());
                firstName.setVisibility(View.VISIBLE);
            }
        }
    
    }
    
    /**
     * For eXmpp contacts the name is the presence nickname. Other contacts get first and last name
     * in the order set by Utils.mDisplayOrder, followed by " | " and the contact name when that is
     * not empty. John, Doe and name JD give "John Doe | JD", or "Doe John | JD" in order 2.
     */
    private String getGenbandDisplayName (GenbandContactDataObject friend) {
        String nameStr = null;
        if (friend.getType() == GenbandContactDataObject.ContactType.eXmpp) {
            if (friend.getPresence() != null) {
                nameStr = friend.getPresence().getNickname();
            }
        } else {
            String firstName = "";
            String lastName = "";
            String nickname = "";
            if (friend.getFirstName() != null) {
                firstName = friend.getFirstName();
            }
            if (friend.getLastName() != null) {
                lastName = friend.getLastName();
            }
            if (friend.getName() != null) {
                nickname = friend.getName();
            }

            // display order 2: last name first
            if (Utils.mDisplayOrder == 2) {
                nameStr = (lastName + " " + firstName).trim();
            } else {
                nameStr = (firstName + " " + lastName).trim();
            }

            if (TextUtils.isEmpty(nickname) == false) {
                nameStr += " | " + nickname;
            }

        }
            
        // Reached when an eXmpp contact has no presence or nickname, or when a contact's first
        // name, last name and name are all empty; getName() is then returned as it is.
        if (TextUtils.isEmpty(nameStr)) { // fall back name
            nameStr = friend.getName();
        }
        
        return nameStr;
    }
    
    /**
     * Takes effect at once: it refilters and notifies the view without reloading the data.
     */
    public void setSearchFilter(String searchFilter){
        this.mSearchFilter = searchFilter;
        filterList();
    }
    
}
