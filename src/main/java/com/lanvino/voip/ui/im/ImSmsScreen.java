/*
 * Builds the screen for writing and sending an SMS, starting from the last IM session held by the
 * IM controller. The constructor wires view listeners and the chips recipient field once. onCreate
 * resolves the session's contact, either locally by contact id or on the Genband server by
 * address, and then shows one of two modes. With a contact, a "send from" button picks one of that
 * contact's numbers. Without one, a free-text chips field takes the recipients. mContactPhones and
 * mContactLabels are parallel lists indexed by mSelectedItemPosition. checkMessageAndSend reads
 * whichever mode is visible and starts one SMS session per recipient through the IM controller.
 */
package com.lanvino.voip.ui.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ex.chips.RecipientEntry;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contact.ContactsAddToExisting;
import com.lanvino.voip.ui.contact.IContactsAddToExistingCallback;
import com.lanvino.voip.ui.im.chips.ChipsRecipientAdapter;
import com.lanvino.voip.ui.im.chips.OnClearRunnable;
import com.lanvino.voip.ui.im.chips.OnSelectChipRunnable;
import com.lanvino.voip.ui.im.chips.OnShowContactRunnable;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Also observes the phone UI so an incoming VoIP call can drop focus and close the error dialog.
 * It takes callbacks from the contact picker and the canned-message list, and receives key and
 * click events from its own views.
 */
public class ImSmsScreen extends IMBaseScreen implements View.OnClickListener, View.OnKeyListener,
		IContactsAddToExistingCallback, ICannedIMChooseCallback, IPhoneUIObserver {

	private final static String	LOG_TAG	= "ImSmsScreen";

	/**
	 * Index into both mContactPhones and mContactLabels. It is reset to 0 in onCreate, then moved
	 * by label matching there or by the send-from dialog, and read by checkMessageAndSend.
	 */
	private int mSelectedItemPosition;

	/**
	 * Entries have the form "number#type", for example "5551234#2". A SIP address uses type -888.
	 */
	private List<String> mContactPhones = new ArrayList<String>();
	/**
	 * Entries read "label: number" and are shown on the send-from button and in its dialog. Each
	 * one is added under the same non-empty-number condition as its mContactPhones entry, so both
	 * lists keep the same order and size.
	 */
	private List<String> mContactLabels = new ArrayList<String>();

	/**
	 * Used for the delayed keyboard-opening post in showSoftKeyboard. onStop removes every pending
	 * callback and message on it.
	 */
	private Handler mHandler;

	private LinearLayout mCannedIMListView;
	private ImCannedMessageListAdapter mCannedAdapter;

	/**
	 * The dialogs are kept in fields so onStop can dismiss them and onClick can read the canned
	 * dialog's views. mErrorDialog lets an incoming call close it.
	 */
	private Dialog mCannedMsgsDialog;
	private Dialog mMoreOptionsDialog;
	private Dialog mErrorDialog;
	private ContactsAddToExisting mContAdd2ExistingDlg;
	/**
	 * Taken from getLastIMSession in onCreate. On every send it is replaced with the session
	 * returned by startImSession.
	 */
	private ImSession mImSession;
	/**
	 * Recomputed by checkForTooManyRecipients after every recipient-text change.
	 * checkMessageAndSend tests it before anything else.
	 */
	private boolean mTooManyRecipients = false;
	private boolean showUriDomain = false;  // Desired display format for the address.    

	/**
	 * Wrapper over the inflated layout that hands out the individual views.
	 */
	private ImSmsScreenWrapper mScreen;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.im_sms_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ImSmsScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Im;
	}

	/**
	 * Listeners are registered here once, but the two TextWatchers are attached only at the end of
	 * onCreate.
	 */
	public ImSmsScreen(MainActivity aContext) {
		super(aContext);
		mHandler = new Handler();
		mScreen = new ImSmsScreenWrapper(getScreenLayout());
		mScreen.getMessageText().setOnKeyListener(this);
		mScreen.getCannedMessagesButton().setOnClickListener(this);
		mScreen.getBtnSendFrom().setOnClickListener(this);
		mScreen.getSendBtn().setOnClickListener(this);
		mScreen.getMessageToBtn().setOnClickListener(this);
		mScreen.getMoreOptions().setOnClickListener(this);

		// The adapter gets the contacts, settings and phone controller events plus the recipient
		// field it serves, and supplies its suggestions.
		ChipsRecipientAdapter loAdapter = new ChipsRecipientAdapter(getMainActivity(), 
				getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents(), 
				getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents(), 
				getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents(), 
				mScreen.getMessageTo());
		mScreen.getMessageTo().setAdapter(loAdapter);
		// Pressing Done or Next moves focus to the message body only when the recipient text is
		// non-empty. Returning false otherwise leaves the default IME handling in place.
		mScreen.getMessageTo().setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				boolean lRet = false;
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
					// A soft keyboard action can arrive with a null event. A hardware event is
					// handled only on its down action, so the matching up action does not act a
					// second time.
					if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
						// Make sure the text box has some content
						String loCompleteRecipient = mScreen.getMessageTo().getText().toString().trim();
						if (!TextUtils.isEmpty(loCompleteRecipient)) {
							mScreen.getMessageText().requestFocus();
							lRet = true;
						}
					}
				}

				return lRet;
			}
		});
		
		// After a chip is picked, focus moves to the body only for the first recipient. It is
		// skipped in fullscreen IME mode, and a null InputMethodManager counts as not fullscreen.
		mScreen.getMessageTo().setOnSelectChipRunnable(new OnSelectChipRunnable() {
			@Override
			public void run() {				
				if (mScreen.getMessageTo().getRecipientsCount() == 1) {
					InputMethodManager lInputManager = (InputMethodManager) getMainActivity().
							getSystemService(Context.INPUT_METHOD_SERVICE);
					if (lInputManager == null || !lInputManager.isFullscreenMode()) {
						mScreen.getMessageText().requestFocus();
					}
				}
			}
		});
		
		// run(long, String) stores the chip's contact id and text and then calls run(). An id of
		// -1 means the chip has no stored contact.
		mScreen.getMessageTo().setOnShowContactRunnable(new OnShowContactRunnable() {
			long mContactId = -1;
			String mSelectedText = "";
			@Override
			public void run() {
				IContactsUICtrlEvents contacts = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
				
				// With no contact, a new ContactFullInfo is built holding just the chip text as a
				// phone number with an empty display name, and the edit-contact screen is opened
				// on it.
				if (mContactId == -1) {
					// No contact found
					PhoneNumber phone = new PhoneNumber();
					phone.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
					phone.setSubType(2);
					phone.setNumber(mSelectedText);
					
					ContactFullInfo loFullContact = new ContactFullInfo();
					loFullContact.setDisplayName("");
					loFullContact.addPhone(phone);
					
					contacts.setContactForScreens(loFullContact);
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
					
				} else {
					// Contact found
					ContactFullInfo cFullInfo = contacts.getFullContactData((int) mContactId);
					contacts.setContactForScreens(cFullInfo);
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
				
				}
			}
			
			@Override
			public void run(long aContactId, String aSelectedText) {
				mContactId = aContactId;
				mSelectedText = aSelectedText;
				run();
			}
		});
		
		// Clearing the recipients also empties the body. The composing text is dropped first so no
		// pending IME composition remains.
		mScreen.getMessageTo().setOnClearRunnable(new OnClearRunnable() {   	
			@Override
			public void run() {
			
				mScreen.getMessageText().clearComposingText();
				mScreen.getMessageText().setText("");
			}
		});
		
		// The recipient field gets the contacts and phone controller events for its own lookups.
		mScreen.getMessageTo().setControllerReferences(getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents(),
				getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents());

		// Starts with an empty body and the default avatar until onCreate fills in the contact.
		setupPageScreen();

		// The true argument is passed to applyFontsToAllChildViews for every child view of the
		// screen layout.
		Utils.applyFontsToAllChildViews(getScreenLayout(), true);

	}

	/**
	 * onTextChanged stores the new text so that afterTextChanged can refresh the enabled controls
	 * and update the counter with its length. For example, a body of 161 characters shows "159 /
	 * 2".
	 */
	TextWatcher mMessageTextWatcher = new TextWatcher() {
		private String mNewText;

		@Override
		public void onTextChanged(CharSequence aText, int aStart, int aBefore, int aCount) {
			mNewText = aText.toString();
		}

		@Override
		public void beforeTextChanged(CharSequence aText, int aStart, int aCount, int aAfter) {
		}

		@Override
		public void afterTextChanged(Editable aText) {
			updateMessageTextState();
			setSMSCounters(mNewText.toString().length());
		}
	};

	/**
	 * After each recipient edit, the enabled state of the body and buttons is refreshed and the
	 * recipient limit is checked again.
	 */
	TextWatcher mMessageToWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence aText, int aStart, int aBefore, int aCount) {
		}

		@Override
		public void beforeTextChanged(CharSequence aText, int aStart, int aCount, int aAfter) {
		}

		@Override
		public void afterTextChanged(Editable aText) {
			updateMessageTextState();
			// Make sure we don't have too many recipients
			checkForTooManyRecipients();
		}
	};

	/**
	 * Turns a contact and phone number pair into a chips RecipientEntry and adds it as a chip. The
	 * destination is the number formatted by the phone controller, and a null data id becomes 0.
	 */
	private void addContact(ContactDataPhoneNumberPair aData) {

		String loDisplayName = aData.contactData.getDisplayNameForAutocomplete();
		int loDisplayNameSource = aData.contactData.getDisplayNameForAutocompleteSource();
		String loDestination = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents()
				.getFormattedNumber(aData.phoneNumber.getNumber(), false);

		int loDestinationType = 0;

		String loDestinationLabel = aData.phoneNumber.getSubTypeString();
		long loDataId = (aData.phoneNumber.getDataId() == null) ? 0 : aData.phoneNumber.getDataId();
		long loContactId = (aData.contactData.getId() == 0) ? 0 : aData.contactData.getId();

		String loThumbnailUriAsString = aData.contactData.getPhotoURI().toString();

		boolean loIsValid = true;

		RecipientEntry loContact = RecipientEntry.constructTopLevelEntry(loDisplayName, loDisplayNameSource, loDestination,
				loDestinationType, loDestinationLabel, loContactId, loDataId, loThumbnailUriAsString,
				loIsValid, false);

		// The chip is created with the formatted destination string and the entry built above.
		mScreen.getMessageTo().createChip(loDestination, loContact);

	}

	/**
	 * Both watchers are removed first so the setText calls below neither fire
	 * updateMessageTextState nor reset the counter. They are re-added at the end, which also keeps
	 * each watcher registered only once when the screen is created again.
	 */
	@Override
	protected void onCreate() {
		super.onCreate();

		this.mScreen.getMessageText().removeTextChangedListener(mMessageTextWatcher);
		this.mScreen.getMessageTo().removeTextChangedListener(mMessageToWatcher);

		// With SMS turned off in settings, the screen removes itself from the details container
		// and does nothing else.
		if (!mSettingsUICtrl.getBool(ESetting.Sms)) {
			getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
		} else {
			// Attached here and detached in onDestroy.
			getMainActivity().getUIController().getPhoneUICBase().getObservable().attachObserver(this);

			Log.d(LOG_TAG, "onCreate() called");

			mSelectedItemPosition = 0;

			// The code below calls getRemoteAddress on this session without a null check, so a
			// last IM session must already be set when this screen is created.
			mImSession = mImUICtrl.getLastIMSession();

			if (mSettingsUICtrl.getBool(ESetting.FeatureLimitSMSCompositionLength)) {
				setMessageLimit();
			}

			// Switches the recipient field's input type depending on how many recipients it
			// already holds.
			initRecipientList();

			showUriDomain = mSettingsUICtrl.getBool(ESetting.ShowUriDomain);
			ContactFullInfo mContact = null;
			String rAddress = mImSession.getRemoteAddress();

			// Search using contact ID in Android phone settings DB
			if (mImSession.getContactId() > 0) {
				mContact = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents()
						.getFullContactData(mImSession.getContactId());
			}
			// Else Search using contact SIP address in Genband server DB
			else if (mSettingsUICtrl.genbandEnabled()
					&& (rAddress != null && !rAddress.contains("#SMS_SESSION#"))) {
				GenbandContactDataObject lGenbandContact = null;

				IGenbandContactUICtrlEvents lGenbandCtrl = getMainActivity().getUIController()
						.getGenbandContactUICBase().getUICtrlEvents();
				// The lookup tries the full address first. If that finds nothing, it retries with
				// the part before '@', so "5551234@host" becomes "5551234". The first match is
				// converted to a ContactFullInfo.
				List<GenbandContactDataObject> lGContacts = lGenbandCtrl.getContactByAddress(rAddress, mImSession.getAccountId());
				if ((lGContacts == null || lGContacts.isEmpty()) && (rAddress != null && rAddress.contains("@"))) {
					lGContacts = lGenbandCtrl.getContactByNumber(rAddress.substring(0, rAddress.indexOf("@")), mImSession.getAccountId());
				}
				if (lGContacts != null && !lGContacts.isEmpty()) {
					lGenbandContact = lGContacts.get(0);
				}
				if (lGenbandContact != null) {
					mContact = GenbandContactDataConversion.getFriendsContactFullInfo(lGenbandContact);
				}
			}

			// Contact found: the recipient field is emptied, both lists are rebuilt, and the
			// screen switches to the send-from button mode.
			if (mContact != null) {
				mScreen.getMessageTo().setText("");
				mContactPhones.clear();
				mContactLabels.clear();


				// Get remote correspondent

				String initialPhoneNum = mImSession.getRemoteAddress();
				if (mImSession.getRemoteAddress().contains("#SMS_SESSION#")) {
					String[] tmpArr = mImSession.getRemoteAddress().split("#SMS_SESSION#");

					if (tmpArr.length > 1) {
						initialPhoneNum = tmpArr[1];
						if (initialPhoneNum.startsWith("@")) {
							initialPhoneNum = null;
						}
						else if (initialPhoneNum.contains("@")){
							initialPhoneNum = initialPhoneNum.substring(0,initialPhoneNum.indexOf("@"));
						}

					}
				}


				mScreen.getMessageToLayout().setVisibility(View.GONE);
				mScreen.getBtnSendFrom().setVisibility(View.VISIBLE);
				mScreen.getContactLayout().setVisibility(View.VISIBLE);
				
				 // Set contacts name
				if (mImSession.getMUCRoom() == null) {
					mScreen.getContactName().setText(mContact.getDisplayName());
				} else {
					// group message
					mScreen.getContactName().setText(mImSession.getParticipants());
				}

				
				// Set contacts avatar
				if (mContact.getPhoto() != null) {
					mScreen.getContactPhoto().setImageBitmap(mContact.getPhoto());
					mImSession.setContactPhoto(mContact.getPhoto());
				} else {
					Bitmap defaultAvatar = ((BitmapDrawable) (getMainActivity().getResources().
							getDrawable(R.drawable.default_avatar))).getBitmap();
					mScreen.getContactPhoto().setImageBitmap(defaultAvatar);
					mImSession.setContactPhoto(defaultAvatar);
				}

				// Collect phones
				if (mContact.getPhones() != null && !mContact.getPhones().isEmpty()) {
					for (PhoneNumber p : mContact.getPhones()) {
						addContactPhone(p);
						if (!TextUtils.isEmpty(p.getNumber())) mContactLabels.add(p.getSubTypeString() + ": " + p.getNumber());
					}
				}
				// Collect sip address
				if (Utils.isCompatible(9) && !TextUtils.isEmpty(mContact.getSipAddress())) {
					addContactPhone(mContact.getSipAddress(), -888);
					mContactLabels.add(LocalString.getStr(R.string.ce_contact_sip_address_label) + ": "
							+ mContact.getSipAddress());
				}
				// Collect softphones
				if (mContact.getSoftphones() != null && !mContact.getSoftphones().isEmpty()) {
					for (PhoneNumber p : mContact.getSoftphones()) {
						addContactPhone(p);
						if (!TextUtils.isEmpty(p.getNumber())) mContactLabels.add(LocalString.getStr(R.string.tPhoneTypeSoftphone) + ": "
								+ p.getNumber(showUriDomain));
					}
				}

				if (mContactLabels.size() > 0) {

					mScreen.getMessageToLayout().setVisibility(View.GONE);
					mScreen.getBtnSendFrom().setVisibility(View.VISIBLE);

					// The first label is selected by default, and the matching below may replace
					// it.
					mScreen.getBtnSendFrom().setText(mContactLabels.get(mSelectedItemPosition));

					// Each label is split at ':', its number trimmed and cut before '@', then
					// compared to initialPhoneNum. For example, "Mobile: 5551234" matches
					// "5551234". The first match sets both the button text and
					// mSelectedItemPosition.
					if(initialPhoneNum != null){
						// this is if we had a session defined with the PhoneNum ( new SMS Session )
						if (initialPhoneNum.contains("@")){
							initialPhoneNum = initialPhoneNum.substring(0,initialPhoneNum.indexOf("@"));
						}
						for (String tmpNum:mContactLabels){
							String[] tmpArr = tmpNum.split(":");
							if (tmpArr.length > 1) {
								String tmpNumber = tmpArr[1].trim();
								if (tmpNumber.contains("@")) tmpNumber = tmpNumber.substring(0,tmpNumber.indexOf("@"));
								if (initialPhoneNum.equals(tmpNumber)){
									mScreen.getBtnSendFrom().setText(tmpNum);
									mSelectedItemPosition = mContactLabels.indexOf (tmpNum);
									break;
								}
							}
						}

					}else{
						//default phone will be the mobile
						for(String tmpNum:mContactLabels){
							String[] tmpArr = tmpNum.split(":");
							if (tmpArr[0].equals(LocalString.getStr(R.string.tPhoneTypeMobile))){
								mScreen.getBtnSendFrom().setText(tmpNum);
								mSelectedItemPosition = mContactLabels.indexOf (tmpNum);
								break;
							}
						}

					}


				} else {
					// A contact with no usable numbers falls back to the free recipient field,
					// prefilled with the session address. The domain is dropped unless
					// ShowUriDomain is set.
					mScreen.getBtnSendFrom().setVisibility(View.GONE);
					mScreen.getMessageToLayout().setVisibility(View.VISIBLE);
					String number = mImSession.getRemoteAddress();
					if (!showUriDomain && number.contains("@")) {
						number = Utils.getPartBeforeAtSign(number);
					}
					mScreen.getMessageTo().setText(number);
				}
			} else {
				// No contact: the field is prefilled only when the session user is not the bare
				// "#SMS_SESSION#" marker, and is left empty otherwise.
				mScreen.getBtnSendFrom().setVisibility(View.GONE);
				mScreen.getMessageToLayout().setVisibility(View.VISIBLE);
				if (mImSession.getRemoteAddress() != null && mImSession.getUser() != null
						&& !mImSession.getUser().equals("#SMS_SESSION#")) {
					String number = mImSession.getRemoteAddress();
					if (!showUriDomain && number.contains("@")) {
						number = Utils.getPartBeforeAtSign(number);
					}
					mScreen.getMessageTo().setText(number);
				}
			}

			this.mScreen.getMessageText().addTextChangedListener(mMessageTextWatcher);
			this.mScreen.getMessageTo().addTextChangedListener(mMessageToWatcher);

			// simulate pressing of the text box to open keyboard
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// force open keyboard

					EditText et = mScreen.getMessageTo();
					et.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(),MotionEvent.ACTION_DOWN,0,0,0));
					et.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(),MotionEvent.ACTION_UP,0,0,0));

					// move to the message text if a recipient is already present
					if ((!TextUtils.isEmpty(et.getText())) || (mScreen.getMessageTo().getRecipientsCount() > 0) || (mContactLabels.size() > 0)) {
						et = mScreen.getMessageText();
						et.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(),MotionEvent.ACTION_DOWN,0,0,0));
						et.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(),MotionEvent.ACTION_UP,0,0,0));
					}

				}
			}, 200);

		}
	}

	@Override
	protected void onDestroy() {
		// Matches the attachObserver call in onCreate.
		getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}

	/**
	 * Resets the counter to "160", lets the window resize for the keyboard, allows user-chosen
	 * orientation and hides the navigation screen. onStop reverses each of these.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		updateMessageTextState();
		setSMSCounters(0);

		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen))
				.hideNavigationScreen();

	}

	/**
	 * Restores portrait orientation and the navigation screen, drops pending mHandler posts and
	 * chip popups, and closes the picker, canned and more-options dialogs.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		getMainActivity().getWindow().setSoftInputMode(0);
		getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen))
				.showNavigationScreen();

		mHandler.removeCallbacksAndMessages(null);

		mScreen.getMessageTo().clearPopups();

		dismissDialog(mContAdd2ExistingDlg);
		dismissDialog(mCannedMsgsDialog);
		dismissDialog(mMoreOptionsDialog);
	}

	/**
	 * Saves the body under "MessageText" and lets the recipient field save its own state.
	 * onRestoreScreenState reads the same key.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aState) {
		aState.setData("MessageText", mScreen.getMessageText().getText().toString());
		mScreen.getMessageTo().onSaveScreenState(aState);
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
		if (aState != null) {
			Object saved = aState.getData("MessageText");
			// Only a String value is restored, and instanceof already rejects null.
			if (saved != null && saved instanceof String) {
				mScreen.getMessageText().setText((String) saved);
			}
			mScreen.getMessageTo().onRestoreScreenState(aState);
		}
	}

	/**
	 * Called when user press some hardware key while this screen is on
	 * foreground
	 */
	@Override
	public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
		boolean result = false;
		switch (aKeyCode) {
			case KeyEvent.KEYCODE_BACK:
				mImUICtrl.setSessionType(mImSession.getSessionType());
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen,
						false);
				result = true;
				break;
			default:
				result = super.onKeyDown(aKeyCode, aEvent);
		}
		return result;
	}

	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		addColorViewMapping(R.id.im_sms_screen_ContactLayout, null, ESetting.ColorNavBar);
		addColorViewMapping(R.id.im_sms_screen_tvContactName, null,
				ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
		addColorViewMapping(R.id.im_sms_screen_btnMessageTo, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.im_sms_screen_btnCannedMessage, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.im_sms_screen_ibSend, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.im_sms_screen_tvMoreOptions, null, ESetting.ColorNavBar,
				ColoringHelper.EColoringMode.Inverse);
	}

	/**
	 * Registered only on the message body. It handles Back on the first down event (repeat count
	 * 0), so a held key acts once.
	 */
	@Override
	public boolean onKey(View aView, int aKeyCode, KeyEvent aEvent) {
		boolean lRet = false;

		Log.d(LOG_TAG, "onKey code " + aKeyCode + " event " + aEvent);

		if (aEvent.getAction() == KeyEvent.ACTION_DOWN) {
			switch (aKeyCode) {
				case KeyEvent.KEYCODE_BACK:
					if (aEvent.getRepeatCount() == 0) {
						Log.d(LOG_TAG, "SMS Abandoned - delete session");
						boolean shouldDeleteConversation = false;

						if (mImSession == null){
							Log.d(LOG_TAG, "mImSession is null");
						}
						// Without a session there is nothing to delete.
						if (mImSession != null && mImSession.getNumberOfTotalMessages() == 0) {
							shouldDeleteConversation = true;
						}
						
						if (shouldDeleteConversation) {
							mImUICtrl.deleteImSession(mImSession);
						}

						mScreen.getMessageText().clearComposingText();
						mScreen.getMessageText().setText("");
						mScreen.getMessageTo().clear();

						// If there is no earlier screen to remove back to (removeScreen returns
						// null), the session list is shown instead.
						if (getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false) == null) {
							// Go back to the screen with sessions
							if (mImSession != null) mImUICtrl.setSessionType(mImSession.getSessionType());
							getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
									EScreen.ImSessionScreen, false);
						}
						lRet = true;
					}
					break;
				default:
					lRet = false;
			}
		}
		return lRet;
	}

	/**
	 * Dispatches by view id: the send-from chooser, Send, contact picker, canned messages, the
	 * canned "new line" entry, more options, and the canned item inside more options.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == mScreen.getBtnSendFrom().getId()) {

			CharSequence[] labelsToShow = new CharSequence[mContactLabels.size()];
			for (int i = 0; i < mContactLabels.size(); i++) {
				labelsToShow[i] = mContactLabels.get(i);
			}


			AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());

			// The single-choice list opens on the current selection. Picking an item updates
			// mSelectedItemPosition, which checkMessageAndSend later uses to read the number and
			// type.
			builder.setSingleChoiceItems(labelsToShow, mSelectedItemPosition, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mSelectedItemPosition = which;
					mScreen.getBtnSendFrom().setText(mContactLabels.get(mSelectedItemPosition));
					dismissDialog((Dialog) dialog);
				}
			});

			AlertDialog alertDlg = builder.create();
			mDialogUICtrl.show(alertDlg);

		} else if (v.getId() == mScreen.getSendBtn().getId()) {
			checkMessageAndSend();
		} else if (v.getId() == mScreen.getMessageToBtn().getId()) {
			// Theme 0 keeps the default dialog theme. At API level 10 or lower a specific style is
			// used instead. The picked contact arrives in onExistingContactSelected.
			try {
				int theme = 0;// default theme
				if (Utils.getApiLevel() <= 10) { // if gingerbread
					theme = R.style.CustomDialog_v10;// provide the gingerbread specific style
				}
				mContAdd2ExistingDlg = new ContactsAddToExisting(getMainActivity(), this, null, theme);
				mContAdd2ExistingDlg.setTitle(R.string.tSelectContact);

				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents()
						.show(mContAdd2ExistingDlg);
			} catch (Exception e) {
				Log.e(LOG_TAG, "caught exception #01");
				throw new RuntimeException(e);
			}
		} else if (v.getId() == mScreen.getCannedMessagesButton().getId()) {
			displayCannedIM();
		} else if (v.getId() == R.id.canned_im_actions_llCannedIM_newLine) {
			// The "new line" entry appends the text stored in its TextView's tag, then closes the
			// dialog and reopens the keyboard.
			TextView selectedEntry = (TextView) mCannedMsgsDialog.findViewById(R.id.canned_im_actions_tvCannedIM_newLine);
			String cannedMessage = selectedEntry.getTag().toString();
			mScreen.getMessageText().append(cannedMessage);
			dismissDialog(mCannedMsgsDialog);
			showSoftKeyboard();
		} else if (v.getId() == mScreen.getMoreOptions().getId()) {
			displayMoreOptionsDialog();
		} else if (v.getId() == R.id.im_msgscr_opt_layoutCannedMsg) {
			displayCannedIM();
			dismissDialog(mMoreOptionsDialog);
		}
	}


	/**
	 * Canned messages open when there is no session, when the session is not a group chat, or when
	 * its group room is still active.
	 */
	private void displayCannedIM() {
		if (mImSession == null || 
				mImSession.getMUCRoom() == null || 
				mImSession.getMUCRoomActive()) {
			
			if (Utils.getApiLevel() <= 10) { // if gingerbread
				mCannedMsgsDialog = new Dialog(getMainActivity(), R.style.CustomDialog_v10);
			} else {
				mCannedMsgsDialog = new Dialog(getMainActivity());
			}

			mCannedMsgsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mCannedMsgsDialog.setContentView(R.layout.canned_im_actions);

			// Set click listener on the top empty line (New line)
			View firstEmptyLine = mCannedMsgsDialog.findViewById(R.id.canned_im_actions_llCannedIM_newLine);
			firstEmptyLine.setOnClickListener(this);

			mCannedIMListView = (LinearLayout) mCannedMsgsDialog.findViewById(R.id.canned_im_actions_lvMessages);
			// The adapter fills mCannedIMListView and reports a pick back through
			// onCannedIMChoosen on this screen.
			mCannedAdapter = new ImCannedMessageListAdapter(getMainActivity(), mCannedIMListView, this);

			fillCannedIM();

			ViewGroup layout = (ViewGroup) mCannedMsgsDialog.findViewById(android.R.id.content);
			ArrayList<ColoringData> mapping = new ArrayList<ColoringData>();
			mapping.add(new ColoringData(R.id.canned_im_actions_llCannedIM_newLine, null, ESetting.ColorSelection,
					ColoringHelper.EColoringMode.Simple, true));
			ColoringHelper.colorViews(layout, mapping);

			getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents()
					.show(mCannedMsgsDialog);
		}
	}

	/**
	 * Reads string resources tCannedIM1 through tCannedIM10 in order and skips any that are empty,
	 * so the list holds at most 10 entries.
	 */
	private void fillCannedIM() {
		ArrayList<CannedIM> cannedMessages = new ArrayList<CannedIM>();
		String resourceID = "tCannedIM";

		for (int i = 1; i < 11; i++) {
			CannedIM msg = new CannedIM();
			String message = Utils.getResourceString(resourceID + i);
			if (!TextUtils.isEmpty(message)) {
				msg.setMessage(message);
				cannedMessages.add(msg);
			}
		}

		mCannedAdapter.assignData(cannedMessages);
	}

	/**
	 * A newline is inserted only when the body already holds non-whitespace text, so a canned
	 * message never starts on a blank line.
	 */
	@Override
	public void onCannedIMChoosen(String aChoosenCannedIM) {
		if (mScreen.getMessageText().getText().toString().trim().length() > 0) {
			mScreen.getMessageText().append("\n");
		}

		mScreen.getMessageText().append(aChoosenCannedIM);
		dismissDialog(mCannedMsgsDialog);
		showSoftKeyboard();
	}

	/**
	 * The selection is read before the synthetic tap and set back afterwards, so the tap opens the
	 * keyboard without moving the cursor.
	 */
	private void showSoftKeyboard() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// force open keyboard
				int start = mScreen.getMessageText().getSelectionStart();
			    int end = mScreen.getMessageText().getSelectionEnd();
			    
				EditText et = mScreen.getMessageText();
				et.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(),MotionEvent.ACTION_DOWN,0,0,0));
				et.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(),MotionEvent.ACTION_UP,0,0,0));
			    mScreen.getMessageText().setSelection(start,end);
			
			}
		}, 200);
	}
	
	/**
	 * A null contact is ignored. A Facebook-only contact gets an error toast. Any other contact is
	 * added as a chip using its default number, and the controls are refreshed.
	 */
	@Override
	public void onExistingContactSelected(ContactFullInfo aContactFullInfo, String aSelectedAddress) {
		if (aContactFullInfo != null) {
			if (!aContactFullInfo.isFacebookOnly()) {
				addContact(new ContactDataPhoneNumberPair(aContactFullInfo, getMainActivity().
						getUIController().getContactsUICBase().getUICtrlEvents().getDefaultPhoneNumberForContact(aContactFullInfo)));
				this.updateMessageTextState();
			} else {
				CustomToast.makeCustText(getMainActivity(), R.string.tFacebookSmsError, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * This and the following observer callbacks are not used by this screen. Only
	 * onPhoneStatusChanged acts.
	 */
	@Override
	public void OnCallVideoStateChanged(final CallData aCallData) {
	}

	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState aState, Object[] aOptionalArg) {
		// On an incoming VoIP call the recipient field loses focus and any open error dialog is
		// dismissed.
		if (aState == IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall) {
			mScreen.getMessageTo().clearFocus();
			if (mErrorDialog != null && mErrorDialog.isShowing()) {
				mErrorDialog.dismiss();
			}
		}
	}

	@Override
	public void onPhoneUIShutdown() {
	}

	@Override
	public void onNewCommLog(ICommLog aNewCommlog) {
	}

	@Override
	public void onGoodQualityProven() {
	}

	@Override
	public void onPktLossInfo(int aLossRatio) {
	}

	@Override
	public void onNoAudioFix(CallData aCallData, INetworkCtrlObserver.EConnType aType) {
	}

	@Override
	public void onSetPhoneNumber(final String aNumber) {
	}

	@Override
	public void onSetAddCallPhoneNumber(String aNumber) {
	}

	@Override
	public void onPoorNetworkQuality(boolean quality) {
	}

	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType aNetworkType) {
	}

	@Override
	public void onWiredHeadsetStateChanged(boolean aPlugged) {
	}

	@Override
	public void onMicrophoneMuteStateChanged() {
	}

	@Override
	public void OnCallDataUpdated(CallData callData) {
	}

	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState aState) {
	}

	@Override
	public void onNativeCallTerminated() {
	}

	/**
	 * Called from the constructor to show an empty body and the default avatar.
	 */
	private void setupPageScreen() {

		mScreen.getMessageText().setText("");

		mScreen.getContactPhoto()
				.setImageBitmap(
						((BitmapDrawable) (getMainActivity().getResources().getDrawable(R.drawable.default_avatar)))
								.getBitmap());
	}

	/**
	 * With empty recipient text and the send-from button hidden, the body, Send, canned and
	 * more-options controls are all disabled. Otherwise Send is enabled only when the body holds
	 * at least one character, even if that is just a space.
	 */
	private void updateMessageTextState() {
		if (TextUtils.isEmpty(mScreen.getMessageTo().getText().toString().trim())
				&& mScreen.getBtnSendFrom().getVisibility() == View.GONE) {
			// nothing in the message view -> disable message text box, send button and shortcuts
			mScreen.getMessageText().setEnabled(false);
			mScreen.getSendBtn().setEnabled(false);
			mScreen.getCannedMessagesButton().setEnabled(false);
			mScreen.getMoreOptions().setEnabled(false);
		} else { // there is something in the message view -> enable message text box, shortcuts and possibly send button
			mScreen.getMessageText().setEnabled(true);
			mScreen.getCannedMessagesButton().setEnabled(true);
			if (mScreen.getMessageText().getText().toString().length() < 1) {
				// message text box is empty => disable send button
				mScreen.getSendBtn().setEnabled(false);
			} else {
				mScreen.getSendBtn().setEnabled(true);
			}
			mScreen.getMoreOptions().setEnabled(true);
		}
	}

	/**
	 * Returns true only when the message was handed to the IM controller. Every failure shows a
	 * toast or error dialog, except an empty body in free-entry mode, which returns false
	 * silently.
	 */
	private boolean checkMessageAndSend() {
		List<String> lTo = new ArrayList<String>();
		
		if (mTooManyRecipients) {
			String message = String.format(getMainActivity().getString(R.string.tExceededRecipientLimit), 
					mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients));
			
			CustomToast.makeCustText(getMainActivity(), message, Toast.LENGTH_LONG).show();			
			mScreen.getMessageTo().requestFocus();			
			return false;
		}
		
		// The visible layout, chosen in onCreate, decides between free-entry recipients and the
		// contact's selected number.
		if (mScreen.getMessageToLayout().getVisibility() == View.VISIBLE) { // we have something in the to list
			
			// Duplicate numbers are removed, keeping the original order
			List<String> recipientList = new ArrayList<String>(new LinkedHashSet<String>(mScreen.getMessageTo().getNumbers()));
			List<String> invalidRecipientList = new ArrayList<String>();

			if (mScreen.getMessageText().getText().toString().length() <= 0) {
				//this case is catched for updating view
				return false;
			}
			if (recipientList == null || recipientList.size() == 0) {

				displayErrorDialog(R.string.tInvalidRecipientsDialogTitle, R.string.tInvalidRecipientsDialogMessage);
				return false;
			}
			
			// Verify each item in the list
			for (int i = 0; i < recipientList.size(); i++) {
				String loRecipient = recipientList.get(i);
				if (loRecipient != null) {
					loRecipient = Utils.getPartBeforeAtSign(loRecipient);// Get rid of the domain part for UI
					loRecipient = getSanitizedSmsNumber(loRecipient);
					if (!TextUtils.isEmpty(loRecipient)) {
						lTo.add(loRecipient);
					} else {
						invalidRecipientList.add(recipientList.get(i));
					}
				}
			}

			// Are there valid recipients and does the list contain invalid recipients?
			if (lTo.size() < 1 || invalidRecipientList.size() > 0) {
				displayErrorDialog(R.string.tInvalidRecipientsDialogTitle, R.string.tInvalidRecipientsDialogMessage);
				return false;
			}
		} else {
			// Number and type come from the same index because mContactPhones holds both as
			// "number#type".
			String formattedPhone = getSelectedPhoneNumber(mSelectedItemPosition);
			int phoneType = this.getSelectedPhoneNumberType(mSelectedItemPosition);

			if (phoneType != -888 && !PhoneNumberUtils.isWellFormedSmsAddress(formattedPhone)) {

				displayErrorDialog(R.string.tInvalidRecipientsDialogTitle,
						R.string.tInvalidRecipientsDialogMessage);

				return false;
			}
			// Types -888 and -999 are sent as stored. Any other number keeps digits only, so "+1
			// (555) 123-4567" becomes "15551234567" and loses the plus.
			if (phoneType == -888 || phoneType == -999) {
				lTo.add(formattedPhone);
			} else {
				StringBuilder tTo = new StringBuilder(formattedPhone.length());
				for (int i = 0; i < formattedPhone.length(); ++i) {
					if (Character.isDigit(formattedPhone.charAt(i))) {
						tTo.append(formattedPhone.charAt(i));
					}
				}
				lTo.add(tTo.toString());
			}
		}

		if (lTo.size() < 1) {
			displayErrorDialog(R.string.tInvalidRecipientsDialogTitle, R.string.tInvalidRecipientsDialogMessage);
		} else {



			String lMessage = mScreen.getMessageText().getText().toString();
			if (lMessage.length() > 0) {

				String lDomain = "";
				// The domain comes from the current session's account and is appended to bare
				// numbers below.
				Account lAccount = mAccountsUICtrl.getAccount(mImSession.getAccountId());
				if (lAccount != null) {
					lDomain = lAccount.getDomain();
				}
				// Sending needs an SMS account in Registered or RegisteredOutboundOnly state.
				// Otherwise a toast is shown and nothing is sent.
				if (lAccount != null && lAccount.getIsSms()
						&& (EAccountStatus.Registered == lAccount.getAccountStatus() || EAccountStatus.RegisteredOutboundOnly == lAccount
						.getAccountStatus())) {

					// The fields are cleared before sending. This fires both watchers, which
					// disable the send controls again.
					mScreen.getMessageText().setText("");
					mScreen.getMessageTo().setText("");

					// close keyboard, we do not need keyboard any more
					InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);

					// A bare number becomes "number@domain", for example "5551234" with domain
					// "host" gives "5551234@host". Each recipient gets its own session from
					// startImSession, and the last one becomes both mImSession and the
					// controller's last session.
					for (int i = 0; i < lTo.size(); i++) {
						String lSipAddress = lTo.get(i);
						if (!lSipAddress.contains("@")) { // Just a phone number
							lSipAddress = String.format("%s@%s", lTo.get(i), lDomain);
						}
						mImSession = mImUICtrl.startImSession(mImSession.getAccountId(), lSipAddress,
								ImSession.ESessionType.eSMS);
						mImUICtrl.sendMessage(new InstantMessage(mImSession,
								InstantMessage.EInstantMessageType.Outgoing, lMessage));
						mImUICtrl.setLastIMSession(mImSession);
					}

					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
							EScreen.ImConversationScreen, false);
					CustomToast.makeCustText(getMainActivity(), R.string.tMessageSent, Toast.LENGTH_SHORT).show();
					return true;
				} else {
					CustomToast.makeCustText(getMainActivity(), R.string.tNoBuddiesToastAccountsSMS, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		}

		return false;
	}

	/**
	 * Keeps digits and '@', and keeps '+' only when nothing has been kept yet. For example, "+1
	 * (555) 12" gives "+155512", while "1+2" gives "12".
	 */
	private String getSanitizedSmsNumber(String aNumber) {
		int len = aNumber.length();
		StringBuilder dialableBuilder = new StringBuilder(len);

		for (int i = 0; i < len; i++) {
			char c = aNumber.charAt(i);
			if (c == '+' && dialableBuilder.length() == 0) {
				dialableBuilder.append(c);
			}
			if (Character.isDigit(c)) {
				dialableBuilder.append(c);
			}
			if (c == '@') {
				dialableBuilder.append(c);
			}
		}

		return dialableBuilder.toString();
	}

	/**
	 * Pressing OK closes the dialog, returns focus to the recipient field and clears mErrorDialog
	 * so an incoming call has nothing left to dismiss.
	 */
	private void displayErrorDialog(int aTitleId, int aMessageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity()).setTitle(aTitleId).setMessage(
				aMessageId).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mScreen.getMessageTo().requestFocus();
				mErrorDialog = null;
			}
		});
		mErrorDialog = builder.create();
		mErrorDialog.show();
	}

	/**
	 * A negative count means the current body length is read. The display shows characters left in
	 * the current 160-character part, plus the part count when there is more than one: 0 gives
	 * "160", 160 gives "0", and 161 gives "159 / 2".
	 */
	private void setSMSCounters(int charCounter) {
		if (charCounter < 0) {
			charCounter = mScreen.getMessageText().getText().length();
		}

		// Remaining characters in the current 160 character segment, plus the segment count
		int messageCounter = (charCounter - 1) / 160 + 1;
		int newCharCounter = charCounter - (messageCounter - 1) * 160;
		newCharCounter = 160 - newCharCounter;
		String info = "" + newCharCounter;
		if (messageCounter > 1) {
			info += " / " + messageCounter;
		}

		mScreen.getCounter().setText(info);
	}
	
	/**
	 * The flag is set only when the count strictly exceeds MaxSmsRecipients. With a maximum of 10,
	 * 10 recipients pass and 11 set it.
	 */
	protected void checkForTooManyRecipients() {
		mTooManyRecipients = !(mScreen.getMessageTo().getRecipientsCount() <= 
				mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients));
	}
	
	/**
	 * Above the maximum, TYPE_NULL stops further typing. Otherwise the field gets the fixed
	 * input-type value given here.
	 */
	private void initRecipientList() {
		int recipients = mScreen.getMessageTo().getRecipientsCount();
		if (recipients > mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients)) {
			mScreen.getMessageTo().setInputType(InputType.TYPE_NULL);
		}
		else {
			mScreen.getMessageTo().setInputType(131216);
		}
	}

	/**
	 * An account with split SMS has no length filter. Otherwise the body is capped at 160
	 * characters. Nothing changes when the session or its account is missing.
	 */
	private void setMessageLimit() {
		if (mImSession != null) {
			Account lAccount = mAccountsUICtrl.getAccount(mImSession.getAccountId());
			if (lAccount != null) {
				boolean lHasSplitSMS = lAccount.getSplitSMS();
				if (lHasSplitSMS) {
					mScreen.getMessageText().setFilters(new InputFilter[] {});
				} else {
					InputFilter[] loFilters = new InputFilter[1];
					loFilters[0] = new InputFilter.LengthFilter(160);
					mScreen.getMessageText().setFilters(loFilters);
				}
			}
		}
	}
	
	/**
	 * A null phone is skipped. Otherwise its number and subtype go to the string overload.
	 */
	private void addContactPhone(PhoneNumber aPhone) {
		if (aPhone != null) {
			addContactPhone(aPhone.getNumber(), aPhone.getSubType());
		}
	}
	
	/**
	 * An empty number adds nothing. Unless ShowUriDomain is set, the domain is removed, so
	 * "sip1@host" with type -888 is stored as "sip1#-888".
	 */
	private void addContactPhone(String aNumber, int aType) {
		if (!TextUtils.isEmpty(aNumber)) {
			// Get rid of the domain part for UI
			if (!showUriDomain && aNumber.contains("@")){
				aNumber = aNumber.substring(0,aNumber.indexOf("@"));
			}

			mContactPhones.add(aNumber + "#" + aType);	
		}
	}
	
	/**
	 * The number is read up to the first '#'. An empty list logs an error and returns "".
	 */
	private String getSelectedPhoneNumber(int index) {
		if (mContactPhones != null 
				&& !mContactPhones.isEmpty()) {
			String phone = mContactPhones.get(index);
			if (phone != null) {
				return phone.substring(0, phone.indexOf("#"));
			}
		}
		Log.e(LOG_TAG, "Unexpected case, getSelectedPhoneNumber() index="+index);
		return "";
	}
	
	/**
	 * Parses the text after the first '#', so "5551234#2" gives 2 and "sip1#-888" gives -888. A
	 * missing '#' or an unparsable value logs and returns -1.
	 */
	private int getSelectedPhoneNumberType(int index) {
		String phone = "";
		if (mContactPhones != null) {
			phone = mContactPhones.get(index);
			if (phone != null
					&& phone.contains("#")) {
				try {
					return Integer.parseInt(phone.substring(phone.indexOf("#") + 1, phone.length()));
				} catch (Exception e) {
				}
			}
		}
		Log.e(LOG_TAG, "Unexpected case - getSelectedPhoneNumberType() phone = "+phone+" index="+index);
		return -1;
	}
	
	/**
	 * Builds the options dialog showing only the canned-message item. The call and contact-info
	 * items and all dividers are hidden, and the title copies the contact name. Clicking the item
	 * goes through onClick, which opens the canned dialog and closes this one.
	 */
	private void displayMoreOptionsDialog() {
		mMoreOptionsDialog = new Dialog(getMainActivity());
		mMoreOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mMoreOptionsDialog.setContentView(R.layout.im_message_screen_options);
		
		ImMessageScreenOptionsWrapper screenWrapper = new ImMessageScreenOptionsWrapper(mMoreOptionsDialog);
		
		screenWrapper.getCannedMsgLayout().setOnClickListener(this);
		
		screenWrapper.getCallLayout().setVisibility(View.GONE);
		screenWrapper.getContactInfoLayout().setVisibility(View.GONE);
		screenWrapper.getCannedMsgLayout().setVisibility(View.VISIBLE);
		
		screenWrapper.getTitleText().setText(mScreen.getContactName().getText());

		List<ColoringData> mapping = new ArrayList<ColoringData>();
		
		mapping.add(new ColoringData(screenWrapper.getTitleLayout().getId(), null, 
				ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple, false));
		
		mapping.add(new ColoringData(screenWrapper.getTitleText().getId(), null, 
				ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, false));
		
		mapping.add(new ColoringData(screenWrapper.getCannedMsgLayout().getId(), null, 
				ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		
		
		
  		mapping.add(new ColoringData(screenWrapper.getCannedMsgImage().getId(), ESetting.ColorBrandDefault, 
 				null, ColoringHelper.EColoringMode.Simple, false));
  		

		// Colours and fonts are applied to the dialog's content view, and the title gets the font
		// variant selected by the true flag.
		ViewGroup layout = (ViewGroup) mMoreOptionsDialog.findViewById(android.R.id.content);
		ColoringHelper.colorViews(layout, mapping);
		
		Utils.applyFontsToAllChildViews(layout, false);
		Utils.applyFontToTextView((TextView) layout.findViewById(screenWrapper.getTitleText().getId()), true);
		
		screenWrapper.getCannedMsgDivider().setVisibility(View.GONE);
		screenWrapper.getCallDivider().setVisibility(View.GONE);
		screenWrapper.getContactInfoDivider().setVisibility(View.GONE);
		
		mDialogUICtrl.show(mMoreOptionsDialog);
	}
}
