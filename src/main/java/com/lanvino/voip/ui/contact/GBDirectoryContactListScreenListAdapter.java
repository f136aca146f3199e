/*
 * Backs a directory search result list. The adapter keeps no rows of its own: it asks the
 * directory controller (mGbContactUIEvents) for the size and for each entry on every call, so
 * initSearch changing the search string is what changes the list. Tapping a row converts the entry
 * to a ContactFullInfo, attaches presence and opens the contact details screen. The context menu
 * can offer adding the entry as a friend. A GenbandException from the controller is shown as a
 * long toast and logged, and the failing call falls back to zero, null, an unchanged row or no
 * action.
 */
package com.lanvino.voip.ui.contact;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.facebook.android.R;

import java.util.List;

public class GBDirectoryContactListScreenListAdapter extends BaseAdapter implements MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener {

    /**
     * Source of directory results, friend lookups and the pending search error; every list method
     * reads through it.
     */
    private IGenbandContactUICtrlEvents mGbContactUIEvents;
    /**
     * Local contacts controller, used for the duplicate number check and for handing a contact to
     * the next screen through setContactForScreens.
     */
    private IContactsUICtrlEvents mContactUIEvents;
    private MainActivity mMainActivity;
    /**
     * When false, the context menu gets only its header title and no items, so the add-as-friend
     * action cannot be reached.
     */
    private boolean mPabEnabled;

    public GBDirectoryContactListScreenListAdapter(MainActivity aMainActivity, boolean pabEnb) {
        mMainActivity = aMainActivity;
        mPabEnabled = pabEnb;
        mGbContactUIEvents = aMainActivity.getUIController().getGenbandContactUICBase().getUICtrlEvents();
        mContactUIEvents = aMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
    }

    @Override
    public int getCount() {
        int count = 0;
        // Reading the error also clears it in the controller, so a failed search is reported to
        // the status bar once and the list shows zero rows for that pass; the size is fetched only
        // when no error is pending.
        String lErrorMessage = mGbContactUIEvents.getAndEraseErrorMessage();
        if (lErrorMessage != null) {
            mMainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents()
            .sendNewErrorMsg(LocalString.getStr(R.string.tDirectorySearchError), lErrorMessage, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
        } else {
            try {
                count = mGbContactUIEvents.getDirectoryListSize();
            } catch (GenbandException e) {
                CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                Log.e("GBDirectoryContactListScreenListAdapter", "", e);
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        GenbandContactDataObject item = null;
        try {
            item = mGbContactUIEvents.getDirectoryContactItem(position);
        } catch (GenbandException e) {
            CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("GBDirectoryContactListScreenListAdapter", "", e);
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they identify a row only within the current result set.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Recycled rows are reused as they are and only a missing row is inflated; the name text
        // is overwritten below whenever the entry is found.
        if (v == null) {
            v = View.inflate(mMainActivity, R.layout.gb_contact_list_item, null);
        }
        try {
            GenbandContactDataObject contactData = mGbContactUIEvents.getDirectoryContactItem(position);
            if(contactData != null) {

                TextView contactName = (TextView)v.findViewById(R.id.tv_contact_name);
                TextView contactPresStatus = (TextView)v.findViewById(R.id.tv_contact_pres_status);
                ImageView contactImage = (ImageView)v.findViewById(R.id.iv_contact_image);
                // Directory rows never show a picture or a presence line; both are hidden on each
                // bind that finds an entry.
                contactImage.setVisibility(View.GONE);

                if (contactName != null) {
                    String name = null;
                    // display order 2 means "Last, First"; anything else shows "First Last"
                    if (Utils.mDisplayOrder != 2) {
                        if(contactData.getFirstName() != null && !contactData.getFirstName().trim().equals("")) {
                            name = contactData.getFirstName().trim();
                        }
                        if(contactData.getLastName() != null && !contactData.getLastName().trim().equals("")) {
                            if(name != null) {
                                name += " " + contactData.getLastName().trim();
                            } else {
                                name = contactData.getLastName().trim();
                            }
                        }
                    } else {
                        if(contactData.getLastName() != null && !contactData.getLastName().trim().equals("")) {
                            name = contactData.getLastName().trim();
                        }
                        if(contactData.getFirstName() != null && !contactData.getFirstName().trim().equals("")) {
                            if(name != null) {
                                name += ", " + contactData.getFirstName().trim();
                            } else {
                                name = contactData.getFirstName().trim();
                            }
                        }
                    }
                    // Blank first and last names fall back to the entry's full name. Example:
                    // first " Ann " and last "Lee" give "Ann Lee", or "Lee, Ann" under display
                    // order 2; with only last "Lee" both orders give "Lee".
                    if(name == null || name.equals("")) {
                        name = contactData.getName();
                    }
                    contactName.setText(name);
                }
                if (contactPresStatus != null) {
                    contactPresStatus.setVisibility(View.GONE);
                }
            }
        } catch (GenbandException e) {
            CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("GBDirectoryContactListScreenListAdapter", "", e);
        }
        return v;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result = true;
        try  {
            // Menu info that is not an AdapterContextMenuInfo throws ClassCastException, which is
            // caught below and returns false, so the click is not marked as handled.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int position = info.position;
            GenbandContactDataObject contactData = mGbContactUIEvents.getDirectoryContactItem(position);

            // Ids match those added in onCreateContextMenu; an unknown id falls through and still
            // returns true.
            switch (item.getItemId()) {
            case 2: {
                ContactFullInfo contact = GenbandContactDataConversion.getDirectoryContactFullInfo(contactData);
                // The friend check uses the entry's primary contact and account id. Only a
                // non-friend is stored for screens and opened in the edit-friend screen; otherwise
                // a toast says the contact already exists.
                boolean exists = mGbContactUIEvents.isFriendContact(contactData.getPrimaryContact(), contactData.getAccountId());
                if(!exists) {
                    mContactUIEvents.setContactForScreens(contact);
                    mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
                } else {
                    CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tContactAlreadyExists), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 3: {
                // Unlike case 2, this duplicate test looks the primary contact up among local
                // contacts, and the edit screen opens with ContactEditScreenType.Genband.
                boolean exists = mContactUIEvents.isNumberExistingInContacts(contactData.getPrimaryContact());
                if(!exists) {
                    ContactFullInfo contact = GenbandContactDataConversion.getDirectoryContactFullInfo(contactData);
                    mContactUIEvents.setContactForScreens(contact);
                    mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                            new ScreenStateStorage.ScreenKey(EScreen.eEditContacts.getScreenID(), ContactsEditScreen.ContactEditScreenType.Genband));

                } else {
                    CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tContactAlreadyExists), Toast.LENGTH_LONG).show();
                }
                break;
            }
            default:
                break;
            }
        } catch (ClassCastException e) {
            Log.e("GBDirectoryContactListScreenListAdapter", "Wrong bad menu item.", e);
            result = false;
        } catch (GenbandException e) {
            CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("GBDirectoryContactListScreenListAdapter", ".", e);
            result = false;
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            // Only menu info from a list carries a position; any other type is logged and the menu
            // is left empty.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e("GBDirectoryContactListScreenListAdapter", "Wrong bad menu info.", e);
            return;
        }
        int position = info.position;
        GenbandContactDataObject contactGB = null;
        try {
            contactGB = mGbContactUIEvents.getDirectoryContactItem(position);
        } catch (GenbandException e) {
            CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("GBDirectoryContactListScreenListAdapter", "", e);
            return;
        }
        // The header uses the display name, while rows show the first/last name composition built
        // in getView.
        menu.setHeaderTitle(contactGB.getDisplayName());

        if(mPabEnabled) {
            // Item id 2 must stay in step with case 2 in onMenuItemClick, since this adapter is
            // also the item's click listener.
            menu.add(ContextMenu.NONE, 2, ContextMenu.NONE, R.string.tAddAsFriend).setOnMenuItemClickListener(this);
        }
    }
    @Override
    public void onItemClick(AdapterView<?> l, View row, int pos, long id) {
        try {
            GenbandContactDataObject contact = mGbContactUIEvents.getDirectoryContactItem(pos);
            ContactFullInfo contactFullInfo = GenbandContactDataConversion.getDirectoryContactFullInfo(contact);

            // Without a primary account nothing is opened and the user only gets a toast.
            Account activeAccount = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
            if(activeAccount==null){
                CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoActiveAccount), Toast.LENGTH_LONG).show();
            }else{
                contactFullInfo.setAccount(activeAccount.getNickname());
                Presence pres = null;
                // Presence is taken from the first stored friend entry with the same address and
                // account, so an existing friend shows its known status.
                List<GenbandContactDataObject> buddyList = mGbContactUIEvents.getContactByAddress(contact.getPrimaryContact(), contact.getAccountId());
                if(buddyList != null && buddyList.size() > 0) {
                    GenbandContactDataObject friendContact = buddyList.get(0);
                    pres = friendContact.getPresence();
                }
                // A non-friend, or a friend without presence, gets a new subscribed Presence built
                // from the extension with domain and the primary account.
                if(pres == null) {
                    pres = new Presence(contactFullInfo.getExtensionWithDomain(), activeAccount);
                    pres.setSubscription(true);
                }
                contactFullInfo.setPresence(pres);
                // The contact is stored for screens before the details screen is shown, in the
                // same order the menu actions use.
                mContactUIEvents.setContactForScreens(contactFullInfo);
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(),
                        ContactDetailsScreen.ContactViewScreenType.GenbandDirectory), true);
            }

        } catch (GenbandException e) {
            CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("GBDirectoryContactListScreenListAdapter", "", e);
        }
    }
    /**
     * Only updates the controller's search string; the list reflects it the next time getCount and
     * getView query the controller.
     */
    public void initSearch(String newText) {
        mGbContactUIEvents.setDirectorySearchString(newText);
    }
}
