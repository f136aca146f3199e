/*
 * Lets the user edit a contact taken from the contact UI controller and save it to the Genband
 * address book. onCreate fills the form and the phone adapter from that contact. The Save button
 * and the Back key both run collectScreenData into a fresh ContactFullInfo and then saveContact.
 * saveContact converts the contact to a GenbandContactDataObject, checks that it has a primary
 * contact and a name, and then adds or modifies the entry. The edited contact is kept in
 * ScreenStateStorage under CONTACT_DATA, and color setting changes recolor the screen.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.Set;

public class GBFriendsEditScreen extends ContactBaseScreen implements View.OnClickListener, ISettingsUiObserver {

    private final static String LOG_TAG = "GBFriendsEditScreen";

    /**
     * Holds the most recent error dialog built by saveContact. It is replaced on each failed
     * validation.
     */
    AlertDialog mAlertDialog;
    /**
     * The contact loaded in onCreate or restored from state. It supplies the id, raw key, type and
     * account that collectScreenData copies, and it is null if the controller had no contact.
     */
    private ContactFullInfo mContact;

    /**
     * Key under which onSaveScreenState stores the contact and onRestoreScreenState reads it back.
     */
    private static final String CONTACT_DATA = "ContactFulInfo_GBFriendsEditScreen";

    /**
     * Starts true. onClick sets it to false, so after Save or Cancel onSaveScreenState still
     * collects data but no longer stores it.
     */
    private boolean mShouldRestore = true;

    private IImageUICtrlActions mImageUiCtrl;

    /**
     * Row container that the adapter fills with phone rows. onStop also uses its window token to
     * hide the keyboard.
     */
    private LinearLayout mListView;

    private GBFriendEditAdapter mAdapter;

    private ISettingsUiCtrlActions mSettingsUiCtrl;

    /**
     * Resolves the form views lazily from the screen layout.
     */
    private GBFriendsEditScreenWrapper mItem;

    /**
     * Builds the adapter and wrapper on the inflated layout before wiring the two button
     * listeners. It then registers for the ColorSettings group so onSettingsChanged can recolor
     * the screen.
     */
    public GBFriendsEditScreen(MainActivity aMainActivity) {
        super(aMainActivity);

        mImageUiCtrl = getMainActivity().getUIController().getImageUICBase().getUICtrlEvents();

        mListView = (LinearLayout)getScreenLayout().findViewById(R.id.contacts_edit_gb_llPhoneContainer);
        mAdapter = new GBFriendEditAdapter(getMainActivity(), mListView);
        mItem = new GBFriendsEditScreenWrapper(getScreenLayout());

        mItem.getSaveContactButton().setOnClickListener(this);
        mItem.getCancelButton().setOnClickListener(this);
        mSettingsUiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
        mSettingsUiCtrl.attachObserver(this, new ESettingGroup[]{ESettingGroup.ColorSettings});
    }

    @Override
    protected int getLayoutResourceId() {

        return R.layout.gb_friends_edit;
    }

    @Override
    public EScreen getScreen() {

        return EScreen.eEditGBFriendScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {

        return EScreenGroup.Contact;
    }


    @Override
    protected void onCreate() {
        super.onCreate();

        // The contact comes from the controller's shared "contact for screens" slot. If it is null
        // the method returns before filling any view, and later collectScreenData skips the
        // identity fields.
        mContact = getContactUICtrl().getContactForScreens();
        if (mContact == null) {
            Log.e(LOG_TAG, "mContact is NULL");
            return;
        }

        // Falls back to the default avatar when the contact has no photo.
        if (mContact.getPhoto() != null) {
            mItem.getFriendImage().setImageBitmap(mContact.getPhoto());
        } else {
            mItem.getFriendImage().setImageResource(R.drawable.default_avatar);
        }
        mItem.getTransparentCircle().setImageBitmap(mImageUiCtrl.getTransparentCircle());
        mItem.getTransparentCircle().setVisibility(View.VISIBLE);

        mItem.getFirstName().setText(mContact.getFirstName());
        mItem.getLastName().setText(mContact.getLastName());
        mItem.getNickname().setText(mContact.getNickname());
        mItem.getEmail().setText(mContact.getEmail());
        mItem.getSubscribe().setChecked(mContact.isBuddyContact());

        // extensions and numbers
        ArrayList<PhoneNumber> loList = new ArrayList<PhoneNumber>();
        // Only phones whose main type is ePhoneNumber are kept, and every softphone is appended
        // after them. For example, one ePhoneNumber, one phone of another type and two softphones
        // give three rows, with the phone first.
        for (PhoneNumber tPhone : mContact.getPhones()) {
            if (tPhone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber)
                loList.add(tPhone);
        }
        for (PhoneNumber tPhone : mContact.getSoftphones()) {
            loList.add(tPhone);
        }

        // The adapter owns the edited rows from here on, and collectScreenData reads them back
        // through getPhoneList.
        mAdapter.assignData(loList);

        // prevent focus from going into any views
        getScreenLayout().clearFocus();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // ADJUST_RESIZE applies only while the screen is shown. onStop resets it to UNSPECIFIED,
        // just as it shows the navigation screen hidden here.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Utils.applyFontsToAllChildViews(getScreenLayout(), true);
        Utils.applyFontToButton(mItem.getSaveContactButton() , false);
        Utils.applyFontToButton(mItem.getCancelButton() , false);
        NavigationScreen screen = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
        screen.hideNavigationScreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aState) {
        // With no loaded contact, an empty one is created so collectScreenData has a target.
        // Because source and target are then the same object, the identity fields are copied onto
        // themselves unchanged.
        if (mContact == null)
            mContact = new ContactFullInfo();
        collectScreenData(mContact);
        // After Save or Cancel the contact is not stored, so a later restore finds no CONTACT_DATA
        // entry.
        if (mShouldRestore) {
            aState.setData(CONTACT_DATA, mContact);
        }
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
        if (aState != null) {
            Object loContact = aState.getData(CONTACT_DATA);

            // The restored contact is also written back to the controller's shared slot, so later
            // getContactForScreens calls return the restored edits.
            if (loContact != null && loContact instanceof ContactFullInfo) {
                mContact = (ContactFullInfo)loContact;
                getContactUICtrl().setContactForScreens(mContact);
            }
        }
    }

    @Override
    public void onStop() {
        InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard before leaving so it does not stay open over the next screen.
        imm.hideSoftInputFromWindow(mListView.getWindowToken(), 0);   // hide keyboard

        NavigationScreen screen = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
        screen.showNavigationScreen();

        // Restores the default soft input mode before the base class stops the screen.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
        super.onStop();
    }

    @Override
    public void onClick(View aView) {
        // Data is collected before the view id is checked, so a Cancel click also collects but
        // discards the result.
        ContactFullInfo lContact = new ContactFullInfo();
        EValidationResult loValidation = collectScreenData(lContact);
        if (aView.getId() == R.id.contacts_edit_gb_ibSaveContact) {
            saveContact(lContact, loValidation);
        } else if (aView.getId() == R.id.contacts_edit_gb_ibCancel) {
            getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
        }
        // Cleared after any click that reaches this listener, not only Save.
        mShouldRestore = false;
    }

    @Override
    public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
        // on key back pressed
        if (aKeyCode == KeyEvent.KEYCODE_BACK) {
            // save the contact and return
            ContactFullInfo lContact = new ContactFullInfo();
            EValidationResult loValidation = collectScreenData(lContact);
            saveContact(lContact, loValidation);

            return true;
        }
        return super.onKeyDown(aKeyCode, aEvent);
    }

    @Override
    public void onSettingsChanged(Set<ESetting> aChangedSettings) {
        recolorScreen();
    }

    /**
     * Fills aContact from the form and returns UnknownError only when mItem or mAdapter is null,
     * otherwise OK. It never produces the other validation results, and all text fields are
     * trimmed.
     */
    private EValidationResult collectScreenData(ContactFullInfo aContact) {
        EValidationResult loReturnValue = EValidationResult.UnknownError;
        if ((mItem != null) && (mAdapter != null)) {
            loReturnValue = EValidationResult.OK;
            // Identity fields are copied only when a contact was loaded, so saveContact's raw key
            // and type check decides between add and modify.
            if (mContact != null) {
                aContact.setId(mContact.getId());
                aContact.setRawKey(mContact.getRawKey());
                aContact.setType(mContact.getType());
                aContact.setAccount(mContact.getAccountId());
            }

            String lsFirstName = mItem.getFirstName().getText().toString().trim();
            aContact.setFirstName(lsFirstName);

            String lsLastName = mItem.getLastName().getText().toString().trim();
            aContact.setLastName(lsLastName);

            String lsNickname = mItem.getNickname().getText().toString().trim();
            aContact.setNickname(lsNickname);

            String lsEmail = mItem.getEmail().getText().toString().trim();
            aContact.setEmail(lsEmail);

            ArrayList<PhoneNumber> lPhones = mAdapter.getPhoneList();
            aContact.setPhones(lPhones);

            boolean lbSubscribePresence = mItem.getSubscribe().isChecked();
            aContact.setBuddyContact(lbSubscribePresence);
        }
        return loReturnValue;
    }

    /**
     * Checks run in order: validation result, then primary contact, then name. Only a contact that
     * passes all of them reaches the controller.
     */
    private void saveContact(ContactFullInfo aContact, EValidationResult aValidationResult) {
        if (aValidationResult == EValidationResult.OK) {
            GenbandContactDataObject gbContactData = GenbandContactDataConversion.getDataObject(aContact);
            // Both checks look at the converted Genband object, not at the form fields directly,
            // so an empty result after conversion blocks the save with a dialog.
            if (TextUtils.isEmpty(gbContactData.getPrimaryContact())) {
                mAlertDialog = createNotificationDialog(
                        LocalString.getStr(R.string.tSaveContactErrorTitle),
                        LocalString.getStr(R.string.tSaveContactErrorNoSoftphone));

                mAlertDialog.show();

            } else if (TextUtils.isEmpty(gbContactData.getName())) {
                mAlertDialog = createNotificationDialog(
                        LocalString.getStr(R.string.tSaveContactErrorTitle),
                        LocalString.getStr(R.string.tSaveContactErrorNoNickname));

                mAlertDialog.show();

            } else {
                try {
                    // An empty raw key, or a contact of type eGenbandDirectory, is added as a new
                    // entry. A directory contact that has a raw key is therefore added, not
                    // modified, while any other contact is modified by its raw key.
                    if (TextUtils.isEmpty(aContact.getRawKey()) || (aContact.getType() == ContactFullInfo.ContactFullInfoType.eGenbandDirectory)) {
                        getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents().addAddressBookEntry(gbContactData);
                    }
                    else {
                        getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents().modifyAddressBookEntryService(aContact.getRawKey(),
                                                                                                                                            gbContactData);
                    }
                    // Navigation to the friends list happens only when the add or modify call
                    // returns. On a GenbandException the screen stays open and shows a toast with
                    // the exception's message.
                    getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eGBFriendsContactListScreen, false);
                } catch (GenbandException ex) {
                    CustomToast.makeCustText(getMainActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
        else {
            showErrorMessage(aValidationResult);
        }
    }

    /**
     * Maps each failing validation result to a toast string. OK and any unlisted value fall to the
     * default branch and return without a toast.
     */
    private void showErrorMessage(EValidationResult aValidationResult) {
        int liErrorMessage;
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
                return;
        }
        if (liErrorMessage > 0) {
            CustomToast.makeCustText(getMainActivity(), liErrorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /** create a notification dialog. set title, text and an 'ok' button */
    public AlertDialog createNotificationDialog(String title, String message) {
        // Newlines become <br/> because Html.fromHtml treats raw newlines as whitespace. A message
        // with two lines therefore shows as two lines.
        TextView tv = new TextView(getMainActivity());
        tv.setTextSize(18);
        tv.setPadding(10, 6, 6, 6);
        tv.setGravity(Gravity.CENTER);
        tv.setText(Html.fromHtml(message.replaceAll("\n", "<br/>")), TextView.BufferType.SPANNABLE);

        // setCancelable(false) means Back does not close the dialog. The empty OK listener relies
        // on the neutral button's default dismissal.
        return new AlertDialog.Builder(getMainActivity())
                .setTitle(title)
                .setView(tv)
                .setCancelable(false)
                .setNeutralButton(LocalString.getStr(R.string.tOk),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                .setIcon(R.drawable.icon)
                .create();
    }

	@Override
	protected void mapColoringViews() {
		// Adds this screen's button bar, divider and button color mappings to the base class
		// mappings, with null marking a setting slot that is not used.
		super.mapColoringViews();

		addColorViewMapping (R.id.contacts_edit_ButtonContainer,			null, 				ESetting.ColorNavBar);
		addColorViewMapping (R.id.contacts_edit_gb_ibSaveContact,			ESetting.ColorBrandDefault,		ESetting.ColorBrandDefault);
		addColorViewMapping (R.id.contacts_edit_gb_actionBarDivider,		ESetting.ColorBrandDefault,		null);
		addColorViewMapping (R.id.contacts_edit_gb_ibCancel,				ESetting.ColorBrandDefault,		ESetting.ColorBrandDefault);
	}

    /**
     * This screen has no searchable list, so search does nothing and no adapter is returned.
     */
    @Override
    protected void searchContacts(CharSequence query) {
    }

    @Override
    protected BaseAdapter getCurrentAdapter() {
        return null;
    }

}
