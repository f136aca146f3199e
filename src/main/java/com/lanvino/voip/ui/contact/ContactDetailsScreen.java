/*
 * Shows one contact's details and the actions that can be taken on it. onStart reads the contact
 * from the contact UI controller, then fills the name, photo, company, presence, phone list and
 * action buttons; onClick sends button presses to IM, email, edit or add-to-list flows. Subclasses
 * supply onEditContactClicked. onPresenceStatusChanged, setProfilePicture and setStatus update the
 * shown contact later and need mContact from onStart. Tapping the avatar fades in an enlarged
 * photo; this screen is the listener for those animations, and mBigPictureShown lets the back key
 * close the photo before it leaves the screen.
 */
package com.lanvino.voip.ui.contact;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.discovery.ContactDiscoverySyncThread;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo.ContactFullInfoType;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.facebook.FacebookStatus;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper.EColoringMode;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contact.ContactsEditScreen.ContactEditScreenType;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the click listener of the five action buttons wired in the constructor and
 * as the animation listener of the fade animations.
 */
public abstract class ContactDetailsScreen extends ContactBaseScreen implements View.OnClickListener, Animation.AnimationListener {
	private static final String LOG_TAG = ContactDetailsScreen.class.getSimpleName();

	/**
	 * Null until onStart reads it from the contact controller's shared slot; onClick writes it
	 * back to that slot before opening an edit screen.
	 */
	private ContactFullInfo mContact;

	/**
	 * Starts as Regular and is replaced only when the screen key's first instance parameter is a
	 * ContactViewScreenType, so without one the type from the previous start is kept.
	 */
	private ContactViewScreenType mContactType = ContactViewScreenType.Regular;

	/**
	 * Field initializers run after the superclass constructor, so getMainActivity() must already
	 * return the activity here. The fly animations move the big photo itself; the fade animations
	 * move its container.
	 */
	private Animation mFlyIn = AnimationUtils.loadAnimation(getMainActivity(), R.anim.touch_to_enlarge_in);
	private Animation mFlyOut = AnimationUtils.loadAnimation(getMainActivity(), R.anim.touch_to_enlarge_out);
	private Animation mFadeIn = AnimationUtils.loadAnimation(getMainActivity(), R.anim.fade_in);
	private Animation mFadeOut = AnimationUtils.loadAnimation(getMainActivity(), R.anim.fade_out);

	private boolean mIsImageEnlarged = false;
	/**
	 * True from an avatar tap until the fade-out animation ends; onKeyDown checks it to decide
	 * whether back closes the photo or leaves the screen.
	 */
	protected boolean mBigPictureShown;



	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private IFacebookUiCtrlEvents mFacebookUICtrl;
	private IAccountsUiCtrlActions mAccountsUICtrl;
	private IImageUICtrlActions mImageUICtrl;

	private LinearLayout mListView;

	/**
	 * Adapter for phone numbers list
	 */
	private ContactPhoneAdapter mAdapter;

	private ContactScreenWrapper mScreen;

	/**
	 * Shown when the contact has no large photo, and as a placeholder until a Facebook picture is
	 * available.
	 */
	private Bitmap mDefaultImageDrawable;

	/**
	 * Picked from the screen key in onStart; GenbandDirectory suppresses presence, and the value
	 * picks the list screen that back returns to.
	 */
	public static enum ContactViewScreenType {
		Regular,
		Genband,
		GenbandDirectory,
		GenbandFriend,
		Ldap,
		Buddy
	}

	public ContactViewScreenType getContactViewScreenType() {
		return mContactType;
	}

	/**
	 * Looks up each controller once and keeps it for the life of the screen. The view lookups rely
	 * on getScreenLayout() already holding the layout given by getLayoutResourceId.
	 */
	public ContactDetailsScreen(MainActivity aMainActivity) {
		super(aMainActivity);

		mSettingsUiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		mFacebookUICtrl = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
		mAccountsUICtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
		mImageUICtrl = getMainActivity().getUIController().getImageUICBase().getUICtrlEvents();

		mListView = (LinearLayout) getScreenLayout().findViewById(R.id.contacts_view_llPhoneContainer);
		mAdapter = new ContactPhoneAdapter(getMainActivity(), mListView, this);
		mScreen = new ContactScreenWrapper(getScreenLayout());

		// Each of these buttons goes to onClick, which tells them apart by view id.
		mScreen.getSendIMButton().setOnClickListener(this);
		mScreen.getSendEmailButton().setOnClickListener(this);
		mScreen.getEditContactButton().setOnClickListener(this);
		mScreen.getAddAsFriendButton().setOnClickListener(this);
		mScreen.getAddToNativeButton().setOnClickListener(this);
		// The cast requires default_avatar to be a bitmap drawable; any other drawable type makes
		// the constructor throw ClassCastException.
		mDefaultImageDrawable = ((BitmapDrawable) (getMainActivity().getResources().getDrawable(R.drawable.default_avatar))).getBitmap();

		Utils.applyFontsToAllChildViews(getScreenLayout(), true);

	}

	/**
	 * Returns layout id for this screen
	 * 
	 * @return
	 */
	@Override
	protected int getLayoutResourceId() {
		return R.layout.contacts_view;
	}

	/**
	 * Returns screen group
	 * 
	 * @return
	 */
	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
	}

	/**
	 * Fills the screen with the data of the selected contact, which is stored locally for other functions
	 */
	@Override
	protected void onStart() {

		// The view type travels as the first instance parameter of the screen key; a missing,
		// empty or differently typed list leaves mContactType as it was.
		ArrayList<Object> listOfParams = getScreenKey().getScreenInstanceId();
		if (listOfParams != null && !listOfParams.isEmpty() && listOfParams.get(0) instanceof ContactViewScreenType) {
			mContactType = (ContactViewScreenType) listOfParams.get(0);
		}

		// Whichever screen navigated here put the contact in this shared slot.
		mContact = getContactUICtrl().getContactForScreens();

		// Returns before super.onStart(), so the base start logic is skipped and every view keeps
		// what the last successful start set.
		if (mContact == null) {
			Log.e(LOG_TAG, "mContact is NULL");
			return;
		}

		mScreen.getContactNameTitle().setText(mContact.getDisplayNameForUI());
		mScreen.getContactNameInfo().setText(mContact.getDisplayNameForUI());
		// Read once for the presence check; the same setting is read again below when deciding the
		// IM buttons.
		boolean lbImEnabled = mSettingsUiCtrl.getBool(ESetting.ImPresence);
		boolean lbGanbandEnabled = mSettingsUiCtrl.genbandEnabled();

		Bitmap lImageBitmap = mContact.getLargePhoto();
		if (lImageBitmap == null) {
			lImageBitmap = mDefaultImageDrawable;
		}
		// Hidden up front for every contact type; only setStatus can show it again.
		mScreen.getFacebookStatusLayout().setVisibility(View.GONE);
		mScreen.getFacebookIcon().setVisibility(View.GONE);
		// For Facebook contacts, the link opens the native app and the default avatar is shown
		// while the picture and last status are requested. setProfilePicture and setStatus later
		// read those results back from mFacebookUICtrl.
		if (mContact.getType() == ContactFullInfoType.eFacebookMerged || mContact.getType() == ContactFullInfoType.eFacebookOnly) {
			mScreen.getFacebookLayout().setVisibility(View.VISIBLE);
			mScreen.getFacebookDivider().setVisibility(View.VISIBLE);
			mScreen.getFacebookIcon().setVisibility(View.VISIBLE);

			mScreen.getFacebookLink().setText(mContact.getFacebookLink());

			// Copied into final locals so the anonymous listener can capture them.
			final String fbContactId = mContact.getFacebookUid();
			final MainActivity main = getMainActivity();

			mScreen.getFacebookLink().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// A missing app is thrown into the catch block, so that case and any
						// failure of startActivity end in the same toast.
						if (!mFacebookUICtrl.isFacebookAppInstalled(getMainActivity())) {
							throw new Exception("Facebook native app not installed!");
						}
						String facebookScheme = "fb://profile/" + fbContactId;
						Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookScheme));
						main.startActivity(facebookIntent);
					} catch (Exception e) {
						e.printStackTrace();
						CustomToast.makeCustText(
								getMainActivity(),
								getMainActivity().getString(R.string.tFacebookNotInstalled),
								Toast.LENGTH_LONG).show();
					}

				}
			});

			// placeholder until the facebook picture is loaded
			mScreen.getContactImage().setImageBitmap(mDefaultImageDrawable);
			mFacebookUICtrl.requestFriendProfilePicture(mContact.getFacebookUid());
			mFacebookUICtrl.requestLastStatus(mContact.getFacebookUid());
		} else {
			// Non-Facebook contacts show their large photo, or the default avatar when there is
			// none.
			mScreen.getContactImage().setImageBitmap(lImageBitmap);
			mScreen.getFacebookLayout().setVisibility(View.GONE);
			mScreen.getFacebookDivider().setVisibility(View.GONE);
			mScreen.getFacebookIcon().setVisibility(View.GONE);
			mScreen.getFacebookStatusLayout().setVisibility(View.GONE);
		}

		String lsCompany = mContact.getCompany();
		// Installs the avatar tap listener again on every start.
		setupTouchToEnlarge();

		// Crops whatever bitmap is now shown (contact photo, default avatar or placeholder) to a
		// circle; when the crop returns null the square image stays.
		Drawable squareDrawable = mScreen.getContactImage().getDrawable();
		if (squareDrawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) squareDrawable).getBitmap();
			if (bitmap != null) {
				Bitmap circle = mImageUICtrl.cropToCircle(bitmap);
				if (circle != null) {
					mScreen.getContactImage().setImageBitmap(circle);
				}
			}
		}

		if (!TextUtils.isEmpty(lsCompany)) {
			mScreen.getCompany().setText(lsCompany);
			mScreen.getCompany().setVisibility(View.VISIBLE);
		} else {
			mScreen.getCompany().setVisibility(View.GONE);
		}

		Presence lPresence = null;
		String lsExtension = mContact.getExtensionWithDomain();

		// Presence is looked up only for contacts with an extension. With genbandEnabled, the
		// contact's own presence comes first and a buddy is used only if it is a SipBuddy;
		// otherwise any buddy type found for the extension supplies it.
		if (!TextUtils.isEmpty(lsExtension)) {
			if (lbGanbandEnabled) {
				lPresence = mContact.getPresence();

				if (lPresence == null) {
					IBuddy lBuddy = getBuddyUICtrl().getBuddy(lsExtension, null);

					if (lBuddy != null && lBuddy instanceof SipBuddy) {
						lPresence = lBuddy.getPresence();
					}
				}

			} else {
				IBuddy lBuddy = getBuddyUICtrl().getBuddy(lsExtension, null);
				if (lBuddy != null) {
					lPresence = lBuddy.getPresence();
				}
			}
		}

		// Presence shows only when it was found, the ImPresence setting is on, and the type is not
		// GenbandDirectory; comparing ordinals gives the same result as comparing the enum values.
		if (lPresence != null && lbImEnabled && mContactType.ordinal() != ContactViewScreenType.GenbandDirectory.ordinal()) {

			mScreen.getPresenceImage().setImageDrawable(lPresence.getStatus().getIcon());

			String presenceText = "";
			// When FeatureDisableMyStatusNote is on, the status name replaces the free-text note.
			if (!mSettingsUiCtrl.getBool(ESetting.FeatureDisableMyStatusNote)) {
				presenceText = lPresence.getPresenceNote();
			} else {
				presenceText = lPresence.getStatus().getString();
			}
			mScreen.getPresenceNote().setText(presenceText);
			mScreen.getPresenceNote().setVisibility(View.VISIBLE);
			mScreen.getPresenceImage().setVisibility(View.VISIBLE);

		} else {
			mScreen.getPresenceNote().setVisibility(View.GONE);
			mScreen.getPresenceImage().setVisibility(View.GONE);
		}
		// Picks the action buttons by contact type: directory entries get add-as-friend, LDAP
		// entries and all other types get edit. The directory branch also hides the presence icon
		// even when the block above showed it.
		if (mContact.getType() == ContactFullInfoType.eGenbandDirectory) {
			mScreen.getEditContactButton().setVisibility(View.GONE);
			mScreen.getAddAsFriendButton().setVisibility(View.VISIBLE);
			mScreen.getAddToNativeButton().setVisibility(View.GONE);
			mScreen.getPresenceImage().setVisibility(View.GONE);
		} else if (mContact.getType() == ContactFullInfoType.eLdap) {
			Log.d(LOG_TAG, "viewing ldap");
			mScreen.getAddToNativeButton().setVisibility(View.GONE);
			mScreen.getPresenceImage().setVisibility(View.GONE);
			mScreen.getAddAsFriendButton().setVisibility(View.GONE);
			mScreen.getEditContactButton().setVisibility(View.VISIBLE);
		} else {
			mScreen.getEditContactButton().setVisibility(View.VISIBLE);
			mScreen.getAddAsFriendButton().setVisibility(View.GONE);
			mScreen.getAddToNativeButton().setVisibility(View.GONE);
		}
		
		// The list takes only numbers whose main type is ePhoneNumber, then every softphone, then
		// at most one discovery entry, in that order.
		ArrayList<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();
		for (PhoneNumber tPhone : mContact.getPhones()) {
			if (tPhone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber)
				phoneNumbers.add(tPhone);
		}
		
		for (PhoneNumber tPhone : mContact.getSoftphones()) {
			phoneNumbers.add(tPhone);
		}

		

		String lsSipAddress = mContact.getSipAddress();
		// The phone section is hidden only when there is no SIP address and no number in the list
		// at this point.
		int liVisibility = (TextUtils.isEmpty(lsSipAddress) && phoneNumbers.size() <= 0) ? View.GONE : View.VISIBLE;
		mScreen.getPhoneContainer().setVisibility(liVisibility);
		mScreen.getPhoneDivider().setVisibility(liVisibility);

		// The first test needs an extension and either IM presence or genbandEnabled; the next
		// check then hides the IM buttons whenever ImPresence is off. Example: ImPresence off,
		// genband on, extension "100@host" gives VISIBLE here, but both buttons end up GONE.
		liVisibility = ((TextUtils.isEmpty(lsExtension) || (!lbImEnabled && !lbGanbandEnabled)) ? View.GONE : View.VISIBLE);
		if (!mSettingsUiCtrl.getBool(ESetting.ImPresence)) {
			mScreen.getSendIMButton().setVisibility(View.GONE);
			mScreen.getSendIM().setVisibility(View.GONE);
		} else {
			mScreen.getSendIMButton().setVisibility(liVisibility);
			mScreen.getSendIM().setVisibility(liVisibility);
		}

		String lsEmail = mContact.getEmail();
		// The email buttons are hidden when the contact has no email address.
		liVisibility = TextUtils.isEmpty(lsEmail) ? View.GONE : View.VISIBLE;
		mScreen.getSendEmailButton().setVisibility(liVisibility);
		mScreen.getSendEMail().setVisibility(liVisibility);
		if (lbGanbandEnabled) {
			mScreen.getSendEmailButton().setText(lsEmail);
		}
		mScreen.getSendEmailButton().setText(lsEmail);

		String lsDisplayName = mContact.getDisplayName();
		// Falls back to first and last name joined by a space, for example "Ann" and "Lee" give
		// "Ann Lee".
		if (TextUtils.isEmpty(lsDisplayName)) {
			lsDisplayName = String.format("%s %s", mContact.getFirstName(), mContact.getLastName());
		}

		IContactDiscoveryCtrlActions discovery = BriaVoipService.Instance().GetController().
				getContactDiscoveryCtrl().getEvents();
		// A discovery number found for the contact id is added as an extra entry. Its label is the
		// discovery text followed by num.num in parentheses, and its number is the aor with the
		// first "sip:" removed, so "sip:100@host" becomes "100@host".
		ContactDiscoverySyncThread.Number num = discovery.getDiscoveryNumber(mContact.getId());
		if (num != null) {
			PhoneNumber discoveryNumber = new PhoneNumber();
			discoveryNumber.setMainType(PhoneNumber.EPhoneNumberType.eDiscovery);
			discoveryNumber.setSubType(-666);	//magic number for discovery phone numbers
			String discoveryLabel = getMainActivity().getResources().getString(R.string.tPhoneTypeDiscovery);
			discoveryNumber.setSubtypeLabel(discoveryLabel + " (" + num.num + ")");
			discoveryNumber.setNumber(num.aor.replaceFirst("sip:", ""));
			phoneNumbers.add(discoveryNumber);
		}

		// The adapter gets the full list, SIP address and name first; refreshState then builds the
		// rows.
		mAdapter.assignData(phoneNumbers, lsSipAddress, lsDisplayName);
		mAdapter.refreshState();

		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
		// Called last, so the base start logic runs after every view has been filled.
		super.onStart();
	}

	abstract void onEditContactClicked(View aView, ContactFullInfo aContact);

	@Override
	protected void onStop() {
		super.onStop();

		// Starts the fade-out even if the big photo is not up; onAnimationEnd then hides the
		// container and clears the flag.
		hideFacebookBigPhotoContainer();
		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// Hides the big photo at once, with no animation, and installs the avatar tap listener
		// again.
		mBigPictureShown = false;
		mScreen.getFacebookBigPhotoContainer().setVisibility(View.GONE);
		mScreen.getFacebookBigPhotoContainer().setClickable(false);
		setupTouchToEnlarge();
	}

	@Override
	protected void onSaveScreenState(ScreenState aState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenState aState) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;

		// Back first closes an open big photo. Otherwise, with genbandEnabled, friend and
		// directory types return to the friends list and all others to GBAllContacts; without it,
		// Buddy returns to the buddy list and every other type to AllContacts.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mBigPictureShown) {
				hideFacebookBigPhotoContainer();
				consumed = true;
			} else {
				EScreen screen;
				if (getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled()) {
					if (mContactType == ContactViewScreenType.GenbandFriend || mContactType == ContactViewScreenType.GenbandDirectory) {
						screen = EScreen.eGBFriendsContactListScreen;
					} else {
						screen = EScreen.GBAllContacts;
					}
				} else {
					if (mContactType == ContactViewScreenType.Buddy) {
						screen = EScreen.BuddyListScreen;
					} else {
						screen = EScreen.AllContacts;
					}
				}

				// The details screen is removed from its container before the chosen list screen
				// is shown in the same container; back is consumed either way.
				getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screen, false);
				consumed = true;
			}
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;
	};

	/**
	 * Populates the list of views with color mappings (SettingEnum-to-ViewID) which are going to be colored when screen/view refreshes
	 */
	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();

		addColorViewMapping(R.id.contacts_view_topActionBar, null, ESetting.ColorNavBar);
		addColorViewMapping(R.id.contacts_view_tvContactNameTitle, null, ESetting.ColorNavBar, EColoringMode.Inverse);
		addColorViewMapping(R.id.contacts_view_tvPresenceNote, null, ESetting.ColorNavBar, EColoringMode.Inverse);
		addColorViewMapping(R.id.contacts_view_ibEditContacts, null, ESetting.ColorNavBar, EColoringMode.Inverse);

		addColorViewMapping(R.id.contacts_view_tvFacebook, ESetting.ColorBrandTint, null);

		addColorViewMapping(R.id.contacts_view_tvSendIM, ESetting.ColorBrandTint, null);
		addColorViewMapping(R.id.contacts_view_ibSendIM, ESetting.ColorBrandTint, null, EColoringMode.IconOnly);

		addColorViewMapping(R.id.contacts_view_tvSendMail, ESetting.ColorBrandTint, null);
		addColorViewMapping(R.id.contacts_view_ibSendMail, ESetting.ColorBrandTint, null, EColoringMode.IconOnly);

		addColorViewMapping(R.id.contacts_view_tvSendIM_bottom, ESetting.ColorBrandTint, null);
		addColorViewMapping(R.id.contacts_view_ibSendIM_bottom, ESetting.ColorBrandTint, null, EColoringMode.IconOnly);

		addColorViewMapping(R.id.contacts_view_ibAddAsFriend, ESetting.ColorBrandTint, null, EColoringMode.IconOnly);
		addColorViewMapping(R.id.contacts_view_ibAddToNative, ESetting.ColorBrandTint, null, EColoringMode.IconOnly);

		// Both add buttons are mapped twice: once with ColorBrandTint as second argument and
		// IconOnly mode above, and once here with ColorBrandDefault as third argument and Simple
		// mode.
		addColorViewMapping(R.id.contacts_view_ibAddAsFriend, null, ESetting.ColorBrandDefault, EColoringMode.Simple);
		addColorViewMapping(R.id.contacts_view_ibAddToNative, null, ESetting.ColorBrandDefault, EColoringMode.Simple);
	}
	
	/**
	 * Handles the case when a user clicks on "Send IM" button
	 * 
	 * @param aView
	 * @param aImSession
	 */
	public void onSendImClicked(View aView, ImSession aImSession) {
		// aImSession must not be null, because it is used in the log line before anything else.
		Log.d(LOG_TAG, "onSendImClicked(" + aImSession.getAccountId() + ", " + aImSession.getRemoteAddress() + ")");

		// store the session which will be used in the IM conversation screen
		getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(aImSession);
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
	}

	/**
	 * Same steps as onSendImClicked: stores the given session and opens the conversation screen.
	 */
	public void onSendSmsClicked(View aView, ImSession aImSession) {
		Log.d(LOG_TAG, "onSendSmsClicked(" + aImSession.getAccountId() + ", " + aImSession.getRemoteAddress() + ")");

		// store the session which will be used in the IM conversation screen
		getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(aImSession);
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
	}

	/**
	 * Shows the Facebook picture cached in mFacebookUICtrl, cropped to a circle when possible, and
	 * installs the avatar tap listener again. Needs mContact set by onStart; a null picture keeps
	 * the current image.
	 */
	public void setProfilePicture(boolean cropped) {
		if (mContact.getType() == ContactFullInfoType.eFacebookMerged || mContact.getType() == ContactFullInfoType.eFacebookOnly) {
			Bitmap picture = mFacebookUICtrl.getFriendProfilePicture(mContact.getFacebookUid());
			if (picture != null) {
				mScreen.getContactImage().setImageBitmap(picture);

				Drawable squareDrawable = mScreen.getContactImage().getDrawable();
				if (squareDrawable instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable) squareDrawable).getBitmap();
					if (bitmap != null) {
						Bitmap circle = mImageUICtrl.cropToCircle(bitmap);
						if (circle != null) {
							mScreen.getContactImage().setImageBitmap(circle);
						}
					}
				}
			}
		}
		setupTouchToEnlarge();
	}

	public void setStatus() {
		if (mContact.getType() == ContactFullInfoType.eFacebookMerged || mContact.getType() == ContactFullInfoType.eFacebookOnly) {
			FacebookStatus lastStatus = mFacebookUICtrl.getLastFriendStatus(mContact.getFacebookUid());
			// Hides the status when none is cached, when its message is blank after trimming, or
			// while mIsImageEnlarged is set.
			if (lastStatus == null || lastStatus.getMessage().trim().length() == 0 || mIsImageEnlarged) {
				mScreen.getFacebookStatusLayout().setVisibility(View.GONE);
			} else {
				String message;
				String time;

				message = lastStatus.getMessage();
				time = lastStatus.getFuzzyTime();

				mScreen.getFacebookStatusLayout().setVisibility(View.VISIBLE);
				mScreen.getFacebookStatusMessage().setText(message);
				mScreen.getFacebookStatusTimestamp().setText(time);
			}
			// Asks for a new measure and redraw, because showing or hiding the status changes the
			// layout height.
			getScreenLayout().requestLayout();
			getScreenLayout().invalidate();
		}
	}

	@Override
	public void onClick(View aView) {
		if (aView.getId() == R.id.contacts_view_ibSendIM) {
			// Starts from the contact's own account. If that account is missing, unregistered or
			// lacks IM presence, the first active IM account for the contact's domain is used
			// instead.
			Account lAccount = mAccountsUICtrl.getAccount(mContact.getAccountId());

			if (lAccount == null || !lAccount.isRegistered() || !lAccount.getIsIMPresence()) {
				// fall back to the first active IM account for the contact's domain
				List<Account> accountsForDomain = mAccountsUICtrl.getActiveImAccountsForDomain(mContact.getDomain());
				if (accountsForDomain.size() != 0) {
					lAccount = accountsForDomain.get(0);
				}
			}

			// Checks the chosen account again, because the fallback list may be empty. With no
			// usable account the no-account toast is shown; with one but no extension the
			// no-extension toast is shown.
			if (lAccount != null && lAccount.isRegistered() && lAccount.getIsIMPresence()) {
				String lsExtension = mContact.getExtensionWithDomain();
				String lsDisplayName = mContact.getDisplayNameForUI();

				if (!TextUtils.isEmpty(lsExtension)) {
					// The session is started from the account's nickname to the contact's
					// extension, then given the contact's UI name and id before the conversation
					// screen opens.
					ImSession lImSession = getMainActivity().getUIController().getImUICBase().getUICtrlEvents()
							.startImSession(lAccount.getNickname(), lsExtension, ImSession.ESessionType.eIM);
					lImSession.setNickname(lsDisplayName);
					lImSession.setContactId(mContact.getId());
					onSendImClicked(aView, lImSession);
				} else {
					CustomToast.makeCustText(getMainActivity(), R.string.tNoExtensionSelected, Toast.LENGTH_LONG).show();
				}
			} else {
				CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
			}
		} else if (aView.getId() == R.id.contacts_view_ibEditContacts) {
			onEditContactClicked(aView, mContact);
		} else if (aView.getId() == R.id.contact_edit_menu_addAsFriend) {
			getContactUICtrl().setContactForScreens(mContact);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
		} else if (aView.getId() == R.id.contact_edit_menu_addToNative) {
			getContactUICtrl().setContactForScreens(mContact);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
		} else if (aView.getId() == R.id.contacts_view_ibSendMail) {
			String lsEmail = mContact.getEmail();
			sendEmail(lsEmail);
		} else if (aView.getId() == R.id.contacts_view_ibAddAsFriend) {
			//Check for duplicates
			boolean gbFriendExists = false;
			if (mContact.getSoftphones()!=null && !mContact.getSoftphones().isEmpty()) {
				IGenbandContactUICtrlEvents gbContactsUic = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
				for (PhoneNumber phone : mContact.getSoftphones()) {
					gbFriendExists = gbContactsUic.isFriendContact(phone.getNumber(), mContact.getAccountId());
					if (gbFriendExists)
						break;
				}
			}

			if (!gbFriendExists){
				getContactUICtrl().setContactForScreens(mContact);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
			} else {
				CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tContactAlreadyExists), Toast.LENGTH_LONG).show();
			}

		} else if (aView.getId() == R.id.contacts_view_ibAddToNative) {
			//Check for duplicates
			boolean contactExist = false;
			if (mContact.getSoftphones()!=null && !mContact.getSoftphones().isEmpty()) {
				IContactsUICtrlEvents contactsUic = getContactUICtrl();
				for (PhoneNumber phone : mContact.getSoftphones()) {
					contactExist = contactsUic.isNumberExistingInContacts(phone.getNumber());
					if (contactExist)
						break;
				}
			}


			if (!contactExist) {
				getContactUICtrl().setContactForScreens(mContact);
				// Unlike the edit route above, this screen key carries
				// ContactEditScreenType.Genband as its instance parameter.
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenKey(EScreen.eEditContacts.getScreenID(),
						ContactEditScreenType.Genband));
			}else{
				CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tContactAlreadyExists), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Applies only when the remote address equals the shown contact's extension with domain.
	 * Unlike onStart, it does not check ImPresence or the contact type, and it does not change the
	 * icon's visibility.
	 */
	public void onPresenceStatusChanged(Account aAccount, String aRemoteAddress, EPresenceStatus aNewPresenceStatus, String aPresenceNote) {
		if (mContact != null && !TextUtils.isEmpty(aRemoteAddress) && aRemoteAddress.equals(mContact.getExtensionWithDomain())) {
			String lPresenceStatusOrNote;
			boolean cNote = mSettingsUiCtrl.getBool(ESetting.FeatureDisableMyStatusNote);
			if (!cNote) {
				lPresenceStatusOrNote = aPresenceNote;
			} else {
				lPresenceStatusOrNote = aNewPresenceStatus.getString();
			}

			mScreen.getPresenceImage().setImageResource(aNewPresenceStatus.getIconResourceId());

			// An empty note or status name clears the text and hides the note view.
			if (!TextUtils.isEmpty(lPresenceStatusOrNote)) {
				mScreen.getPresenceNote().setText(lPresenceStatusOrNote);
				mScreen.getPresenceNote().setVisibility(View.VISIBLE);
			} else {
				mScreen.getPresenceNote().setText("");
				mScreen.getPresenceNote().setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts an email application to send an email to the given address
	 */
	private void sendEmail(String aEmail) {
		// Builds a send intent with the address as a one-element EXTRA_EMAIL array, so the chosen
		// mail app fills its recipient field.
		Intent lEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
		lEmailIntent.setType("plain/text");
		lEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { aEmail });

		getMainActivity().startActivity(lEmailIntent);
	}

	/**
	 * Replaces the avatar click listener. A tap does something only when mFacebookUICtrl returns a
	 * picture for the contact's Facebook uid.
	 */
	private void setupTouchToEnlarge() {
		Log.d(LOG_TAG, "Animation listener added: fade");
		mScreen.getContactImage().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Bitmap bigContactPhoto = mFacebookUICtrl.getFriendProfilePicture(mContact.getFacebookUid());
				if (bigContactPhoto == null) {
					return;
				}
				mScreen.getFacebookBigPhoto().setImageBitmap(bigContactPhoto);
				// The container is set INVISIBLE before the fade-in; onAnimationStart makes it
				// VISIBLE and starts the fly-in on the photo.
				mScreen.getFacebookBigPhotoContainer().setVisibility(View.INVISIBLE);
				mFadeIn.setAnimationListener(ContactDetailsScreen.this);
				mScreen.getFacebookBigPhotoContainer().startAnimation(mFadeIn);
				mBigPictureShown = true;
				// While the photo is up, a tap on its container closes it the same way the back
				// key does.
				mScreen.getFacebookBigPhotoContainer().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						hideFacebookBigPhotoContainer();
					}
				});
			}
		});

	}

	private void hideFacebookBigPhotoContainer() {
		// onAnimationStart starts the fly-out on the photo for this animation, and onAnimationEnd
		// hides the container.
		mFadeOut.setAnimationListener(this);
		mScreen.getFacebookBigPhotoContainer().startAnimation(mFadeOut);
	}

	//Animation listener

	@Override
	public void onAnimationStart(Animation animation) {
		// Compares animation instances by identity, because the same listener serves both the
		// fade-in and the fade-out.
		if (animation == mFadeIn) {
			mScreen.getFacebookBigPhotoContainer().setVisibility(View.VISIBLE);
			mScreen.getFacebookBigPhoto().startAnimation(mFlyIn);
		} else if (animation == mFadeOut) {
			mScreen.getFacebookBigPhoto().startAnimation(mFlyOut);
		}

	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Only the end of the fade-out hides the container, removes its click listener and clears
		// the flag; the end of the fade-in leaves the photo showing.
		if (animation == mFadeOut) {
			mScreen.getFacebookBigPhotoContainer().setOnClickListener(null);
			mScreen.getFacebookBigPhotoContainer().setVisibility(View.GONE);
			mScreen.getFacebookBigPhotoContainer().setClickable(false);
			mBigPictureShown = false;
		}
	}

}
