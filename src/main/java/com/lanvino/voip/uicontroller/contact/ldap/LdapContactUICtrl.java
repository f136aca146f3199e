/*
 * Connects the LDAP contact controller to the UI. The constructor attaches this object as an
 * observer of that controller, and onUiCtrlShutDown detaches it. Data requests from the UI go
 * straight to the controller's event interface. Controller callbacks are re-sent to the UI
 * observers through notifyObserver. A local flag tracks a running directory search:
 * setDirectorySearchString raises it, and the next onDirectoryContactListUpdated callback clears
 * it.
 */
package com.lanvino.voip.uicontroller.contact.ldap;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlEvents;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.ldap.LdapException;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

public class LdapContactUICtrl extends
	        SpecUICtrl<ILdapContactUICtrlObserver, ILdapContactUICtrlEvents, ILdapContactUICtrlEvents.ELdapContactUIState> implements ILdapContactCtrlObserver, IUIBaseType.LdapContact, ILdapContactUICtrlEvents{

	 private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	    private IController mController;
	    private ILdapContactCtrlEvents mLdapContactCtrlEvents;
	    private boolean mSearchingStatus =false;

	    public LdapContactUICtrl(UIController uiController, IRealCtrlBase<IControllerObserver, IController> ctrl){
	    	Log.d("LdapContactUICtrl", "LdapContactUICtrl constructor");
	    	mCtrl = ctrl;
	        // The same ctrl object is also used through its IController view. The cast throws
	        // ClassCastException if ctrl does not implement IController.
	        mController = (IController)mCtrl;
	        
	        mState = ELdapContactUIState.eDefault;
	        // Directory and friends updates reach this object from construction until
	        // onUiCtrlShutDown detaches it.
	        mController.getLdapContactCtrl().getObservable().attachObserver(this);
	        mLdapContactCtrlEvents = mController.getLdapContactCtrl().getEvents();

	    }
	    @Override
	    public ILdapContactUICtrlEvents getUICtrlEvents() {
	        return this;
	    }

	    @Override
	    public void onUiCtrlShutDown() {
	        mController.getLdapContactCtrl().getObservable().detachObserver(this);

	    }

	    @Override
	    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> a_realCtrl) {
	    }

		@Override
		public LdapContactDataObject getDirectoryContactItem(int position)
				throws LdapException {
			return mLdapContactCtrlEvents.getDirectoryContactItem(position);
		}

		@Override
		public int getDirectoryListSize() throws LdapException {
			return mLdapContactCtrlEvents.getDirectoryListSize();
		}
		
		@Override
		public void setDirectorySearchString(String _searchString) {
			// The flag is raised before forwarding. If the controller calls
			// onDirectoryContactListUpdated during this call, that callback's reset to false is
			// not overwritten afterwards.
			mSearchingStatus =true;
			mLdapContactCtrlEvents.setDirectorySearchString(_searchString);
		}
		
		@Override
		public LdapContactDataObject getContact(String _barekey) throws LdapException {
			return mLdapContactCtrlEvents.getContact(_barekey);
		}
		 /**
		  * Each fire method wraps one observer call in an INotificationAction and passes it to
		  * notifyObserver for delivery to the registered UI observers.
		  */
		 private void fireOnFriendsContactListUpdated() {
		        notifyObserver(new INotificationAction<ILdapContactUICtrlObserver>() {

		            @Override
		            public void execute(ILdapContactUICtrlObserver a_observer) {
		                a_observer.onFriendsContactListUpdated();
		            }
		        });
		    }

		    private void fireOnDirectoryContactListUpdated() {
		        notifyObserver(new INotificationAction<ILdapContactUICtrlObserver>() {

		            @Override
		            public void execute(ILdapContactUICtrlObserver a_observer) {
		                a_observer.onDirectoryContactListUpdated();
		            }
		        });
		    }

			@Override
			public void onFriendsContactListUpdated() {
				fireOnFriendsContactListUpdated();
			}
		
			@Override
			public void onDirectoryContactListUpdated() {
			// The flag is cleared before observers are notified, so an observer that reads
			// isOngoingSearch inside its callback sees false.
			mSearchingStatus =false;
			fireOnDirectoryContactListUpdated();	
			}


		@Override
		public boolean isOngoingSearch() {
			// In this class the flag drops back to false only when a directory list update
			// arrives. An error reported through getAndEraseErrorMessage does not clear it.
			return mSearchingStatus;
		}
		@Override
		public String getAndEraseErrorMessage() {
			return mLdapContactCtrlEvents.getAndEraseErrorMessage();
		}
	
}
