/*
 * Shows an XMPP contact's vCard: a circle-cropped avatar, name, username, company, email, phone
 * numbers, presence and an optional provider icon. It lets the user rename the contact, open an IM
 * conversation or compose an email. The constructor wires views and controllers once. onCreate
 * fills the views from the buddy that the buddy controller hands over for display and keeps it in
 * mXmppBuddy, which the click, key and presence handlers check for null before use. The screen
 * observes presence between onCreate and onDestroy, hides the navigation screen while started, and
 * on back saves an edited name before returning to the contact list.
 */
package com.lanvino.voip.ui.contact;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.ArrayList;

/**
 * Abstract, so a subclass completes it. This class handles clicks on the IM and email buttons,
 * back keys from the name field, and presence changes.
 */
public abstract class ViewVCardScreen extends ContactBaseScreen implements View.OnClickListener, View.OnKeyListener, IPresenceUIObserver {

	private final static String LOG_TAG = "ViewVCardScreen";
	private VCardPhoneAdapter mAdapter;
	private BuddyVCardWrapper mScreen;
	/**
	 * Used whenever there is no vCard or the vCard has no avatar.
	 */
	private Bitmap mDefaultImageDrawable;

	/**
	 * Assigned only in onCreate, and only when the displayed buddy is an XmppBuddy; otherwise it
	 * is left unchanged.
	 */
	private XmppBuddy mXmppBuddy;

	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private IImageUICtrlActions mImageUiCtrl;
	private LinearLayout mListView;


	public ViewVCardScreen(MainActivity aMainActivity) {
		super(aMainActivity);
		
		mSettingsUiCtrl = aMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mImageUiCtrl = aMainActivity.getUIController().getImageUICBase().getUICtrlEvents();
		mListView = (LinearLayout)getScreenLayout().findViewById(R.id.buddy_vcard_llPhoneContainer);
		mAdapter = new VCardPhoneAdapter(getMainActivity(), mListView, this);
		mScreen = new BuddyVCardWrapper(getScreenLayout());

		// Lets onKey save an edited name when back is pressed while the name field has focus.
		mScreen.getDisplayName().setOnKeyListener(this);

		mScreen.getSendIMButton().setOnClickListener(this);
		mScreen.getSendEmailButton().setOnClickListener(this);
		// Decoded once here and reused for every contact without an avatar.
		mDefaultImageDrawable = ((BitmapDrawable)getMainActivity().getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
		mScreen.getUsernameTitle().setText(getMainActivity().getText(R.string.tUserName));
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.buddy_vcard;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		// Attached before the early returns below, so the unconditional detach in onDestroy always
		// matches an attach, even when no buddy is shown.
		getMainActivity().getUIController().getPresenceUICBase().getObservable().attachObserver(this);

		IBuddy buddy = getBuddyUICtrl().getBuddyForDisplay();
		// With no buddy, or a non-XMPP buddy, the views keep whatever content they already had.
		if(buddy==null){
			Log.e(LOG_TAG,"mXmppBuddy is NULL");
			return;
		}
		if(!(buddy instanceof XmppBuddy)){
			Log.e(LOG_TAG,"specified mXmppBuddy == "+buddy);
			return;
		}
		mXmppBuddy = (XmppBuddy)getBuddyUICtrl().getBuddyForDisplay();

		VCard lVCard = mXmppBuddy.getVCard();
		Presence lPresence = mXmppBuddy.getPresence();

		// Email and company start hidden and are shown below only when the vCard holds a non-empty
		// value.
		int liVisibility = View.GONE;		

		mScreen.getSendEmailButton().setVisibility(liVisibility);
		mScreen.getSendEmailTitle().setVisibility(liVisibility);
		mScreen.getCompany().setVisibility(liVisibility);

		// Stays empty when there is no vCard, which hides the phone section further down.
		ArrayList<VCard.PhoneNumberType> loList = new ArrayList<VCard.PhoneNumberType>();

		if(lVCard != null){
			loList = lVCard.getPhoneList();
			if(lVCard.getAvatar() == null)
				mScreen.getContactImage().setImageBitmap(mDefaultImageDrawable);
			else
				mScreen.getContactImage().setImageBitmap(lVCard.getAvatar());			

			// Uses the buddy's display name when the vCard's formatted name is null or empty.
			String name = TextUtils.isEmpty(lVCard.getFormattedName()) ? mXmppBuddy.getDisplayName() : lVCard.getFormattedName();
			mScreen.getContactNameTitle().setText(name);
			mScreen.getContactNameInfo().setText(name);
			
			// For JIDs matching this domain pattern, both username views are hidden; any other JID
			// is shown as the username.
			if(lVCard.getJid().matches(".*@chat.facebook.com")) //facebook
			{
				mScreen.getUsername().setVisibility(View.GONE);
				mScreen.getUsernameTitle().setVisibility(View.GONE);
			}
			else
			{
				mScreen.getUsername().setVisibility(View.VISIBLE);
				mScreen.getUsername().setText(lVCard.getJid());
				mScreen.getUsernameTitle().setVisibility(View.VISIBLE);
			}
			// For example, an empty organization gives GONE, so the company view stays hidden even
			// though its text is set.
			liVisibility = TextUtils.isEmpty(lVCard.getOrganization()) ? View.GONE : View.VISIBLE;
			mScreen.getCompany().setText(lVCard.getOrganization());
			mScreen.getCompany().setVisibility(liVisibility);

			if (!TextUtils.isEmpty(lVCard.getEmail()))
			{
				mScreen.getSendEmailButton().setVisibility(View.VISIBLE);
				mScreen.getSendEmailTitle().setVisibility(View.VISIBLE);
				mScreen.getSendEmailButton().setText(lVCard.getEmail());
			}
		} else {
			// With no vCard, the username views keep their current visibility and show the IM
			// address instead of a JID.
			mScreen.getContactImage().setImageBitmap(mDefaultImageDrawable);
			mScreen.getContactNameTitle().setText(mXmppBuddy.getDisplayName());
			mScreen.getContactNameInfo().setText(mXmppBuddy.getDisplayName());
			mScreen.getUsername().setText(mXmppBuddy.getImAddress());
		}

		// Runs after the avatar is chosen, so whichever bitmap ended up on the image view, default
		// or from the vCard, gets cropped.
		correctImageShape();

		// Without presence data, the icon and the note text both come from the eUnknown status.
		if (lPresence != null) {
			mScreen.getPresenceImage().setImageResource(lPresence.getStatus().getIconResourceId());
			mScreen.getPresenceNote().setText(lPresence.getPresenceNote());
		}else{ 
			mScreen.getPresenceImage().setImageResource(Presence.EPresenceStatus.eUnknown.getIconResourceId());
			mScreen.getPresenceNote().setText(Presence.EPresenceStatus.eUnknown.getString());
		}

		
		// For example, two phone numbers show the container and its divider, and zero numbers hide
		// both.
		liVisibility = loList.size() > 0 ? View.VISIBLE : View.GONE;
		mScreen.getPhoneContainerNew().setVisibility(liVisibility);
		mScreen.getPhonesDivider().setVisibility(liVisibility);
		
		mAdapter.assignData(loList, mXmppBuddy.getDisplayName());
		mScreen.getDisplayName().setText(mXmppBuddy.getDisplayName());
		mScreen.getDisplayName().clearFocus();
		
		
		// The icon is hidden first and shown only when the IM address is non-null,
		// FeatureSpecialXmppIcons is on and the address matches one of the patterns. The else-if
		// binds to the inner if, so both outer conditions apply to it too.
		mScreen.getPredefinedProviderIcon().setVisibility(View.GONE);
		if(mXmppBuddy.getImAddress() != null && mSettingsUiCtrl.getBool(ESetting.FeatureSpecialXmppIcons))
		if (mXmppBuddy.getImAddress().matches(".*@chat.facebook.com")) //facebook
		{		
			mScreen.getPredefinedProviderIcon().setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.facebook_status_icon));
			mScreen.getPredefinedProviderIcon().setVisibility(View.VISIBLE);
		}
		else if (mXmppBuddy.getImAddress().matches(".*@gmail.com") || mXmppBuddy.getImAddress().matches(".*@public.talk.google.com"))
		{
			mScreen.getPredefinedProviderIcon().setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.gmail_status_icon));
			mScreen.getPredefinedProviderIcon().setVisibility(View.VISIBLE);
		}
			
		mAdapter.refreshState();
	}

	@Override
	protected void onStart() {
		// Paired with onStop, which shows the navigation screen again.
		super.onStart();
		((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
	}

	@Override
	protected void onStop() {
		super.onStop();
		((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
	}
	@Override
	protected void onDestroy() {
		// Detached before super.onDestroy so that no presence callback reaches a screen that is
		// being torn down.
		getMainActivity().getUIController().getPresenceUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}
	/**
	 * Nothing is saved or restored; onCreate rebuilds every view from the buddy controller.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aNewScreenState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aOldScreenState) {
	}

	/**
	 * Requires a non-null session, because the log line dereferences it. It records the session as
	 * the last IM session, then shows ImConversationScreen in the details container.
	 */
	void onSendSmsClicked(View aView, ImSession aImSession)
	{
		Log.d(LOG_TAG, "onSendSmsClicked(" + aImSession.getAccountId() + ", " + aImSession.getRemoteAddress() + ")");
		
		getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(aImSession);
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);		
	}	
	
	/**
	 * Follows the same steps as onSendSmsClicked.
	 */
	void onSendImClicked(View aView, ImSession aImSession)
	{
		Log.d(LOG_TAG, "onSendImClicked(" + aImSession.getAccountId() + ", " + aImSession.getRemoteAddress() + ")");

		getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(aImSession);
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
	}
	
	@Override
	public void onClick(View v) {
		// The IM button works only once a buddy is set. A null session from startImSession leads
		// to the no-active-account toast instead of navigation.
		if(mXmppBuddy != null && v.getId() == mScreen.getSendIMButton().getId())
		{
			ImSession lImSession = getMainActivity().getUIController().getImUICBase().getUICtrlEvents().startImSession(mXmppBuddy.getAccount(), mXmppBuddy.getImAddress(), ImSession.ESessionType.eIM);
			if(lImSession != null){
				lImSession.setNickname( mXmppBuddy.getDisplayName() );
				onSendImClicked(v, lImSession);
			}else{
				CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG ).show();
			}
		}
		else if(v.getId() == mScreen.getSendEmailButton().getId())
		{		
			// Sends only when the vCard exists and holds a non-empty email; otherwise the click
			// does nothing.
			if (mXmppBuddy != null && mXmppBuddy.getVCard() != null && !TextUtils.isEmpty(mXmppBuddy.getVCard().getEmail()))
			{
				String lsEmail = mXmppBuddy.getVCard().getEmail();
				sendEmail(lsEmail);
			}
		}
	}

	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();

		// The top bar takes the nav-bar color, and its title and presence text take the inverse.
		// Labels and button icons take the brand tint.
		addColorViewMapping(R.id.buddy_vcard_topElementLayout, null, ESetting.ColorNavBar);
		addColorViewMapping(R.id.buddy_vcard_tvContactNameTitle, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
		addColorViewMapping(R.id.buddy_vcard_ivPresenceText, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);

		addColorViewMapping(R.id.buddy_vcard_tvDisplayName, 	ESetting.ColorBrandTint, 	null);
		addColorViewMapping(R.id.buddy_vcard_tvUsernameTitle,	ESetting.ColorBrandTint,	null);

		addColorViewMapping(R.id.buddy_vcard_tvSendIM, 		ESetting.ColorBrandTint, null);
		addColorViewMapping(R.id.buddy_vcard_ibSendIM,  	ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly);
		
		addColorViewMapping(R.id.buddy_vcard_tvSendEmail, 	ESetting.ColorBrandTint, null);
		addColorViewMapping(R.id.buddy_vcard_ibSendEmail,	ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly);
	}

	@Override
	public boolean onKey(View aView, int aKeyCode, KeyEvent aEvent) {	
		Log.d(LOG_TAG, "ViewVCardScreen:onKey is back? " + (aKeyCode == KeyEvent.KEYCODE_BACK));
		// Always returns false, so the back key is never consumed here and still reaches the
		// screen's normal back handling.
		if (aKeyCode == KeyEvent.KEYCODE_BACK) {

			String lsDisplayName = mScreen.getDisplayName().getText().toString().trim();
			final String lsAddress = mXmppBuddy != null ? mXmppBuddy.getImAddress() : null;
			final String lsAccountId = mXmppBuddy != null ? mXmppBuddy.getAccount() : null;

			// Renames only when the trimmed text is non-empty and differs from the current name.
			// For example, "  Ann " against "Ann" trims to "Ann" and triggers no edit.
			if (mXmppBuddy != null && !TextUtils.isEmpty(lsDisplayName) && !mXmppBuddy.getDisplayName().equals(lsDisplayName)) {
				getBuddyUICtrl().editBuddyName(lsAccountId, lsAddress, lsDisplayName);
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{		
		Log.d(LOG_TAG, "onKeyDown - is back? " + (keyCode == KeyEvent.KEYCODE_BACK));
		boolean lHandled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Applies the same rename check as onKey, so an edited name is saved even if the name
			// field does not have focus.
			String lsDisplayName = mScreen.getDisplayName().getText().toString().trim();
			final String lsAddress = mXmppBuddy != null ? mXmppBuddy.getImAddress() : null;
			final String lsAccountId = mXmppBuddy != null ? mXmppBuddy.getAccount() : null;

			if (mXmppBuddy != null && !TextUtils.isEmpty(lsDisplayName) && !mXmppBuddy.getDisplayName().equals(lsDisplayName)) {
				getBuddyUICtrl().editBuddyName(lsAccountId, lsAddress, lsDisplayName);
			}

			// Replaces this screen in the details container with the contact list;
			// genbandEnabled() picks which list screen is used.
			getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);		
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
					mSettingsUiCtrl.genbandEnabled() ? EScreen.eGBFriendsContactListScreen : EScreen.BuddyListScreen, false);
			lHandled = true;
		}
		// Keys other than back fall through to the base class.
		return lHandled ? lHandled : super.onKeyDown(keyCode, event);
		
	}
	
	/**
	 * Acts only when the image view holds a BitmapDrawable with a non-null bitmap, and replaces it
	 * with the circular version from the image controller.
	 */
	private void correctImageShape()
	{
		if ( mScreen.getContactImage().getDrawable() instanceof BitmapDrawable)
		{
			Bitmap intputBitmap = ((BitmapDrawable)mScreen.getContactImage().getDrawable()).getBitmap();
			if ( intputBitmap != null)
			{
				intputBitmap = mImageUiCtrl.cropToCircle( intputBitmap );
				
				mScreen.getContactImage().setImageBitmap( intputBitmap );
			}
		}
	}

	@Override
	public void onPresenceStatusChanged(Account aAccount, String aRemoteAddress, Presence.EPresenceStatus aNewPresenceStatus, String aPresenceNote) {
		// Ignores updates for other addresses. The note falls back to the status text, and if both
		// are empty the previous note is kept.
		if (mXmppBuddy != null && aRemoteAddress.equals(mXmppBuddy.getImAddress())) {
			mScreen.getPresenceImage().setImageResource(aNewPresenceStatus.getIconResourceId());
			String lsPresenceNote = (!TextUtils.isEmpty(aPresenceNote)? aPresenceNote : aNewPresenceStatus.getString());
			
			if (!TextUtils.isEmpty(lsPresenceNote))
				mScreen.getPresenceNote().setText(lsPresenceNote);
		}
	}
	private void sendEmail(String aEmail)
	{
		// Opens the chooser-free send intent with the address as the only recipient in EXTRA_EMAIL
		// and no subject or body.
		final Intent lEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
		lEmailIntent.setType("plain/text");
		lEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{aEmail});

		getMainActivity().startActivity(lEmailIntent);
	}
}
