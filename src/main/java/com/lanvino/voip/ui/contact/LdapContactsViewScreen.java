/*
 * Shows the details of a single directory contact; the list adapter opens it when a result row is
 * tapped. It reuses ContactDetailsScreen with the Ldap view type, provides no list adapter and no
 * search, and hides the navigation screen while shown (onStart hides it, onStop shows it again).
 * Its edit handler chooses where the contact's data comes from by the sign of the contact's id.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanvino.common.controller.contact.ldap.LdapContactDataConversion;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.util.ldap.LdapException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.contact.ldap.ILdapContactUICtrlEvents;

public class LdapContactsViewScreen extends ContactDetailsScreen {
	
	public LdapContactsViewScreen( MainActivity aMainActivity ) {
	    super( aMainActivity  );
	}
	
	@Override
	protected BaseAdapter getCurrentAdapter() {
		return null;
	}

	@Override
	protected void searchContacts(CharSequence filter) {
	}
	
	@Override
	public ContactViewScreenType getContactViewScreenType() {
		return ContactViewScreenType.Ldap;
	}
	
	@Override
	public EScreen getScreen() {
		return EScreen.eViewLdapContact;
	}

	@Override
	protected void onStart() {
		super.onStart();
        // The navigation screen is hidden while this screen is visible and shown again in onStop.
        NavigationScreen naviScreen = (NavigationScreen)getMainActivity().getScreenManager().getScreen( EScreenContainer.NavigationScreen );
        naviScreen.hideNavigationScreen();
	}

	@Override
	protected void onStop() {
		super.onStop();
		NavigationScreen naviScreen = (NavigationScreen)getMainActivity().getScreenManager().getScreen( EScreenContainer.NavigationScreen );
        naviScreen.showNavigationScreen();	
	}
	
	@Override
	public void onEditContactClicked(View aView, ContactFullInfo aContact) {
		ContactFullInfo contact = null;
		// A negative id is looked up by its raw key through the LDAP controller and converted; any
		// other id loads the stored contact by id. For example, id -1 goes to the directory
		// lookup, and id 42 calls getFullContactData(42).
		if (aContact.getId() < 0) {
			try {
				ILdapContactUICtrlEvents ldapUICEvents = getMainActivity().getUIController().getLdapContactUICBase().getUICtrlEvents();
				LdapContactDataObject ldapContact = ldapUICEvents.getContact( aContact.getRawKey() );
				
				if ( ldapContact != null )
					contact = LdapContactDataConversion.getDirectoryContactFullInfo( ldapContact );
		        // If the directory lookup returned null, contact stays null and is still handed to
		        // the edit screen.
		        getContactUICtrl().setContactForScreens( contact );
		        getMainActivity().getScreenManager().showScreen( EScreenContainer.DetailsScreen, EScreen.eEditContacts );
			
			} catch (LdapException e) {
				CustomToast.makeCustText( getMainActivity(), e.getMessage(), Toast.LENGTH_LONG ).show();
			}
		} else {
			contact = getContactUICtrl().getFullContactData( aContact.getId() );
	        getContactUICtrl().setContactForScreens( contact );
	        getMainActivity().getScreenManager().showScreen( EScreenContainer.DetailsScreen, EScreen.eEditContacts );
		}		
	}

}
