/*
 * Backs a list view of IM and SMS conversation sessions and also acts as that list's item-click,
 * context-menu and menu-item listener. assignData copies and sorts the sessions newest first, and
 * getView binds each row: avatar, presence icon, name labels, unread badge, message preview and
 * date. onCreateContextMenu builds a per-session menu whose item ids 1 to 7 are exactly the cases
 * onMenuItemClick switches on, so the two methods must change together. Menu id 7 stores its
 * session in a field before showing a contact picker, and onExistingContactSelected reads that
 * field when the picker calls back, so the callback relies on id 7 having run first.
 */
package com.lanvino.voip.ui.im;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.contact.local.data.PhoneNumber.EPhoneNumberType;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.ui.EMessageEmoticon;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contact.ContactDetailsScreen.ContactViewScreenType;
import com.lanvino.voip.ui.contact.ContactsAddToExisting;
import com.lanvino.voip.ui.contact.ContactsEditScreen.ContactEditScreenType;
import com.lanvino.voip.ui.contact.IContactsAddToExistingCallback;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage.EStatusMsgCategory;
import com.lanvino.voip.util.GenbandUIUtil;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class ImSessionListAdapter extends BaseAdapter implements OnMenuItemClickListener,
        OnCreateContextMenuListener, OnItemClickListener,
        IContactsAddToExistingCallback {

    /**
     * Sessions in display order. assignData replaces this list wholesale, and getView,
     * onItemClick, onCreateContextMenu and onMenuItemClick all index it by list position, so
     * positions match only the most recently assigned data.
     */
    private List<ImSession> mSessionList;
    private IMBaseScreen    mImScreen;
    private IImUICtrlEvents mIMController;
    private IBuddyUICtrlEvents mBuddyEvents;
    private IUIController   mUIController;
    private IContactsUICtrlEvents mContactCtrl;
    private IUIBaseType.GenbandContact mGenbandController;
    private ISettingsUiCtrlActions mSettings;
    /**
     * Scratch value rewritten on every row bind in getView; it only ever holds the status icon of
     * the last row drawn.
     */
    private Drawable        mDrawableStatusIcon;
    /**
     * Avatar decoded once in the constructor and shared by every row whose session has no contact
     * photo, so no row decodes the resource again.
     */
    private Bitmap          mDefaultImageDrawable;
    /**
     * Working variable holding the session of the row most recently bound by getView; it is
     * overwritten on each bind and does not track any user selection.
     */
    private ImSession        mImSession;
    private MainActivity    mMainActivity;

    /**
     * Written only by menu id 7 in onMenuItemClick and read only by onExistingContactSelected; it
     * stays null until id 7 has been chosen at least once.
     */
    private ImSession       mImSessionForAddToExisting; // keeps copy of reference for MenuItemClick/onExistingContactSelected


    /**
     * Pulls every controller it needs from the screen's MainActivity UI controller up front, so
     * the screen must already have its activity; the list starts empty and shows no rows until
     * assignData is called.
     */
    public ImSessionListAdapter(IMBaseScreen aImScreen) {
        mImScreen = aImScreen;
        mMainActivity = aImScreen.getMainActivity();
        mUIController = mImScreen.getMainActivity().getUIController();
        mGenbandController = mUIController.getGenbandContactUICBase();
        mSettings = mUIController.getSettingsUICBase().getUICtrlEvents();
        mBuddyEvents = mUIController.getBuddyUICBase().getUICtrlEvents();
        mIMController = mUIController.getImUICBase().getUICtrlEvents();
        mContactCtrl = mUIController.getContactsUICBase().getUICtrlEvents();
        mSessionList = new ArrayList<ImSession>();
        mDefaultImageDrawable = ((BitmapDrawable)mMainActivity.getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
    }

    /**
     * The collection is copied into a fresh ArrayList, so sorting here never reorders the caller's
     * collection and later changes to it do not reach the rows.
     */
    public void assignData(Collection<ImSession> aData) {
        mSessionList = new ArrayList<ImSession>(aData);

        // Sessions with a last-message date come before those without one, dated sessions sort
        // newest first, and two undated sessions compare equal, so the stable Collections.sort
        // keeps their input order. Example: dates 10:00, none, 12:00 sort to 12:00, 10:00, none.
        Collections.sort(mSessionList, new Comparator<ImSession>() {
            public int compare(ImSession aImSession1, ImSession aImSession2) {
                int liReturnValue = 0;

                if (aImSession1.getLastMessageDate() != null && aImSession2.getLastMessageDate() == null) {
                    liReturnValue = -1;
                }
                else if(aImSession1.getLastMessageDate() == null && aImSession2.getLastMessageDate() != null) {
                    liReturnValue = 1;
                }
                else if (aImSession1.getLastMessageDate() != null && aImSession2.getLastMessageDate() != null) {
                    // Multiplying by -1 flips the ascending order of compareTo into descending, so
                    // a later date yields a negative result and moves ahead of an earlier one.
                    liReturnValue = aImSession1.getLastMessageDate().compareTo(aImSession2.getLastMessageDate()) * -1;
                }
                return liReturnValue;
            }
        });
    }

    public int getCount() {
        return mSessionList.size();
    }

    public Object getItem(int aPosition) {
        return mSessionList.get(aPosition);
    }

    /**
     * The row id is simply the position, so ids do not stay with a session across assignData calls
     * or deletions.
     */
    public long getItemId(int aPosition) {
        return aPosition;
    }

    /**
     * Reuses a recycled row and its ImSessionItemWrapper holder from the view tag, or inflates
     * im_session_item and tags it. For SIP sessions it first refreshes the session's presence:
     * from the SIP buddy if one exists, otherwise from the first Genband contact matched by remote
     * address and then by user, otherwise by marking the existing presence unknown. It then sets
     * avatar, unread badge, status icon, names, a preview of at most 50 characters and the date,
     * with bold text while unread messages exist.
     */
    @Override
    public View getView(int aPosition, View aView, ViewGroup aParent) {
        View lRow = aView;
        ImSessionItemWrapper lItem;
        // Only a freshly inflated row gets a new holder; a recycled row already carries one in its
        // tag, which is why the tag has to be set whenever a row is inflated.
        if (lRow == null) {

            LayoutInflater lInflater = (LayoutInflater) mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            lRow = lInflater.inflate(R.layout.im_session_item, aParent, false);
            lItem = new ImSessionItemWrapper(lRow);
            lRow.setTag(lItem);

        } else {

            lItem = (ImSessionItemWrapper) lRow.getTag();

        }

        mImSession = mSessionList.get(aPosition);

        // Presence is refreshed only for SIP accounts; sessions of other account types keep
        // whatever presence object they already carry.
        if(mImSession.getAccountType() == EAccountType.Sip){
            SipBuddy lBuddy = (SipBuddy) mBuddyEvents.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());
            if (lBuddy != null) {
                mImSession.setPresence(lBuddy.getPresence());
            } else {
                // with Genband enabled, look the buddy up among the Genband contacts
                if (mSettings.genbandEnabled()) {
                    // The Genband lookup tries the remote address first and falls back to the
                    // session's user part only when nothing matched; of several matches only the
                    // first one is used.
                    List<GenbandContactDataObject> contacts = mGenbandController.getUICtrlEvents().getContactByNumber(mImSession.getRemoteAddress(), mImSession.getAccountId());
                    if (contacts.isEmpty()) {
                        contacts = mGenbandController.getUICtrlEvents().getContactByNumber(mImSession.getUser(), mImSession.getAccountId());
                    }
                    if (!contacts.isEmpty()) {
                        GenbandContactDataObject contact = contacts.get(0);
                        // The contact's photo is attached to its presence object before that
                        // presence is copied into the session, so the session's presence carries
                        // the picture too.
                        if (contact.getPresence() != null ) {
                            contact.getPresence().setImage(contact.getPhotoBitmap(null));
                        }
                        mImSession.setPresence(contact.getPresence());
                    } else {
                        Log.w("There is no Genband friend with address " + mImSession.getRemoteAddress());
                        // With no Genband match the session keeps its current presence object, but
                        // its status is forced to unknown; a null presence simply stays null.
                        Presence presence = mImSession.getPresence();
                        if (presence != null) {
                            presence.setStatus(EPresenceStatus.eUnknown);
                        }
                        mImSession.setPresence(presence);
                    }
                } else {
                    // Same fallback as the Genband miss above: without a buddy and with Genband
                    // off, an existing presence is kept but its status is set to unknown.
                    Presence presence = mImSession.getPresence();
                    if (presence != null) {
                        presence.setStatus(EPresenceStatus.eUnknown);
                    }
                    mImSession.setPresence(presence);
                }
            }
        }

        ImageView loContactImage = (ImageView) lRow.findViewById(R.id.im_session_item_ivContactImage);

        // Chat rooms, recognised by a non-null MUC room, show a group icon whose variant follows
        // whether the room is active; one-to-one sessions show the contact photo or the shared
        // default avatar.
        if (mImSession.getMUCRoom() != null) { // if is chat room - set icon
            loContactImage.setImageBitmap( ((BitmapDrawable)mMainActivity.getResources().
                    getDrawable(mImSession.getMUCRoomActive() ?
                                R.drawable.icon_group_available50x50 :
                                R.drawable.icon_group_disabled50x50))
                    .getBitmap());

        } else { // show contact picture
            if (mImSession.getContactPhoto() == null) {
                loContactImage.setImageBitmap(mDefaultImageDrawable);
            } else {
                loContactImage.setImageBitmap(mImSession.getContactPhoto());
            }
        }

        int liUnreadmessagesCount = mImSession.getNumberOfUnreadMessages();
        // The badge shows only for a positive count; zero removes it from the layout with GONE, so
        // the recycled row does not keep an old count.
        if (liUnreadmessagesCount > 0) {
            lItem.getUnreadMessages().setText(String.valueOf(liUnreadmessagesCount));
            lItem.getUnreadMessages().setVisibility(View.VISIBLE);
        } else {
            lItem.getUnreadMessages().setVisibility(View.GONE);
        }

        // SMS sessions always get the SMS icon and skip both the presence lookup and the presence
        // view visibility change made in the other branch.
        if ( mImSession.getSessionType() == ImSession.ESessionType.eSMS) {
            // SMS sessions use the SMS icon instead of presence
            mDrawableStatusIcon = mMainActivity.getResources().getDrawable(R.drawable.im_sms_icon);
        } else {
            Presence lPresence = mImSession.getPresence();
            // GenbandUIUtil.showPresenceStatus decides whether any status icon is shown; when it
            // says no, the icon becomes null. A null presence or a null status falls back to the
            // unknown-status icon.
            if (GenbandUIUtil.showPresenceStatus(lPresence)) {
                int liDrawableStatusIcon = EPresenceStatus.eUnknown.getIconResourceId();
                if (lPresence != null) {
                    EPresenceStatus lStatus = lPresence.getStatus();
                    if (lStatus != null) {
                        liDrawableStatusIcon = lStatus.getIconResourceId();
                    }
                }
                mDrawableStatusIcon = mMainActivity.getResources().getDrawable(liDrawableStatusIcon);
            }
            else{
                mDrawableStatusIcon = null;
            }

            // hide presence check mark for chat rooms
            if(mImSession.getMUCRoom() == null)
                lItem.getContactPresence().setVisibility(View.VISIBLE);
            else
                lItem.getContactPresence().setVisibility(View.INVISIBLE);

        }
        // Applied for every row; when the icon is null the presence view is left without an image.
        lItem.getContactPresence().setImageDrawable(mDrawableStatusIcon);

        // One-to-one names go through getCleanDisplayName, which may also write a contact id and
        // nickname back into the session, and are then split across the first and last name
        // labels; chat rooms show the participants string in the first label and hide the last.
        if (mImSession.getMUCRoom() == null) {
            String name = getCleanDisplayName(mImSession);
            changeGuiForFirstLastName(lItem.getContactFirstName(),
                    lItem.getContactLastName(), name);
        }
        else{ //in case we have chat we will show room participants in GUI
            String name = mImSession.getParticipants();
            lItem.getContactFirstName().setVisibility(View.VISIBLE);
            lItem.getContactFirstName().setText(name);
            lItem.getContactLastName().setVisibility(View.GONE);
        }

        CharSequence lcsLastMessageText;
        if (mImSession.getLastMessage() != null && mImSession.getLastMessage().getMessage() != null) {
            // The preview is capped at 50 characters before emoticon conversion: a 120-character
            // message shows its first 50, while a 12-character one shows all 12.
            int i = mImSession.getLastMessage().getMessage().length() > 50 ? 50 : mImSession.getLastMessage().getMessage().length();
            String lsLastMessageText = new String(mImSession.getLastMessage().getMessage().substring(0, i));
            lcsLastMessageText = EMessageEmoticon.getMessageWithUTF8Emoticons(mMainActivity, lsLastMessageText, false);
        } else {
            // A missing last message, or one without text, sets an empty preview so the recycled
            // row does not keep another session's text.
            lcsLastMessageText = "";
        }
        lItem.getLastMessageText().setText(lcsLastMessageText);
        lItem.getLastMessageDate().setText(mImSession.getLastMessageDateString());

        // The text appearance is set on every bind in both branches, because a recycled row
        // otherwise keeps the bold or normal style of the session it showed before.
        if (liUnreadmessagesCount > 0) {
            lItem.getLastMessageText().setTextAppearance(mMainActivity, R.style.TextViewBoldFonts);
            lItem.getLastMessageDate().setTextAppearance(mMainActivity, R.style.TextViewBoldFonts);
        } else {
            lItem.getLastMessageText().setTextAppearance(mMainActivity, R.style.TextViewNormalFonts);
            lItem.getLastMessageDate().setTextAppearance(mMainActivity, R.style.TextViewNormalFonts);
        }
        return lRow;
    }

    /**
     * Splits the display name into the first name and last name labels.
     */
    private void changeGuiForFirstLastName(TextView firstName, TextView lastName, String displayName) {
        // Any null argument leaves both labels untouched. A name containing a space is trimmed and
        // split on single spaces; the first token fills the first label and the rest are rejoined
        // for the last label, so "Ann Marie Smith" gives "Ann" and "Marie Smith". Extra spaces
        // produce empty tokens that trimming removes. An empty half hides its label with GONE, and
        // a name with no space fills only the first label.
        if (firstName != null && lastName != null && displayName != null) {
            if (displayName.contains(" ")) {
                String[] splitName = displayName.trim().split(" ");
                String firstNameString = splitName[0].trim();
                String lastNameString = "";
                for (int i = 1; i < splitName.length; i++) {
                    lastNameString += " " + splitName[i];
                }
                // check if first and last names are null, or empty
                if (firstNameString.trim().isEmpty()) {
                    firstName.setVisibility(View.GONE);
                } else {
                    firstName.setText(firstNameString.trim());
                    firstName.setVisibility(View.VISIBLE);
                }
                if (lastNameString.trim().isEmpty()) {
                    lastName.setVisibility(View.GONE);
                } else {
                    lastName.setText(lastNameString.trim());
                    lastName.setVisibility(View.VISIBLE);
                }
            } else {
                lastName.setVisibility(View.GONE);
                if (displayName.trim().isEmpty()) {
                    firstName.setVisibility(View.GONE);
                } else {
                    firstName.setText(displayName.trim());
                    firstName.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Starts from the session nickname cut before its first "@", so "bob@x" becomes "bob"; an "@"
     * at index 0 is kept because the check needs an index above 0.
     */
    private String getCleanDisplayName(ImSession imSession) {
        int cID  = imSession.getContactId();
        String contactName = imSession.getNickname();
        String dispName = null;

        int liRemoveFrom = contactName.indexOf("@");
        if (liRemoveFrom > 0) {
            contactName = (String)contactName.subSequence(0, liRemoveFrom);
        }

        // A contact id of -1 or less means the session is not linked yet, so the local contact is
        // looked up by remote address. A found id and a non-empty display name are written back
        // into the session, which lets later binds skip this lookup.
        if (cID <= -1) {
            cID = mContactCtrl.getContactIDByNumber(imSession.getRemoteAddress());
            dispName = mContactCtrl.getDisplayName(cID);
            if (cID > -1) {
                imSession.setContactId(cID);
            }
            if (!TextUtils.isEmpty(dispName)) {
                imSession.setNickname(dispName);
            }
        }

        // Without a linked contact the trimmed nickname is formatted as a phone number by the
        // phone controller; a display name found above still takes precedence over it.
        if (imSession.getContactId() < 0) {
            contactName = mImScreen.getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(contactName, false);
        }
        if (!TextUtils.isEmpty(dispName)) {
            contactName = dispName;
        }

        return contactName;
    }

    /**
     * Records the tapped session as the IM controller's last session, then shows the conversation
     * screen in the details container; the position indexes mSessionList directly.
     */
    public void onItemClick(AdapterView<?> aAdapter, View aView, int aPosition, long aRowId) {

        Log.d("ImSessionListAdapter", "Clicked item View:" + aView.getId() + " on position: " + aPosition + " rowID: " + aRowId);

        ImSession lImSession = mSessionList.get(aPosition);
        mIMController.setLastIMSession(lImSession);
        mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen, false);
    }

    /**
     * Builds the menu for the long-pressed row, which it finds through AdapterContextMenuInfo.
     * XMPP one-to-one sessions get View vCard (2) when a buddy exists and Add Buddy (1) otherwise,
     * while XMPP chat rooms get no item from that branch. Other accounts branch on Genband and on
     * IM versus SMS. Delete (3) is added last, subject to branding.
     */
    public void onCreateContextMenu(ContextMenu aMenu, View v, ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo lAdapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ImSession loImSession = mSessionList.get(lAdapterInfo.position);

        // getCleanDisplayName runs even for chat rooms and may update the session's contact id and
        // nickname before the header is replaced with the participants string.
        aMenu.setHeaderTitle(getCleanDisplayName(loImSession));

        if(loImSession.getMUCRoom() != null ) {
            aMenu.setHeaderTitle(loImSession.getParticipants());
        }

        if (loImSession.getAccountType() == EAccountType.Xmpp) {

            if (loImSession.getMUCRoom() == null) {
                XmppBuddy lBuddy = (XmppBuddy) mBuddyEvents.getBuddy(loImSession.getRemoteAddress(), loImSession.getAccountId());
                if (lBuddy != null) {
                    aMenu.add(Menu.NONE, 2, Menu.NONE, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
                } else { // offer to add buddy
                    aMenu.add(Menu.NONE, 1, Menu.NONE, LocalString.getStr(R.string.tAddBuddy)).setOnMenuItemClickListener(this);
                }
            }
        }
        else
        {
            // For non-XMPP accounts with Genband enabled, the items depend on the first Genband
            // contact matched by remote address and then by user; without Genband, they depend on
            // the SIP buddy and the local contacts.
            boolean lbGenbandEnabled = mSettings.genbandEnabled();
            if(lbGenbandEnabled && mGenbandController != null) {
                List<GenbandContactDataObject> listGenbandContact = mGenbandController.getUICtrlEvents().getContactByNumber(loImSession.getRemoteAddress(), loImSession.getAccountId());
                if (listGenbandContact.isEmpty()) {
                    listGenbandContact = mGenbandController.getUICtrlEvents().getContactByNumber(loImSession.getUser(), loImSession.getAccountId());
                }
                GenbandContactDataObject loGenbandContact = null;
                if (listGenbandContact != null && !listGenbandContact.isEmpty()) {
                    loGenbandContact = listGenbandContact.get(0);
                }

                // For IM sessions a matched Genband contact gives View vCard (2) and Call Buddy
                // (4); without a match the menu offers Add to existing (7), Add Buddy (1) and Call
                // Number (5).
                if (loImSession.getSessionType().ordinal() == ImSession.ESessionType.eIM.ordinal()) {
                    if (loGenbandContact != null) {
                        aMenu.add(Menu.NONE, 2, Menu.NONE, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
                        aMenu.add(Menu.NONE, 4, Menu.NONE, LocalString.getStr(R.string.tCallBuddy)).setOnMenuItemClickListener(this);
                    } else {
                        // Offer to add name to existing
                        aMenu.add(Menu.NONE, 7, Menu.NONE, LocalString.getStr(R.string.updateExistingLogContactDetails)).setOnMenuItemClickListener(this);
                        aMenu.add(Menu.NONE, 1, Menu.NONE, LocalString.getStr(R.string.tAddBuddy)).setOnMenuItemClickListener(this);
                        aMenu.add(Menu.NONE, 5, Menu.NONE, LocalString.getStr(R.string.tCallNumber)).setOnMenuItemClickListener(this);
                    }
                } else if(loImSession.getSessionType().ordinal() ==  ImSession.ESessionType.eSMS.ordinal()){

                    // Add contact (6) and Add to existing (7) appear only when the session has no
                    // local contact id and no Genband match; otherwise View vCard (2) is offered.
                    // Call Number (5) is added for every SMS session.
                    if (loImSession.getContactId() <= -1 && loGenbandContact == null) {
                        aMenu.add(Menu.NONE, 6, Menu.NONE, LocalString.getStr(R.string.menu_add_contact)).setOnMenuItemClickListener(this);
                        aMenu.add(Menu.NONE, 7, Menu.NONE, LocalString.getStr(R.string.updateExistingLogContactDetails)).setOnMenuItemClickListener(this);
                    } else {
                        aMenu.add(Menu.NONE, 2, Menu.NONE, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
                    }
                    aMenu.add(Menu.NONE, 5, Menu.NONE, LocalString.getStr(R.string.tCallNumber)).setOnMenuItemClickListener(this);
                }
            } else {
                // Sip
                if (loImSession.getSessionType().ordinal() == ImSession.ESessionType.eIM.ordinal()) {
                    SipBuddy lBuddy = (SipBuddy) mBuddyEvents.getBuddy(loImSession.getRemoteAddress(), loImSession.getAccountId());
                    // A SIP buddy counts as linked only when its contact id is above 0. Otherwise
                    // Add to existing (7) appears only if no local contact matches the remote
                    // address, meaning the lookup returns -1, and Add Buddy and Call Number
                    // follow.
                    if (lBuddy != null && lBuddy.getContactId() > 0) {
                        aMenu.add(Menu.NONE, 2, Menu.NONE, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
                        aMenu.add(Menu.NONE, 4, Menu.NONE, LocalString.getStr(R.string.tCallBuddy)).setOnMenuItemClickListener(this);
                    } else { // offer to add buddy
                        // Offer to add name to existing
                        if (mContactCtrl.getContactIDByNumber(loImSession.getRemoteAddress()) == -1) {
                            aMenu.add(Menu.NONE, 7, Menu.NONE, LocalString.getStr(R.string.updateExistingLogContactDetails)).setOnMenuItemClickListener(this);
                        }
                        aMenu.add(Menu.NONE, 1, Menu.NONE, LocalString.getStr(R.string.tAddBuddy)).setOnMenuItemClickListener(this);
                        aMenu.add(Menu.NONE, 5, Menu.NONE, LocalString.getStr(R.string.tCallNumber)).setOnMenuItemClickListener(this);
                    }

                } else if (loImSession.getSessionType().ordinal() == ImSession.ESessionType.eSMS.ordinal()) {
                    // Here any contact id above -1 counts as linked, unlike the buddy check above,
                    // which needs an id above 0.
                    if (loImSession.getContactId() > -1) {
                        aMenu.add(Menu.NONE, 2, Menu.NONE, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
                    } else {
                        aMenu.add(Menu.NONE, 6, Menu.NONE, LocalString.getStr(R.string.menu_add_contact)).setOnMenuItemClickListener(this);
                        aMenu.add(Menu.NONE, 7, Menu.NONE, LocalString.getStr(R.string.updateExistingLogContactDetails)).setOnMenuItemClickListener(this);
                    }
                    aMenu.add(Menu.NONE, 5, Menu.NONE, LocalString.getStr(R.string.tCallNumber)).setOnMenuItemClickListener(this);
                }
            }
        }


        // Delete is labelled for chat or SMS depending on the session type.
        String lsDeleteString = LocalString.getStr(R.string.tDeleteImSession);
        if (loImSession.getSessionType() == ImSession.ESessionType.eSMS) {
            lsDeleteString = LocalString.getStr(R.string.tDeleteSmsSession);
        }
        // The delete item appears only when the branding key "DeleteSessionMenuItem" maps to
        // Enabled; a null or any other visibility omits it. Its order value of 1, against 0 for
        // the others, sorts it after them.
        EGuiVisibility guiVis = mSettings.getGuiVisibility(mSettings.getGuiKeyMap().getGuiKeyByName("DeleteSessionMenuItem"));
        if(guiVis != null) {
            if(guiVis == EGuiVisibility.Enabled){
                aMenu.add(Menu.NONE, 3, 1, lsDeleteString).setOnMenuItemClickListener(this);
            }
        }
    }

    /**
     * Finds the row through the AdapterContextMenuInfo attached to the item and dispatches on the
     * ids assigned in onCreateContextMenu. Every path that returns gives false, so the click is
     * never reported as consumed.
     */
    public boolean onMenuItemClick(MenuItem aItem) {

        ContextMenuInfo lContextMenuInfo = aItem.getMenuInfo();
        AdapterView.AdapterContextMenuInfo lAdapterInfo = (AdapterView.AdapterContextMenuInfo) lContextMenuInfo;

        switch (aItem.getItemId()) {

            case 1: {
                // add as buddy (XMPP) or as contact (SIP)
                ImSession loImSession = mSessionList.get(lAdapterInfo.position);
                // For XMPP the remote address supplies display name and domain only when it splits
                // at "@" into exactly two parts: "bob@host" gives "bob" and "host", while "bob" or
                // "a@b@c" keeps the whole address as name and the session's domain.
                if (loImSession.getAccountType() == EAccountType.Xmpp) {
                    XmppBuddy loXmppBuddy = new XmppBuddy();
                    String loUsername = loImSession.getRemoteAddress();
                    String loDisplayName = loUsername;
                    String loDomain = loImSession.getDomain();
                    if (loUsername.contains("@")) {
                        String[] loTmpStrings = loUsername.split("@");
                        if (loTmpStrings.length == 2) {
                            loDisplayName = loTmpStrings[0];
                            loDomain = loTmpStrings[1];
                        }
                    }

                    String loAccountId = loImSession.getAccountId();

                    // If the session's account is missing, unregistered or disabled, the first
                    // registered and enabled XMPP account with the same domain is used instead, by
                    // nickname; when none qualifies, the original account id stays.
                    Account account = mUIController.getAccountsUICBase().getUICtrlEvents().getAccount(loAccountId);
                    if(account == null || !account.isRegistered() || !account.isEnabled()) {
                        List<Account> lstAccounts = mUIController.getAccountsUICBase().getUICtrlEvents().getAccounts(EAccountType.Xmpp);
                        for(Account tAccount : lstAccounts) {
                            if(tAccount.getDomain().equals(loDomain) && tAccount.isRegistered() && tAccount.isEnabled()) {
                                loAccountId = tAccount.getNickname();
                                break;
                            }
                        }
                    }

                    loXmppBuddy.setAccount(loAccountId);
                    loXmppBuddy.setDisplayName(loDisplayName);
                    loXmppBuddy.setImAddress(loUsername);

                    // An empty IM address shows a failure toast without trying the add; on success
                    // the newly built buddy is set for display and the vCard screen opens.
                    if (!TextUtils.isEmpty(loXmppBuddy.getImAddress())) {
                        boolean lbAddSucced = mBuddyEvents.addNewBuddyWithName(loXmppBuddy.getAccount(), loXmppBuddy.getImAddress(), -1, loXmppBuddy.getDisplayName(), "", EAccountType.Xmpp);
                        if (!lbAddSucced) {
                            CustomToast.makeCustText(mMainActivity, R.string.tAddXMPPBuddyFailure, Toast.LENGTH_LONG).show();
                        } else {
                            mBuddyEvents.setBuddyForDisplay(loXmppBuddy);
                            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard);

                        }
                    } else {
                        CustomToast.makeCustText(mMainActivity, R.string.tAddXMPPBuddyFailureEmpty, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // The SIP number's form follows ShowUriDomain: when on, "@" plus the session
                    // domain is appended if missing, so "100" with domain "pbx" becomes "100@pbx";
                    // when off, everything from the first "@" is cut, so "100@pbx" becomes "100".
                    boolean showUriDomain = mSettings.getBool(ESetting.ShowUriDomain);
                    String number = loImSession.getRemoteAddress();
                    if (showUriDomain && !number.contains("@")) {
                        number += "@" + loImSession.getDomain();
                    } else if (!showUriDomain && number.contains("@")) {
                        number = number.substring(0, number.indexOf("@"));
                    }
                    boolean foundContact = false;

                    // The contact found by that number is edited in place only if one of its
                    // softphone numbers equals the number exactly. Otherwise a new contact is
                    // built with the session's remote name and a single phone of sub-type -999.
                    // Either way the edit screen opens on it, in its Genband or regular form.
                    int cID  = mContactCtrl.getContactIDByNumber(number);
                    ContactFullInfo loContact = mContactCtrl.getFullContactData(cID);

                    if (loContact != null) {
                        for (PhoneNumber softphone : loContact.getSoftphones()) {
                            if (number.equals(softphone.getNumber())) {
                                foundContact = true;
                                break;
                            }
                        }
                    }
                    PhoneNumber loSoftphone;
                    if (foundContact && loContact != null) { // update this contact only
                        loContact.setExtension(loImSession.getUser());
                        loContact.setDomain(loImSession.getDomain());
                    } else { // new contact
                        loSoftphone = new PhoneNumber();
                        loSoftphone.setMainType(EPhoneNumberType.ePhoneNumber);
                        loSoftphone.setSubType(-999);
                        loSoftphone.setNumber(number);

                        loContact = new ContactFullInfo();
                        loContact.setExtension(loImSession.getUser());
                        loContact.setDomain(loImSession.getDomain());

                        loContact.setDisplayName(loImSession.getRemoteName());
                        loContact.addPhone(loSoftphone);
                    }

                    mContactCtrl.setContactForScreens(loContact);
                    ScreenKey sKey = new ScreenKey(EScreen.eEditContacts.getScreenID(),
                                                   mSettings.genbandEnabled() ? ContactEditScreenType.Genband : ContactEditScreenType.Regular );

                    mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey);
                }
                break;
            }
            // XMPP opens the existing buddy's vCard and does nothing when there is no buddy. For
            // other accounts with Genband, a remote address known locally loads the contact by the
            // session's own contact id; otherwise the first Genband match is converted to a
            // ContactFullInfo.
            case 2: { // view vCard of existing contact
                ImSession loImSession = mSessionList.get(lAdapterInfo.position);

                if (loImSession.getAccountType() == EAccountType.Xmpp) {

                    XmppBuddy lBuddy = (XmppBuddy) mBuddyEvents.getBuddy(loImSession.getRemoteAddress(), loImSession.getAccountId());
                    if (lBuddy != null) {

                        mBuddyEvents.setBuddyForDisplay(lBuddy);
                        mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard);
                    }
                } else {

                    ContactFullInfo lContact = null;
                    if(mSettings.genbandEnabled() && mGenbandController != null) {
                        if (mContactCtrl.getContactIDByNumber(loImSession.getRemoteAddress()) > -1) {
                            lContact = mContactCtrl.getFullContactData(loImSession.getContactId());
                        }
                        else {
                            List<GenbandContactDataObject> listGenbandContact = mGenbandController.getUICtrlEvents().getContactByNumber(loImSession.getRemoteAddress(), loImSession.getAccountId());
                            if (listGenbandContact.isEmpty()) {
                                listGenbandContact = mGenbandController.getUICtrlEvents().getContactByNumber(loImSession.getUser(), loImSession.getAccountId());
                            }
                            if (!listGenbandContact.isEmpty()) {
                                lContact = GenbandContactDataConversion.getFriendsContactFullInfo(listGenbandContact.get(0));
                            }
                        }
                    }

                    // Fallback when nothing was found above: IM sessions use the SIP buddy's
                    // linked contact when its id is above 0, and SMS sessions use the session's
                    // contact id. If still nothing is found, only an error is logged.
                    if (lContact == null) {
                        if (loImSession.getSessionType().ordinal() == ImSession.ESessionType.eIM.ordinal()) {
                            SipBuddy lBuddy = (SipBuddy) mBuddyEvents.getBuddy(loImSession.getRemoteAddress(), loImSession.getAccountId());
                            if (lBuddy != null && lBuddy.getContactId() > 0) {
                                lContact = mContactCtrl.getFullContactData(lBuddy.getContactId());
                            }
                        } else if (loImSession.getSessionType().ordinal() == ImSession.ESessionType.eSMS.ordinal()) {
                            lContact = mContactCtrl.getFullContactData(loImSession.getContactId());
                        }
                    }


                    if (lContact != null) {
                        mContactCtrl.setContactForScreens(lContact);
                        ScreenKey sKey = new ScreenKey(EScreen.ViewContacts.getScreenID(),
                                                       mSettings.genbandEnabled() ? ContactViewScreenType.Genband
                                                                                  : ContactViewScreenType.Regular );

                        mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                                                                                  sKey);
                    } else {
                        Log.e("ImSessionListAdapter", "Contact is NULL!!");
                    }
                }
                break;
            }
            // The IM controller performs the deletion. This adapter's list changes only through
            // assignData; notifyDataSetChanged asks the list view to redraw from the current list.
            case 3: { //delete chat session/ SMS session
                ImSession loImSession = mSessionList.get(lAdapterInfo.position);
                mIMController.deleteImSession(loImSession);

                notifyDataSetChanged();
                break;
            }
            // A call is placed only for SIP sessions with a remote address. The display name comes
            // from the buddy, else from the first Genband match by remote address and then by
            // user, else stays empty. If the call fails, the phone controller's last error is
            // posted to the status bar.
            case 4: {
                // Buddies menu item only for Sip accounts
                ImSession loImSession = mSessionList.get(lAdapterInfo.position);
                String displayName = "";
                if (loImSession.getRemoteAddress() != null && loImSession.getAccountType() == EAccountType.Sip) {

                    IBuddy lBuddy = mBuddyEvents.getBuddy(loImSession.getRemoteAddress(), loImSession.getAccountId());
                    if (lBuddy != null) {
                        displayName = lBuddy.getDisplayName();
                    } else if (mSettings.genbandEnabled()) {
                        List<GenbandContactDataObject> contacts = mGenbandController.getUICtrlEvents().getContactByNumber(loImSession.getRemoteAddress(), loImSession.getAccountId());
                        if (contacts.isEmpty()) {
                            contacts = mGenbandController.getUICtrlEvents().getContactByNumber(loImSession.getUser(), loImSession.getAccountId());
                        }
                        if (!contacts.isEmpty()) {
                            displayName = contacts.get(0).getDisplayName();
                        } else {
                            Log.w("There is no Genband firend with address " + loImSession.getRemoteAddress());
                        }
                    }

                    if (!mUIController.getPhoneUICBase().getUICtrlEvents().call(loImSession.getRemoteAddress(), loImSession.getNickname(), displayName)) {
                        BriaError lError = mUIController.getPhoneUICBase().getUICtrlEvents().getLastError();
                        mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lError, EStatusMsgCategory.OTHER_CATEGORY));
                    }

                }

                break;
            }
            // A null remote address becomes "", and SMS addresses lose a leading "#SMS_SESSION#"
            // prefix, so "#SMS_SESSION#123" dials "123". Only SIP accounts place the call; for
            // other account types this item does nothing.
            case 5: {

                ImSession loImSession = mSessionList.get(lAdapterInfo.position);
                if (loImSession != null) {
                    String contact;
                    if (loImSession.getRemoteAddress() != null) {
                        contact = loImSession.getRemoteAddress();
                    } else {
                        contact = "";
                    }

                    if (loImSession.getSessionType() == ImSession.ESessionType.eSMS && contact.startsWith("#SMS_SESSION#")) {
                        contact = contact.substring("#SMS_SESSION#".length(), contact.length());
                    }
                    String s = (loImSession.getNickname() != null) ? loImSession.getNickname() : "";
                    if (loImSession.getAccountType() == EAccountType.Sip && !mUIController.getPhoneUICBase().getUICtrlEvents().call(contact, s)) {

                        BriaError lError = mUIController.getPhoneUICBase().getUICtrlEvents().getLastError();
                        mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lError, EStatusMsgCategory.OTHER_CATEGORY));
                    }
                }
                break;
            }
            // Builds a new contact named by the session's remote name with one phone of sub-type 2
            // holding the session user, then opens it in the edit screen.
            case 6: {
                //Create Contact
                ImSession loImSession = mSessionList.get(lAdapterInfo.position);

                PhoneNumber loSoftphone;
                loSoftphone = new PhoneNumber();
                loSoftphone.setMainType(EPhoneNumberType.ePhoneNumber);
                loSoftphone.setSubType(2);
                loSoftphone.setNumber(loImSession.getUser());

                ContactFullInfo loContact = new ContactFullInfo();

                loContact.setDisplayName(loImSession.getRemoteName());
                loContact.addPhone(loSoftphone);

                mContactCtrl.setContactForScreens(loContact);
                ScreenKey sKey = new ScreenKey(EScreen.eEditContacts.getScreenID(),
                                               mSettings.genbandEnabled() ? ContactEditScreenType.Genband : ContactEditScreenType.Regular );
                mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey);
                break;
            }
            // Stores the session for onExistingContactSelected, then shows a contact picker with
            // this adapter as its callback. The theme stays 0 unless the API level is 10 or lower;
            // any exception while building or showing the dialog is logged and rethrown as a
            // RuntimeException.
            case 7: {
                // Add existing contact details
                mImSessionForAddToExisting = mSessionList.get(lAdapterInfo.position);
                // Create ADD TO EXISTING dialog:
                int theme = 0;
                try {
                    if (Utils.getApiLevel() <= 10) {
                        theme = R.style.CustomDialog_v10;
                    }
                    ContactsAddToExisting lDialog = new ContactsAddToExisting(mMainActivity, this, null, theme);
                    lDialog.setTitle(R.string.tSelectContact);
                    mUIController.getDialogUICBase().getUICtrlEvents().show(lDialog);
                } catch (Exception aExc) {
                    Log.e("ImSessionListAdapter", "caught exception #01");
                    throw new RuntimeException(aExc);
                }
                break;
            }
        }
        return false;
    }


    /**
     * Existing contact selected, add new + update old contact.
     */
    public void onExistingContactSelected(ContactFullInfo aContactsFullInfo, String aNumber) {

        // A null selection does nothing. Otherwise a phone holding the stored session's user is
        // appended to the chosen contact, which then opens in the edit screen. This reads
        // mImSessionForAddToExisting, so menu id 7 must have run before the picker calls back.
        if (aContactsFullInfo != null ) {
            PhoneNumber loSoftphone = new PhoneNumber();
            loSoftphone.setMainType(EPhoneNumberType.ePhoneNumber);
            loSoftphone.setNumber(mImSessionForAddToExisting.getUser());


            // Sub-type 2 is used when HaveSoftphoneType is off or the session is not IM. IM
            // sessions with the setting on get sub-type -999 and also copy the session's user and
            // domain into the contact's extension and domain.
            if (!mSettings.getBool(ESetting.HaveSoftphoneType))
            {
                loSoftphone.setSubType(2);
            }
            else if (mImSessionForAddToExisting.getSessionType().ordinal() == ImSession.ESessionType.eIM.ordinal()) {
                loSoftphone.setSubType(-999);
                aContactsFullInfo.setExtension(mImSessionForAddToExisting.getUser());
                aContactsFullInfo.setDomain(mImSessionForAddToExisting.getDomain());
            }
            else {

                loSoftphone.setSubType(2);
            }

            aContactsFullInfo.addPhone(loSoftphone);

            mContactCtrl.setContactForScreens(aContactsFullInfo);

            ScreenKey sKey = new ScreenKey(EScreen.eEditContacts.getScreenID(),
                                           mSettings.genbandEnabled() ? ContactEditScreenType.Genband : ContactEditScreenType.Regular );

            mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey);

        }
    }
}
