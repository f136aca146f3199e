/*
 * Backs the buddy-contact list screen: it reads rows live from the contact UI controller, renders
 * each as a name row, and builds a letter index for fast scrolling. refillList copies the
 * controller's rows into a snapshot, maps each uppercase initial to its first position and sorts
 * those initials into the section array, then tells the screen the indices changed. Tapping a row
 * opens the same context menu as a long press; onCreateContextMenu adds items with ids 2 to 6,
 * which onMenuItemClick dispatches to add-contact, call, IM, SMS or video call.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.bw.BWContactDataConversion;
import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.contact.bw.IBWContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BWContactListScreenListAdapter extends BaseAdapter
    implements
    MenuItem.OnMenuItemClickListener,
    View.OnCreateContextMenuListener,
    AdapterView.OnItemClickListener,
    SectionIndexer
{
    private AlertDialog              mDialog;

    /**
     * Source of the rows shown (count, items, search filter); getCount and getItem query it
     * directly rather than the snapshot.
     */
    private IBWContactUICtrlEvents   mBwContactUIEvents;
    /**
     * Only used to check whether a contact's stored number is already a local contact.
     */
    private IContactsUICtrlEvents    mContactUIEvents;

    private MainActivity             mMainActivity;

    private BWContactListScreen      mScreen;

    /**
     * Snapshot of the controller's rows taken by refillList; the section index positions refer to
     * this list, not to later controller changes.
     */
    private List<BWContactDataObject> mAllContacts;
    /**
     * Uppercase initial (or "#") to the index of the first contact in mAllContacts with that
     * initial.
     */
    private Map<String, Integer>      mIndexer;
    /**
     * Sorted keys of mIndexer, returned as the fast-scroll sections.
     */
    private String[]                  mSections;

    public BWContactListScreenListAdapter(MainActivity aMainActivity, BWContactListScreen aScreen)
    {
        mMainActivity = aMainActivity;
        mBwContactUIEvents = aMainActivity.getUIController().getBWContactUICBase().getUICtrlEvents();
        mContactUIEvents = aMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
        // mScreen must be set before refillList, which ends by calling mScreen.onIndicesChanged.
        mScreen = aScreen;
        mAllContacts = new ArrayList<BWContactDataObject>();
        mIndexer = new HashMap<String, Integer>();
        mSections = new String[0];
        
        refillList();
    }
    
    @Override
    public int getCount() {
        return mBwContactUIEvents.getListSize();
    }

    @Override
    public Object getItem(int position) {
        return mBwContactUIEvents.getContactItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Rebuilds the snapshot and the section index; call after the controller's contact list
     * changes so fast scroll matches it.
     */
    public void refillList()
    {
        mAllContacts.clear();
        for (int i = 0; i < mBwContactUIEvents.getListSize(); i++)
        {
            mAllContacts.add(mBwContactUIEvents.getContactItem(i));
        }
        
        mIndexer = new HashMap<String, Integer>();
        int size = mAllContacts.size();
        String combineName = "";
        for (int x = 0; x < size; x++)
        {
            BWContactDataObject data = mAllContacts.get(x);
            
            combineName = "";
            if (data.getFirstName() != null)
                combineName += data.getFirstName().trim() + " ";
            
            if (data.getLastName() != null)
                combineName += data.getLastName().trim();
            
            // A contact with neither name gives an empty string and goes under "#". With an empty
            // first name the string starts with the added space, so its initial is also not a
            // letter.
            char ch = combineName.isEmpty() ? '#' : combineName.charAt(0);
            
            if (!Character.isLetter(ch))
            {
                ch = '#';
            }
            // put only if the key does not exist
            String key = new String("" + ch).toUpperCase(Locale.getDefault());
            // Keeps the first position seen, so a section jumps to the earliest contact with that
            // initial in list order.
            if (!mIndexer.containsKey(key))
            {
                mIndexer.put(key, x);
            }
        }

        Set<String> sectionLetters = mIndexer.keySet();

        // create a list from the set to sort
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

        // Natural String order puts "#" before the letters, e.g. keys {B, #, A} become ["#", "A",
        // "B"].
        Collections.sort(sectionList);
        
        mSections = new String[sectionList.size()];

        mSections = sectionList.toArray(mSections);
        
        mScreen.onIndicesChanged();
    }
    
    @Override
    public int getPositionForSection(int section)
    {
        // A section past the end maps to the last row: with three sections, section 5 returns
        // mAllContacts.size() - 1. Otherwise it returns the first index stored for that section's
        // letter.
        return section > (mSections.length - 1) ? 
                mAllContacts.size() - 1 : mIndexer.get(mSections[section]);
    }
    
    @Override
    public int getSectionForPosition(int position)
    {
        return 1;
    }
    
    @Override
    public Object[] getSections()
    {
        return mSections;
    }
    
    /** First and last name as shown; a missing one is left out, so no "null" shows. */
    private static String fullName(BWContactDataObject contact)
    {
        if (contact.getLastName() == null)
            return contact.getFirstName();
        return contact.getFirstName() == null ? contact.getLastName() : contact.getFirstName() + " " + contact.getLastName();
    }
    
    /**
     * Returns the first list position for an initial as stored in mIndexer (uppercase or "#"), or
     * -1 when no contact has that initial.
     */
    public int getListPositionForSection(String letter)
    {
        if (mIndexer.containsKey("" + letter))
            return mIndexer.get(letter);
        
        return -1;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Reuses a recycled row view when the list supplies one; otherwise inflates the row layout
        // without attaching it to the parent.
        if (v == null) {
            v = View.inflate(mMainActivity, R.layout.bw_contact_list_item , null);
        }
        
        BWContactDataObject bwContactDataObject = mBwContactUIEvents.getContactItem(position);
        if(bwContactDataObject != null)
        {
            TextView tvContactName = ( TextView ) v.findViewById(R.id.tv_contact_name);
            if(tvContactName != null)
            {
                tvContactName.setText(fullName(bwContactDataObject));
            }
        }

        // Fonts are reapplied on every bind, recycled rows included.
        Utils.applyFontsToAllChildViews((ViewGroup)v , false);
        return v;
    }

    //================ Context menu ================
    public boolean onMenuItemClick(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e("BWContactListScreenListAdapter", "Wrong bad menu item.", e);
            return false;
        }
        
        // The menu's row position is reduced by one before it is used as the controller index.
        BWContactDataObject bwContactDataObject = mBwContactUIEvents.getContactItem(info.position - 1);
        
        String number = bwContactDataObject.getUserID();
        // Prefers the user ID and falls back to the stored number when the ID is blank or only
        // whitespace.
        if(number == null || number.trim().isEmpty())
            number = bwContactDataObject.getNumber();
        if (number != null && number.contains("x"))
        {
            // Keeps the text after the first "x": "555x123" gives "123", "1x2x3" gives "2", and
            // "555x" gives "" because the -1 limit keeps trailing empty parts.
            number = number.split("x", -1)[1];
        }
        
        boolean ret = true;
        // Item ids match those added in onCreateContextMenu; any other id is reported as not
        // handled.
        switch (item.getItemId()) 
        {
            case 2:
                // add number to contacts
                ContactFullInfo contactFullInfo = BWContactDataConversion.getContactFullInfo(bwContactDataObject);
                // The converted contact opens in the edit screen with no phone entries.
                contactFullInfo.clearPhones();
                mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(contactFullInfo);
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
                
                break;
            case 3:
                // call
                makeCall(number);
                break;
            case 4:
                // send IM
                Account account = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
                
                if(account != null)
                {
                    String accountId = account.getNickname();
                    // Both the IM and SMS items open a session against this fixed remote id and
                    // then set the real contact on the returned session.
                    String remoteId = "#SMS_SESSION#";
                    ImSession imSession = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().startImSession(accountId, remoteId, ImSession.ESessionType.eIM);
                    
                    if(imSession != null)
                    {
                        String nickname = fullName(bwContactDataObject);
                        imSession.setRemoteName(bwContactDataObject.getUserID());
                        imSession.setNickname(nickname);
                        
                        // The chosen session is stored as the last IM session before the
                        // conversation screen is shown.
                        mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(imSession);
                        mMainActivity.getScreenManager().showScreen((EScreenContainer.DetailsScreen), EScreen.ImConversationScreen);
                    }
                }
                else
                {
                    CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoActiveAccount), Toast.LENGTH_LONG).show();
                }
                
                break;
                
            case 5:
                // send SMS
                Account account2 = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
                
                if(account2 != null)
                {
                    String accountId = account2.getNickname();
                    String remoteId = "#SMS_SESSION#";
                    ImSession imSession = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().startImSession(accountId, remoteId, ImSession.ESessionType.eSMS);
                    
                    if(imSession != null)
                    {
                        String nickname = fullName(bwContactDataObject);
                        imSession.setRemoteName(bwContactDataObject.getUserID());
                        imSession.setRemoteAddress(bwContactDataObject.getUserID());
                        imSession.setNickname(nickname);
                        // The SMS session sets the user ID as remote address too and carries
                        // contact id -1, unlike the IM session.
                        imSession.setContactId(-1);
                        
                        mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(imSession);
                        mMainActivity.getScreenManager().showScreen((EScreenContainer.DetailsScreen), EScreen.ImSmsScreen);
                    }
                }
                else
                {
                    CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoActiveAccount), Toast.LENGTH_LONG).show();
                }
                
                break;
            case 6:
                // video call
                makeVideoCall(number);
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        } catch (ClassCastException e) {
            Log.e("BWContactListScreenListAdapter", "Wrong bad menu info.", e);
            return;
        }

        BWContactDataObject bwContactDataObject = mBwContactUIEvents.getContactItem(info.position - 1);
        String displayName, number;

        displayName = fullName(bwContactDataObject);
        number = bwContactDataObject.getUserID();
        
        // The header and call items fall back to the stored number when the user ID is blank, as
        // onMenuItemClick does.
        if(number == null || number.trim().isEmpty())
            number = bwContactDataObject.getNumber();
        
        // Checks the stored number, not the user ID used in the header, so the add item depends
        // only on getNumber.
        boolean isNumberInContects = mContactUIEvents.isNumberExistingInContacts(bwContactDataObject.getNumber());
        
        // SMS is offered when at least one active SIP account has SMS enabled.
        boolean isSMSAccount = !mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getActiveAccountsWithEnabledSMS(EAccountType.Sip).isEmpty();
        
        boolean isIM = false;
        
        // IM is offered only if a primary account exists and has IM presence turned on.
        Account primAcc = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
        if(primAcc != null)
            isIM = primAcc.getIsIMPresence();
        
        menu.setHeaderTitle(displayName + " : " + number);
        // Add-to-contacts appears only when the stored number is non-empty and not already in
        // local contacts.
        if(!isNumberInContects && bwContactDataObject.getNumber() != null && bwContactDataObject.getNumber().length() != 0)
            menu.add(0, 2, 0, R.string.addLogToContacts).setOnMenuItemClickListener(this);
        menu.add(0, 3, 0, LocalString.getStr(R.string.tPhoneTypeCall, " " + number)).setOnMenuItemClickListener(this);
        
        if(isIM == true)
        menu.add(0, 4, 0, R.string.tBuddySendIM).setOnMenuItemClickListener(this);
        
        if(isSMSAccount == true)
        menu.add(0, 5, 0, R.string.tSendSms).setOnMenuItemClickListener(this);
        
        // Call and video call are always added, labelled with the same resolved number as the
        // header.
        menu.add(0, 6, 0, LocalString.getStr(R.string.tPhoneTypeVideoCall, " " + number)).setOnMenuItemClickListener(this);
    }

    public void onItemClick(AdapterView<?> parent, View view,
            int position, long rowId) {
        // A plain tap opens the row's context menu, so tap and long press lead to the same
        // actions.
        view.showContextMenu();
    }

    /**
     * Places a voice call through the phone controller with an empty second argument; a false
     * result shows a call-failed toast.
     */
    private void makeCall(String aNumber) {
        boolean call_ok = mMainActivity.getUIController().getPhoneUICBase()
                .getUICtrlEvents().call(aNumber, "");
        if (false == call_ok) {
            CustomToast
                    .makeCustText(mMainActivity, LocalString.getStr(R.string.tPhoneTabCallFailed), Toast.LENGTH_LONG).show();
        }
        // Closes mDialog through the dialog controller if it is set and still showing.
        if ((null != mDialog) && (mDialog.isShowing())) {
            mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
        }
    }

    private void makeVideoCall(String aNumber) {
        boolean call_ok = mMainActivity.getUIController().getPhoneUICBase()
                .getUICtrlEvents().callVideo(aNumber, "");
        if (false == call_ok)
            CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tPhoneTabCallFailed), Toast.LENGTH_LONG).show();
    }

    /**
     * Passes the prefix to the controller and redraws, so getCount and getView return the filtered
     * rows; the section index is only rebuilt by refillList.
     */
    public void initSearch(String aSearchPrefix) {
        mBwContactUIEvents.setSearchString(aSearchPrefix);
        notifyDataSetChanged();
    }
}
