/*
 * Adapts the LDAP controller's directory results to the list on LdapContactListScreen and handles
 * taps on them. The count and rows are read from ILdapContactUICtrlEvents on every call and never
 * cached, so invalidating the adapter after a controller update is enough to refresh it. Failures
 * are shown as long toasts and logged, and the call then falls back to 0 items, a null item or an
 * unfilled row. A tap converts the result to a ContactFullInfo, attaches a presence for the
 * primary account and opens the LDAP contact details screen.
 */
package com.lanvino.voip.ui.contact;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.ldap.LdapContactDataConversion;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.ldap.LdapException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.contact.ldap.ILdapContactUICtrlEvents;
import com.facebook.android.R;

public class LdapContactListScreenListAdapter extends BaseAdapter implements MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener {

	
	private MainActivity mMainActivity;
	/**
	 * Fetched once in the constructor; every later read and search call goes through it.
	 */
	private ILdapContactUICtrlEvents mLdapContactUIEvents;
	
	public LdapContactListScreenListAdapter( MainActivity aMainActivity ) {
		mMainActivity = aMainActivity;
		mLdapContactUIEvents = aMainActivity.getUIController().getLdapContactUICBase().getUICtrlEvents();
	}
	
	public int getCount() {
		
		int retCount = 0;
		
		// A pending controller error is checked before the size. When one is present it is shown
		// as a toast and the count stays 0, so the list shows its empty view.
		String errorMsg = mLdapContactUIEvents.getAndEraseErrorMessage();
		
		if (  errorMsg != null ) {
			CustomToast.makeCustText(mMainActivity, errorMsg, Toast.LENGTH_LONG).show();
		} else {
			try {
				// Any exception while reading the size is shown and logged, and the count stays 0.
				retCount = mLdapContactUIEvents.getDirectoryListSize();
			} catch ( Exception e ) {
				CustomToast ct = CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG);
        		ct.show();
        		Log.e("LdapContactListScreenListAdapter", "", e);
			}
		}
		
		return retCount;
	}
	@Override
	public Object getItem( int position ) {
		// Stays null if the lookup throws.
		LdapContactDataObject item = null;
		try {
			item = mLdapContactUIEvents.getDirectoryContactItem( position );
		} catch (Exception e) {
			CustomToast ct = CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG);
    		ct.show();
    		Log.e("LdapContactListScreenListAdapter", "", e);
		}
		return item;
	}
	@Override
	public long getItemId( int position ) {
		// The position doubles as the row id.
		return position;
	}
	
    @Override
    public View getView( int aPosition, View aConvertView, ViewGroup aParent ) {
    	
    	View data = aConvertView;
    	
    	// A recycled row is reused, and a new row is inflated only when none is passed in.
    	if ( data == null ) {
    		data = View.inflate( mMainActivity, R.layout.ldap_contact_list_item, null );
		}
    	
    	try {
    		
    		LdapContactDataObject item = mLdapContactUIEvents.getDirectoryContactItem( aPosition );
    			
    		// A null item leaves the row as it was inflated or recycled.
    		if ( item != null ) {
    			
    			TextView tvName = (TextView)data.findViewById( R.id.tv_contact_name );
    			if(tvName != null)
    			{
        			String name = null;
                	
                	// display order 2: last name first
                	if ( Utils.mDisplayOrder == 2 ) {
                		// Display order 2 with first "Anna" and last "Berg" gives "Berg, Anna";
                		// the other branch gives "Anna Berg"; blank or whitespace-only parts are
                		// skipped, so "Berg" alone gives "Berg".
                		if ( item.getLastName() != null && !item.getLastName().trim().equals( "" ) ) {
                			name = item.getLastName().trim();
                		}
                		if ( item.getFirstName() != null && !item.getFirstName().trim().equals( "" ) ) {
                			name = (name != null) ? name + ", " + item.getFirstName().trim() : item.getFirstName().trim();
                		}
                	} else {
                		if ( item.getFirstName() != null &&!item.getFirstName().trim().equals( "" ) ) {
                			name = item.getFirstName().trim();
                		}
                		if ( item.getLastName() != null && !item.getLastName().trim().equals( "" ) ) {
                			name = (name != null) ? name + " " + item.getLastName().trim() : item.getLastName().trim();
                		}
                	}
                	// When both name parts are missing or blank, the entry's full name is shown
                	// instead.
                	if ( name == null || name.equals( "" ) ) {
                		name = item.getName();
                	} 
                	
                	tvName.setText( name );
    			}
    		}    		
    	} catch (Exception e) {
    		CustomToast ct = CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG);
    		ct.show();
    		Log.e("LdapContactListScreenListAdapter", "", e);
		}

    	return data;
    }	
	
	@Override
    public boolean onMenuItemClick( MenuItem aItem ) {
		boolean retValue = true;
		try {
			
			// If the menu info is not an AdapterContextMenuInfo, the cast fails, the
			// ClassCastException branch logs it and false is returned.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)aItem.getMenuInfo();
    		LdapContactDataObject item = mLdapContactUIEvents.getDirectoryContactItem( info.position );
    		
	        switch ( aItem.getItemId() )  {
	        // Only item id 2 has a branch; any other id falls through and true is returned.
	        case 2:
	        	Log.e("LdapContactListScreenListAdapter", "Add Ldap to Native");        	
	        		        	
	    		LdapContactDataConversion.getDirectoryContactFullInfo( item );	    		
	        	Log.e("LdapContactListScreenListAdapter", "Converted Ldap to Native");
	        	
	            Log.e("LdapContactListScreenListAdapter", "Ldap to Native done");
	            break;
	        }
		} catch ( ClassCastException e ) {
    		Log.e( "LdapContactListScreenListAdapter", "Wrong bad menu item.", e );
    		retValue = false;
    	} catch (LdapException le) {
    		CustomToast ct = CustomToast.makeCustText(mMainActivity, le.getMessage(), Toast.LENGTH_LONG);
	       	ct.show();
	    	Log.e("LdapContactListScreenListAdapter", "Add to native failed " + le.getMessage());	    
	    	retValue = false;
    	}
		return retValue;
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
	}

    @Override
	public void onItemClick( AdapterView<?> aParent, View aView, int aPosition, long aId ) {		
		try {
		
			// the list has a header view, so shift the position by one
			LdapContactDataObject item = mLdapContactUIEvents.getDirectoryContactItem( aPosition - 1 );
			// Converts the directory entry into the ContactFullInfo form that the details screens
			// use.
			ContactFullInfo contact = LdapContactDataConversion.getDirectoryContactFullInfo( item );

			// With no primary account the method returns without opening anything and shows no
			// message.
			Account mainAcc = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
    		if (mainAcc != null) {
    			// The presence is keyed on the contact's extension with domain for the primary
    			// account, and subscription is enabled.
    			Presence presence = new Presence(contact.getExtensionWithDomain(), mainAcc);
        		presence.setSubscription(true);
				contact.setAccount(mainAcc.getNickname());        		
        		contact.setPresence(presence);
        		
        		// Provide contact to the details screen
            	mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens( contact );
            	mMainActivity.getScreenManager().showScreen( EScreenContainer.DetailsScreen, EScreen.eViewLdapContact );
    		}
    	} catch (Exception e) {
    		CustomToast ct = CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG);
    		ct.show();
    		Log.e("LdapContactListScreenListAdapter", "", e);
		}
	}
    
	/**
	 * The screen passes null here to clear the search and non-null text to start one.
	 */
	public void initSearch( String name ) {
		mLdapContactUIEvents.setDirectorySearchString( name );		
	}
	
}
