/*
 * Shows the screen used while two calls are up, one active on top and one held below, built on the
 * shared in-call screen base. On start it binds this layout's views into the base class's fields,
 * decides which call is on top, then fills names, numbers, codec, timer, encryption, photos,
 * toggles, meters and call-state text for both calls. The choice of top call is stored in
 * mActiveCallId so later refreshes keep the same call on top when both are held. A per-screen
 * timestamp makes the DTMF keypad open once per voicemail call, and mapColoringViews ties each
 * view to a brand color setting.
 */
package com.lanvino.voip.ui.phone;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.ToggleImageButton;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

public class InCallAndHold extends IncallPhoneScreen {

	private TextView mTvCallMediaEncryptedIncallAndHold1;
	private TextView mTvCallMediaEncryptedIncallAndHold2;
	/**
	 * Start timestamp of the last voicemail call that opened the DTMF keypad; it starts at -2, so
	 * any call whose start timestamp is not -2 opens the keypad on its first showing.
	 */
	private long mOldCallStartTimeStamp = -2;
	/**
	 * Blur radius passed to Utils.fastBlur for the held call's picture.
	 */
	private final int BLUR_RADIUS = 6;

	public InCallAndHold(MainActivity aMainActivity) {
		super(aMainActivity);
	}

	@Override
	protected int getLayoutResourceId() {
		// Layout inflated by the base screen for this screen.
		return R.layout.phone_incall_and_hold_2;
	}

	@Override
	public EScreen getScreen() {
		// Identifies this screen to the screen navigation as EScreen.InCallAndHold.
		return EScreen.InCallAndHold;
	}

	@Override
	protected void onStart() {
		// The base start runs first so the screen layout exists before the views are looked up;
		// the audio output button is updated only after showIncallAndHoldScreen has bound its
		// view.
		super.onStart();

		showIncallAndHoldScreen();
		updateAudioOutputButton();
	}
	
	private void showIncallAndHoldScreen() {
		// With fewer than two calls nothing is bound or filled, so the inherited view fields keep
		// whatever they held before.
		if(getPhoneUICtrl().getCallCount() < 2) {
			return;
		}
		
		// Every view in this list, including the held call's picture, sends its clicks to this
		// screen's click handler.
		final int[] incallAndHoldBtnIds = new int[] {
				R.id.ibConference_IncallAndHold,
				R.id.ibHangupCall_IncallAndHold,
				R.id.ibBackToCall_Incall,
				R.id.ibHangupCall_IncallAndHoldBottom,
				R.id.ibTransferCall_IncallAndHold,
				R.id.tibMute_IncallAndHold,
				R.id.ibDtmfKeypad_IncallAndHold,
				R.id.tibSpeakerphone_IncallAndHold,
				R.id.ibSwap_IncallAndHold,
				R.id.tibHoldCall_IncallAndHold,
				R.id.ibVideo_IncallAndHold,
				R.id.ibIncallDeviceOutput_IncallAndHold,
				R.id.ivContactImage2_IncallAndHold };
		for (int id : incallAndHoldBtnIds) {
			getScreenLayout().findViewById(id).setOnClickListener(this);
		}

		// These fields belong to the base class; binding them here points the shared update code
		// at this layout.
		mTvDisplayName1_IncallAndHold = (TextView) getScreenLayout().findViewById(R.id.tvDisplayName1_IncallAndHold);
		mTvExtension1_IncallAndHold = (TextView) getScreenLayout().findViewById(R.id.tvExtension1_IncallAndHold);
		mTvCallState1_IncallAndHold = (TextView) getScreenLayout().findViewById(R.id.tvCallState1_IncallAndHold);
		mTvTime1_IncallAndHold = (TextView) getScreenLayout().findViewById(R.id.tvTime1_IncallAndHold);
		mTvCodec1_IncallAndHold = (TextView) getScreenLayout().findViewById(R.id.tvCodec1_IncallAndHold);
		mIvPicture1_IncallAndHold = (ImageView) getScreenLayout().findViewById(R.id.ivContactImage1_IncallAndHold);
		mIvPicture2_IncallAndHold = (ImageView) getScreenLayout().findViewById(R.id.ivContactImage2_IncallAndHold);
		mTvCallMediaEncryptedIncallAndHold1 = (TextView) getScreenLayout().findViewById(R.id.tvCallMediaEncrypted1_IncallAndHold);
		mTvCallMediaEncryptedIncallAndHold2 = (TextView) getScreenLayout().findViewById(R.id.tvCallMediaEncrypted2_IncallAndHold_UNUSED);
		mIvRecordingIndicator_IncallAndHold = (ImageView) getScreenLayout().findViewById(R.id.ivRecordingState_IncallAndHold);
		mIvMicVuMeter_IncallAndHold = (ImageView) getScreenLayout().findViewById(R.id.ivMicVuMeter_IncallAndHold);
		mIvSpeakVuMeter_IncallAndHold = (ImageView) getScreenLayout().findViewById(R.id.ivSpeakVuMeter_IncallAndHold);
		mTvDisplayName2_IncallAndHold = (TextView) getScreenLayout().findViewById(R.id.tvDisplayName2_IncallAndHold);
		mTvExtension2_IncallAndHold = (TextView) getScreenLayout().findViewById(R.id.tvExtension2_IncallAndHold);
		mTvCallState2_IncallAndHold = (TextView) getScreenLayout().findViewById(R.id.tvCallState2_IncallAndHold);
		mTvTime2_IncallAndHold = (TextView) getScreenLayout().findViewById(R.id.tvTime2_IncallAndHold);
		mTvCodec2_IncallAndHold = (TextView) getScreenLayout().findViewById(R.id.tvCodec2_IncallAndHold);
		
		mTibSpeakerphone_IncallAndHold = (ToggleImageButton) getScreenLayout().findViewById(R.id.tibSpeakerphone_IncallAndHold);
		mDeviceOutput_InCallAndHold = (ImageView) getScreenLayout().findViewById(R.id.ibIncallDeviceOutput_IncallAndHold);
		mTibMute_IncallAndHold = (ToggleImageButton) getScreenLayout().findViewById(R.id.tibMute_IncallAndHold);
		mTibHoldCall_IncallAndHold = (ToggleImageButton) getScreenLayout().findViewById(R.id.tibHoldCall_IncallAndHold);
		
		// Selected state lets these TextViews scroll long text when the layout gives them marquee
		// ellipsizing.
		mTvDisplayName1_IncallAndHold.setSelected(true);
		mTvDisplayName2_IncallAndHold.setSelected(true);
		mTvCallState1_IncallAndHold.setSelected(true);
		mTvCallState2_IncallAndHold.setSelected(true);
		
		mIbVideo_IncallAndHold = getScreenLayout().findViewById(R.id.ibVideo_IncallAndHold);
		mPoorNetworkQualityInidicator_InallAndHold = (LinearLayout) getScreenLayout().findViewById(R.id.llPoorNetworkIndicator_IncallAndHold);

		mIvContactDetailsChevron1_InCallAndHold = (ImageView) getScreenLayout().findViewById(R.id.ivContactDetailsChevron1_IncallAndHold);
		mIvContactDetailsChevron2_InCallAndHold = (ImageView) getScreenLayout().findViewById(R.id.ivContactDetailsChevron2_IncallAndHold);
		
		mBottomContainer_IncallAndHold = getScreenLayout().findViewById(R.id.llBottomContainer_InCallAndHold);
		
		// Marks the active layout so shared base code knows which set of views to update.
		mCurrentIncallLayout = EIncallLayout.eIncallAndHold;

		// The call that is not held goes on top. If mCall1 is held, mCall2 is on top, otherwise
		// mCall1 is.
		CallData incallCall = mCall1.getOnHold() ? mCall2 : mCall1;
		CallData onHoldCall = mCall1.getOnHold() ? mCall1 : mCall2;
		
		// When both calls are held, the call last shown on top stays there: with both held and
		// mActiveCallId equal to mCall1's id, mCall1 goes on top and mCall2 below.
		if(incallCall.getOnHold() && mActiveCallId != -1) {
			incallCall = mCall1.getCallId() == mActiveCallId ? mCall1 : mCall2;
			onHoldCall = mCall1.getCallId() == mActiveCallId ? mCall2 : mCall1;
		}
		
		mFacebookFriend1Id = incallCall.getRemoteUserFacebookUid();
		mFacebookFriend2Id = onHoldCall.getRemoteUserFacebookUid();

		// Saved so the next refresh can apply the same choice.
		mActiveCallId = incallCall.getCallId();
		// Shared recording and VU meter updates write to these current-view pointers, so they now
		// reach this layout's views.
		mCurrIvRecordingIndicator = mIvRecordingIndicator_IncallAndHold;
		mCurrIvMicVuMeter = mIvMicVuMeter_IncallAndHold;
		mCurrIvSpeakVuMeter = mIvSpeakVuMeter_IncallAndHold;
		
		
		{
			//INCALL / TOP
			String strExtension = incallCall.getRemoteUser();
			String strDisplayName = incallCall.getRemoteDisplayName();
	
			// strLeftTopTextView keeps the raw remote user for comparison and formatting, while
			// strExtension may be cleared below.
			String	strLeftTopTextView = strExtension,
					strBottomTextview = "";
	
			final String strContactMethod = incallCall.getContactMethod();
			
			// With no display name, the number becomes the name and the extension line is emptied;
			// remote user "1001" with an empty name gives name "1001" and an empty second line.
			if (TextUtils.isEmpty(strDisplayName)) {
				strDisplayName = strExtension;
				strExtension = strBottomTextview;
			}
			
			String strExtension2 = onHoldCall.getRemoteUser();
			String strDisplayName2 = onHoldCall.getRemoteDisplayName();
			String strLeftTopTextView2 = strExtension2,
					strBottomTextview2 = "";
			
			final String strContactMethod2 = onHoldCall.getContactMethod();
			
			if (TextUtils.isEmpty(strDisplayName2)) {
				strDisplayName2 = strExtension2;
				strExtension2 = strBottomTextview2;
			}
			
			// Three text formats follow, chosen by Utils build checks; in each, a name equal to
			// the raw number shows the number as the name.
			if (Utils.isMetaswitch()) {

				final String formattedNumber1 = Validator
						.getMetaswitchFormattedNumber(strLeftTopTextView);
				final String formattedNumber2 = Validator
						.getMetaswitchFormattedNumber(strLeftTopTextView2);

				// In this branch, a name that matches the number shows the formatted number as the
				// name and strExtension below, which is empty only when the display name was
				// missing.
				if (strDisplayName.equals(strLeftTopTextView)) {
					mTvDisplayName1_IncallAndHold.setText(formattedNumber1);
					mTvExtension1_IncallAndHold.setText(strExtension);
				} else {
					mTvDisplayName1_IncallAndHold.setText(strDisplayName);
					mTvExtension1_IncallAndHold.setText(formattedNumber1);
				}

				if (strDisplayName2.equals(strLeftTopTextView2)) {
					mTvDisplayName2_IncallAndHold.setText(formattedNumber2);
					mTvExtension2_IncallAndHold
							.setText(strExtension2);
				} else {
					mTvDisplayName2_IncallAndHold.setText(strDisplayName2);
					mTvExtension2_IncallAndHold.setText(formattedNumber2);
				}

			} else if (Utils.isPhytter()) {

				// This branch shows the number unformatted and never appends the contact method.
				if (strDisplayName.equals(strLeftTopTextView)) {
					mTvDisplayName1_IncallAndHold.setText(strLeftTopTextView);
					mTvExtension1_IncallAndHold.setText(strBottomTextview);
				} else {
					mTvDisplayName1_IncallAndHold.setText(strDisplayName);
					mTvExtension1_IncallAndHold
							.setText(strExtension);
				}

				if (strDisplayName2.equals(strLeftTopTextView2)) {
					mTvDisplayName2_IncallAndHold.setText(strLeftTopTextView2);
					mTvExtension2_IncallAndHold
							.setText(strBottomTextview2);
				} else {
					mTvDisplayName2_IncallAndHold.setText(strDisplayName2);
					mTvExtension2_IncallAndHold.setText(strExtension2);
				}
			
			} else {

				// The default branch formats numbers through the phone UI controller and, when the
				// name differs from the number, appends the contact method in brackets: name
				// "Sales", number "1001", method "mobile" gives a second line of the formatted
				// "1001" followed by " (mobile)".
				if (strDisplayName.equals(strLeftTopTextView)) {
					mTvDisplayName1_IncallAndHold
							.setText(getMainActivity()
									.getUIController()
									.getPhoneUICBase()
									.getUICtrlEvents()
									.getFormattedNumber(strLeftTopTextView, true));
					mTvExtension1_IncallAndHold
							.setText(strBottomTextview);
				} else {
					mTvDisplayName1_IncallAndHold.setText(strDisplayName);
					mTvExtension1_IncallAndHold
							.setText(getMainActivity()
									.getUIController()
									.getPhoneUICBase()
									.getUICtrlEvents()
									.getFormattedNumber(strExtension, true)
									+ (TextUtils.isEmpty(strContactMethod) ? ""
											: " (" + strContactMethod + ")"));
				}

				if (strDisplayName2.equals(strLeftTopTextView2)) {
					mTvDisplayName2_IncallAndHold
							.setText(getMainActivity()
									.getUIController()
									.getPhoneUICBase()
									.getUICtrlEvents()
									.getFormattedNumber(strLeftTopTextView2, true));
					mTvExtension2_IncallAndHold
							.setText(strBottomTextview2);
				} else {
					mTvDisplayName2_IncallAndHold.setText(strDisplayName2);
					mTvExtension2_IncallAndHold
							.setText(getMainActivity()
									.getUIController()
									.getPhoneUICBase()
									.getUICtrlEvents()
									.getFormattedNumber(strExtension2, true)
									+ (TextUtils.isEmpty(strContactMethod2) ? ""
											: " (" + strContactMethod2 + ")"));
				}
			}
					
			String incallMediaCodec = incallCall.getMediaCodec();
			String onHoldMediaCodec = onHoldCall.getMediaCodec();
			
			Boolean isIncallEncrypted = incallCall.getIsEncrypted();
			Boolean isOnholdEncrypted = onHoldCall.getIsEncrypted();
			// encryption of the held call is never shown
			isOnholdEncrypted = false;
			
			// Encryption badges, codec and timer for the top call are filled only when it is
			// confirmed or held; in any other state the codec and time text are cleared.
			if (incallCall.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED || incallCall.getCallState() == ICallStateObserver.ECallStates.STATE_ON_HOLD){
				mTvCallMediaEncryptedIncallAndHold1.setVisibility(isIncallEncrypted ? View.VISIBLE : View.GONE);
				mTvCallMediaEncryptedIncallAndHold2.setVisibility(isOnholdEncrypted ? View.VISIBLE : View.GONE);
				
				mTvCodec1_IncallAndHold.setText(LocalString.getStr(R.string.tCodec, incallMediaCodec));
				// Elapsed time is measured against SystemClock.uptimeMillis, so the call timer
				// must use the same clock.
				mTvTime1_IncallAndHold.setText(getFormattedCallTime(incallCall.getCallTimer(), SystemClock.uptimeMillis()));
			}
			else{
				mTvCodec1_IncallAndHold.setText("");
				mTvTime1_IncallAndHold.setText("");
			}
			
			// The held call's codec and time are always filled; since isOnholdEncrypted is false
			// here, the plain codec string is used.
			mTvCodec2_IncallAndHold.setText(isOnholdEncrypted ? LocalString.getStr(R.string.tEncryptedCodec, onHoldMediaCodec) : LocalString.getStr(R.string.tCodec, onHoldMediaCodec));
			mTvTime2_IncallAndHold.setText(getFormattedCallTime(onHoldCall.getCallTimer(), SystemClock.uptimeMillis()));
			
			// Once hidden, the codec row is not made visible again anywhere on this screen.
			if (mSettingsUiCtrl.getBool(ESetting.HideAudioCodec)) {
				getScreenLayout().findViewById(R.id.llCodecInfo_IncallAndHold).setVisibility(View.GONE);
			}

			Bitmap photo1 = null;
			
			// A contact photo is read only when the call carries a photo id; a profile picture
			// from the social friend lookup, if found, replaces it.
			if (incallCall.getRemotePhotoId() != null) {
				photo1 = incallCall.getPhoto();
			}
			
			Bitmap fbPhoto = getMainActivity().getUIController()
					.getFacebookUICBase().getUICtrlEvents()
					.getFriendProfilePicture(mFacebookFriend1Id);
			if (fbPhoto != null) {
				photo1 = fbPhoto;
			}

			// The avatar drawable is used when there is no photo or the ContactImage setting is
			// off.
			if (photo1 != null && mSettingsUiCtrl.getBool(ESetting.ContactImage)) {
				mIvPicture1_IncallAndHold.setImageBitmap(photo1);
			} else {
				mIvPicture1_IncallAndHold.setImageResource(R.drawable.company_avatar);
			}
			
			Bitmap photo2 = null;
			
			if (onHoldCall.getRemotePhotoId() != null) {
				photo2 = onHoldCall.getPhoto();
			}
			
			Bitmap fbPhoto2 = getMainActivity().getUIController()
					.getFacebookUICBase().getUICtrlEvents()
					.getFriendProfilePicture(mFacebookFriend2Id);
			if (fbPhoto2 != null) {
				photo2 = fbPhoto2;
			}

			if (photo2 != null && mSettingsUiCtrl.getBool(ESetting.ContactImage)) {
				mIvPicture2_IncallAndHold.setImageBitmap(photo2);
			} else {
				mIvPicture2_IncallAndHold.setImageResource(R.drawable.company_avatar);
			}

			// blur the picture of the held call
			Bitmap image = ((BitmapDrawable) mIvPicture2_IncallAndHold.getDrawable()).getBitmap();
			// Runs after the held picture is set, so whichever image ended up in the view, photo
			// or avatar, is the one blurred.
			image = Utils.fastBlur(image, BLUR_RADIUS);
			mIvPicture2_IncallAndHold.setImageBitmap(image);

			// Called before the speakerphone state is read, so the toggle below shows the state
			// after this call.
			verifySpeakerPhoneOnAtHugeScreen();
	
			boolean speakerOn = SipStackManager.getInstance().getSoundMgr()
					.isSpeakerphoneOn();
			mTibSpeakerphone_IncallAndHold.setChecked(speakerOn);
			
			boolean bMicrMuteOn = getPhoneUICtrl().isMicrophoneMuted();
			mTibMute_IncallAndHold.setChecked(bMicrMuteOn);
	
			// The hold toggle reflects the top call, which is held only when both calls are held.
			mTibHoldCall_IncallAndHold.setChecked(incallCall.getOnHold());
	
			ISettingsUiCtrlActions lSettingsUiCtrlActions = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
			// Meters appear only when both the feature setting and the user's show setting are on.
			boolean bShow = lSettingsUiCtrlActions.getBool(ESetting.FeatureAudioMeters) 
								&& lSettingsUiCtrlActions.getBool(ESetting.ShowAudioMeters);

			mIvSpeakVuMeter_IncallAndHold.setVisibility(bShow ? View.VISIBLE : View.GONE);
			mIvMicVuMeter_IncallAndHold.setVisibility(bShow ? View.VISIBLE : View.GONE);

			// The recording indicator is lit only while recording is active and not paused.
			_updateRecordingIndicator(mIvRecordingIndicator_IncallAndHold, getPhoneUICtrl().isCallRecordingActive() && !getPhoneUICtrl().isCallRecordingPaused());
			
			{
				// Local hold wins over remote hold, which wins over in-call; a connecting call
				// then overrides all three with the connecting text.
				final String strCallState1 = incallCall.getOnHold() ? LocalString
						.getStr(R.string.tOnHold)
						: incallCall.getRemoteHold() ? LocalString.getStr(R.string.tOnHoldbyOtherParty)
								: LocalString.getStr(R.string.tInCall);
				mTvCallState1_IncallAndHold.setText(strCallState1);
						
				if (incallCall.getCallState() == ICallStateObserver.ECallStates.STATE_CONNECTING){
					mTvCallState1_IncallAndHold.setText(R.string.tConnecting);
				}
				else {
					mTvCallState1_IncallAndHold.setText(strCallState1);
				}
			}
			
			{
				// Same rule as the top call, applied to the held call.
				final String strCallState2 = onHoldCall.getOnHold() ? LocalString
						.getStr(R.string.tOnHold)
						: onHoldCall.getRemoteHold() ? LocalString.getStr(R.string.tOnHoldbyOtherParty)
								: LocalString.getStr(R.string.tInCall);
				mTvCallState2_IncallAndHold.setText(strCallState2);
						
				if (onHoldCall.getCallState() == ICallStateObserver.ECallStates.STATE_CONNECTING){
					mTvCallState2_IncallAndHold.setText(R.string.tConnecting);
				}
				else {
					mTvCallState2_IncallAndHold.setText(strCallState2);
				}
			}
			
			// Video is enabled only while the top call is held by neither side.
			mIbVideo_IncallAndHold.setEnabled(!incallCall.getOnHold() && !incallCall.getRemoteHold());
			
			updateVideoBtnVisibilityInCallAndHold();

			mIvContactDetailsChevron1_InCallAndHold.setOnClickListener(this);
			mIvContactDetailsChevron2_InCallAndHold.setOnClickListener(this);
			
			
			IContactsUICtrlEvents contactsUiCtrlEvents = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
			// These two calls are picked from mCall2's hold flag alone, not from mActiveCallId:
			// with both held, tCall1 is mCall1 and tCall2 is mCall2; with neither held, tCall1 is
			// mCall2 and tCall2 is mCall1.
			CallData tCall1 = !mCall2.getOnHold() ? mCall2 : mCall1;
			CallData tCall2 = mCall2.getOnHold() ? mCall2 : mCall1;
			
			// A chevron appears only when the remote user matches a local contact, that is, when
			// the contact id lookup returns a value above -1.
			if(contactsUiCtrlEvents.getContactIDByNumber(tCall1.getRemoteUser()) > -1) {
				mIvContactDetailsChevron1_InCallAndHold.setVisibility(View.VISIBLE);
			}else {
				mIvContactDetailsChevron1_InCallAndHold.setVisibility(View.GONE);
			}
			
			if(contactsUiCtrlEvents.getContactIDByNumber(tCall2.getRemoteUser())> -1) {
				mIvContactDetailsChevron2_InCallAndHold.setVisibility(View.VISIBLE);
			}else {
				mIvContactDetailsChevron2_InCallAndHold.setVisibility(View.GONE);
			}
			
			//voice mail specific behavior
			{
				// The keypad opens when the top call's start timestamp differs from the saved one
				// and its contact name equals the localized voicemail string. With a call started
				// at 5000 and a saved -2 it opens and 5000 is saved, so later refreshes of the
				// same call do not reopen it.
				long newCallStartTimeStamp = incallCall.getCallStartTimestamp();
				boolean isNewVoiceMail = mOldCallStartTimeStamp != newCallStartTimeStamp;
				if (isNewVoiceMail && TextUtils.equals(incallCall.getContactDisplayName(), LocalString.getStr(R.string.tVoiceMail))) {
					showDTMFKeypad();
					mOldCallStartTimeStamp = newCallStartTimeStamp; // save only if we shown the DTMF keypad	
				}
			}
			
			//fonts settings
			Utils.applyFontsToAllChildViews(getScreenLayout(), false);
			// These run after the call for all child views, so the second argument true on these
			// four views is not overwritten by the general call.
			Utils.applyFontToTextView(mTvDisplayName1_IncallAndHold, true);
			Utils.applyFontToTextView(mTvDisplayName2_IncallAndHold, true);
			Utils.applyFontToTextView(mTvCallState1_IncallAndHold, true);
			Utils.applyFontToTextView(mTvCallState2_IncallAndHold, true);
		}
	}

	@Override
	protected void mapColoringViews() {
		// Each mapping pairs a view id with two color settings, either of which may be null; text
		// views here get only ColorCallText in the first slot, and containers get only a
		// background-type setting in the second.
		super.mapColoringViews();
		addColorViewMapping(R.id.ibTransferCall_IncallAndHold, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.ibSwap_IncallAndHold, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.ibVideo_IncallAndHold, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.ibTransferCall_IncallAndHold, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.ibTransferCall_IncallAndHold, null, ESetting.ColorBrandDefault);
		
		
		addColorViewMapping(R.id.incallAndHold_topDimmedArea, null, ESetting.ColorCallBackground);
		addColorViewMapping(R.id.tvDisplayName1_IncallAndHold, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvCallState1_IncallAndHold, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvTime1_IncallAndHold, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvExtension1_IncallAndHold, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.ivContactDetailsChevron1_IncallAndHold, ESetting.ColorCallText, ESetting.ColorBrandDefault);
		
		addColorViewMapping(R.id.incallAndHold_bottomDimmedArea, null, ESetting.ColorCallBackground);
		addColorViewMapping(R.id.tvDisplayName2_IncallAndHold, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvCallState2_IncallAndHold, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvTime2_IncallAndHold, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvExtension2_IncallAndHold, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.ivContactDetailsChevron2_IncallAndHold, ESetting.ColorCallText, ESetting.ColorBrandDefault);
		
		addColorViewMapping(R.id.llColoredSemiTransparentArea1_IncallAndHold, null, ESetting.ColorSelection);
		addColorViewMapping(R.id.tvRecordingState_IncallAndHold, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.llPoorNetworkIndicator_IncallAndHold, null, ESetting.ColorSelection);
		// This label uses the selection color in inverse coloring mode rather than the normal one.
		addColorViewMapping(R.id.tvNetworkIssue_IncallAndHold, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Inverse);
		addColorViewMapping(R.id.tvCallMediaEncrypted1_IncallAndHold, ESetting.ColorCallText, ESetting.ColorSelection);
		addColorViewMapping(R.id.tvCallMediaEncrypted2_IncallAndHold_UNUSED, ESetting.ColorCallText, ESetting.ColorSelection);
		
		// The codec texts and their slash share ColorCallText so the codec row reads as one line.
		addColorViewMapping(R.id.incallAndHold_callControlLayout, null, ESetting.ColorCallBackground);
		addColorViewMapping(R.id.tvCodec1_IncallAndHold, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvCodecSlash_IncallAndHold, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvCodec2_IncallAndHold, ESetting.ColorCallText, null);
		
		addColorViewMapping(R.id.tibMute_IncallAndHold, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.ibDtmfKeypad_IncallAndHold, ESetting.ColorCallText, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.tibSpeakerphone_IncallAndHold, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.ibIncallDeviceOutput_IncallAndHold, ESetting.ColorCallText, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.tibHoldCall_IncallAndHold, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.ibConference_IncallAndHold, ESetting.ColorCallText, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.ibHangupCall_IncallAndHold, null, ESetting.ColorBrandDefault);
	}


	/**
	 * Publish results need no action on this screen, so the callback is left empty.
	 */
	@Override
	public void onFacebookPublishCompleted(FacebookController.FacebookPublishState aState) {}

}
