/*
 * Backs a contact list of Genband friends with rows, a letter index, a context menu and tap
 * handling. Row count, items and row views are always fetched live from the Genband contact
 * controller and filtered by the showAllFriendsContacts flag, while mFriendList is a snapshot used
 * only to build the letter index. refreshData must run after the controller's data changes so that
 * index, sections and the owning screen stay in step before the list is told to redraw. Context
 * menu items and taps look the contact up again by position minus one, then branch on its contact
 * type (PAB, XMPP or other) to open a view, edit, delete, SMS or IM flow.
 */
package com.lanvino.voip.ui.contact;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.suainterface.SimpleManager;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contact.ContactDetailsScreen.ContactViewScreenType;
import com.lanvino.voip.ui.contact.ContactsEditScreen.ContactEditScreenType;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage.EStatusMsgCategory;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Acts as list adapter, section indexer, row tap listener and context menu builder and handler, so
 * one instance is registered for all of these roles on the same list.
 */
public class GBFriendsContactListScreenListAdapter
    extends BaseAdapter
    implements
        MenuItem.OnMenuItemClickListener,
        OnCreateContextMenuListener,
        OnItemClickListener,
        SectionIndexer
{
	private final static String TAG = "GBFriendsContactListScreenListAdapter";
	
	/**
	 * Source of the UI controller bases used to reach the contact, buddy, settings, account, IM
	 * and status bar controllers, and the screen manager used to switch screens.
	 */
	private MainActivity mMainActivity;

	private IGenbandContactUICtrlEvents gbContactUIEvents;
	private IContactsUICtrlEvents mContactUIEvents;

	/**
	 * Snapshot filled by initList and read only by refreshData for the letter index; getCount,
	 * getView and the click handlers do not read it and query the controller instead.
	 */
	List<GenbandContactDataObject> mFriendList = new ArrayList<GenbandContactDataObject>();
	private IBuddyUICtrlEvents mBuddyUIEvents;
    private ISettingsUiCtrlActions mSettingsUIEvents;

    private GBFriendsContactListScreen mFriendsScreen;
    /**
     * Passed to every getListSize and getContactItem call, so changing it changes what every
     * position refers to.
     */
    private boolean showAllFriendsContacts = true;

	/**
	 * Sorted distinct index letters built by refreshData; empty until the first refresh, which the
	 * constructor runs.
	 */
	private String[] mSections;

	/**
	 * Maps each upper-cased index letter (or "#") to the position of the first snapshot entry
	 * starting with it.
	 */
	private Map<String, Integer> mIndexer;

	public GBFriendsContactListScreenListAdapter(MainActivity mainActivity, GBFriendsContactListScreen friendsScreen) {
		mMainActivity = mainActivity;
		mFriendsScreen = friendsScreen;
		gbContactUIEvents = mainActivity.getUIController().getGenbandContactUICBase().getUICtrlEvents();
		mContactUIEvents = mainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
		mBuddyUIEvents = mainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
		mSettingsUIEvents = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();

		// These fields are reset again here even though the first one already has an initializer,
		// so refreshData always starts from empty structures.
		mFriendList = new ArrayList<GenbandContactDataObject>();
		mIndexer = new HashMap<String, Integer>();
		mSections = new String[] {};

		// Runs the first load and index build at once, which also calls back into the friends
		// screen during construction.
		refreshData();
	}

    /**
     * Copies every item from the controller into mFriendList. A failing item is skipped and the
     * loop goes on, and only the last error is rethrown so one toast is shown. Example: with 10
     * items where items 3 and 7 fail, 8 items are kept and the toast shows item 7's message.
     */
    private void initList(){
        GenbandException ex = null;

        try {
            int size = gbContactUIEvents.getListSize(showAllFriendsContacts);

            // Cleared only after the size call succeeds, so a failing size lookup leaves the old
            // snapshot in place.
            mFriendList.clear();
            for(int i = 0; i < size; i++){
                try {
                    mFriendList.add(gbContactUIEvents.getContactItem(i, showAllFriendsContacts));
                } catch (GenbandException ge){
                    ex = ge;
                }
            }
            if(ex != null){
                throw ex;
            }
        }
        catch (GenbandException e) {
            CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(TAG, "", e);
        }
    }
    
    /**
     * Reloads the snapshot and rebuilds the letter index. Example: names "anna", "Bob", "bea",
     * "9lives" at positions 0 to 3 give A→0, B→1, #→3, and sorting gives sections "#", "A", "B"
     * because '#' sorts before letters.
     */
    public void refreshData (){
    	GenbandContactDataObject data;
    	
    	initList();
    	
    	// A new map is built instead of clearing the old one, so a caller still holding the
    	// previous map keeps its contents.
    	mIndexer = new HashMap<String, Integer>();

		int size = mFriendList.size();

    	for (int x = 0; x < size; x++) {
    		data = mFriendList.get(x);

    		// Takes the first character of the display name to find the index letter for this row.
    		char ch = data.getDisplayName().charAt(0);

    		if(!Character.isLetter(ch))
    			ch = '#';

			// The key is upper-cased before it is checked and stored. A name starting with "b"
			// and one starting with "B" both map to the "B" key, and the first of them to be
			// stored is the one kept.
			String key = new String("" + ch).toUpperCase(Locale.getDefault());
			if(!mIndexer.containsKey(key))
    			mIndexer.put(key, x);
    	}

    	Set<String> sectionLetters = mIndexer.keySet();

		// Create a list from the set to sort
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

		// Natural String order, so "#" comes first and letters follow in upper-case order.
		Collections.sort(sectionList);

    	mSections = new String[sectionList.size()];

    	mSections = sectionList.toArray(mSections);

    	// The friends screen is told before the list redraws, so it can react to the new data
    	// first.
    	mFriendsScreen.onFriendsChanged();
    	
    	this.notifyDataSetChanged();
    }
    
	/**
	 * Any section number past the last one maps to the last row; with 4 rows and 3 sections,
	 * section 5 gives position 3. A valid section returns the first position stored for its
	 * letter.
	 */
	public int getPositionForSection(int section)
	{
		return section > (mSections.length-1) ? mFriendList.size()-1 : mIndexer.get(mSections[section]);
		
	}

	public int getSectionForPosition(int position)
	{
		return 1;
	}

	public Object[] getSections()
	{
		return mSections;
	}

	/**
	 * The letter is looked up as given, not upper-cased, so "a" returns -1 even when "A" is
	 * indexed; -1 also means no row starts with that letter.
	 */
	public int getListPositionForSection(String letter) {
		return mIndexer.containsKey("" + letter) ? mIndexer.get(letter) : -1;
	}

    @Override
    public int getCount() {
    	int count = 0;
        String errorMessage = gbContactUIEvents.getAndEraseErrorMessage();

        if (errorMessage != null) {
            mMainActivity.getUIController().getStatusBarUICBase()
                .getUICtrlEvents().sendNewErrorMsg(LocalString.getStr(R.string.tSaveContactErrorTitle), errorMessage, EStatusMsgCategory.OTHER_CATEGORY);
        }

        // On a controller error a toast is shown and the count stays 0, which shows the list as
        // empty.
        try {
        	count = gbContactUIEvents.getListSize(showAllFriendsContacts);
        } catch (GenbandException e) {
            CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(TAG, "", e);
        }

        return count;
    }

    @Override
    public Object getItem(int pos) {
    	GenbandContactDataObject contactItem = null;
    	
        try {
			contactItem = gbContactUIEvents.getContactItem(pos, showAllFriendsContacts);
		} catch (GenbandException e) {
	        CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(TAG, "", e);
		    return contactItem;
		}
		
        return contactItem;
    }

    @Override
    public long getItemId(int pos) {
        return pos-1;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tvContactName;
        ImageView ivPresenceStatus;
    	ImageView ivContactImage;
        TextView tvPresenceStatusText;

        View v = convertView;

        if (null == v) {
        	v = View.inflate(mMainActivity, R.layout.gb_contact_list_item, null);
        }

		try {
			GenbandContactDataObject genbandContactDataObject = gbContactUIEvents.getContactItem(position,showAllFriendsContacts);	

			// A null item leaves the row as it came in, still with any old recycled content, but
			// fonts are still applied below.
			if (genbandContactDataObject != null) {
				tvContactName = (TextView) v.findViewById(R.id.tv_contact_name);

                String nameStr = null;

                // Display order 2 gives "Last, First" and any other value gives "First Last";
                // blank parts are skipped. Example: first " Ann " and last "Lee" give "Ann Lee",
                // or "Lee, Ann" with order 2, and a blank first name gives just "Lee".
                if (Utils.mDisplayOrder != 2){
                    if (genbandContactDataObject.getFirstName() != null && !genbandContactDataObject.getFirstName().trim().equals("")) {
                        nameStr = genbandContactDataObject.getFirstName().trim();
                    }
                    if (genbandContactDataObject.getLastName() != null && !genbandContactDataObject.getLastName().trim().equals("")) {
                        if (nameStr != null){
                            nameStr +=  " " + genbandContactDataObject.getLastName().trim();
                        } else {
                            nameStr = genbandContactDataObject.getLastName().trim();
                        }
                    }
                }else{
                    if (genbandContactDataObject.getLastName() != null && !genbandContactDataObject.getLastName().trim().equals("")) {
                        nameStr = genbandContactDataObject.getLastName().trim();
                    }
                    if (genbandContactDataObject.getFirstName() != null && !genbandContactDataObject.getFirstName().trim().equals("")) {
                        if (nameStr != null){
                            nameStr +=  ", " + genbandContactDataObject.getFirstName().trim();
                        } else {
                            nameStr = genbandContactDataObject.getFirstName().trim();
                        }
                    }
                }

                // When both first and last name are blank, the contact's name field is shown
                // instead.
                if(nameStr == null || nameStr.equals(""))
                {
                    nameStr = genbandContactDataObject.getName();
                }

				if(tvContactName != null)
					tvContactName.setText(nameStr);
				
	
			    ivPresenceStatus = (ImageView) v.findViewById(R.id.iv_presence_status);
			    tvPresenceStatusText = (TextView) v.findViewById(R.id.tv_contact_pres_status);
			    		    
			    // Presence icon and text appear only for buddies that have a presence; other rows
			    // hide the icon but keep its space, while the text is removed from the layout.
			    if(genbandContactDataObject.isBuddy()){
			    	ivPresenceStatus.setVisibility(View.VISIBLE);
			    	tvPresenceStatusText.setVisibility(View.VISIBLE);

			    	if (genbandContactDataObject.getPresence() != null) {
                        // When the buddy's account id does not resolve to an account, the
                        // Telefonica presence modes are treated as off.
                        Account lAccount = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(genbandContactDataObject.getAccountId());

                        boolean telefonicaPresence = false;
                        if(lAccount != null && (lAccount.getInt(EAccSetting.GenbandPresenceMode) == SimpleManager.GENBAND_PRESENCE_MODE_TELEFONICA ||
                                lAccount.getInt(EAccSetting.GenbandPresenceMode) == SimpleManager.GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE)){
                            telefonicaPresence = true;
                        }

                        // With a Telefonica presence mode and status eOther, the free text
                        // presence note is shown in place of the status name.
                        if(telefonicaPresence && genbandContactDataObject.getPresence().getStatus() == EPresenceStatus.eOther){
                            ivPresenceStatus.setImageResource(EPresenceStatus.eOther.getIconResourceId());
                            tvPresenceStatusText.setText(genbandContactDataObject.getPresence().getPresenceNote() + " ");
                        } else {
                            ivPresenceStatus.setImageResource(genbandContactDataObject.getPresence().getStatus().getIconResourceId());
                            tvPresenceStatusText.setText(genbandContactDataObject.getPresence().getStatus().getString() + " ");
                        }
                    }else{
			    	    ivPresenceStatus.setVisibility(View.INVISIBLE);
			    	    tvPresenceStatusText.setVisibility(View.GONE);
			        }
			    }else{
		    		ivPresenceStatus.setVisibility(View.INVISIBLE);	
			    	tvPresenceStatusText.setVisibility(View.GONE);

		    	}
			    	
			    ivContactImage = (ImageView) v.findViewById(R.id.iv_contact_image);
			    // Made visible each time because the same row view may be reused for other
			    // contacts.
			    ivContactImage.setVisibility(View.VISIBLE);

				// The adapter is passed along with the photo request; when no bitmap comes back,
				// the default avatar is set so a recycled row does not keep another contact's
				// picture.
				if(genbandContactDataObject.getPhotoBitmap(this) != null) {
                    Bitmap img = genbandContactDataObject.getPhotoBitmap(this);
                    ivContactImage.setImageBitmap(img);
				}
				else {
					ivContactImage.setImageResource(R.drawable.default_avatar);
				    
					Log.w(TAG, "Genband friend " + tvContactName.getText() + " has no picture!");
				}
			}
		} catch (GenbandException e) {
	        CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(TAG, "", e);
			// The view is returned as it is when the item cannot be loaded.
			return v;
		}

    	// Applied on each call, to both new and recycled rows, before the row is returned.
    	Utils.applyFontsToAllChildViews((ViewGroup)v, true);

        return v;
    }

    /**
     * Sets the display name to "First Last", followed by " | " and the name field when that field
     * is not empty. Example: first "Ann", last "Lee", name "1234" gives "Ann Lee | 1234". When
     * first and last trim to empty, the name field is used alone.
     */
    private void adaptDisplayName(GenbandContactDataObject genbandContactDataObject, ContactFullInfo contactData){
        String displayName = (genbandContactDataObject.getFirstName() + " " + genbandContactDataObject.getLastName()).trim();
        if(displayName == null || displayName.equals(""))
        {
            displayName = genbandContactDataObject.getName();
        } else {
            String extension = genbandContactDataObject.getName();

            if(extension != null && !extension.equals("")){
                // The character escape is the vertical bar, used to separate the person's name
                // from the name field.
                displayName += " " + '\u007C' + " " + genbandContactDataObject.getName();
            }
        }

        contactData.setDisplayName(displayName);
    }

    /**
     * Opens the local contacts database, removes the entry for this contact id and closes the
     * database again.
     */
    private void deleteExtension(int contactId) {
    	ContactsDB loContactsDB = new ContactsDB(mMainActivity);
    	loContactsDB.deleteExtension(contactId);
    	loContactsDB.close();
    }

    public String getSearchString () {
        return gbContactUIEvents.getFriendsSearchString();
    }
    
    /**
     * Stores the pattern in the controller, then redraws so rows are fetched again from the
     * controller; the letter index is not rebuilt here.
     */
    public void initSearch(String thePattern) {
    	gbContactUIEvents.setFriendsSearchString(thePattern);
    	notifyDataSetChanged();
}
    
    /**
     * Switches between showing all friends and the narrower set; redraws only, so the letter index
     * stays as last built until refreshData runs.
     */
    public void setShowAllFriendsContacts(boolean showAllFriendsContacts) {
    	this.showAllFriendsContacts = showAllFriendsContacts;
    	notifyDataSetChanged();
    }
    
    public void reSortFriendsForDisplay () {
        gbContactUIEvents.reSortFriends();
    }
    
    public boolean isFirstLoadingFriends() {
        return gbContactUIEvents.isFirstLoadingFriends();
    }
    
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Log.d(TAG, "Menu item clicked on friends context menu: started");
        GenbandContactDataObject genbandContactDataObject = null;
    	ContactFullInfo contactData = null;
        Account lAccount = null;

		try {
	        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

			// The list position is reduced by one before lookup, the same offset used by
			// onCreateContextMenu and onItemClick.
			genbandContactDataObject = gbContactUIEvents.getContactItem(info.position-1, showAllFriendsContacts);

	        switch (item.getItemId()) {
	            case 2:
	            	// View: PAB entries are converted to full contact info, XMPP entries open as a
	            	// vCard, and other types open only when they have a positive local contact id.
	            	if (genbandContactDataObject.getType() == GenbandContactDataObject.ContactType.ePab){
                        contactData = GenbandContactDataConversion.getFriendsContactFullInfo(genbandContactDataObject);

	            		mContactUIEvents.setContactForScreens(contactData);

	            		mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactViewScreenType.GenbandFriend), true);
	            	}else if (genbandContactDataObject.getType() == GenbandContactDataObject.ContactType.eXmpp){
                        XmppBuddy xmppBuddy = GenbandContactDataConversion.getXmppBuddy(genbandContactDataObject);

                        mBuddyUIEvents.setBuddyForDisplay(xmppBuddy);
                        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard, true);
	            	}else{
                        if(genbandContactDataObject.getId() > 0){
                            contactData = mContactUIEvents.getFullContactData(genbandContactDataObject.getId());

                            mContactUIEvents.setContactForScreens(contactData);

                            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactViewScreenType.Genband), true);
                        }
	            	}
	                break;
	
	            case 3:
	            	// Edit: PAB entries open the Genband friend edit screen, other types open the
	            	// contact edit screen only with a positive local id; XMPP entries never get
	            	// this menu item.
	            	if (genbandContactDataObject.getType() == GenbandContactDataObject.ContactType.ePab){
                        contactData = GenbandContactDataConversion.getFriendsContactFullInfo(genbandContactDataObject);

	            		mContactUIEvents.setContactForScreens(contactData);

	            		mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen, true);
                    }else{
                        if(genbandContactDataObject.getId() > 0){
                            contactData = mContactUIEvents.getFullContactData(genbandContactDataObject.getId());

                            mContactUIEvents.setContactForScreens(contactData);

                            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.eEditContacts.getScreenID(), ContactEditScreenType.Genband, true));
                        }
	            	}
	            	break;
	            case 4:
	            	// Delete: PAB entries go through the address book service; XMPP buddies are
	            	// removed by account and primary contact; other types lose their local entry
	            	// and then the buddy.
	            	if (genbandContactDataObject.getType() == GenbandContactDataObject.ContactType.ePab) {
	                    gbContactUIEvents.deleteAddressBookEntryService(genbandContactDataObject);
	            	}else if (genbandContactDataObject.getType() == GenbandContactDataObject.ContactType.eXmpp){
                        mBuddyUIEvents.removeBuddy(genbandContactDataObject.getAccountId(), genbandContactDataObject.getPrimaryContact());
                        notifyDataSetChanged();
	            	}else{
	            		deleteExtension(genbandContactDataObject.getId());
			            mBuddyUIEvents.removeBuddy(genbandContactDataObject.getPrimaryContact());
			            notifyDataSetChanged();
	            	}
	        	    break;
	            
	            // SMS needs a registered account for this contact; otherwise a toast is shown and
	            // nothing else happens.
	            case 5:
                    lAccount = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(genbandContactDataObject.getAccountId());
	    
                    if(lAccount != null && lAccount.isRegistered()) {

                        String accountId = lAccount.getNickname();
                        // Starting address, kept when no number is found below.
                        String contactAddress = "#SMS_SESSION#";
                        String contactNickName = genbandContactDataObject.getDisplayName();
                        int contactId = -1;

                        if(genbandContactDataObject.getType() == GenbandContactDataObject.ContactType.ePab) {
                            // PAB entries are converted directly; other types use local contact
                            // data only when their id is positive, leaving contactData null
                            // otherwise.
                            contactData = GenbandContactDataConversion.getFriendsContactFullInfo(genbandContactDataObject);
                        }else if(genbandContactDataObject.getId() > 0){
                            contactData = mContactUIEvents.getFullContactData(genbandContactDataObject.getId());
                        }

                        if(contactData != null) {
                            boolean mobileFound = false;
                            // The first mobile number wins; when none exists the first softphone
                            // is used, and if both lists are empty the starting address stays.
                            for (PhoneNumber phone : contactData.getPhones()) {
                                if (phone.isMobile()) {
                                    contactAddress = phone.getNumber();
                                    mobileFound = true;
                                    break;
                                }
                            }

                            // Fall back to the first softphone only when there is no mobile number
                            if (!mobileFound) {
                                for (PhoneNumber phone : contactData.getSoftphones()) {
                                    contactAddress = phone.getNumber();
                                    break;
                                }
                            }

                            // Nickname and contact id are taken from the full contact data, so the
                            // session links to that contact.
                            contactNickName = contactData.getDisplayName();
                            contactId = contactData.getId();
                        }else{
                            //Get first phone
                            if(!TextUtils.isEmpty(genbandContactDataObject.getMobile())) {
                                contactAddress = genbandContactDataObject.getMobile();
                            }else if(!TextUtils.isEmpty(genbandContactDataObject.getBusinessPhoneNumber())) {
                                contactAddress = genbandContactDataObject.getBusinessPhoneNumber();
                            }else if(!TextUtils.isEmpty(genbandContactDataObject.getPrimaryContact())) {
                                contactAddress = genbandContactDataObject.getPrimaryContact();
                            }else if(!TextUtils.isEmpty(genbandContactDataObject.getHomePhoneNumber())) {
                                contactAddress = genbandContactDataObject.getHomePhoneNumber();
                            }
                        }

                        // The SMS screen is shown only when the controller returns a session; a
                        // null session does nothing.
                        ImSession lImSession = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().startImSession(accountId, contactAddress, ImSession.ESessionType.eSMS);
                        if (lImSession != null) {
                            lImSession.setNickname(contactNickName);
                            lImSession.setContactId(contactId);

                            mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(lImSession);
                            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
                        }
                    } else {
                        CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoBuddiesToastAccountsSMS), Toast.LENGTH_LONG).show();
                    }
	            	break;

	            case 6:
                    // IM needs an account for this contact; without one nothing happens, and with
                    // an unregistered one a toast is shown after the address is worked out.
                    lAccount = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(genbandContactDataObject.getAccountId());
                    if(lAccount != null) {

                        String accountId = lAccount.getNickname();
                        String contactAddress = "#SMS_SESSION#";
                        String contactNickName = genbandContactDataObject.getDisplayName();
                        int contactId = -1;

                        // PAB and SIP entries use the contact's extension as address and keep its
                        // id; XMPP entries use the buddy's IM address and display name. If the
                        // buddy or SIP contact is not found, the starting address is kept.
                        if(genbandContactDataObject.getType() == GenbandContactDataObject.ContactType.ePab) {
                            contactData = GenbandContactDataConversion.getFriendsContactFullInfo(genbandContactDataObject);
                            contactAddress = contactData.getExtension();
                            contactId = contactData.getId();
                        }else if(genbandContactDataObject.getType() == GenbandContactDataObject.ContactType.eSip) {
                            contactData = mContactUIEvents.getFullContactData(genbandContactDataObject.getId());
                            if(contactData != null) {
                                contactAddress = contactData.getExtension();
                                contactId = contactData.getId();
                            }
                        }else if(genbandContactDataObject.getType() == GenbandContactDataObject.ContactType.eXmpp){
                            IBuddy buddy = mBuddyUIEvents.getBuddy(genbandContactDataObject.getPrimaryContact(), genbandContactDataObject.getAccountId());
                            if(buddy != null){
                                contactAddress = buddy.getImAddress();
                                contactNickName = buddy.getDisplayName();
                            }
                        }
	                   
                        if (lAccount != null && lAccount.isRegistered()){
                            ImSession lImSession = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().startImSession(accountId, contactAddress, ImSession.ESessionType.eIM);
                            if (lImSession != null) {
                                lImSession.setNickname(contactNickName);
                                lImSession.setContactId(contactId);

                                mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(lImSession);
                                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
                            }
                        }else{
                            CustomToast.makeCustText(mMainActivity, R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
	        }
        } catch (ClassCastException e) {
            Log.e(TAG, "Wrong bad menu item.", e);
            return false;
        } catch (GenbandException e) {
    	    CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(TAG, ".", e);
    		return false;
        }
        
        Log.d(TAG, "Menu item clicked on friends context menu: finished");
        return true;
    }

    /**
     * Builds the long press menu for the row's contact. XMPP entries get view, delete and IM.
     * Other types get view, edit and delete, plus SMS and IM only when the IMPS feature is on and
     * each setting is enabled. Item ids here must match the cases in onMenuItemClick.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        Log.d(TAG, "Creating friends context menu: started");

        AdapterContextMenuInfo info;
        
        GenbandContactDataObject genbandContactDataObject;
        try {
        	// Menu info that is not adapter context info gives no menu, since the row position
        	// cannot be known.
        	info = (AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(TAG, "Wrong bad menu info.", e);
            return;
        }
        
		try {
	        genbandContactDataObject = gbContactUIEvents.getContactItem(info.position-1, showAllFriendsContacts);
        	
	        MenuItem miView, miEdit, miDelete, miSMS, miIM;
	
	        menu.setHeaderTitle(R.string.cl_context_header);
	        if (genbandContactDataObject.getType() == GenbandContactDataObject.ContactType.eXmpp) {
	        	miView = menu.add(0, 2, 0, R.string.cl_context_view);
	        	miView.setOnMenuItemClickListener(this);
	        	miDelete = menu.add(0, 4, 0, R.string.cl_context_delete);
	        	miDelete.setOnMenuItemClickListener(this);
	        	miIM = menu.add(0, 6, 0, R.string.tBuddySendIM);
	        	miIM.setOnMenuItemClickListener(this);
	        }
	        else {
                Log.d(TAG, "Creating friends context menu: contact number doesn't exist.");

                miView = menu.add(0, 2, 0, R.string.cl_context_view);
                miView.setOnMenuItemClickListener(this);

                miEdit = menu.add(0, 3, 0, R.string.cl_context_edit);
                miEdit.setOnMenuItemClickListener(this);

                miDelete = menu.add(0, 4, 0, R.string.cl_context_delete);
                miDelete.setOnMenuItemClickListener(this);

                if (mSettingsUIEvents.checkAppFeature(ESetting.FeatureImps)) {
                    if (mSettingsUIEvents.getBool(ESetting.Sms)) {
                        miSMS = menu.add(0, 5, 0, R.string.cl_context_send_sms);
                        miSMS.setOnMenuItemClickListener(this);
                    }
                    if (mSettingsUIEvents.getBool(ESetting.ImPresence)) {
                        miIM = menu.add(0, 6, 0, R.string.tBuddySendIM);
                        miIM.setOnMenuItemClickListener(this);
                    }
                }
        	}
	    } catch (GenbandException e) {
		    CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
	        Log.e(TAG, "", e);
		    return;
		}
        
        Log.d(TAG, "Creating friends context menu: finished");
    }

    /**
     * Opens the details screen for the tapped contact, looked up at position minus one. PAB
     * entries are converted and given the display name from adaptDisplayName. XMPP entries open as
     * a vCard. Other types open only with a positive local id, taking that contact's data, the
     * adapted name and the row's presence.
     */
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        GenbandContactDataObject genbandContactDataObject = null;
        try {
        	genbandContactDataObject = gbContactUIEvents.getContactItem(position-1, showAllFriendsContacts);
        	ContactFullInfo contactData = null;
        	
        	if (genbandContactDataObject.getType() == GenbandContactDataObject.ContactType.ePab){
                contactData = GenbandContactDataConversion.getFriendsContactFullInfo(genbandContactDataObject);

                adaptDisplayName(genbandContactDataObject, contactData);

                mContactUIEvents.setContactForScreens(contactData);

                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactViewScreenType.GenbandFriend), true);
        	}else if (genbandContactDataObject.getType() == GenbandContactDataObject.ContactType.eXmpp){

                XmppBuddy xmppBuddy = GenbandContactDataConversion.getXmppBuddy(genbandContactDataObject);

                mBuddyUIEvents.setBuddyForDisplay(xmppBuddy);
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard, true);
	    	}else{
                if(genbandContactDataObject.getId() > 0){
	            	contactData = mContactUIEvents.getFullContactData(genbandContactDataObject.getId());

                    adaptDisplayName(genbandContactDataObject, contactData);

                    // The presence is copied from the Genband entry, so the details screen shows
                    // the same status as the row.
                    contactData.setPresence(genbandContactDataObject.getPresence());

                    mContactUIEvents.setContactForScreens(contactData);

                    mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactViewScreenType.GenbandFriend), true);
                }
	    	}
        } catch (GenbandException e) {
		    CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(TAG, "", e);
		    return;
		}
    }
}
