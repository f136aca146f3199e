/*
 * Lets the user edit or create a contact: onCreate fills name, company, email, SIP address, photo
 * and extension views from the contact the contacts controller shares between screens, and an
 * EditContactAdapter holds the phone rows. Save, Back and Cancel all start with collectScreenData,
 * which builds a fresh ContactFullInfo from the widgets and returns a validation result.
 * equalContactInfo compares that result with the stored copy to choose between cancelEdit and
 * saveContact. saveContact persists the changes and then adds or removes the buddy subscription as
 * the extension changed. Photo, extension and account dialogs report back through the callback
 * interfaces, and onStop/loadSavedScreenState carry dialog and photo state across screen switches.
 */
package com.lanvino.voip.ui.contact;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.phone.PhoneNumberUtils;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.image.IImageUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ContactsEditScreen extends ContactBaseScreen implements View.OnClickListener, android.view.View.OnLongClickListener, IAccountSelectedObserver, IContactPhotoOptionChooseCallback, IIMPresenceExtensionChooseCallback, IImageUICtrlObserver{
	
	private static final String LOG_TAG = ContactsEditScreen.class.getSimpleName();
	/**
	 * Key under which onSaveScreenState stores the edited contact and onRestoreScreenState reads
	 * it back.
	 */
	private static final String CONTACT_DATA = "ContactFulInfo_ContactEditScreen";
	/**
	 * Codes attached to the PhotoChooseType options built in onClick; onContactPhotoOptionChoosen
	 * dispatches on them.
	 */
	private final static int GET_PHOTO_REMOVE_PHOTO = 1;
	private final static int GET_PHOTO_FROM_GALLERY = 2;
	private final static int GET_PHOTO_FROM_CAMERA = 3;
	
	/**
	 * Contact being edited, taken from getContactForScreens in onCreate; supplies id, raw key,
	 * type and buddy flag to collectScreenData and is passed as the old object to
	 * saveContactChanges.
	 */
	private ContactFullInfo mContact;
	private EditContactAdapter mAdapter;
	/**
	 * Container that the adapter fills with phone rows; its window token is also used to hide the
	 * keyboard in onStop.
	 */
	private LinearLayout mListView;
	private PhotoDialogChoose mPhotoChooser;
	private EditContactWrapper mItem;

	/**
	 * Regular unless the first screen-instance parameter or restored screen state says otherwise;
	 * SipBuddy forces the account dialog in onCreate and is passed to the adapter.
	 */
	private ContactEditScreenType mContactType = ContactEditScreenType.Regular;
	/**
	 * Account pinned for this edit; when null, collectScreenData falls back to
	 * getBestAccount4Buddy and getExtensionList offers domains of every enabled SIP account.
	 */
	private Account mSelectedAccount = null;
	private SelectAccountDialog mAccSelectDialog;

	private IAccountsUiCtrlActions mAccCtrl;
	private IContactsUICtrlEvents mContactsCtrl;
	private IImageUICtrlActions mImageUiCtrl;
	private ISettingsUiCtrlActions mSettingsCtrl;

	/**
	 * Cleared only by cancelEdit, so that saving screen state after a cancel does not copy the
	 * abandoned widget contents into mContact.
	 */
	private boolean mCollectData = true;
	/**
	 * Default avatar bitmap; the image view's bitmap is compared with it to tell a real photo from
	 * no photo.
	 */
	private Bitmap mDefaultImageDrawable;
	/**
	 * Set when the photo is removed or replaced; collectScreenData copies the image only when it
	 * is true, and it survives screen switches through the saved state.
	 */
	private boolean mPhotoChanged;

	
	/**
	 * Resolves the four controllers and binds the fixed buttons once; the contact itself is loaded
	 * later in onCreate, so no field values are set here.
	 */
	public ContactsEditScreen(MainActivity aMainActivity) {
		super(aMainActivity);
		mAccCtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
		mContactsCtrl = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
		mImageUiCtrl = getMainActivity().getUIController().getImageUICBase().getUICtrlEvents();
		mSettingsCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		
		mListView = (LinearLayout) getScreenLayout().findViewById(R.id.contacts_edit_llPhoneContainer);
		mItem = new EditContactWrapper(getScreenLayout());
		mItem.getSaveContactButton().setOnClickListener(this);
		mItem.getCancelButton().setOnClickListener(this);
		mItem.getContactImage().setOnClickListener(this);
		
		mDefaultImageDrawable = ((BitmapDrawable)getMainActivity().getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
		
		mPhotoChanged = false;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.contacts_edit;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eEditContacts;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		
		// Attached so onContactImageSelected receives picked images; onDestroy detaches it again.
		getMainActivity().getUIController().getImageUICBase().getObservable().attachObserver(this);
		
		// Only the first screen-instance parameter is inspected, and only when it is a
		// ContactEditScreenType.
		ArrayList<Object> listOfParams = getScreenKey().getScreenInstanceId();
		if(listOfParams != null
				&& !listOfParams.isEmpty()
				&& listOfParams.get(0) instanceof ContactEditScreenType) {
			mContactType = (ContactEditScreenType) listOfParams.get(0);
		}

		mContact = getContactUICtrl().getContactForScreens();
		
		// Without a contact no adapter is created, so collectScreenData later returns
		// UnknownError.
		if (mContact == null) {
			Log.e(LOG_TAG, "mContact is NULL");
			return;
		}
		
		Bitmap avatar = mContact.getLargePhoto();
		if (avatar != null) 
			mItem.getContactImage().setImageBitmap(avatar);
		else
			mItem.getContactImage().setImageBitmap(mDefaultImageDrawable);
		
		mItem.getTransparentCircle().setImageBitmap(mImageUiCtrl.getTransparentCircle());
		mItem.getTransparentCircle().setVisibility(View.VISIBLE);
		
		mItem.getFirstName().setText(mContact.getFirstName());		
		mItem.getLastName().setText(mContact.getLastName());
		
		// A new contact (id -1) that has only a display name gets it split at the first space,
		// e.g. "Ann Marie Lee" gives first name "Ann" and last name "Marie Lee"; a single word
		// fills the first name only.
		if(mContact.getId() == -1 && !TextUtils.isEmpty(mContact.getDisplayName())){
			String[] displayNameArr = mContact.getDisplayName().split(" ", 2);
			mItem.getFirstName().setText(displayNameArr[0]);
			if(displayNameArr.length >= 2){
				mItem.getLastName().setText(displayNameArr[1]);
			}

		}
		
		mItem.getCompany().setText(mContact.getCompany());
		
		IGuiKey sipAddressGuiKey = mSettingsCtrl.getGuiKeyMap().getGuiKeyByName("ContactSipAddress");
		EGuiVisibility guiVis = mSettingsCtrl.getGuiVisibility(sipAddressGuiKey);
		mItem.getSipAddress().setText(mContact.getSipAddress());
		// The SIP address row shows only on API level Gingerbread or later and when the
		// "ContactSipAddress" GUI key is explicitly Enabled; a null visibility hides it.
		if(!Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD) || guiVis == null || guiVis != EGuiVisibility.Enabled) {
			mItem.getSipAddressContainer().setVisibility(View.GONE);
			mItem.getSipAddress().setVisibility(View.GONE);
		} else {
			mItem.getSipAddressContainer().setVisibility(View.VISIBLE);
			mItem.getSipAddress().setVisibility(View.VISIBLE);
		}
		
		mItem.getEmail().setText(mContact.getEmail());
		
		// Only ePhoneNumber entries from getPhones plus every softphone are edited; phones of
		// other main types are not put into the adapter.
		ArrayList<PhoneNumber> loList = new ArrayList<PhoneNumber>();
		for (PhoneNumber tPhone: mContact.getPhones()) {
			switch (tPhone.getMainType()) {
			case ePhoneNumber:
				loList.add(tPhone);
				break;
			}
		}

		for (PhoneNumber tPhone: mContact.getSoftphones()) {
			loList.add(tPhone);
		}

		mItem.getExtensionButton().setText(mContact.getExtensionWithDomain());
		mItem.getExtensionButton().setOnClickListener(this);

		setExtensionVisibility();

		mAdapter = new EditContactAdapter(getMainActivity(), mListView, this);
		// Runs before assignData because it may restore mContactType, which decides the SipBuddy
		// flag passed on the next line, and may reopen the phone type dialogs.
		loadSavedScreenState();
		mAdapter.assignData(loList, mContactType == ContactEditScreenType.SipBuddy);
		mItem.getAddPhoneButton().setOnClickListener(mAdapter);

		getScreenLayout().clearFocus();

		// A SIP buddy always needs an account choice; cancelling that dialog ends the edit through
		// onAccountSelectionCanceled.
		if (mContactType == ContactEditScreenType.SipBuddy) {
			mAccSelectDialog = new SelectAccountDialog(getMainActivity(), this);
			mAccSelectDialog.show();
		} else if (!TextUtils.isEmpty(mContact.getAccountId())) {
			mSelectedAccount = mAccCtrl.getAccount(mContact.getAccountId());
		}

		// Long presses on these text fields are consumed by onLongClick.
		mItem.getFirstName().setOnLongClickListener(this);
		mItem.getLastName().setOnLongClickListener(this);
		mItem.getCompany().setOnLongClickListener(this);
		mItem.getEmail().setOnLongClickListener(this);
		mItem.getSipAddress().setOnLongClickListener(this);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Fonts are applied in onStart, after onCreate has filled the views.
		Utils.applyFontsToAllChildViews(getScreenLayout(), true);
		Utils.applyFontToButton(mItem.getSaveContactButton(), false);
		Utils.applyFontToButton(mItem.getCancelButton(), false);
		// Adjust-resize lets the keyboard shrink the layout while editing; onStop resets the mode
		// and shows the navigation screen again.
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
	}
	
	@Override
	protected void onStop() {
		// Hides the keyboard before the screen goes away.
		InputMethodManager imm = (InputMethodManager)getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mListView.getWindowToken(), 0);
		
		// Save current screen state
		saveScreenState();
		
		// Dialogs are dismissed only after saveScreenState, because it records their isShowing
		// flags; dismissing first would always save false.
		if (mAdapter != null && mAdapter.getPhoneTypeDialogChooser() != null) {
			mAdapter.getPhoneTypeDialogChooser().dismiss();
		}
		if (mPhotoChooser != null) {
			mPhotoChooser.dismiss();
		}
		if (mAccSelectDialog != null) {
			mAccSelectDialog.dismiss();
		}
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);

		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy(){
		Log.d(LOG_TAG, "onDestroy called");
		
		getMainActivity().getUIController().getImageUICBase().getObservable().detachObserver(this);
		
		super.onDestroy();
	}
	
	@Override
	protected void searchContacts(CharSequence filter) {
	}
	
	@Override
	protected BaseAdapter getCurrentAdapter() {
		return null;
	}
	
	@Override
	protected void onSaveScreenState(ScreenState state) {
		// A null contact is replaced by an empty one so the state always holds a ContactFullInfo
		// under CONTACT_DATA.
		if (mContact == null) {
			mContact = new ContactFullInfo();
		}
		
		// Widget contents are written into mContact itself, so the stored object carries unsaved
		// edits.
		if (mCollectData) {
			collectScreenData(mContact);
		}
		
		state.setData(CONTACT_DATA, mContact);
	}
	
	@Override
	protected void onRestoreScreenState(ScreenState state) {
		if (state != null) {
			Object loContact = state.getData(CONTACT_DATA);
			// The stored contact is taken only when no contact is loaded or the ids match, so
			// state from another contact is ignored; it is then published for screens so
			// getContactForScreens returns it.
			if (loContact != null && loContact instanceof ContactFullInfo
					&& (mContact == null || mContact.getId() == ((ContactFullInfo) loContact).getId())) {
				mContact = (ContactFullInfo) loContact;
				getContactUICtrl().setContactForScreens(mContact);
			}
		}
	}


	/**
	 * Returns true only when names, company, email, extension with and without domain, SIP address
	 * and both phone lists match; any pending photo change on either side counts as a difference.
	 * Phone lists are compared position by position, so the same numbers in another order are
	 * unequal. Two nulls are equal by identity, one null is unequal.
	 */
	private boolean equalContactInfo(ContactFullInfo aContact1, ContactFullInfo aContact2){
		
		if((aContact1 == aContact2)){
			return true;
		}
		if(aContact1 == null && aContact2 != null){
			return false;
		}
		if(aContact2 == null && aContact1 != null){
			return false;
		}
		
		if(!custEquals(aContact1.getFirstName(), aContact2.getFirstName())){
			return false;
		}else if(!custEquals(aContact1.getLastName(), aContact2.getLastName())){
			return false;
		}else if(!custEquals(aContact1.getCompany(),aContact2.getCompany())){
			return false;
		}else if(!custEquals(aContact1.getEmail(), aContact2.getEmail())){
			return false;
		}else if(!custEquals(aContact1.getExtension(), aContact2.getExtension())){
			return false;
		}else if(!custEquals(aContact1.getExtensionWithDomain(), aContact2.getExtensionWithDomain())){
			return false;
		}else if(aContact1.isPhotoChanged() || aContact2.isPhotoChanged()){
			return false;
		}
		
		List<PhoneNumber> listOfPhoneNumbers1 = aContact1.getPhones();
		List<PhoneNumber> listOfPhoneNumbers2 = aContact2.getPhones();
		if(listOfPhoneNumbers1.size() != listOfPhoneNumbers2.size()){
			return false;
		}
		
		for(int i=0;i<listOfPhoneNumbers1.size(); ++i){
			if(listOfPhoneNumbers1.get(i).getMainType() != listOfPhoneNumbers2.get(i).getMainType()){
				return false;
			}
			if(listOfPhoneNumbers1.get(i).getSubType() != listOfPhoneNumbers2.get(i).getSubType()){
				return false;
			}
			if(!custEquals(listOfPhoneNumbers1.get(i).getNumber(), listOfPhoneNumbers2.get(i).getNumber())){
				return false;
			}
			if(listOfPhoneNumbers1.get(i).isExtension() != listOfPhoneNumbers2.get(i).isExtension()){
				return false;
			}
		}
		
		List<PhoneNumber> listOfSoftphones1 = aContact1.getSoftphones();
		List<PhoneNumber> listOfSoftphones2 = aContact2.getSoftphones();
		
		if(listOfSoftphones1.size() != listOfSoftphones2.size()){
			return false;
		}
		for(int i=0; i<listOfSoftphones1.size(); ++i){
			if(listOfSoftphones1.get(i).getMainType() != listOfSoftphones2.get(i).getMainType()){
				return false;
			}
			if(listOfSoftphones1.get(i).getSubType() != listOfSoftphones2.get(i).getSubType()){
				return false;
			}
			if(!custEquals(listOfSoftphones1.get(i).getNumber(),listOfSoftphones2.get(i).getNumber())){
				return false;
			}
			
			if(listOfSoftphones1.get(i).isExtension() != listOfSoftphones2.get(i).isExtension()){
				return false;
			}
		}
		if(!custEquals(aContact1.getSipAddress(), aContact2.getSipAddress())){
			return false;
		}
		return true;
	}
	
	/**
	 * Treats null and "" as equal on top of TextUtils.equals: ("", null) and (null, "") give true,
	 * ("a", "A") gives false.
	 */
	private boolean custEquals(String aString1, String aString2) {
		return TextUtils.equals(aString1, aString2)
				|| (aString1==null && aString2 != null && aString2.equals(""))
				|| (aString2==null && aString1 != null && aString1.equals(""));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Back is always consumed; other keys go to the base screen.
    	boolean res = true;
        switch(keyCode){
        case KeyEvent.KEYCODE_BACK:  
        	// Back behaves like Save: an unchanged contact just leaves the screen, a changed one
        	// is validated and saved, and a validation failure keeps the user here with an error
        	// toast.
        	ContactFullInfo lContact = new ContactFullInfo();
        	EValidationResult loValidation = collectScreenData(lContact);
        	
        	ContactFullInfo lOldContact = getContactUICtrl().getFullContactData(mContact.getId());
        	if(equalContactInfo(lContact, lOldContact)){
        		cancelEdit();
        	} else {
        		saveContact(lContact, loValidation);
        	}
        	
        	break;
        default:
        	res = super.onKeyDown(keyCode, event);
        }
        return res;
        
    }
	
	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		// Maps action bar, divider, save, cancel and add-number views to brand colour settings.
		addColorViewMapping(R.id.contacts_edit_ButtonContainer, null, ESetting.ColorNavBar);
		addColorViewMapping(R.id.contacts_edit_ibSaveContact, ESetting.ColorBrandDefault, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.contacts_edit_actionBarDivider, ESetting.ColorBrandDefault, null);
		addColorViewMapping(R.id.contacts_edit_ibCancel, ESetting.ColorBrandDefault, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.contacts_edit_ibAddNumber, null, ESetting.ColorBrandDefault);
	}

	// Do anything in order to prevent default (copy, paste) menu appearing from EditText fields
	@Override
	public boolean onLongClick(View v) {
		return true;
	}
	
	@Override
	public void onClick(View aView) {
		// The fresh contact is filled only on the save path; the other branches do not use it.
		ContactFullInfo lContact = new ContactFullInfo();
		if (aView.getId() == R.id.contacts_edit_ibSaveContact){
			EValidationResult loValidation = collectScreenData(lContact);		
			// The stored version is fetched by id for the change check; for a new contact it may
			// be null, which equalContactInfo treats as different.
			ContactFullInfo lOldContact = getContactUICtrl().getFullContactData(mContact.getId());
			if(equalContactInfo(lContact, lOldContact)){
				cancelEdit();
			} else {
				saveContact(lContact, loValidation);
			}
			
		} else if (aView.getId() == R.id.contacts_edit_ibCancel) {
			cancelEdit();
		} else if (aView.getId() == R.id.contacts_edit_ibSelectExtension) {
			openExtensionChooser();
		} else if (aView.getId() == R.id.contacts_edit_ivContactImage) {
			ArrayList<PhotoChooseType> lalPhotoChooseOption = new ArrayList<PhotoChooseType> ();
			
			PhotoChooseType lpco = new PhotoChooseType(GET_PHOTO_REMOVE_PHOTO, getMainActivity().getResources().getString(R.string.tRemovePhoto));
			// "Remove photo" is offered only when the shown bitmap is not the default avatar, as
			// decided by equals on the bitmaps.
			Bitmap bitmap = ((BitmapDrawable)mItem.getContactImage().getDrawable()).getBitmap();
			if (!mDefaultImageDrawable.equals(bitmap))
				lalPhotoChooseOption.add(lpco);
			
			PhotoChooseType lpco1 = new PhotoChooseType(GET_PHOTO_FROM_GALLERY, getMainActivity().getResources().getString(R.string.tGallery));
			lalPhotoChooseOption.add(lpco1);
			
			PhotoChooseType lpco2 = new PhotoChooseType(GET_PHOTO_FROM_CAMERA, getMainActivity().getResources().getString(R.string.tCamera));
			lalPhotoChooseOption.add(lpco2);
			
			openPhotoChooser(lalPhotoChooseOption);
		}
	}
	
	@Override
	public void onIMPresenceChoosen(String aExtension) {
		
		// The previous text is read before overwriting it, to detect an extension being cleared.
		final String previousExtension = mItem.getExtensionButton().getText().toString();
		
		mItem.getExtensionButton().setText(aExtension);
		
		// Clearing the extension of an existing contact (id above 0) also drops the pinned
		// account, so later domain lookups are no longer limited to it.
		if (mSelectedAccount != null && TextUtils.isEmpty(aExtension) && 
				!TextUtils.isEmpty(previousExtension) && mContact.getId() > 0) {
			mSelectedAccount = null;
		}
	}
	
	@Override
	public void onSoftphoneDeleted(PhoneNumber aNumber){
		// Only softphone rows with subtype -999 are linked to the extension button; deleting one
		// clears a matching extension.
		if (aNumber != null && aNumber.getSubType() == -999) {
			changeSoftphone(aNumber.getNumber(), null);
		}
	}
	
	@Override
	public void onSoftphoneSubTypeChanged(int oldSupType, PhoneNumber aNumber) {
		// Moving a row away from subtype -999 unlinks it like a deletion.
		if (aNumber != null && oldSupType == -999 && aNumber.getSubType() != -999){
			changeSoftphone(aNumber.getNumber(), null);
		}
	}
	
	@Override
	public void onSoftphoneNumberChanged(String aOldNumber, PhoneNumber aNumber) {
		// Renaming a subtype -999 row renames the extension when it matched the old number.
		if (aNumber != null && aNumber.getSubType() == -999) {
			changeSoftphone(aOldNumber, aNumber.getNumber());
		}
	}

	private void changeSoftphone(String oldNumber, String newNumber) {
		if(mItem.getExtensionButton().getText() != null){
			String lSoftphone = mItem.getExtensionButton().getText().toString();
			if (!TextUtils.isEmpty(lSoftphone)) {
				String extension = "";
				if(lSoftphone.lastIndexOf("@") == lSoftphone.length()-1){
					lSoftphone = trimEnd(lSoftphone, '@');
				}
				if (lSoftphone.contains("@")) {
					String[] softphone = lSoftphone.split("@");
					lSoftphone = softphone[0];
					extension = softphone[1];
				}
				if(newNumber != null && newNumber.contains("@")){
					String [] newNumberArr = newNumber.split("@");
					if(newNumberArr.length > 1){
						extension = newNumberArr[1];
					}
				}
				String tmpNumber = Utils.getPartBeforeAtSign(oldNumber);
				if (lSoftphone.equals(tmpNumber)) {
					if(newNumber != null && !newNumber.endsWith("@")){
						
						mItem.getExtensionButton().setText(Utils.getPartBeforeAtSign(newNumber)+"@"+extension);
					} else {
						mItem.getExtensionButton().setText("");
					}
				} 
			}
		}
	}
	
	/**
	 * Trims whitespace, then removes every trailing copy of the character and trims again: "abc@@
	 * " becomes "abc", and "@@" becomes "". changeSoftphone calls it only on a non-empty string
	 * that ends in the character.
	 */
	public static String trimEnd(String text, char character) {
        text = text.trim();
        String s = text;
        int index = text.length()-1;
        while(text.charAt(index) == character) {
            if(--index < 0) {
                s = "";
               return s;
            }
        }
        s = text.substring(0, index+1).trim();
        return s;
    }
	
	@SuppressLint("InlinedApi")
	@Override
	public void onContactPhotoOptionChoosen(PhotoChooseType aExtension) {
		if (aExtension != null) {
			// Removing sets the default avatar and marks the change; collectScreenData then clears
			// the contact's photo.
			if(aExtension.Code == GET_PHOTO_REMOVE_PHOTO) {
				mItem.getContactImage().setImageBitmap(mDefaultImageDrawable);
				mPhotoChanged = true;
			} else if (aExtension.Code == GET_PHOTO_FROM_GALLERY){
				Intent intent = new Intent();
				
				// From KitKat on, the media store image list is opened directly; earlier versions
				// get a content chooser for any image type. Both use request code 210, delivered
				// to the activity's onActivityResult.
				if(Utils.isCompatible(Build.VERSION_CODES.KITKAT)) {
					intent.setAction(Intent.ACTION_PICK);
	                intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	                getMainActivity().startActivityForResult(intent, 210);
				} else {
					intent.setType("image/*"); 
		            intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setAction(Intent.ACTION_GET_CONTENT);
					getMainActivity().startActivityForResult(Intent.createChooser(intent, getMainActivity().getResources().getString(R.string.tCompleteActionUsing)), 210);
				}
			} else if (aExtension.Code == GET_PHOTO_FROM_CAMERA) {
				// The camera needs an output URI from the image controller; without one the
				// tSaveContactNoSdCard toast is shown and no camera is started. Request code 211
				// is used.
				Uri uri = mImageUiCtrl.getImageCaptureUri();
				if (uri != null) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUiCtrl.getImageCaptureUri());
					try {
				        intent.putExtra("return-data", true);
				        getMainActivity().startActivityForResult(intent, 211);
				        
				    } catch (ActivityNotFoundException e) {
				        Log.e(LOG_TAG, "Activity for \"get photo from camera\" not found", e);
				    }
				} else {
					CustomToast.makeCustText(getMainActivity(), R.string.tSaveContactNoSdCard, Toast.LENGTH_LONG).show();
				}
			}
			
		}
	}
	
	@Override
	public void onAccountSelected(Account aSelectedAccount) {
		mSelectedAccount = aSelectedAccount;
	}
	
	@Override
	public void onAccountSelectionCanceled() {
		// Declining the account choice for a SIP buddy leaves the screen without saving.
		cancelEdit();
	}
	
	@Override
	public void onContactImageSelected(final Bitmap avatar) {
		// A null image is ignored, leaving the current picture and change flag as they were.
		if (avatar != null) {
			mItem.getContactImage().setImageBitmap(avatar);
			mPhotoChanged = true;
		}
	}

	private void setExtensionVisibility() {
		// The extension button shows only when the IMPS feature is available, the ImPresence
		// setting is on and at least one enabled SIP account has IM presence.
		boolean visible = false;
		if (mSettingsCtrl.checkAppFeature(ESetting.FeatureImps) && mSettingsCtrl.getBool(ESetting.ImPresence)) {
			List<Account> accList = mAccCtrl.getEnabledAccounts(EAccountType.Sip);
			for (Account acc : accList) {
				if (acc.getIsIMPresence()) {
					visible = true;
					break;
				}
			}
		}
		
		mItem.getExtensionButton().setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void openExtensionChooser() {
		// The dialog reports the choice through onIMPresenceChoosen.
		ArrayList<PhoneNumber> extensionDomainList = getExtensionList();
		ExtensionDialogChoose lChooser = new ExtensionDialogChoose(getMainActivity(), extensionDomainList, this);
		lChooser.show();
	}

	private ArrayList<PhoneNumber> getExtensionList() {
	
		ArrayList<PhoneNumber> loReturnValue = new ArrayList<PhoneNumber>();
		
		ContactFullInfo lContact = new ContactFullInfo();
		collectScreenData(lContact);
		
		List<PhoneNumber> loSoftphones = lContact.getSoftphones();
		
		for(PhoneNumber tPhone : loSoftphones){
			String lsPhoneNumber = fixExtension(tPhone.getNumber());
			
			if (TextUtils.isEmpty(lsPhoneNumber)) {
				continue;
			}

			// Check if we have extension with domain inserted by user
			if (lsPhoneNumber.contains("@")) {
				if (isExtensionValid(lsPhoneNumber)) {
					PhoneNumber lTmpPhone = new PhoneNumber();
					lTmpPhone.setNumber(lsPhoneNumber);
					lTmpPhone.setSubType(-999);
					loReturnValue.add(lTmpPhone);
				}
			} else {
				List<Account> loAccounts;
				if (mSelectedAccount != null) {
					loAccounts = new ArrayList<Account>();
					loAccounts.add(mSelectedAccount);
				} else {
					loAccounts = mAccCtrl.getEnabledAccounts(EAccountType.Sip);
				}
				
				if (loAccounts == null || loAccounts.isEmpty()) {
					continue;
				}
				
				HashSet<String> domainsSet = new HashSet<String>();
				for (Account acc : loAccounts) {
					if (acc.getIsIMPresence() && !TextUtils.isEmpty(acc.getDomain()) && !domainsSet.contains(acc.getDomain())) {
						domainsSet.add(acc.getDomain());
						final String lsUri = String.format("%s@%s", lsPhoneNumber, acc.getDomain());
						PhoneNumber lTmpPhone = new PhoneNumber();
						lTmpPhone.setSubType(-999);
						lTmpPhone.setNumber(lsUri);
						loReturnValue.add(lTmpPhone);
					}
				}
				
			}
		}
		return loReturnValue;
	}
	
	private String fixExtension(final String number) {
		// Numbers starting or ending with '@' are treated as empty
		if (number.startsWith("@") || number.endsWith("@")) {
			return "";
		} else {
			return number;
		}
	}

	/**
	 * Uses the text after the first "@" as the domain. Returns true when no SIP account has that
	 * domain, or when any account with that domain has IM presence; it is false only when every
	 * matching account lacks presence.
	 */
	private boolean isExtensionValid(String extension) {
		boolean valid = true;
		
		String domain = null;
		if (extension.contains("@")) {
			String[] extArr = extension.split("@");
			if (extArr.length > 1) {
				domain = extArr[1];
			}
		}
		
		List<Account> accList = mAccCtrl.getAccounts(EAccountType.Sip);
		for (Account acc : accList) {
			if (TextUtils.equals(acc.getDomain(), domain)) {
				if (acc.getIsIMPresence()) {
					valid = true;
					break;
				} else {
					valid = false;
				}
			}
		}
		
		return valid;
	}
	
	private void openPhotoChooser(ArrayList<PhotoChooseType> aList) {
		// A showing chooser is closed before the reference is replaced, so only one photo dialog
		// stays open.
		if (mPhotoChooser != null && mPhotoChooser.isShowing()) {
			mPhotoChooser.dismiss();
		}
		
		mPhotoChooser = new PhotoDialogChoose(getMainActivity(), aList, this);
		mPhotoChooser.show();
	}
	
	/**
	 * Copies the widgets into aContact and returns the validation result; it starts at
	 * UnknownError and stays there if onCreate never created the adapter. Id and raw key come from
	 * mContact so the result describes the same contact.
	 */
	private EValidationResult collectScreenData(ContactFullInfo aContact) {
		EValidationResult loReturnValue = EValidationResult.UnknownError;
		if (mItem != null && mAdapter != null) {
			loReturnValue = EValidationResult.OK;
			aContact.setId(mContact.getId());
			aContact.setRawKey(mContact.getRawKey());
			
			String lsFirstName = mItem.getFirstName().getText().toString().trim();
			aContact.setFirstName(lsFirstName);
			
			String lsLastName = mItem.getLastName().getText().toString().trim();
			aContact.setLastName(lsLastName);
			
			// The display name is "first last" trimmed, so it is empty exactly when both names
			// are; e.g. "" and "Lee" give "Lee".
			String lsDisplayName = String.format("%s %s", lsFirstName, lsLastName).trim();
			aContact.setDisplayName(lsDisplayName);
			
			if (TextUtils.isEmpty(lsFirstName) && TextUtils.isEmpty(lsLastName) && TextUtils.isEmpty(lsDisplayName)) {
				loReturnValue = EValidationResult.NoName;
			}
			
			String lsCompany = mItem.getCompany().getText().toString().trim();
			aContact.setCompany(lsCompany);
			
			String lsEmail = mItem.getEmail().getText().toString().trim();
			aContact.setEmail(lsEmail);
			
			String lsExtension = mItem.getExtensionButton().getText().toString().trim();
			if (!TextUtils.isEmpty(lsExtension)) {
				// when extension is not empty, it means that are two posibilities. 
				// If extension is String like 101@sip.example then we have subscription at sip, 
				// but otherwise extension is just extension value typed by user 
				if (lsExtension.contains("@")) {
					String[] lsExtensionParts = lsExtension.split("@");
					if (lsExtensionParts.length >= 1) {
						aContact.setExtension(lsExtensionParts[0]);
						
						if (lsExtensionParts.length > 1) {
							String lsDomain = lsExtensionParts[1];
							if (!TextUtils.isEmpty(lsDomain)) {
								aContact.setDomain(lsDomain);
								
								// The account nickname comes from the pinned account, else from
								// the best SIP account for the domain; with neither, no account is
								// set.
								Account lAccount = mSelectedAccount;
								
								if (lAccount == null) {
									lAccount = getBestAccount4Buddy(lsDomain);
								}
								
								if (lAccount != null) {
									aContact.setAccount(lAccount.getNickname());
								}
							}
						}
					}
				} else {
					aContact.setExtension(lsExtension);
				}
			} else {
				// At this moment, buddies MUST HAVE extension
				if (mContact.isBuddyContact()) {
					loReturnValue = EValidationResult.NoExtension;
				} 
			}
			aContact.setPhotoChanged(mPhotoChanged);
			if(mPhotoChanged) {
				Bitmap bitmap = ((BitmapDrawable)mItem.getContactImage().getDrawable()).getBitmap();
				if (mDefaultImageDrawable.equals(bitmap)) {
					aContact.setPhoto(null);
					aContact.setHasPhoto(false);
				} else {
					aContact.setPhoto(bitmap);
					aContact.setHasPhoto(true);
				}
			}
			
			ArrayList<PhoneNumber> lPhones = new ArrayList<PhoneNumber> ();
			// The result so far is parked in tempVal and replaced by NoPhoneNumber; the first
			// non-empty number, a non-empty SIP address or a Facebook-merged contact restores it.
			// So with no number at all, NoPhoneNumber wins over NoName and NoExtension.
			EValidationResult tempVal = loReturnValue;
			loReturnValue = EValidationResult.NoPhoneNumber;
			for (PhoneNumber tPhoneNumber : mAdapter.getPhoneList()) {
				String lsNumber = tPhoneNumber.getNumber();
				
				// Regular phone numbers are saved without the domain part and with non-digits stripped
				if (tPhoneNumber.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber &&
						tPhoneNumber.getSubType() != -999) {
					// A regular number keeps only the part before "@" and is then passed through
					// stripNonDigits; softphones and subtype -999 rows keep their text.
					if (lsNumber.contains("@")) {
						int at = lsNumber.indexOf("@");
						lsNumber  = lsNumber.substring(0, at);
					}
					lsNumber = PhoneNumberUtils.stripNonDigits(lsNumber);
				}
				// The cleaned number is written back into the adapter's own PhoneNumber object, so
				// the rows themselves are changed.
				tPhoneNumber.setNumber(lsNumber);
				
				if (!TextUtils.isEmpty(lsNumber.trim())) {
					lPhones.add(tPhoneNumber);
					loReturnValue = tempVal;
				}
			}
			aContact.setPhones(lPhones);
			
			// 9 is the Gingerbread API level, matching the check that shows the SIP address row in
			// onCreate.
			if(Utils.isCompatible(9)){
				String sipAddress = mItem.getSipAddress().getText().toString().trim();
				aContact.setSipAddress(sipAddress);
				if (!TextUtils.isEmpty(sipAddress)) {
					aContact.setSipAddress(sipAddress);
					loReturnValue = tempVal;
				}
			}
			
			if(mContact.getType() == ContactFullInfo.ContactFullInfoType.eFacebookMerged) {
				loReturnValue = tempVal;
			}
		}
		
		return loReturnValue;
	}
	
	/**
	 * Tries to return best account, which best match to extension.
	 */
	private Account getBestAccount4Buddy(String lsDomain) {
		// Among SIP accounts whose domain matches, the loop stops at the first enabled primary
		// account and returns it; otherwise it returns the first enabled match, then the first
		// match; null when no domain matches. Primary accounts that are disabled are never
		// preferred.
		List<Account> domainMatchAccs = new ArrayList<Account>();
		List<Account> enabledAccs = new ArrayList<Account>();
		List<Account> primaryAcc = new ArrayList<Account>();
		IAccountsUiCtrlActions accCtrl = mAccCtrl;
		Account retAcc = null;

		List<Account> loList = accCtrl.getAccounts(EAccountType.Sip);
		for (Account tAccount : loList) {
			if (tAccount.getDomain().equals(lsDomain)) {
				
				domainMatchAccs.add(tAccount);
				if (tAccount.isEnabled()) {
					enabledAccs.add(tAccount);
					if (accCtrl.isPrimaryAccount(tAccount)) {
						primaryAcc.add(tAccount);
						break;
					}
				} 
			}
		}
		
		if (!primaryAcc.isEmpty()) {
			retAcc = primaryAcc.get(0);
		} else if (!enabledAccs.isEmpty()) {
			retAcc = enabledAccs.get(0);
		} else if (!domainMatchAccs.isEmpty()) {
			retAcc = domainMatchAccs.get(0);
		}
		
		return retAcc;
	}

	private void saveContact(ContactFullInfo aContact, EValidationResult aValidationResult) {
		if (aValidationResult == EValidationResult.OK) {
			ContactFullInfo lOldContact;
			// Facebook contacts are compared with the in-memory contact; others with the stored
			// copy by id.
			if(mContact.getType() != ContactFullInfo.ContactFullInfoType.eFacebookMerged && mContact.getType() != ContactFullInfo.ContactFullInfoType.eFacebookOnly) {
				lOldContact = getContactUICtrl().getFullContactData(mContact.getId());
			} else {
				lOldContact = mContact;
			}
			
			// Subscribe when the new contact has an extension and it is new (id 0 or below), the
			// old one had no extension, or no buddy exists yet for this extension and account.
			boolean lbSubscribe = aContact.containsExtension() &&
					(aContact.getId() <= 0 || ((lOldContact != null && !lOldContact.containsExtension()) ||
							getBuddyUICtrl().getBuddy(aContact.getExtensionWithDomain(), aContact.getAccountId()) == null)); 
			
			// Unsubscribe when the old contact had an extension and the new one has none or a
			// different one. Example: old "101@a", new "102@a" gives both flags, so the old buddy
			// is removed and the new one added.
			boolean lbUnSubrcribe = lOldContact != null && lOldContact.containsExtension() && 
					(!aContact.containsExtension() || !lOldContact.getExtensionWithDomain().equals(aContact.getExtensionWithDomain()));
					
			
			// Buddy changes happen only after a successful save, so a failed save leaves
			// subscriptions untouched.
			boolean lbSuccess = getContactUICtrl().saveContactChanges(mContact, aContact);
			if (lbSuccess) {
				if (lbUnSubrcribe && lOldContact != null) {
					getBuddyUICtrl().removeBuddy(lOldContact.getAccountId(), lOldContact.getExtensionWithDomain());
				}
				if (lbSubscribe) {
					getBuddyUICtrl().addNewBuddyWithName(aContact.getAccountId(), 
											aContact.getExtensionWithDomain(), 
											aContact.getId(), 
											aContact.getFirstName(),
											aContact.getLastName(), 
											"",
											EAccountType.Sip );
				}
				// Type and Facebook fields are not read from the widgets, so they are copied from
				// mContact before the contact is handed to the parent screen.
				aContact.setType(mContact.getType());
				aContact.setFacebookLink(mContact.getFacebookLink());
				aContact.setFacebookUid(mContact.getFacebookUid());
				
				if(getMainActivity() != null && mSettingsCtrl.getBool(ESetting.FeatureRogersNabSync)) {
					getMainActivity().getUIController().getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.CONTACTCHANGEINTERNAL);
				}
				// Reset so a later screen-state save does not record a pending photo change.
				mPhotoChanged = false;
				returnToParentScreen(aContact);
				CustomToast.makeCustText(getMainActivity(), R.string.tSaveContactSuccessfull, Toast.LENGTH_LONG).show();
			} else {
				CustomToast.makeCustText(getMainActivity(), R.string.tSaveContactFailed, Toast.LENGTH_LONG).show();
			}
		} else {
			showErrorMessage(aValidationResult);
		}
		
		
	}
	
	private void returnToParentScreen(ContactFullInfo aContact) {
		if(getMainActivity() != null){
		// With an empty Contact back stack a contact list screen is shown, the GB variant when
		// genbandEnabled; otherwise the saved contact is published for screens and the details
		// screen is removed.
		if (getMainActivity().getScreenManager().getScreenBackStack(EScreenGroup.Contact).isEmpty()) {
			final EScreen screen = mSettingsCtrl.genbandEnabled() ? EScreen.GBAllContacts : EScreen.AllContacts;
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screen, false);
		} else {
			getContactUICtrl().setContactForScreens(aContact);
			getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
		}
		}
	}
	
	private void showErrorMessage(EValidationResult aValidationResult) {
		int liErrorMessage;
		
		// OK and any unlisted result fall to -1, which the check below turns into no toast.
		switch (aValidationResult) {
		case UnknownError:
			liErrorMessage = R.string.tSaveContactFailed;
			break;
		case NoName:
			liErrorMessage = R.string.tSaveContactFailedName;
			break;
		case NoExtension:
			liErrorMessage = R.string.tSaveContactFailedExtension;
			break;
		case NoPhoneNumber:
			liErrorMessage = R.string.tSaveContactErrorNoPhoneNumber;
			break;
		case NoNickname:
			liErrorMessage = R.string.tSaveContactErrorNoNickname;
			break;
		default:
			liErrorMessage = -1;
			break;
		}
		
		if (liErrorMessage > 0) {
			CustomToast.makeCustText(getMainActivity(), liErrorMessage, Toast.LENGTH_LONG).show();
		}			
	}
	
	private void saveScreenState() {
		ScreenState state = new ScreenState();
		// State is stored under this screen's key so loadSavedScreenState can find it on the next
		// onCreate.
		ScreenKey screenKey = new ScreenKey(EScreen.eEditContacts.getScreenID());
		
		state.setData("mPhotoChanged", mPhotoChanged);
		
		getMainActivity().getUIController().saveScreenState(screenKey, state);

		// Saves the contact id so loadSavedScreenState applies the state only to the same contact.
		if(mContact!=null)
			state.setData("LoadedContactID", mContact.getId());
		// The phone row position is saved with whichever phone type dialog exists; the custom
		// label text only while that dialog is showing.
		if (mAdapter != null && mAdapter.getPhoneTypeDialogChooser() != null && mAdapter.getPhoneTypeDialogChooser().getAlertDialogPhoneType()!= null) {
			state.setData("isPhoneTypeChooserShowed", mAdapter.getPhoneTypeDialogChooser().getAlertDialogPhoneType().isShowing());
			state.setData("phoneNumberPosition", mAdapter.getItemPosition());
		} else
			state.setData("isPhoneTypeChooserShowed", false);
		
		if (mAdapter != null && mAdapter.getPhoneTypeDialogChooser() != null && mAdapter.getPhoneTypeDialogChooser().getAlertDialogNewCustomLabel() != null) {
			AlertDialog newCustomLabelDialog = mAdapter.getPhoneTypeDialogChooser().getAlertDialogNewCustomLabel();
			state.setData("isNewCustomLabelShowed", newCustomLabelDialog.isShowing());
			if (newCustomLabelDialog.isShowing()){
				state.setData("editTextCustomLabel", mAdapter.getPhoneTypeDialogChooser().getCustomLabelEditText().getText().toString());
				state.setData("phoneNumberPosition", mAdapter.getItemPosition());
			}
		} else
			state.setData("isNewCustomLabelShowed", false);

		if(mContactType != null)
			state.setData("mContactType", mContactType);
	}
	
	private void loadSavedScreenState() {
		// The state applies when it has no contact id, the id is below 1, no contact is loaded, or
		// the id equals the current contact's.
		ScreenState state = getMainActivity().getUIController().restoreScreenState(getScreenKey());
		Integer integer = state == null ? null : (Integer)state.getData("LoadedContactID");
		
		if(state != null && (integer == null
							|| mContact == null
							|| 1 > integer
							|| mContact.getId() == (Integer)state.getData("LoadedContactID"))){
			//Loaded screen state is for this loaded contact id
			if(state.getData("mPhotoChanged") != null)
				mPhotoChanged = (Boolean)state.getData("mPhotoChanged");
		
			Boolean isPhoneTypeChooserShowed = (Boolean) state.getData("isPhoneTypeChooserShowed");
			Boolean isNewCustomLabelShowed = (Boolean) state.getData("isNewCustomLabelShowed");

			//If phone type alert dialog was showing before screen change
			if (isPhoneTypeChooserShowed != null && isPhoneTypeChooserShowed) {
				if (mAdapter.getPhoneTypeDialogChooser() == null) {
					mAdapter.createPhoneTypeDialogChooser();
				}
				mAdapter.getPhoneTypeDialogChooser().showPhoneType();
				int phoneNumberPosition = (Integer) state.getData("phoneNumberPosition");
				mAdapter.setItemPosition(phoneNumberPosition);
				mAdapter.setPhoneNumber(phoneNumberPosition);
			}

			//If "new custom label" alert dialog was showing before screen change
			if (isNewCustomLabelShowed != null && isNewCustomLabelShowed) {
				if (mAdapter.getPhoneTypeDialogChooser() == null) {
					mAdapter.createPhoneTypeDialogChooser();
				}
				mAdapter.getPhoneTypeDialogChooser().showNewCustomLabel();

				String editTextCustomLabel = (String) state.getData("editTextCustomLabel");
				int phoneNumberPosition = (Integer) state.getData("phoneNumberPosition");
				mAdapter.getPhoneTypeDialogChooser().getCustomLabelEditText().setText(editTextCustomLabel);
				mAdapter.setPhoneNumber(phoneNumberPosition);
			}
			if(state.getData("mContactType") != null)
				mContactType = (ContactEditScreenType)state.getData("mContactType");
		}
	}
	
	private void cancelEdit() {
		// Returns with the stored contact, or with the in-memory one when nothing is stored under
		// that id, as for a new contact. Clearing mCollectData stops the next state save from
		// copying the discarded edits into mContact.
		ContactFullInfo lContact = mContactsCtrl.getFullContactData(mContact.getId());
		if (lContact == null) {
			lContact = mContact;
		}
		mCollectData = false;
		returnToParentScreen(lContact);
	}
	
	/**
	 * Passed as the first screen-instance parameter; within this screen only SipBuddy is tested.
	 */
	public enum ContactEditScreenType{
		Regular,
		SipBuddy,
		Genband
	}
}
