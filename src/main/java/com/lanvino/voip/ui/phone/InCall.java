/*
 * Shows the in-call screen for a single call. onStart binds the view fields and click handlers,
 * then fills them from mCall1 if the inherited mCalls list has entries. showIncallScreen picks the
 * name and extension text by build flavor, trims the URI domain, and adds a count of extra
 * matching contacts. It then updates codec, encryption, photo, the speaker, mute and hold toggles,
 * recording, meters, call state and contact-details views. mapColoringViews registers which
 * settings color each view, and onNativeCallTerminated re-enables the add-call button that
 * showIncallScreen disables during a native call.
 */
package com.lanvino.voip.ui.phone;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.genband.GenbandUtils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.ToggleImageButton;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.List;

public class InCall extends IncallPhoneScreen {

	/**
	 * Start timestamp of the last call for which the DTMF keypad was opened automatically. It
	 * lives on the screen object, so it survives repeated onStart calls. It starts at -2, so a
	 * first voicemail call opens the keypad unless its own timestamp is also -2.
	 */
	private long mOldCallStartTimeStamp = -2;

	public InCall(MainActivity aoActivity) {
		super(aoActivity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.phone_incall_2;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.InCall;
	}

	/**
	 * Binds the views before calling super.onStart, so the fields this class sets are in place
	 * before the base start logic runs.
	 */
	@Override
	protected void onStart() {
		initViewObjects();
		super.onStart();
		// showIncallScreen reads mCall1 in its first statement, so it runs only when mCalls has at
		// least one entry. With no calls, the views stay bound but unfilled and only an error is
		// logged.
		if (mCalls.size() == 0) {
			Log.e("IncallPhoneScreen", "InCall - number of calls is zero");
		} else {
			showIncallScreen();
		}
	}

	private void initViewObjects() {
		// All nine controls share this screen as their click listener.
		int[] lIds = new int[] {
				R.id.ibAddCall_Incall,
				R.id.ibHangupCall_Incall,
				R.id.ibBackToCall_Incall,
				R.id.tibHoldCall_Incall,
				R.id.ibVideo_Incall,
				R.id.tibMute_Incall,
				R.id.ibDtmfKeypad_Incall,
				R.id.tibSpeakerphone_Incall,
				R.id.ibIncallDeviceOutput };
		for (int id : lIds) {
			getScreenLayout().findViewById(id).setOnClickListener(this);
		}
		// INVISIBLE rather than GONE hides these buttons but keeps their space in the layout, so
		// the other buttons do not shift.
		if (mSettingsUiCtrl.getBool(ESetting.FeatureHideHoldCallButton)) {
			getScreenLayout().findViewById(R.id.tibHoldCall_Incall).setVisibility(View.INVISIBLE);
		}

		if (mSettingsUiCtrl.getBool(ESetting.FeatureHideAddCallButton)) {
			getScreenLayout().findViewById(R.id.ibAddCall_Incall).setVisibility(View.INVISIBLE);
		}


		mTvDisplayName_Incall = (TextView)getScreenLayout().findViewById(R.id.tvDisplayName_Incall);
		mTvExtension_Incall = (TextView)getScreenLayout().findViewById(R.id.tvExtension_Incall);
		mTvCallState_Incall = (TextView)getScreenLayout().findViewById(R.id.tvCallState_Incall);
		mTvTime_Incall = (TextView)getScreenLayout().findViewById(R.id.tvTime_Incall);
		mTvCodec_Incall = (TextView)getScreenLayout().findViewById(R.id.tvCodec_Incall);
		mTvPktLoss_Incall = (TextView)getScreenLayout().findViewById(R.id.tvPktLoss_Incall);

		mIvContactImage = (ImageView)getScreenLayout().findViewById(R.id.ivContactImage_Incall);
		mIvRecordingIndicator_Incall = (ImageView)getScreenLayout().findViewById(R.id.ivRecordingState_Incall);
		mIvMicVuMeter_Incall = (ImageView)getScreenLayout().findViewById(R.id.ivMicVuMeter_Incall);
		mIvSpeakVuMeter_Incall = (ImageView)getScreenLayout().findViewById(R.id.ivSpeakVuMeter_Incall);
		mTvCallMediaEncrypted_Incall = (TextView)getScreenLayout().findViewById(R.id.tvCallMediaEncrypted_Incall);
		
		mTibSpeakerphone_Incall = (ToggleImageButton)getScreenLayout().findViewById(R.id.tibSpeakerphone_Incall);
		mDeviceOutput = (ImageView)getScreenLayout().findViewById(R.id.ibIncallDeviceOutput);
		mTibMute_Incall = (ToggleImageButton)getScreenLayout().findViewById(R.id.tibMute_Incall);
		mTibHoldCall_Incall = (ToggleImageButton)getScreenLayout().findViewById(R.id.tibHoldCall_Incall);
		mIbAddCall_Incall = (ImageView) getScreenLayout().findViewById(R.id.ibAddCall_Incall);
		mIbVideo_Incall = getScreenLayout().findViewById(R.id.ibVideo_Incall);
		mLlActionBar_Incall = (LinearLayout) getScreenLayout().findViewById(R.id.llActionBar_Incall);
		mIbBackToCall_InCall = (ImageButton)getScreenLayout().findViewById(R.id.ibBackToCall_Incall);
		mIvContactDetailsChevron = (ImageView)getScreenLayout().findViewById(R.id.ivContactDetailsChevron);
		mPoorNetworkQualityInidicator_Incall = (LinearLayout)getScreenLayout().findViewById(R.id.llPoorNetworkIndicator_Incall);

		mTvCallState_Incall.setSelected(true);
		// Resets the layout state to the single-call case. mCall2 is cleared, and the current
		// recording and meter views point at this layout's views, so shared code updates these
		// views.
		mCall2 = null;
		mCurrentIncallLayout = EIncallLayout.eIncall;
		mCurrIvRecordingIndicator = mIvRecordingIndicator_Incall;
		mCurrIvMicVuMeter = mIvMicVuMeter_Incall;
		mCurrIvSpeakVuMeter = mIvSpeakVuMeter_Incall;
	}

	private void showIncallScreen() {
		String strExtension1 = mCall1.getRemoteUser();
		String strDisplayName1 = mCall1.getRemoteDisplayName();
		String strDisplayName= "";
		String emptyExtension="";
		String fullExtenison=strExtension1;

		String strContactMethod = mCall1.getContactMethod();

		// Example: the remote user is "1001" and the display name is empty. The name becomes
		// "1001" and strExtension1 becomes "". fullExtenison still holds "1001", so the branches
		// below can tell that the name equals the number.
		if (TextUtils.isEmpty(strDisplayName1)) {
			strDisplayName1 = strExtension1;
			strExtension1 = emptyExtension;
		}
		// When the name is just the number, the formatted number becomes the name and the
		// extension line is blanked. Otherwise the name is kept and the formatted number shows as
		// the extension.
		if(Utils.isMetaswitch()) {
			String formattedMetaswitchExtension = Validator.getMetaswitchFormattedNumber(fullExtenison);
			if(strDisplayName1.equals(fullExtenison)){
				strDisplayName =formattedMetaswitchExtension;
				mTvExtension_Incall.setText(emptyExtension);
			}else {
				strDisplayName =strDisplayName1;
				mTvExtension_Incall.setText(formattedMetaswitchExtension);
			}
		}
		else if(Utils.isPhytter()) {
		// In this branch the name is never changed. Only the extension line switches between blank
		// and the raw strExtension1.
		if(strDisplayName1.equals(fullExtenison)){
			strDisplayName =strDisplayName1;
			mTvExtension_Incall.setText(emptyExtension);
		}else {
			strDisplayName =strDisplayName1;
			mTvExtension_Incall.setText(strExtension1);
		}
		}
		else if (Utils.isGenbandAny()) {
			// modified records whether the call-grabber case already filled both values. It stays
			// false for a non-grabber number, and also when the call was pushed to VoIP but
			// getLastCall returned null. In both cases the plain name and extension are used.
			boolean modified = false;
			if (getMainActivity().isCallGrabber(fullExtenison)) {
				if (getPhoneUICtrl().isPushedToVoip()) {
					CallData pushedToCallCall = getPhoneUICtrl().getLastCall();
					if (pushedToCallCall != null) {
						strDisplayName = pushedToCallCall.getRemoteDisplayName();
						mTvExtension_Incall.setText(pushedToCallCall.getRemoteUser());
						modified = true;
					}
				} else {
					strDisplayName = "Call Grabber";
					mTvExtension_Incall.setText(LocalString.getStr(R.string.tCallGrabberItem));
					modified = true;
				}
			}
			if (!modified) {
				strDisplayName = strDisplayName1;
				mTvExtension_Incall.setText(strExtension1);
			}
		}
		else
		{

			// Default branch. The number is formatted through the phone UI controller, and any
			// contact method is appended in parentheses. For example, extension "1001" with method
			// "mobile" gives the formatted number followed by " (mobile)".
			if(strDisplayName1.equals(fullExtenison)) {
				strDisplayName= getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(strDisplayName1, true);
		  mTvExtension_Incall.setText(emptyExtension);}
			else{
				strDisplayName= strDisplayName1;
				mTvExtension_Incall.setText(getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().
						getFormattedNumber(strExtension1, true) +
						(TextUtils.isEmpty(strContactMethod) ? "" : " (" + strContactMethod + ")"));}
		}
		// Everything from the first "@" onward is cut. Because the test is > 0, a name with no "@"
		// or one starting with "@" is left as it is.
		if (!mSettingsUiCtrl.getBool(ESetting.ShowUriDomain)) {
			int liRemoveFrom = strDisplayName.indexOf("@");
			if (liRemoveFrom > 0)
				strDisplayName = (String) strDisplayName.subSequence(0, liRemoveFrom);
		}
		// One matching contact is the expected case, so only the extras are counted. For example,
		// 3 contacts sharing the number append "(+2 …)". A count of 1 or 0, or the -1 default,
		// adds nothing.
		int extraContacts	= -1;
		if(mCall1!=null)
			extraContacts  = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getNumberOfContactsByPhoneNumber(mCall1.getRemoteUser())-1;
		if(extraContacts>0)
		{
			strDisplayName += "(+"+extraContacts+" "+LocalString.getStr(R.string.tInCallExtraContacts)+")";
		}
		mTvDisplayName_Incall.setText(strDisplayName);
		String strMediaCodec = mCall1.getMediaCodec();
		Boolean isEncrypted = mCall1.getIsEncrypted();
		mTvCodec_Incall.setText(LocalString.getStr(R.string.tCodec,strMediaCodec));
		mTvCallMediaEncrypted_Incall.setVisibility(isEncrypted?View.VISIBLE:View.GONE);
		if (mSettingsUiCtrl.getBool(ESetting.HideAudioCodec)) {
			mTvCodec_Incall.setVisibility(View.GONE);
		}

		// loPhoto is fetched only when the call has a remote photo id.
		Bitmap loPhoto = null;
		if(mCall1 != null && mCall1.getRemotePhotoId() != null)
		{
			loPhoto = mCall1.getPhoto();
		}

		ISettingsUiCtrlActions loSettingsCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		// With ContactImage off, the avatar is always shown. With a photo id, getRemotePhoto wins
		// over loPhoto. If both are null, the ImageView keeps whatever it already showed.
		if (loSettingsCtrl.getBool(ESetting.ContactImage))
		{
			if(mCall1.getRemotePhotoId() != null)
			{
				if(mCall1.getRemotePhoto() == null)
				{
					if(loPhoto != null)
						mIvContactImage.setImageBitmap(loPhoto);
				}
				else
				{
					mIvContactImage.setImageBitmap(mCall1.getRemotePhoto());
				}
			}
			else
			{
				if(loPhoto != null)
					mIvContactImage.setImageBitmap(loPhoto);
				else
				{
					// The avatar is set first, so the image is never blank while the background
					// loader may later replace it. That loader runs only when the call info is
					// non-empty and the secondary contact source is enabled.
					mIvContactImage.setImageResource(R.drawable.company_avatar);
					if(mCall1 != null && mCall1.getCallInfo() != null && !mCall1.getCallInfo().equals("")){

						if(loSettingsCtrl.genbandEnabled()){
							GenbandUtils.loadPhotoBitmapOnDifferentThread(mIvContactImage, mCall1);
						}
					} else
					{
						mIvContactImage.setImageResource(R.drawable.company_avatar);
					}
				}
			}
		}
		else
		{
			mIvContactImage.setImageResource(R.drawable.company_avatar);
		}

		verifySpeakerPhoneOnAtHugeScreen();

		// The speaker, mute and hold toggles are set from the current sound, microphone and call
		// state each time the screen is shown, so they do not keep stale checked states.
		boolean bSpeakerphoneOn = false;
		bSpeakerphoneOn = SipStackManager.getInstance().getSoundMgr().isSpeakerphoneOn();
		mTibSpeakerphone_Incall.setChecked(bSpeakerphoneOn);
		boolean bMicrMuteOn = false;

		bMicrMuteOn = getPhoneUICtrl().isMicrophoneMuted();

		mTibMute_Incall.setChecked(bMicrMuteOn);
		mTibHoldCall_Incall.setChecked(mCall1.getOnHold());

		// Adding a call is blocked while a native call is in progress. onNativeCallTerminated
		// restores the enabled button and its image.
		if (getPhoneUICtrl().isNativeCallInProgress()) {
			mIbAddCall_Incall.setEnabled(false);
			mIbAddCall_Incall.setImageResource(R.drawable.btn_add_call_disabled);
		}
		else {
			mIbAddCall_Incall.setEnabled(true);
			mIbAddCall_Incall.setImageResource(R.drawable.btn_add_call);
		}

		// Meters appear only when both the feature flag and the user setting are on.
		boolean bShowMeters = loSettingsCtrl.getBool(ESetting.FeatureAudioMeters)
							&& loSettingsCtrl.getBool(ESetting.ShowAudioMeters);

		mIvSpeakVuMeter_Incall.setVisibility(bShowMeters ? View.VISIBLE : View.GONE);
		mIvMicVuMeter_Incall.setVisibility(bShowMeters ? View.VISIBLE : View.GONE);
		// The indicator shows as active only while recording runs and is not paused.
		_updateRecordingIndicator(mIvRecordingIndicator_Incall, getPhoneUICtrl().isCallRecordingActive() && !getPhoneUICtrl().isCallRecordingPaused());

		String strCallState;
		// Local hold takes precedence over remote hold. The STATE_CONNECTING check below overrides
		// both labels.
		if (mCall1.getOnHold())
			strCallState = LocalString.getStr(R.string.tOnHold);
		else if (mCall1.getRemoteHold())
			strCallState = LocalString.getStr(R.string.tOnHoldbyOtherParty);
		else
			strCallState = LocalString.getStr(R.string.tInCall);
		if (mCall1.getCallState() == ICallStateObserver.ECallStates.STATE_CONNECTING)
			mTvCallState_Incall.setText(R.string.tConnecting);
		else
			mTvCallState_Incall.setText(strCallState);

		// Video is disabled whenever either side has the call on hold.
		mIbVideo_Incall.setEnabled(!mCall1.getOnHold() && !mCall1.getRemoteHold());
		updateVideoBtnVisibilityInCall();

		IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
		// A friend profile picture, when found, replaces any image chosen above, but only while
		// ContactImage is on.
		Bitmap pic = facebook.getFriendProfilePicture(mFacebookFriend1Id);
		if(pic != null && mSettingsUiCtrl.getBool(ESetting.ContactImage)){
			mIvContactImage.setImageBitmap(pic);
		}

		mIvContactDetailsChevron.setOnClickListener(this);

		// The contact lookup uses mCall2 when it is set, otherwise mCall1.
		CallData correctData = mCall2 != null? mCall2 : mCall1;

		IContactsUICtrlEvents contactsUiCtrl = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
		int cid = contactsUiCtrl.getContactIDByNumber(correctData.getRemoteUser());
		GenbandContactDataObject loGenbandContact = null;

		// The secondary contact source is searched only when the local lookup failed (cid < 0). It
		// tries the plain number first, then the number with its domain, and takes the first
		// match.
		if (cid < 0 && mSettingsUiCtrl.genbandEnabled()) {
			IGenbandContactUICtrlEvents genbandContactsUiCtrl = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
			List<GenbandContactDataObject> listGenbandContact = genbandContactsUiCtrl.getContactByNumber(correctData.getRemoteUser(), correctData.getAccountNickname());
			if (listGenbandContact.isEmpty())
				listGenbandContact = genbandContactsUiCtrl.getContactByNumber(correctData.getRemoteUserWithDomain(), correctData.getAccountNickname());
			if (!listGenbandContact.isEmpty())
				loGenbandContact = listGenbandContact.get(0);
		}

		// The details chevron is visible when either lookup found a contact.
		if (cid <= -1 && loGenbandContact == null)
			mIvContactDetailsChevron.setVisibility(View.GONE);
		else
			mIvContactDetailsChevron.setVisibility(View.VISIBLE);

		// mOldCallStartTimeStamp changes only when the keypad is opened. So a second onStart for
		// the same voicemail call does not reopen it, and non-voicemail calls leave it untouched.
		long newCallStartTimeStamp = mCall1.getCallStartTimestamp();

		// Open the keypad once per new voicemail call
		if (mOldCallStartTimeStamp != newCallStartTimeStamp && TextUtils.equals(mCall1.getContactDisplayName(), LocalString.getStr(R.string.tVoiceMail))) {
			showDTMFKeypad();
			mOldCallStartTimeStamp = newCallStartTimeStamp;
		}

		// The bulk font pass runs first with false. The two calls after it then set the name and
		// call-state views to true, overriding the bulk pass, so this order must be kept.
		Utils.applyFontsToAllChildViews(getScreenLayout(), false);
		Utils.applyFontToTextView(mTvDisplayName_Incall, true);
		Utils.applyFontToTextView(mTvCallState_Incall, true);
	}

	@Override
	protected void mapColoringViews() {
		// Calls super first so the base mappings are registered before this layout's own.
		super.mapColoringViews();

		// In each mapping, the second argument is the call-text color setting and the third is a
		// background-type setting (call background, brand or selection). null leaves that slot
		// unmapped. Only tvNetworkIssue_Incall also passes Inverse mode.
		addColorViewMapping(R.id.incall_topDimmedArea, null, ESetting.ColorCallBackground);

		addColorViewMapping(R.id.tvDisplayName_Incall, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvTime_Incall, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvExtension_Incall, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.ivContactDetailsChevron, ESetting.ColorCallText, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.tvCallMediaEncrypted_Incall, ESetting.ColorCallText, ESetting.ColorSelection);
		
		addColorViewMapping(R.id.llColoredSemiTransparentArea_Incall, null, ESetting.ColorSelection);
		addColorViewMapping(R.id.tvRecordingState_Incall, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.llPoorNetworkIndicator_Incall, null, ESetting.ColorSelection);
		addColorViewMapping(R.id.tvCallState_Incall, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tvNetworkIssue_Incall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Inverse);
		addColorViewMapping(R.id.tvPktLoss_Incall, null, ESetting.ColorSelection);

		addColorViewMapping(R.id.incall_callControlLayout, null, ESetting.ColorCallBackground);
		addColorViewMapping(R.id.tvCodec_Incall, ESetting.ColorCallText, null);
		addColorViewMapping(R.id.tibMute_Incall, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.ibDtmfKeypad_Incall, ESetting.ColorCallText, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.tibSpeakerphone_Incall, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.tibHoldCall_Incall, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.ibIncallDeviceOutput, ESetting.ColorCallText, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.ibAddCall_Incall, ESetting.ColorCallText, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.ibVideo_Incall, ESetting.ColorCallText, ESetting.ColorBrandDefault);
	}

	@Override
	public void onNativeCallTerminated() {
		// mIbAddCall_Incall stays null until initViewObjects runs in onStart, so this callback may
		// arrive before the view is bound.
		if (mIbAddCall_Incall != null) {
			mIbAddCall_Incall.setEnabled(true);
			mIbAddCall_Incall.setImageResource(R.drawable.btn_add_call);
		}

	}

	@Override
	public void onFacebookPublishCompleted(FacebookController.FacebookPublishState aeState) {

	}
}
