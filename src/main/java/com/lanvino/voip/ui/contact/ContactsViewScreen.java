/*
 * Shows a single contact as the ViewContacts screen on top of ContactDetailsScreen, and refreshes
 * status and picture when the Facebook and presence UI controllers notify it. It registers with
 * both controllers in onCreate and unregisters in onDestroy, so notifications reach it only
 * between those calls. While started it hides the navigation screen, and it shows it again on
 * stop. Its main work is routing the edit action by contact type: it stores the chosen contact
 * through setContactForScreens and then opens the matching edit screen in the details container.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlObserver;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.facebook.android.R;
import com.facebook.model.GraphUser;

public class ContactsViewScreen extends ContactDetailsScreen implements IFacebookUiCtrlObserver,IPresenceUIObserver {

	public ContactsViewScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ViewContacts;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		// Registration happens after the base onCreate, and each attachObserver call here is
		// matched by a detachObserver call in onDestroy.
		getMainActivity().getUIController().getPresenceUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getFacebookUICBase().getObservable().attachObserver(this);
	}

	@Override
	protected void onDestroy() {
		// Detaching before the base teardown stops the controllers from holding and calling this
		// screen once it is destroyed.
		getMainActivity().getUIController().getPresenceUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getFacebookUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// The navigation screen is hidden after the base start and shown again in onStop, so the
		// two overrides must stay paired.
		super.onStart();
		
		((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
	}
	

    @Override
	protected void onStop() {
		 ((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
		super.onStop();
	}

	/**
	 * Chooses among three paths: a Genband friend with a negative id is re-fetched from the server
	 * first, a Facebook contact is edited as passed in, and any other contact is reloaded by id
	 * and sent to the edit screen keyed by the view type.
	 */
	@Override
	public void onEditContactClicked(View aView, ContactFullInfo aContact){				
		/*
		 * Check if viewing contact is Genband contact
		 * that does not exist on Genband server
		 */
		if (aContact.getType() == ContactFullInfo.ContactFullInfoType.eGenbandFriends 
				&& aContact.getId() < 0) {
			
			// getContact may throw GenbandException, which is caught below and shown as a toast;
			// no screen change happens in that case.
			try {
				/*
				 * If contact on server still exists
				 */
				GenbandContactDataObject genbandContactDataObject = getMainActivity().getUIController()
				.getGenbandContactUICBase().getUICtrlEvents().getContact(aContact.getRawKey(), aContact.getAccountId());
					
				// A null result means the server no longer has this contact, so the user is sent
				// back to the Genband friends list instead of an editor.
				if (genbandContactDataObject != null) {						
					/*
					 * Go to Genband Friends Edit screen 
					 */					
					aContact = GenbandContactDataConversion.getFriendsContactFullInfo(genbandContactDataObject);					
					// The converted server copy is stored for the edit screen, not the contact
					// object that was passed in.
					getContactUICtrl().setContactForScreens(aContact);
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
				}
				else {
					/*
					 * Contact has been deleted on server
					 * but not yet locally synchronized
					 */					
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eGBFriendsContactListScreen);
					CustomToast.makeCustText(getMainActivity(),R.string.tSynchronizationWithTheServerHasHappened, Toast.LENGTH_LONG).show();		
				}
			}
			catch (GenbandException e) {
				CustomToast.makeCustText(getMainActivity(),e.getMessage(), Toast.LENGTH_LONG).show();		
			}
		}
		else if(aContact.getType() == ContactFullInfo.ContactFullInfoType.eFacebookMerged
				|| aContact.getType() == ContactFullInfo.ContactFullInfoType.eFacebookOnly){
			/*
			 * Facebook friend: open the edit screen with the contact as it is
			 */
			 getContactUICtrl().setContactForScreens(aContact);
			 getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
		}
		else {
			/*
			 * Regular contact edit screen (not Facebook, not Genband)
			 */
			 aContact = getContactUICtrl().getFullContactData(aContact.getId());
			 getContactUICtrl().setContactForScreens(aContact); 				 

			 /*
			  * If screen type is contact view screen, set contact edit screen
			  * type to regular contact edit screen type, otherwise Genband 
			  * contact edit screen type
			  */						
			 ContactsEditScreen.ContactEditScreenType type = ((getContactViewScreenType().ordinal() == ContactViewScreenType.Regular.ordinal()) ? ContactsEditScreen.ContactEditScreenType.Regular : ContactsEditScreen.ContactEditScreenType.Genband);
			 // The key pairs the eEditContacts screen id with an edit type: a Regular view type
			 // yields Regular and any other view type yields Genband, so the same edit screen
			 // opens in either mode.
			 ScreenStateStorage.ScreenKey sKey = new ScreenStateStorage.ScreenKey(EScreen.eEditContacts.getScreenID(), type);				 
			 getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey);
		}
	}

	@Override
	protected BaseAdapter getCurrentAdapter() {
		// This screen supplies no adapter to the base class.
		return null;
	}

	@Override
	public void onFacebookLoginStateChanged() {
		
	}


	@Override
	public void onFacebookFriendStatusChanged() {
		// A Facebook friend status change reruns the base setStatus to refresh the shown status.
		super.setStatus();
	}


	@Override
	public void onFacebookFriendPictureChanged() {
		// Refreshes the profile picture through the base class, passing true.
		super.setProfilePicture(true);
	}


	public void onFacebookCurrentUserChanged(GraphUser me) {
		
	}
	
	@Override
	protected void searchContacts(CharSequence s){
		// no search on this screen
	}


	@Override
	public void onFacebookPublishCompleted(FacebookController.FacebookPublishState aState) {
		
	}


	@Override
	public void onPresenceStatusChanged(Account aAccount,
			String aRemoteAddress, Presence.EPresenceStatus aNewPresenceStatus,
			String aPresenceNote) {
		// Presence changes are passed to the base handler unchanged.
		super.onPresenceStatusChanged(aAccount, aRemoteAddress, aNewPresenceStatus,
				aPresenceNote);
	}

	
}
