/*
 * Shows the "all contacts" list, with tab buttons that switch to the buddy, BroadWorks and LDAP
 * lists, plus buttons and a menu entry for adding and syncing contacts. makeTabsVisible reads
 * settings to decide which tabs appear and which edge backgrounds they get, using the buttons
 * found in initLayoutComponenents. Deleting a contact goes through a confirmation dialog that
 * updates the database, the buddy list, the adapter's search results and, when a feature flag is
 * set, triggers a NAB sync. Soft input mode is set to pan while the screen is started and reset
 * when it stops.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.facebook.android.R;

public class ContactListScreen extends ContactScreen {
	protected static final String LOG_TAG = "ContactListScreen";
	private Button mSwitchToBuddies;
	private Button mSwitchToLdap;
	private Button mSwitchToBroadWorks;
	
	public ContactListScreen(MainActivity aMainActivity) {
		super(aMainActivity);
	}
	
	public EScreen getScreen() {
		return EScreen.AllContacts;
	}
	
	public EScreenGroup getScreenGroup() {
	    return EScreenGroup.Contact;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Pan mode scrolls the window to keep the search field visible instead of resizing the
		// list under the keyboard.
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
	}
	
	@Override
	protected void initLayoutComponenents() {
		// makeTabsVisible dereferences these three buttons, so they must be found before it runs.
		mSwitchToBuddies = (Button)getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_buddies);
		mSwitchToLdap = (Button)getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_ldap);
		mSwitchToBroadWorks = (Button)getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_broadworks);
	}
	
	@Override
	public void onClick(View v) {
	    if (v.getId() == R.id.b_contacts_screen_switch_to_contacts) {
	    	hideSoftKeyboard();
			
	    	// Only the contacts and buddies tabs also update the buddy controller's contact filter
	    	// type; the BroadWorks and LDAP tabs just switch screens.
	    	getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eContacts);
	    	getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
	    															EScreen.AllContacts,
	    															false);
	    } else if (v.getId() == R.id.b_contacts_screen_switch_to_buddies) {
	    	hideSoftKeyboard();
	    	
	    	getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eBuddies);
	    	getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
	    															EScreen.BuddyListScreen,
	    															false);
	    } else if (v.getId() == R.id.b_contacts_screen_switch_to_broadworks) {
	    	hideSoftKeyboard();
	    	
	    	getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
	    															EScreen.eBWContactListScreen,
	    															false);
	    } else if (v.getId() == R.id.b_contacts_screen_switch_to_ldap) {
	    	hideSoftKeyboard();
	    	
	    	getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
	    															EScreen.eLdapContactListScreen,
	    															false);
	    } else if (v.getId() == R.id.add_contact) {
	    	// An empty ContactFullInfo is stored in the controller before the edit screen opens,
	    	// and that is the contact the edit screen works on.
	    	ContactFullInfo lContact = new ContactFullInfo();
	    	getContactUICtrl().setContactForScreens(lContact);
	    	getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
	    			EScreen.eEditContacts);
	    } else if (v.getId() == R.id.sync_contacts) {
	    	handleContactSyncRequest();
	    }
	}

	/**
	 * The account, filter and new-contact callbacks below do nothing on this screen.
	 */
	@Override
	public void onAccountStatusChanged(Account aAccount,
			EAccountStatus aNewAccountStatus, int aErrorCode,
			String aErrorMessage) {
		
	}

	@Override
	public void onAccountChangedDeletedOrAdded(Account aAccount) {

	}

	@Override
	public void onPrimaryAccountChanged(Account aPrimaryAccount) {

	}

	@Override
	public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {

	}

	@Override
	public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType aContactFilterType) {

	}

	@Override
	protected String getLogTag() {
		return LOG_TAG;
	}

	public void onNewContactAdded(ContactData cd) {
		
	}

	@Override
	protected AlertDialog createDeleteContactDialog(final int conId,
			final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
		// Not cancelable, so the dialog closes only through the Yes or No buttons.
		builder.setMessage(getMainActivity().getString(getStringId(EStringIDs.E_ARE_YOU_SURE)))
				.setCancelable(false)
				.setPositiveButton(getMainActivity().getString(getStringId(EStringIDs.EMENU_YES)),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The IM address and account are read before deleteContact, while
								// the contact's data still exists.
								ContactsDB loContactsDB = new ContactsDB(Utils.getContext());
								
								String lsImAddress = loContactsDB.getExtensionWithDomainForUser(conId);
								String lsAccount = loContactsDB.getAccountForUser(conId);

								boolean success = getContactUICtrl().deleteContact(
										conId);
								// The matching buddy is removed only when the contact had an
								// extension with domain and the delete succeeded.
								if(lsImAddress != null && success)
								{
									getBuddyUICtrl().removeBuddy(lsAccount, lsImAddress);
								}
								// Integer.valueOf makes remove take the contact id as an object
								// instead of as a list index; the row at position is then removed
								// separately.
								if (success) {
									((BriaContactsListAdapter) getCurrentAdapter())
											.getSearchResults().remove(Integer.valueOf(conId));
									((BriaContactsListAdapter) getCurrentAdapter())
											.removeFromSearchResults(position);
								}
								
								// A sync with CONTACTCHANGEINTERNAL runs only after a successful
								// delete and only when FeatureRogersNabSync is on.
								if (success
 && getMainActivity().getUIController()
 .getSettingsUICBase().getUICtrlEvents()
 .getBool(ESetting.FeatureRogersNabSync)) {
	    getMainActivity().getUIController()
	    		.getNabSyncUICBase()
 .getUICtrlEvents().syncContacts(
 NabSyncController.NabSyncTrigger.CONTACTCHANGEINTERNAL);
								}
								
								loContactsDB.close();
							}
						})
				.setNegativeButton(getMainActivity().getString(getStringId(EStringIDs.EMENU_NO)),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Cancel closes the dialog and deletes nothing.
								dialog.cancel();
							}
						});
		return builder.create();
	}
	
	protected class MContactsListItemViews extends ContactsListItemViews {
	}
	
	@Override
	protected ContactsListItemViews createItemViews() {
		return new MContactsListItemViews();
	}
	
	@Override
	protected void managePresence(ContactsListItemViews aViews, int aContactId) {
		// Presence icon and note are shown only when both the presence and its status are
		// non-null; otherwise both views are set GONE, so a row reflects only the current contact.
		Presence loPresence = getContactUICtrl().getPresence(aContactId);
		
		if(loPresence != null && loPresence.getStatus() != null)
		{
			aViews.presence.setImageDrawable(loPresence.getStatus().getIcon());
        	aViews.buddyNote.setText(loPresence.getPresenceNote());
			aViews.presence.setVisibility(View.VISIBLE);
			aViews.buddyNote.setVisibility(View.VISIBLE);
		}
		else {
			aViews.presence.setVisibility(View.GONE);
			aViews.buddyNote.setVisibility(View.GONE);
		}
	}
	
	@Override
    protected int makeTabsVisible() {
		// Returns View.GONE when no tabs are needed and 0, which is View.VISIBLE, otherwise.
		mSwitchToAllContacts.setVisibility(View.VISIBLE);
		mSwitchToAllContacts.setOnClickListener(this);
		
		// Show "Buddies" button only in case the Imps feature is turned on and in Settings.
		if (mSettingsUICtrl.checkAppFeature(ESetting.FeatureImps) && mSettingsUICtrl.getBool(ESetting.ImPresence)) {
	    	mSwitchToBuddies.setVisibility(View.VISIBLE);
			mSwitchToBuddies.setOnClickListener(this);
		} else {
			mSwitchToBuddies.setVisibility(View.GONE);
			// With buddies, LDAP and BroadWorks off, the "all contacts" tab is hidden too, because it
			// would be the only tab; this early return skips the LDAP and BroadWorks setup below.
			if (!mSettingsUICtrl.ldapEnabled() && !mSettingsUICtrl.broadWorksEnabled()) {
				mSwitchToAllContacts.setVisibility(View.GONE);
				return View.GONE;
			}
		}
		
		if (mSettingsUICtrl.ldapEnabled()) {
			mSwitchToLdap.setOnClickListener(this);
			mSwitchToLdap.setVisibility(View.VISIBLE);
		} else {
			mSwitchToLdap.setVisibility(View.GONE);
		}
		
		// BroadWorks visibility here is whatever it was before, since it is only made visible
		// further down. Example: buddies on, LDAP and BroadWorks off gives "all contacts" the
		// left-pressed background and buddies filter_right.
		if (mSwitchToBuddies.getVisibility() == View.GONE && mSwitchToLdap.getVisibility() == View.GONE
				&& mSwitchToBroadWorks.getVisibility() == View.GONE) {
			mSwitchToAllContacts.setBackgroundResource(R.drawable.btn_filter_right_pressed);
		} else {
			mSwitchToAllContacts.setBackgroundResource(R.drawable.btn_filter_left_pressed);
		}
		
		// Buddies is the right edge only when no LDAP or BroadWorks tab follows it.
		if (mSwitchToLdap.getVisibility() == View.GONE && mSwitchToBroadWorks.getVisibility() == View.GONE) {
			mSwitchToBuddies.setBackgroundResource(R.drawable.filter_right);
		} else {
			mSwitchToBuddies.setBackgroundResource(R.drawable.filter_left);
		}
		
		// When enabled, BroadWorks is the last tab and always gets the right-edge background.
		if (mSettingsUICtrl.broadWorksEnabled()) {
			mSwitchToBroadWorks.setVisibility(View.VISIBLE);
			mSwitchToBroadWorks.setOnClickListener(this);
			mSwitchToBroadWorks.setBackgroundResource(R.drawable.filter_right);
		}
		
		recolorTabs();
		
		return 0;
    }
	
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aoScreenState) {
	}
	
	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aoScreenState) {
	}
	
	@Override
	public void onBuddyRequestNumberChanged(int newRequestsCounter, int allRequestsCounter) {
	}
	
	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
	}
	
	private void hideSoftKeyboard() {
		try {
			// Failure to get the input manager or hide the keyboard is only logged, so the tab
			// switch that follows still happens.
			InputMethodManager loInputMethodManager = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			loInputMethodManager.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);			
		} catch (Exception e) {
			Log.e(LOG_TAG, "hideSoftKeyboard error");
		}		
	}
	
	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		// Adds one New contact entry in group 0 at order 0; returning true lets the menu show.
		menu.add(0, R.id.menu_new_contact, 0, R.string.tAddContact);
		return true;
	}
	
	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		// Same path as the add_contact button: an empty contact, then the edit screen. Any other
		// item is also reported handled by returning true.
		if (item.getItemId() == R.id.menu_new_contact) {
			ContactFullInfo lContact = new ContactFullInfo();
        	getContactUICtrl().setContactForScreens(lContact);
        	getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
        			EScreen.eEditContacts);
		}
		
		return true;
	}
}
