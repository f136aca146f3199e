/*
 * Shows the outgoing-call screen. On creation it scans the first three entries of the call list
 * and takes the last one in a calling or early state as the outgoing call. From that call it fills
 * the display name, extension, avatar and a contact-details chevron. For the first call, the name
 * is resolved through local contacts, then the account voicemail number, then directory contacts
 * when the genbandEnabled() setting is on; call-grabber numbers get special text instead. Later
 * changes arrive through OnCallDataUpdated, onPhoneStatusChanged and the Facebook observer
 * callbacks, which redraw the same views. Observers attached in the constructor and the proximity
 * sensor lock taken in onCreate are both released in onDestroy.
 */
package com.lanvino.voip.ui.phone;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.genband.GenbandUtils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone screen for a call being placed; it also handles clicks on its cancel button and chevron,
 * and receives Facebook controller events.
 */
public class OutgoingCallPhoneScreen extends PhoneBaseScreen implements View.OnClickListener, IFacebookUiCtrlObserver {
	
	
	/**
	 * Id of the call that the cancel button hangs up. It stays -1 when no calling or early call is
	 * found, and onCreate then leaves the views unfilled. onCreate only sets it and never resets
	 * it.
	 */
	private int mOutgoingCallId = -1;
	
	private ISettingsUiCtrlActions mSettingsUiCtrl = null;
	private IAccountsUiCtrlActions mAccountsUiCtrl = null;

	/**
	 * Requests the current friend's profile picture from the Facebook controller, but only when
	 * logged in and a friend id is known. onFacebookFriendPictureChanged reads the picture back by
	 * the same id.
	 */
	private void refreshFacebookData() {
		IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().
		getFacebookUICBase().getUICtrlEvents();
		
		if (facebook.isLoggedIn()) {
			
			if (mFacebookFriendId != null) { 
				facebook.requestFriendProfilePicture(mFacebookFriendId);
			}
		}
		
	}
	
	
	
	TextView mTvDisplayName;
	TextView mTvExtension;
	ImageView mIvContactImage;
	/**
	 * Facebook uid of the remote party of the chosen call, set in onCreate and OnCallDataUpdated;
	 * null skips the picture request.
	 */
	private String mFacebookFriendId;

	/**
	 * Call list read in onCreate and again on ringing; mCall1 to mCall3 hold its first three
	 * entries.
	 */
	private ArrayList<CallData> mCalls;

	/**
	 * First call of the list. It alone gets the full display-name lookup, and it is the fallback
	 * when mCall2 and mCall3 are null.
	 */
	private CallData mCall1;

	/**
	 * Second call; set to null in onCreate when the list has fewer than two entries.
	 */
	private CallData mCall2;

	/**
	 * Third call, or null when the list has fewer than three; when set, it wins the friend-id and
	 * contact-lookup choices.
	 */
	private CallData mCall3;
	
	/**
	 * Registers each themed view with a text color setting and a background setting; null means
	 * that part has no setting in this mapping.
	 */
	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		
		addColorViewMapping(R.id.outgoing_topDimmedArea, null, ESetting.ColorCallBackground);
		addColorViewMapping(R.id.tvDisplayName_Outgoing, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvExtension_Outgoing, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.ivContactDetailsChevron, ESetting.ColorCallText, 
				ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.llSemiTransparentArea_Outgoing, null, ESetting.ColorSelection);
		addColorViewMapping(R.id.tvCodecInvisible_Outgoing, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvCallState_Outgoing, ESetting.ColorCallText, null);
	}
	
	
	
	/**
	 * Shown only when the chosen call's number maps to a local contact or a directory contact;
	 * clicking it opens the contact details screen.
	 */
	private ImageView mIvContactDetailsChevron; 
	
	
	private static final String LOG_TAG = "OutgoingCallScrn2";

	/**
	 * Looks up the views once and attaches this screen to the phone and Facebook observables; both
	 * attachments last until onDestroy detaches them.
	 */
	public OutgoingCallPhoneScreen(MainActivity aOwnerActivity) {
		super(aOwnerActivity);

		mSettingsUiCtrl = aOwnerActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mAccountsUiCtrl = aOwnerActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
		getScreenLayout().findViewById(R.id.ibCancel_Outgoing).setOnClickListener(this);
		
		mTvDisplayName = (TextView)getScreenLayout().findViewById(R.id.tvDisplayName_Outgoing);
		mTvExtension = (TextView)getScreenLayout().findViewById(R.id.tvExtension_Outgoing);
		mIvContactImage = (ImageView) getScreenLayout().findViewById(R.id.ivContactImage_Outgoing);
		// Starts empty, so a later onCreate that sets only the display name leaves the extension
		// line hidden.
		mTvExtension.setText("");
		mIvContactDetailsChevron = (ImageView) getScreenLayout().findViewById(R.id.ivContactDetailsChevron);
		mIvContactDetailsChevron.setOnClickListener(this);
		
		getMainActivity().getUIController().getPhoneUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getFacebookUICBase().getObservable().attachObserver(this);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.phone_outgoing_call_2;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.OutgoingCallPhoneScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Phone;
	}
	
	/**
	 * Builds the view text from the call list. Each of the first three calls in a calling or early
	 * state overwrites the extension, name, contact method, image and extra-contact suffix, so the
	 * last match wins. Only the first call gets name resolution; later ones use their remote
	 * display name as is.
	 */
	@Override
	protected void onCreate() {
		super.onCreate();
		Log.i(LOG_TAG, "OutgoingCallPhoneScreen.showScreen() called.");
	    String strExtension = "";
		String strDisplayName = "";
		String strContactMethod = "";
		Bitmap image = null;
		// Count of other contacts that share the number; both -1 and 0 add no suffix.
		int extraContacts = -1;
		String extras = "";
		
		mCalls = getPhoneUICtrl().getCallListCopy();
		
		if(mCalls.size() > 0) {
			mCall1 = mCalls.get(0); 
			Log.d(LOG_TAG, "mCall1 state " +  mCall1.getCallState().getValue());
			if (
					mCall1.getCallState() == ICallStateObserver.ECallStates.STATE_CALLING || 
					mCall1.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY) {
				mOutgoingCallId = mCall1.getCallId();
				strExtension = mCall1.getRemoteUser();
				strContactMethod = mCall1.getContactMethod();
				
				// Drops the domain, so "1234@host" gives "1234". An '@' at index 0 keeps the whole
				// string, because the prefix would be empty.
				String numberWithoutAt = strExtension;
				if(strExtension.contains("@")){
					int positionOfAt = strExtension.indexOf("@");
					if(positionOfAt > 0){
						numberWithoutAt = strExtension.substring(0, positionOfAt);
					}
				}
				
				
				// For call-grabber numbers, when isPushedToVoip() is true the name and number come
				// from getLastCall(). Otherwise a fixed localized label is shown with an empty
				// extension. The chosen name is also stored on mCall1.
				if(getMainActivity().isCallGrabber(strExtension)) {
					if(getPhoneUICtrl().isPushedToVoip()){
						CallData pushedToCellCall = getPhoneUICtrl().getLastCall();
						strDisplayName = pushedToCellCall.getRemoteDisplayName();
						strExtension = pushedToCellCall.getRemoteUser();
					} else {
						strDisplayName = LocalString.getStr(R.string.tCallGrabberItem);
						strExtension = "";
					}
	
					mCall1.setContactDisplayName(strDisplayName);
					
				}  else {
					
					// Stays empty when the call's account is not found; the non-empty check below
					// then keeps the voicemail branch from matching.
					String voiceMailNum = "";
					Account account = mAccountsUiCtrl.getAccount(mCall1.getAccountNickname());
					if(account != null){
						voiceMailNum = account.getVoiceMailNumber();
					}
					
					//Set Display Name
					if( mCall1.getRemoteDisplayName().equals(numberWithoutAt)  ||
						mCall1.getRemoteDisplayName().equals(strExtension) 	||
						mCall1.getRemoteDisplayName().equals(mCall1.getRemoteUserWithDomain())) { 
						
						 // Reached only when the remote display name is just the number (bare, as
						 // given, or with domain). A real name is then sought in order: local
						 // contacts by bare number, the voicemail number, then directory contacts.
						 ContactData cd = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getContactByNumber(numberWithoutAt);
						 if(cd != null){
							 strDisplayName = cd.getDisplayName();
						 } else if(	!TextUtils.isEmpty(mCall1.getRemoteDisplayName()) && 
								mCall1.getRemoteDisplayName().equals(voiceMailNum)){
							 strDisplayName = getMainActivity().getResources().getString(R.string.tVoiceMail);
						 } else {
							 //call log contains extension as "display name"
							//try searching genband contacts...
								if(mSettingsUiCtrl.genbandEnabled()){ //	if this number is genband number, then we should show genband contact on genband account
									
									IGenbandContactUICtrlEvents genbandCtrl = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
									List<GenbandContactDataObject> friends;
									String gbAccount = mCall1.getAccountNickname();
									
									String numberWithDomain = numberWithoutAt + "@" + getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(gbAccount).getDomain();
									GenbandContactDataObject friend = null;
									
									// Tries the number as given first. If that finds nothing and
									// the number has a domain, it retries with the bare number.
									// Only the first match is used; with none, strDisplayName
									// stays empty and is filled from the extension further down.
									friends = genbandCtrl.getContactByNumber(strExtension, gbAccount);
									
									if(((friends == null) ||(friends.isEmpty())) && (strExtension != null) && (strExtension.contains("@"))){	//	number without domain		
										friends = genbandCtrl.getContactByNumber(numberWithoutAt, gbAccount);
									}
									
									if((friends != null) && (!friends.isEmpty())){
										friend = friends.get(0);
									}
									
									if((friend != null)){
										strDisplayName = friend.getDisplayName();
									}
								} else {
									strDisplayName = numberWithoutAt;	//	if this app isn't Genband app or Genband settings disabled - show only number
								}
						 }
					} else {
						// A remote display name that differs from the number is shown unchanged.
						strDisplayName = mCall1.getRemoteDisplayName();
					}
					
					//Set Image
				}
				
				// The call's photo is used only when it has a remote photo id and the ContactImage
				// setting is on; otherwise the default avatar is set further down.
				if (mCall1.getRemotePhotoId() != null && mSettingsUiCtrl.getBool(ESetting.ContactImage)) {
					image = mCall1.getPhoto();
				} 
				


	            if (mCall1 != null) {
	            	// Subtracts one for the contact being shown: three contacts on one number give
	            	// a "(+2 …)" suffix.
	            	extraContacts = (getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().
	    	   			 getNumberOfContactsByPhoneNumber(mCall1.getRemoteUser())) - 1;
    			}
		   		if (extraContacts > 0) {
		   			extras = "(+" + extraContacts + " " + LocalString.getStr(R.string.tInCallExtraContacts)+ ")";
		   		}
			}
		}
		
		// A second or third call in a calling or early state replaces everything chosen so far,
		// without the name resolution done for the first call.
		if (mCalls.size()>1) {
			mCall2 = mCalls.get(1);
			
			if (
					mCall2.getCallState() == ICallStateObserver.ECallStates.STATE_CALLING || 
					mCall2.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY) {
				mOutgoingCallId = mCall2.getCallId();
				strExtension = mCall2.getRemoteUser();
				strDisplayName = mCall2.getRemoteDisplayName();
				strContactMethod = mCall2.getContactMethod();
				
				if (mCall2.getRemotePhotoId() != null && mSettingsUiCtrl.getBool(ESetting.ContactImage)) {
					image = mCall2.getPhoto();
				}
		    
		            
		            if (mCall2 != null) {
	    	   			 extraContacts = (getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().
	    	   			 getNumberOfContactsByPhoneNumber(mCall2.getRemoteUser())) - 1;
	    			}
			   		if (extraContacts > 0) {
			   			extras = "(+" + extraContacts + " " + LocalString.getStr(R.string.tInCallExtraContacts)+ ")";
			   		}
			}
			Log.d(LOG_TAG, "mCall2 state " +  mCall2.getCallState().getValue());
		}
		
		// When there are fewer than three calls, mCall3 is cleared, and mCall2 too when there are
		// fewer than two. The correctCall choice below relies on this to skip calls from an
		// earlier run. With two or more, mCall2 keeps the value set above.
		if (mCalls.size() > 2) {
			mCall3 = mCalls.get(2);
			
			if (
					mCall3.getCallState() == ICallStateObserver.ECallStates.STATE_CALLING || 
					mCall3.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY ) {
				mOutgoingCallId = mCall3.getCallId();
				strExtension = mCall3.getRemoteUser();
				strDisplayName = mCall3.getRemoteDisplayName();
				strContactMethod = mCall3.getContactMethod();
				
				if (mCall3.getRemotePhotoId() != null && mSettingsUiCtrl.getBool(ESetting.ContactImage)) {
					image = mCall3.getPhoto();
				}
		    
		            
		            if (mCall3 != null) {
	    	   			 extraContacts = (getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().
	    	   			 getNumberOfContactsByPhoneNumber(mCall3.getRemoteUser())) - 1;
	    			}
			   		if (extraContacts > 0) {
			   			extras = "(+" + extraContacts + " " + LocalString.getStr(R.string.tInCallExtraContacts)+ ")";
			   		}
			}
			Log.d(LOG_TAG, "mCall3 state " +  mCall3.getCallState().getValue());
		} else {
			if (mCalls.size() < 2) {
				mCall2 = null;
			}
			mCall3 = null;
		}
		
		
		// Without a calling or early call, nothing is drawn, the chevron keeps its state and the
		// proximity sensor is not taken.
		if(mOutgoingCallId == -1) { 
			Log.e(LOG_TAG, "Outgoing Call State Failure");
		} else {
			// When Utils.isMetaswitch() is true, the display name becomes the formatted number.
			// Otherwise, unless Utils.isPhytter() is true, only the extension is reformatted
			// through the phone controller.
			if (Utils.isMetaswitch()) {
				strDisplayName = Validator.getMetaswitchFormattedNumber(strExtension);
			} else if(!Utils.isPhytter()) {
				strExtension = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(strExtension, true);
			}
			
			// An empty name is filled from a non-blank extension, which is then cleared so the
			// number is not shown twice. For example, name "" with extension "555 1234" gives the
			// name "555 1234" and a hidden extension line.
			if((strDisplayName.length() <=0) && (strExtension != null) && (!strExtension.trim().equals("")) ){
				strDisplayName = strExtension;
				strExtension = "";
			}
			
			if (image != null) {
				mIvContactImage.setImageBitmap(image);
			} else {
				mIvContactImage.setImageResource(R.drawable.company_avatar);
			}
			// The suffix is appended after the fallback, so it also follows a name copied from the
			// extension.
			strDisplayName += extras;
			
			Log.i(LOG_TAG, "mTvDisplayName=" + strDisplayName);
			
			Log.i(LOG_TAG, "mTvExtension=" + strExtension
					+ (TextUtils.isEmpty(strContactMethod) ? "" : " (" + strContactMethod + ")"));
			
			
			// If the name and the extension (with contact method) compare equal after
			// Utils.stripPhoneNumber, only the name is set. The extension view then keeps its
			// earlier text, which is "" from the constructor on a first run. Otherwise both views
			// are set.
			if (Utils.stripPhoneNumber(strDisplayName) != null && Utils.stripPhoneNumber(strDisplayName).equals(Utils.stripPhoneNumber(strExtension
							+ (TextUtils.isEmpty(strContactMethod) ? "" : " (" + strContactMethod + ")")))) {
				mTvDisplayName.setText(strDisplayName);
			} else {
				mTvDisplayName.setText(strDisplayName);
				mTvExtension.setText(strExtension
						+ (TextUtils.isEmpty(strContactMethod) ? "" : " (" + strContactMethod + ")"));
			}
			
			// A still-blank name is replaced by the extension with its contact method; the
			// extension view keeps that same text.
			if(mTvDisplayName.getText().toString().trim().isEmpty()) {
				String displayText = strExtension+ (TextUtils.isEmpty(strContactMethod) ? "" : " (" + strContactMethod + ")");
				mTvDisplayName.setText(displayText);
			}
			
			// The extension line is hidden whenever its text is empty, which covers each of the
			// cleared cases above.
			int tvExtensionVisibility = TextUtils.isEmpty(mTvExtension.getText()) ? View.GONE : View.VISIBLE;
			mTvExtension.setVisibility(tvExtensionVisibility);
				
			// The lock flag keeps the sensor from being activated twice; onDestroy releases it.
			if(!getProximitySensorLock()) {
				activateProximitySensor();
				setProximitySensorLock(true);
			}
			
			// Picks mCall3, else mCall2, else mCall1, that is the highest-indexed call still held.
			// This is chosen by position, not by which call passed the state check.
			CallData correctCall;
			if(mCall3 == null) {
				if(mCall2 == null) {
					correctCall = mCall1;
				} else {
					correctCall = mCall2;
				}
			} else {
				correctCall = mCall3;
		    }

			mFacebookFriendId = correctCall.getRemoteUserFacebookUid();
			IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().
			getFacebookUICBase().getUICtrlEvents();
			 
	        
	        // Shows a picture the Facebook controller already holds straight away, if ContactImage
	        // allows. refreshFacebookData then requests it again, so
	        // onFacebookFriendPictureChanged can update it.
	        Bitmap pic = facebook.getFriendProfilePicture(mFacebookFriendId);
	        
	        if (pic != null && mSettingsUiCtrl.getBool(ESetting.ContactImage)) {
	        	mIvContactImage.setImageBitmap(pic);
	        }        
	        

			refreshFacebookData();
			
			IContactsUICtrlEvents lContUICtrl = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
			CallData correctData;
			if(mCall3 != null){
				correctData = mCall3;
			} else if(mCall2 != null){
				correctData = mCall2;
			} else {
				correctData = mCall1;
			}
			// Uses the same call choice as above. The chevron appears when the number has a
			// non-negative local contact id, or, with genbandEnabled() on, a directory contact
			// found by bare number or by number with domain.
			int cid = lContUICtrl.getContactIDByNumber(correctData.getRemoteUser());
			GenbandContactDataObject loGenbandContact = null;
			if(cid < 0 && mSettingsUiCtrl.genbandEnabled()){
				IGenbandContactUICtrlEvents genbandContUICtrl = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
				List<GenbandContactDataObject> listGenbandContact = genbandContUICtrl.getContactByNumber(correctData.getRemoteUser(), correctData.getAccountNickname());
				if(listGenbandContact.isEmpty()){
					listGenbandContact = genbandContUICtrl.getContactByNumber(correctData.getRemoteUserWithDomain(), correctData.getAccountNickname());
				}
				if(!listGenbandContact.isEmpty()){
					loGenbandContact = listGenbandContact.get(0); 
				}
			}
			if(cid <= -1 && (loGenbandContact == null)){
				mIvContactDetailsChevron.setVisibility(View.GONE);
			} else {
				mIvContactDetailsChevron.setVisibility(View.VISIBLE);
			}
		}
					
	}
	
	/**
	 * Hides the navigation screen while this screen is started; onStop shows it again, so the two
	 * stay paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();		
		
		NavigationScreen oNavScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		oNavScreen.hideNavigationScreen();
		
		Utils.applyFontsToAllChildViews(getScreenLayout(), false);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		NavigationScreen oNavScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		oNavScreen.showNavigationScreen();
	}
	
	/**
	 * Releases the proximity sensor only when this screen holds the lock, then detaches from both
	 * observables before the base teardown runs.
	 */
	@Override
	protected void onDestroy() {		
		if(getProximitySensorLock()) {
			deactivateProximitySensor();
			setProximitySensorLock(false);
		}
		getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getFacebookUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}
	
	/**
	 * Cancel hangs up mOutgoingCallId, which is -1 if onCreate found no outgoing call. The chevron
	 * opens contact details, and any other view is only logged.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ibCancel_Outgoing) {
			getPhoneUICtrl().hangup(mOutgoingCallId);				
		} else if(v.getId() == R.id.ivContactDetailsChevron){
			Log.d(LOG_TAG, "onClick(), chevron clicked");
			
			IContactsUICtrlEvents lContUICtrl = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
			ISettingsUiCtrlActions lSettingsController = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
			CallData correctData;
			if(mCall3 != null){
				correctData = mCall3;
			} else if(mCall2 != null){
				correctData = mCall2;
			} else {
				correctData = mCall1;
			}
			// Repeats onCreate's contact lookup at click time, using the same mCall fields.
			int cid = lContUICtrl.getContactIDByNumber(correctData.getRemoteUser());
			GenbandContactDataObject loGenbandContact = null;
			if(cid < 0 && mSettingsUiCtrl.genbandEnabled()){
				IGenbandContactUICtrlEvents genbandContUICtrl = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
				List<GenbandContactDataObject> listGenbandContact = genbandContUICtrl.getContactByNumber(correctData.getRemoteUser(), correctData.getAccountNickname());
				if(listGenbandContact.isEmpty()){
					listGenbandContact = genbandContUICtrl.getContactByNumber(correctData.getRemoteUserWithDomain(), correctData.getAccountNickname());
				}
				if(!listGenbandContact.isEmpty()){
					loGenbandContact = listGenbandContact.get(0); 
				}
			}
			if((cid > -1) || (loGenbandContact != null)){
				ContactFullInfo lContact;
				
				FacebookContactDataObject lFriend = null;
				// Facebook data is looked up by cid only when the FeatureFacebook setting is on;
				// for a directory-only match, cid is negative.
				if (lSettingsController.getBool(ESetting.FeatureFacebook)) {
					IContactsUICtrlEvents mContacts = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
					lFriend = mContacts.getFacebookDataByContactId(cid);
				}
				
				
				// The local full contact comes first. A directory contact is converted only when
				// no local one exists and genbandEnabled() is on.
				lContact = lContUICtrl.getFullContactData(cid);
				if((lContact == null) && mSettingsUiCtrl.genbandEnabled() && (loGenbandContact != null)){
					lContact = GenbandContactDataConversion.getFriendsContactFullInfo(loGenbandContact);
				}
				
				// Nothing opens when neither source yields a contact. A Facebook match marks the
				// contact as merged and adds its link and uid before it is handed to the details
				// screen.
				if (lContact != null) {
					if (lFriend != null) {
						lContact.setType(ContactFullInfo.ContactFullInfoType.eFacebookMerged);
						lContact.setFacebookLink(lFriend.getLink());
						lContact.setFacebookUid(lFriend.getId());
					}
					lContUICtrl.setContactForScreens(lContact);
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
				}
	        }
		} else {
			Log.d(LOG_TAG, "onClick(), unknown button?");
		}
	}
	
	/**
	 * On ringing, and only when ContactImage is on, re-reads the call list and loads the first
	 * call's photo into the avatar on another thread. mCall1 is replaced, while mCall2 and mCall3
	 * keep the values onCreate gave them.
	 */
	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState uiState, Object[] params) {
		super.onPhoneStatusChanged(uiState, params);
		if(uiState == IPhoneUIEvents.EPhoneUIState.eRinging){
			if(mSettingsUiCtrl.getBool(ESetting.ContactImage)){
				mCalls = getPhoneUICtrl().getCallListCopy();
				if(mCalls.size() > 0) {
					mCall1 = mCalls.get(0);
					GenbandUtils.loadPhotoBitmapOnDifferentThread(mIvContactImage, mCall1);
				}
			}
		}
	}
	
	
	/**
	 * Redraws the views from one updated call: photo, name with extra-contact suffix, extension
	 * and Facebook picture. Unlike onCreate, it does no local or directory name lookup and leaves
	 * mOutgoingCallId unchanged.
	 */
	@Override
	public void OnCallDataUpdated(CallData callData) {
		
		Log.d(LOG_TAG, "OnCallDataUpdated: " + callData);
		super.OnCallDataUpdated(callData);
		
		if(callData == null) {
			Log.d(LOG_TAG, "Call data is NULL!");
		} else {
	
			if (callData.getRemotePhotoId() != null && getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ContactImage)) {
				mIvContactImage.setImageBitmap(callData.getPhoto());
			} 
			
			String extras = "";
			 
	  		// Same count as in onCreate, so two contacts on the number give "(+1 …)".
	  		int extraContacts = (getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().
	  		 getNumberOfContactsByPhoneNumber(callData.getRemoteUser())) - 1;
	  		if (extraContacts > 0) {
	  			extras = "(+" + extraContacts + " " + LocalString.getStr(R.string.tInCallExtraContacts) + ")";
	  		}

		  		// When the name and the number match after stripping, only the name is set.
		  		// Otherwise both are set, with call-grabber numbers replaced as in onCreate.
		  		if (Utils.stripPhoneNumber(callData.getRemoteDisplayName()) != null && Utils.stripPhoneNumber(callData.getRemoteDisplayName()).equals(Utils
							.stripPhoneNumber(callData.getRemoteUser() 	+ (TextUtils.isEmpty(callData.getContactMethod()) ? "" : " (" + callData.getContactMethod() + ")")))) {
		  			mTvDisplayName.setText(callData.getRemoteDisplayName() + extras);
					Log.d(LOG_TAG, "Setting display text - " + callData.getRemoteDisplayName() + extras);
				} else {
					String strDisplayName = callData.getRemoteDisplayName() + extras;
					String strExtension = callData.getRemoteUser() + (TextUtils.isEmpty(callData.getContactMethod()) ? "" : " (" + callData.getContactMethod() + ")");
					
					if(getMainActivity().isCallGrabber(callData.getRemoteUser())) {
						if(getPhoneUICtrl().isPushedToVoip()){
							CallData pushedToCellCall = getPhoneUICtrl().getLastCall();
							strDisplayName = pushedToCellCall.getRemoteDisplayName();
							strExtension = pushedToCellCall.getRemoteUser();
						} else {
							strDisplayName = LocalString.getStr(R.string.tCallGrabberItem);
							strExtension = "";
						}
					} 
					
					mTvDisplayName.setText(strDisplayName);
					mTvExtension.setText(strExtension);
					Log.d(LOG_TAG, "Setting display name and extension");
				}
		  		
		  		
		  		// With no contact display name and no suffix, the bare remote user replaces the
		  		// name; the extension view is left as set above.
		  		if(TextUtils.isEmpty(callData.getContactDisplayName()) && TextUtils.isEmpty(extras)){
		  			mTvDisplayName.setText(callData.getRemoteUser());
					Log.d(LOG_TAG, "Setting display name, hiding extension");
				}
		  		
		  		int vis = TextUtils.isEmpty(mTvExtension.getText()) ? View.GONE : View.VISIBLE;
		  		mTvExtension.setVisibility(vis);
		  		
		  		// Takes the friend id from this call, so later picture events follow it.
		  		mFacebookFriendId = callData.getRemoteUserFacebookUid();
				IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().
				getFacebookUICBase().getUICtrlEvents();
				 
		        
		        Bitmap pic = facebook.getFriendProfilePicture(mFacebookFriendId);
		        
		        if (pic != null && mSettingsUiCtrl.getBool(ESetting.ContactImage)) {
		        	mIvContactImage.setImageBitmap(pic);
		        }        
		        

				refreshFacebookData();
				Log.d(LOG_TAG, "Finished OnCallDataUpdated");
		}
	}
	
	/**
	 * Nothing is saved; onCreate rebuilds every view from the call list.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState outState) {
	}
	
	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
	}



	/**
	 * A login change re-requests the current friend's picture.
	 */
	@Override
	public void onFacebookLoginStateChanged() {
		refreshFacebookData();
	}



	/**
	 * Shows the picture for mFacebookFriendId when logged in and ContactImage is on; a missing
	 * picture leaves the current avatar in place.
	 */
	@Override
	public void onFacebookFriendPictureChanged() {
		
		IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().
		getFacebookUICBase().getUICtrlEvents();
		
		 if (facebook.isLoggedIn()) {
				
				if (mFacebookFriendId != null) {                 
					        
					Bitmap pic = facebook.getFriendProfilePicture(mFacebookFriendId);
				        
				        if (pic != null && mSettingsUiCtrl.getBool(ESetting.ContactImage)) {
				        	mIvContactImage.setImageBitmap(pic);
				        }
				}
		
		 }
	}



	/**
	 * Friend status changes do not affect this screen.
	 */
	@Override
	public void onFacebookFriendStatusChanged() {
		
	}



	/**
	 * Publish results do not affect this screen.
	 */
	@Override
	public void onFacebookPublishCompleted(
			FacebookController.FacebookPublishState state) {
		
	}



	/**
	 * A change of the current Facebook user does not affect this screen.
	 */
	public void onFacebookCurrentUserChanged(GraphUser me) {
		
		
	}
}
