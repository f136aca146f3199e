/*
 * Shows the contacts tab of the contacts area and manages the row of filter tabs that switch
 * between all contacts, friends and the directory screen. makeTabsVisible looks up the tab buttons
 * and calls setGenbandSubTabs, which is called again whenever an account with a nickname changes
 * status. Which tabs appear depends on two things: whether the first account is registered with
 * global directory search enabled, and whether the ImPresence setting is on. Tab clicks, the
 * add-contact button and the options menu all hand off to the screen manager in the details
 * container. The keyboard is panned while the screen runs and is hidden again on stop.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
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
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.facebook.android.R;

import java.util.List;

public class GBAllContactListScreen extends ContactScreen {
	private static final String LOG_TAG = "GBAllContactListScreen";

	// //////////////////////////////////////////////////////////////////
	// Instance Data
	// //////////////////////////////////////////////////////////////////
	private Button mSwitchToGenbandFriends;
	/**
	 * Directory tab; it is shown only when setGenbandSubTabs finds directory search enabled on a
	 * registered first account.
	 */
	private Button mSwitchToGenbandDirectory;
	/**
	 * Records the outcome of the last setGenbandSubTabs run; in this class it is only written and
	 * logged.
	 */
	private boolean gabEnabled = false;

	// //////////////////////////////////////////////////////////////////
	// Concrete BaseScreen Implementation
	// //////////////////////////////////////////////////////////////////
	public GBAllContactListScreen(MainActivity aoMain) {
		super(aoMain);

		// With instant-message presence turned off there is no friends list, so the friends tab is
		// removed.
		if (!mSettingsUICtrl.getBool(ESetting.ImPresence)) {
			mSwitchToGenbandFriends.setVisibility(View.GONE);
		}

	}

	@Override
	public EScreen getScreen() {
		return EScreen.GBAllContacts;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// pan the window so the keyboard won't hide the drop down view
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// hide keyboard when exiting screen
		InputMethodManager loInputMethodManager = (InputMethodManager) getMainActivity().getSystemService(
		        Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard using the token of the window that holds this screen's layout, so it
		// closes even if no field has focus.
		loInputMethodManager.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);

		// Undoes the pan mode set in onStart, so the next screen starts with the default
		// soft-input behaviour.
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
	}

	public void onNewContactAdded(ContactData foContact) {

	}

	@Override
	public void onAccountStatusChanged(Account aoAccount, EAccountStatus aoStatus, int aiStatusCode,
	        String asReason) {
		// Only accounts with a non-empty nickname cause the tabs to be rebuilt; status changes
		// from other accounts are ignored.
		if (!TextUtils.isEmpty(aoAccount.getNickname())) {
			Log.d(LOG_TAG, "account changed. Status is " + aoStatus.toString());
			setGenbandSubTabs();
		}
	}

	@Override
	public void onPrimaryAccountChanged(Account aoAccount) {

	}

	@Override
	public void onAccountChangedDeletedOrAdded(Account account) {
		// no-op

	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
		// no-op

	}

	// //////////////////////////////////////////////////////////////////
	// IBuddyCtrlObserver Implementation
	// //////////////////////////////////////////////////////////////////
	@Override
	public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {
	}

	@Override
	public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType aContactFilterType) {
	}

	// ////////////////////////////////////////////////////////////////////////
	// View.OnClickListener Implementation
	// ////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View aoView) {
		// The all-contacts tab sets the contact filter to eContacts and then shows this same
		// screen again in the details container.
		if (aoView.getId() == R.id.b_contacts_screen_switch_to_contacts) {
			getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eContacts);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
			        EScreen.GBAllContacts, false);

		} else if (aoView.getId() == R.id.b_contacts_screen_switch_to_genband_friends) {
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
			        EScreen.eGBFriendsContactListScreen, false);
		} else if (aoView.getId() == R.id.b_contacts_screen_switch_to_genband_directory) {
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
			        EScreen.eGBDirectoryContactListScreen, false);
		} else if (aoView.getId() == R.id.add_contact) {
			// Starts the edit screen with a new, empty contact, so that screen works in add mode
			// rather than on an existing contact.
			ContactFullInfo lContact = new ContactFullInfo();
			getContactUICtrl().setContactForScreens(lContact);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
		}
	}

	@Override
	protected String getLogTag() {
		return LOG_TAG;
	}

	protected class MContactsListItemViews extends ContactsListItemViews {
	}

	@Override
	protected AlertDialog createDeleteContactDialog(final int conId, int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
		// The dialog cannot be cancelled, so it only closes through Yes, which deletes the contact
		// by conId, or through No.
		builder.setMessage(getMainActivity().getString(getStringId(EStringIDs.E_ARE_YOU_SURE))).setCancelable(false)
		        .setPositiveButton(getMainActivity().getString(getStringId(EStringIDs.EMENU_YES)), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {

				        getContactUICtrl().deleteContact(conId);
			        }
		        }).setNegativeButton(getMainActivity().getString(getStringId(EStringIDs.EMENU_NO)), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
				        dialog.cancel();
			        }
		        });
		return builder.create();
	}

	@Override
	protected ContactsListItemViews createItemViews() {

		return new MContactsListItemViews();
	}

	@Override
	protected void managePresence(ContactsListItemViews lItemViews, int id) {
		Presence lPresence = getContactUICtrl().getPresence(id);

		// The status icon is shown only when both the presence and its status are present; in
		// every other case the icon is hidden, so a recycled row never keeps an icon from an
		// earlier contact.
		if ((lPresence != null) && (lPresence.getStatus() != null)) {
			lItemViews.presence.setImageDrawable(lPresence.getStatus().getIcon());
			lItemViews.presence.setVisibility(View.VISIBLE);
		} else {
			lItemViews.presence.setVisibility(View.GONE);
		}
	}

	@Override
	protected int makeTabsVisible() {
		// The buttons must be looked up before setGenbandSubTabs runs, because that method changes
		// their backgrounds and visibility.
		mSwitchToAllContacts = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_contacts);
		mSwitchToGenbandFriends = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_genband_friends);
		mSwitchToGenbandDirectory = (Button) getScreenLayout()
		        .findViewById(R.id.b_contacts_screen_switch_to_genband_directory);
		setGenbandSubTabs();

		// Shows the friends button only while presence is on, so the hiding done by
		// setGenbandSubTabs is kept.
		mSwitchToGenbandFriends.setVisibility(mSettingsUICtrl.getBool(ESetting.ImPresence) ? View.VISIBLE : View.GONE);
		mSwitchToGenbandFriends.setOnClickListener(this);

		// The all-contacts tab is always shown and keeps the pressed left background, because this
		// screen is the all-contacts view.
		mSwitchToAllContacts.setVisibility(View.VISIBLE);
		mSwitchToAllContacts.setBackgroundResource(R.drawable.btn_filter_left_pressed);
		mSwitchToAllContacts.setOnClickListener(this);
		// Recolouring comes after every background change so the colours match the final state of
		// the tabs.
		super.recolorTabs();

		return 0;
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aoState) {

	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aoState) {

	}

	/**
	 * Rebuilds the friends and directory tabs from the first account in the list. For example, an
	 * empty list or an unregistered first account leaves accregistered false, which hides the
	 * directory tab and gives friends the right-end background. If the first account is registered
	 * and has GenbandAccEnableGlobalDirectorySearch on, friends becomes the left tab and directory
	 * the right one. Nothing changes when the UI controller is null.
	 */
	private void setGenbandSubTabs() {
		boolean accregistered = false;
		if (getMainActivity().getUIController() != null) {
			// get accounts ui controller
			List<Account> accs = getMainActivity().getUIController().getAccountsUICBase()
			        .getUICtrlEvents().getAccounts();
			// An empty or null account list counts as not registered.
			if (accs != null && accs.size() > 0) {
				accregistered = accs.get(0).getAccountStatus().equals(EAccountStatus.Registered);
			}

			boolean gabEnb = false;
			if (accregistered) {
				// The directory setting is read only from a registered account, so an unregistered
				// one always hides the directory tab.
				gabEnb = accs.get(0).getBool(EAccSetting.GenbandAccEnableGlobalDirectorySearch);
			}

			Log.d(LOG_TAG, "setGenbandSubTabs. gabEnabled = " + (this.gabEnabled ? "true" : "false")
			        + "\n provisioned gabEnb=" + (gabEnb ? "true" : "false") + "\n account "
			        + (accregistered ? "registered" : "not registered"));

			Log.d(LOG_TAG, "Reconfiguring subtabs!");
			// default is false, so is set to true only if gab is enabled
			
			//true  						--> muestra tanto frieds como directory
			if ((gabEnb && accregistered)) 
			{
				this.gabEnabled = true;
				mSwitchToGenbandFriends.setBackgroundResource(R.drawable.filter_left);
				mSwitchToGenbandDirectory.setVisibility(View.VISIBLE);
				mSwitchToGenbandDirectory.setBackgroundResource(R.drawable.filter_right);
				// The click listener is attached only here, because the directory tab is clickable
				// only when it is shown.
				mSwitchToGenbandDirectory.setOnClickListener(this);
				
			} 
			
			//false                 --> muestra solo frieds
			else 
			{
				this.gabEnabled = false;
				mSwitchToGenbandFriends.setBackgroundResource(R.drawable.filter_right);
				mSwitchToGenbandDirectory.setVisibility(View.GONE);
			}
			
			
			// This runs after the branch above, so when presence is off the friends tab stays
			// hidden whatever the account state.
			if (!mSettingsUICtrl.getBool(ESetting.ImPresence)) 
			{
				mSwitchToGenbandFriends.setVisibility(View.GONE);
			}
			
			
				
			super.recolorTabs();
			
		}
	}



	@Override
	public void onBuddyRequestNumberChanged(int aiPendingChecked, int aiPendingTotal) {
		// no-op

	}



	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		// Adds the new-contact item each time the menu is prepared and returns true so the menu is
		// shown.
		menu.add(0, R.id.menu_new_contact, 0, R.string.tAddContact);
		return true;
	}

	
	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so no menu selection reaches other handlers.
		if (item.getItemId() == R.id.menu_new_contact) {
			ContactFullInfo lContact = new ContactFullInfo();
			getContactUICtrl().setContactForScreens(lContact);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
		}
		return true;
	}


	
}
