/*
 * Shows the in-call screen for a two-party conference and keeps it in step with the two calls held
 * in mCall1 and mCall2. On start, once the phone UI controller reports at least two calls, it
 * wires the buttons to this screen's click handling and caches the views into fields inherited
 * from IncallPhoneScreen. It then fills each party's panel with name, number, codec, encryption
 * label, picture and hold state, and syncs the mute, speaker and hold toggles with the sound
 * manager and UI controller. It also points the base class's current-layout fields at this
 * layout's recording and VU-meter views so shared updates reach them. mapColoringViews adds this
 * layout's view-to-colour-setting pairs on top of the base mappings.
 */
package com.lanvino.voip.ui.phone;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.ToggleImageButton;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

/**
 * Conference variant of the in-call screen; the layout, screen id and coloring come from the
 * overrides below, and the rest of the in-call behaviour is inherited.
 */
public class InConference extends IncallPhoneScreen {

	public InConference(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	protected int getLayoutResourceId() {
		// Layout inflated for this screen; the view ids looked up in showInConferenceScreen and
		// mapColoringViews must exist in it.
		return R.layout.phone_in_conference_2;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.InConference;
	}

	@Override
	protected void onStart() {
		// The base start runs first. updateAudioOutputButton still runs when
		// showInConferenceScreen returns early for fewer than two calls.
		super.onStart();
		showInConferenceScreen();
		updateAudioOutputButton();
	}

	private void showInConferenceScreen() 
	{
		// With zero or one call nothing is bound: no listeners, no cached views and no layout
		// switch, so the fields keep whatever they held before (null on a first start).
		if( getPhoneUICtrl().getCallCount() < 2 )
		{
			return;
		}
		
		// Every listed control reports to this screen's own click handler; the trailing comma in
		// the array initializer is legal Java.
		for(int viewId : new int[] { 
			R.id.ibSplit_InConference, R.id.ibHangupAllCalls_InConference, R.id.ibHangupCall_InConference_Bottom, R.id.ibBackToCall_Incall, R.id.tibMute_InConference, R.id.ibDtmfKeypad_InConference, R.id.tibSpeakerphone_InConference, R.id.tibHoldCall_InConference, R.id.ibIncallDeviceOutput_InConference, 
		})
			getScreenLayout().findViewById(viewId).setOnClickListener( this );

		// The cached views are stored in inherited fields so that other handlers, for example
		// call-timer or state updates, can reach them without looking them up again.
		mTvDisplayName1_InConference = 	(TextView) getScreenLayout().findViewById(R.id.tvDisplayName1_InConference);
		mTvExtension1_InConference	= 	(TextView) getScreenLayout().findViewById(R.id.tvExtension1_InConference);
		mTvCallState1_InConference 	= 	(TextView) getScreenLayout().findViewById(R.id.tvCallState1_InConference);
		mTvTime1_InConference 		= 	(TextView) getScreenLayout().findViewById(R.id.tvTime1_InConference);
		mTvCodec1_InConference		= 	(TextView) getScreenLayout().findViewById(R.id.tvCodec1_InConference);
		mIvPicture1_InConference	= 	(ImageView) getScreenLayout().findViewById(R.id.ivContactImage1_InConference);
		mTvCallMediaEncypted1_InConference = (TextView) getScreenLayout().findViewById(R.id.tvCallMediaEncrypted1_InConference);
		mIvRecordingIndicator_InConference = (ImageView) getScreenLayout().findViewById(R.id.ivRecordingState_InConference);
		mIvMicVuMeter_InConference = (ImageView) getScreenLayout().findViewById(R.id.ivMicVuMeter_InConference);
		mIvSpeakVuMeter_InConference = (ImageView) getScreenLayout().findViewById(R.id.ivSpeakVuMeter_InConference);
		
 
		mTvDisplayName2_InConference = 	(TextView) getScreenLayout().findViewById(R.id.tvDisplayName2_InConference);
		mTvExtension2_InConference	= 	(TextView) getScreenLayout().findViewById(R.id.tvExtension2_InConference);
		mTvCallState2_InConference 	= 	(TextView) getScreenLayout().findViewById(R.id.tvCallState2_InConference);
		mTvTime2_InConference 		= 	(TextView) getScreenLayout().findViewById(R.id.tvTime2_InConference);
		mTvCodec2_InConference		= 	(TextView) getScreenLayout().findViewById(R.id.tvCodec2_InConference);
		mIvPicture2_InConference 	= 	(ImageView) getScreenLayout().findViewById(R.id.ivContactImage2_InConference);
		mTvCallMediaEncypted2_InConference = (TextView) getScreenLayout().findViewById(R.id.tvCallMediaEncrypted2_InConference_UNUSED);
				 
		
		
		mTibSpeakerphone_InConference = (ToggleImageButton) getScreenLayout().findViewById(R.id.tibSpeakerphone_InConference);
		mDeviceOutput_InConference = (ImageView) getScreenLayout().findViewById(R.id.ibIncallDeviceOutput_InConference);
		
		mTibMute_InConference = (ToggleImageButton) getScreenLayout().findViewById(R.id.tibMute_InConference);
		mTibHoldCall_InConference = (ToggleImageButton) getScreenLayout().findViewById(R.id.tibHoldCall_InConference);
		
		// On Android, a TextView whose ellipsize mode is marquee scrolls only while selected. If
		// the layout uses marquee, these calls are what make long names and states scroll.
		mTvDisplayName1_InConference.setSelected(true);
		mTvDisplayName2_InConference.setSelected(true);
		mTvCallState1_InConference.setSelected(true);
		mTvCallState2_InConference.setSelected(true);
		
		mPoorNetworkQualityInidicator_InConference = (LinearLayout) getScreenLayout().findViewById(R.id.llPoorNetworkIndicator_InConference);
		mIvContactDetailsChevron1_InConference = (ImageView) getScreenLayout().findViewById(R.id.ivContactDetailsChevron1_InConference);
		mIvContactDetailsChevron2_InConference = (ImageView) getScreenLayout().findViewById(R.id.ivContactDetailsChevron2_InConference);
		
		// Switching the shared "current" indicators here means recording and VU-meter refreshes
		// done through mCurr* fields land on this layout, not on a single-call one.
		mCurrentIncallLayout = EIncallLayout.eInConference;
		mCurrIvRecordingIndicator = mIvRecordingIndicator_InConference;
		mCurrIvMicVuMeter = mIvMicVuMeter_InConference;
		mCurrIvSpeakVuMeter = mIvSpeakVuMeter_InConference;
		
		mBottomContainer_InConference = getScreenLayout().findViewById(R.id.llBottomContainer_InConference);
		
		// When the display name is empty, the number moves into the name row and the extension row
		// is blanked. Example: user "1001" with no display name gives name "1001", extension "",
		// full "1001", so the equals checks below take the number-in-name-row path.
		String strExtension1 = mCall1.getRemoteUser();
		String strDisplayName1 = mCall1.getRemoteDisplayName();
		String fullExtension1 = strExtension1;
		if( TextUtils.isEmpty(strDisplayName1) ) {
			strDisplayName1 = strExtension1;
			strExtension1 = "";
		}
		
		String strExtension2 = mCall2.getRemoteUser();
		String strDisplayName2 = mCall2.getRemoteDisplayName();
		String fullExtension2 = strExtension2;
		if( TextUtils.isEmpty(strDisplayName2) ) {
			strDisplayName2 = strExtension2;
			strExtension2 = "";
		}
		// Three formatting paths. The first formats the full number with Validator. The second
		// shows it unformatted. The default asks the phone UI events for a formatted number. In
		// each path a real display name keeps the name row and puts the number in the extension
		// row.
		if (Utils.isMetaswitch()) {
			String formatted1 = Validator.getMetaswitchFormattedNumber(fullExtension1);
			String formatted2 = Validator.getMetaswitchFormattedNumber(fullExtension2);			
			
			if(strDisplayName1.equals(fullExtension1)) {
			    mTvDisplayName1_InConference.setText(formatted1);
			    mTvExtension1_InConference.setText(strExtension1);
			}
			else {
				mTvDisplayName1_InConference.setText(strDisplayName1);
				mTvExtension1_InConference.setText(formatted1);
			}
			
			if(strDisplayName2.equals(fullExtension2)) {
				mTvDisplayName2_InConference.setText(formatted2);
				mTvExtension2_InConference.setText(strExtension2);
			}
			else {
				mTvDisplayName2_InConference.setText(strDisplayName2);
				mTvExtension2_InConference.setText(formatted2);
			}
		} else if (Utils.isPhytter()) {
			// A number shown as the name clears the extension row, so the same digits never appear
			// twice.
			if (strDisplayName1.equals(fullExtension1)) {
				mTvDisplayName1_InConference.setText(fullExtension1);
				mTvExtension1_InConference.setText("");
			} else {				
				mTvDisplayName1_InConference.setText(strDisplayName1);
				mTvExtension1_InConference.setText(strExtension1);
			}

			if (strDisplayName2.equals(fullExtension2)) {
				mTvDisplayName2_InConference.setText(fullExtension2);
				mTvExtension2_InConference.setText("");
			} else {
				mTvDisplayName2_InConference.setText(strDisplayName2);
				mTvExtension2_InConference.setText(strExtension2);
			}
		  }
		else {
			if(strDisplayName1.equals(fullExtension1)) {
			    // When the name is the number itself, the formatted full number goes in the name
			    // row. Otherwise the display name stays and the extension row gets the formatted
			    // remote user.
			    mTvDisplayName1_InConference.setText(getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(fullExtension1, true));
			    mTvExtension1_InConference.setText("");
			}
			else {
				mTvDisplayName1_InConference.setText(strDisplayName1);
				mTvExtension1_InConference.setText(getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(strExtension1, true));
			}
			
			if(strDisplayName2.equals(fullExtension2)) {
				mTvDisplayName2_InConference.setText(getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(fullExtension2, true));
				mTvExtension2_InConference.setText("");
			}
			else {
				mTvDisplayName2_InConference.setText(strDisplayName2);
				mTvExtension2_InConference.setText(getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(strExtension2, true));
			}
		}
		// ---------------------------------------------------
		// MEDIA CODEC
		// ---------------------------------------------------			
		String codec1 = mCall1.getMediaCodec();
		String codec2 = mCall2.getMediaCodec();
		Boolean isEncrypted1 = mCall1.getIsEncrypted();
		mCall1.getIsEncrypted();
		Boolean isEncrypted2 = false;
		
		mTvCodec1_InConference.setText(LocalString.getStr(R.string.tCodec, codec1));
		mTvCallMediaEncypted1_InConference.setVisibility(isEncrypted1 ? View.VISIBLE : View.GONE);
		mTvCodec2_InConference.setText(LocalString.getStr(R.string.tCodec, codec2));
		mTvCallMediaEncypted2_InConference.setVisibility(isEncrypted2 ? View.VISIBLE : View.GONE);
		
		// This setting collapses the whole codec row for both parties, not just the text.
		if( mSettingsUiCtrl.getBool( ESetting.HideAudioCodec ) )
			getScreenLayout().findViewById(R.id.llCodecInfo_Conference).setVisibility(View.GONE);

		// ---------------------------------------------------
		// CONTACT PICTURE
		// ---------------------------------------------------
		
		Bitmap picture = null;
		// Picture priority for the first party: the contact photo is used only when a photo id
		// exists, and a non-null Facebook friend picture overrides it.
		if(mCall1.getRemotePhotoId() != null)
			picture = mCall1.getPhoto();
		
		final IFacebookUiCtrlEvents facebookUI = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
		Bitmap bitmapPhoto = facebookUI.getFriendProfilePicture( mCall1.getRemoteUserFacebookUid() );
		if( bitmapPhoto != null )
			picture = bitmapPhoto;

		// Any picture is shown only while the ContactImage setting is on; otherwise the company
		// avatar is used even when a photo was found.
		if( picture != null && mSettingsUiCtrl.getBool( ESetting.ContactImage ) ) {
			mIvPicture1_InConference.setImageBitmap( picture );
		}
		else		
			mIvPicture1_InConference.setImageResource(R.drawable.company_avatar);
		
		// Reset so the first party's picture cannot carry over. The second party gets only the
		// contact photo, with no Facebook lookup.
		picture = null;
		if(mCall2.getRemotePhotoId() != null)
			picture = mCall2.getPhoto();
		if( picture != null && mSettingsUiCtrl.getBool( ESetting.ContactImage )  )
			mIvPicture2_InConference.setImageBitmap( picture );
		else		
			mIvPicture2_InConference.setImageResource(R.drawable.company_avatar);
		
		// Runs before the speaker state is read, so the toggle below reflects any change this
		// inherited check makes.
		verifySpeakerPhoneOnAtHugeScreen();
		
		boolean bSpeakerphoneOn = SipStackManager.getInstance().getSoundMgr().isSpeakerphoneOn();
		mTibSpeakerphone_InConference.setChecked( bSpeakerphoneOn );
		
		boolean bMicrMuteOn = getPhoneUICtrl().isMicrophoneMuted();
		mTibMute_InConference.setChecked( bMicrMuteOn );
				
		// The single hold toggle mirrors only the first call's local hold flag.
		mTibHoldCall_InConference.setChecked(mCall1.getOnHold());
		
		ISettingsUiCtrlActions settingsUICtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		// Meters appear only when both the feature flag and the user's show setting are true;
		// either one false hides both.
		boolean showVuMeters = settingsUICtrl.getBool(ESetting.FeatureAudioMeters) && 
							   settingsUICtrl.getBool(ESetting.ShowAudioMeters);
		mIvSpeakVuMeter_InConference.setVisibility(showVuMeters ? View.VISIBLE : View.GONE);
		mIvMicVuMeter_InConference.setVisibility(showVuMeters ? View.VISIBLE : View.GONE);

		// The indicator is on only while recording is active and not paused; paused recording
		// shows the same as no recording.
		_updateRecordingIndicator(mIvRecordingIndicator_InConference, getPhoneUICtrl().isCallRecordingActive() && !getPhoneUICtrl().isCallRecordingPaused());
		
		int callState1_strResId;
		// Local hold takes precedence over remote hold. Example: a call held by both sides shows
		// tOnHold, and a call held only by the far end shows tOnHoldbyOtherParty.
		if(mCall1.getOnHold())
			callState1_strResId = R.string.tOnHold;
		else if (mCall1.getRemoteHold())
			callState1_strResId = R.string.tOnHoldbyOtherParty;
		else
			callState1_strResId = R.string.tInConference;
		
		mTvCallState1_InConference.setText(LocalString.getStr(callState1_strResId));
		
		int callState2_strResId;
		if(mCall2.getOnHold())
			callState2_strResId = R.string.tOnHold;
		else if (mCall2.getRemoteHold())
			callState2_strResId = R.string.tOnHoldbyOtherParty;
		else
			callState2_strResId = R.string.tInConference;
		
		mTvCallState2_InConference.setText(LocalString.getStr(callState2_strResId));
		
		// The chevrons report to the same click handler as the buttons. Their visibility, set
		// below, decides whether a tap is possible.
		mIvContactDetailsChevron1_InConference.setOnClickListener(this);
		mIvContactDetailsChevron2_InConference.setOnClickListener(this);
		
		IContactsUICtrlEvents contactsUI = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
		// A contact id of 0 or more shows the chevron; -1 or below hides it. The lookup uses the
		// raw remote user, not the formatted text shown.
		if( contactsUI.getContactIDByNumber(mCall1.getRemoteUser()) > -1)
			mIvContactDetailsChevron1_InConference.setVisibility(View.VISIBLE);
		else
			mIvContactDetailsChevron1_InConference.setVisibility(View.GONE);
		if( contactsUI.getContactIDByNumber(mCall2.getRemoteUser()) > -1)
			mIvContactDetailsChevron2_InConference.setVisibility(View.VISIBLE);
		else
			mIvContactDetailsChevron2_InConference.setVisibility(View.GONE);
		
		// The default font goes to every child first, then the alternate font goes to names and
		// states; reversing the order would overwrite the names and states with the default.
		Utils.applyFontsToAllChildViews(getScreenLayout(), false);
		Utils.applyFontToTextView(mTvDisplayName1_InConference, true);
		Utils.applyFontToTextView(mTvDisplayName2_InConference, true);
		Utils.applyFontToTextView(mTvCallState1_InConference, true);
		Utils.applyFontToTextView(mTvCallState2_InConference, true);
		
	}
	
	@Override
	protected void		mapColoringViews() {
		// The base mappings are added first, then this layout's. Each call pairs a view id with
		// two colour settings, and null leaves that slot uncoloured.
		super.mapColoringViews();

		addColorViewMapping( R.id.inConference_topDimmedArea,									null,	ESetting.ColorCallBackground );
		addColorViewMapping( R.id.tvDisplayName1_InConference,									ESetting.ColorCallText,			null );
		addColorViewMapping( R.id.tvCallState1_InConference,									ESetting.ColorCallText,			null );
		addColorViewMapping( R.id.tvTime1_InConference,											ESetting.ColorCallText,			null );
		addColorViewMapping( R.id.tvExtension1_InConference,									ESetting.ColorCallText,			null );
		// The chevrons take both a text colour and the brand colour, unlike the plain text rows,
		// which set only the first slot.
		addColorViewMapping( R.id.ivContactDetailsChevron1_InConference,						ESetting.ColorCallText,			ESetting.ColorBrandDefault );
		
		addColorViewMapping( R.id.inConference_bottomDimmedArea,								null,	ESetting.ColorCallBackground );
		addColorViewMapping( R.id.tvDisplayName2_InConference,									ESetting.ColorCallText,			null );
		addColorViewMapping( R.id.tvCallState2_InConference,									ESetting.ColorCallText,			null );
		addColorViewMapping( R.id.tvTime2_InConference,											ESetting.ColorCallText,			null );
		addColorViewMapping( R.id.tvExtension2_InConference,									ESetting.ColorCallText,			null );
		addColorViewMapping( R.id.ivContactDetailsChevron2_InConference,						ESetting.ColorCallText,			ESetting.ColorBrandDefault );

		// The semi-transparent strip and the poor-network bar both use the selection colour, so
		// they match whatever accent the user picked.
		addColorViewMapping( R.id.llColoredSemiTransparentArea1_InConference,					null,	ESetting.ColorSelection );
		addColorViewMapping( R.id.tvRecordingState_InConference,								ESetting.ColorCallText,			null );
		
		addColorViewMapping( R.id.llPoorNetworkIndicator_InConference,							null,	ESetting.ColorSelection );
		// This text gets the selection colour in Inverse mode, the only mapping here with an
		// explicit coloring mode.
		addColorViewMapping( R.id.tvNetworkIssue_InConf,										null,			ESetting.ColorSelection, ColoringHelper.EColoringMode.Inverse );

		addColorViewMapping(R.id.tvCallMediaEncrypted1_InConference,						    ESetting.ColorCallText, ESetting.ColorSelection);
	    addColorViewMapping(R.id.tvCallMediaEncrypted2_InConference_UNUSED,						ESetting.ColorCallText, ESetting.ColorSelection);
		
		// The call-control area shares the call background setting with the top and bottom dimmed
		// areas.
		addColorViewMapping( R.id.inConference_callControlLayout,								null,	ESetting.ColorCallBackground );
		
		addColorViewMapping( R.id.tvCodec1_InConference,										ESetting.ColorCallText,			null );
		addColorViewMapping( R.id.tvCodecSlash_InConference,									ESetting.ColorCallText,			null );
		addColorViewMapping( R.id.tvCodec2_InConference,										ESetting.ColorCallText,			null );
		
		// Toggle buttons set only the brand slot, while the plain buttons with icons also take the
		// call text colour.
		addColorViewMapping( R.id.tibMute_InConference,											null,			ESetting.ColorBrandDefault );
		addColorViewMapping( R.id.ibDtmfKeypad_InConference,									ESetting.ColorCallText,			ESetting.ColorBrandDefault );
		addColorViewMapping( R.id.tibSpeakerphone_InConference,									null,			ESetting.ColorBrandDefault );
		addColorViewMapping( R.id.ibIncallDeviceOutput_InConference,							ESetting.ColorCallText,			ESetting.ColorBrandDefault );
		addColorViewMapping( R.id.tibHoldCall_InConference,										null,			ESetting.ColorBrandDefault );
		addColorViewMapping( R.id.ibSplit_InConference,											ESetting.ColorCallText,			ESetting.ColorBrandDefault );
		addColorViewMapping( R.id.ibHangupAllCalls_InConference,								null,			ESetting.ColorBrandDefault );	
	}

	@Override
	public void onFacebookPublishCompleted(FacebookController.FacebookPublishState publishState) {
	}
}
