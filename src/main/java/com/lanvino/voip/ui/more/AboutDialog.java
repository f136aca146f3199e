package com.lanvino.voip.ui.more;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CustomNotificDlg;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.NotificationDialog;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.Map;

public class AboutDialog {
	
	private MainActivity mMainActivity;
	/**
	 * Settings controller resolved once in the constructor and used by every visibility check; it
	 * stays null when the lookup chain in the constructor throws.
	 */
	private ISettingsUiCtrlActions mSettingsUICtrl;
	
	private IGuiKey mAboutAppendAppNameGuiKey;
	private IGuiKey mAboutCopyRightsLicensorsGuiKey;
	private IGuiKey mAboutCounterPathCopyRightsGuiKey;
	private IGuiKey mAboutThirdPartyCreditsGuiKey;
	private IGuiKey mCoBrandingLogo;
	
	public AboutDialog(MainActivity activity) {
		mMainActivity = activity;
		// Any exception from the activity, UI controller or settings base is caught and only
		// logged, leaving mSettingsUICtrl unset for the key lookups that follow.
		try {
			mSettingsUICtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		} catch (Exception e) {
			Log.w("AboutDialog", "Main activity or some controller is null - dialog cannot be shown");
		}
		
		mAboutAppendAppNameGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutAppendAppName");
		mAboutCopyRightsLicensorsGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutCopyRightsLicensors");
		mAboutCounterPathCopyRightsGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutCounterPathCopyRights");
		mAboutThirdPartyCreditsGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutThirdPartyCredits");
		mCoBrandingLogo = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("CoBrandingLogo");
		
	}
	
	public void showAboutDialog() {
		ISettingsUiCtrlActions settingsUicCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		String sTitle = LocalString.getStr(R.string.tAbout);
		// The title defaults to the plain About string and becomes the branded app-specific About
		// string only when the append-app-name key is Enabled.
		if(isAboutAppendAppName()) {
			sTitle = LocalString.getBrandedString(LocalString.getStr(R.string.tAboutApp));
		}
		String sVersion = new StringBuilder(LocalString.getStr(R.string.tVersion))
			.append(" ")
			.append(Utils.getFullVersion()).toString();

		// Unless simple version info is on, the version text gains the build type and a second
		// line with build date and SDK platform, in the shape "<Version> <full version>
		// <Debug|Release>\n<Built on> <date> (SDK <platform>)".
		if(!settingsUicCtrl.getBool(ESetting.FeatureSimpleVersionInfo)) {
			sVersion = new StringBuilder(sVersion)
				.append(' ')
				.append(Utils.isDebug() ? LocalString.getStr(R.string.tDebug) : LocalString.getStr(R.string.tRelease))
				.append('\n').toString();
			sVersion = new StringBuilder(sVersion)
				.append(LocalString.getStr(R.string.tBuiltOn))
				.append(" ")
				.append(Utils.getBuildDate())
				.append(" (SDK ")
				.append(Utils.getBuildPlatform())
				.append(")").toString();
		}
		
		String sCopyRights = new StringBuilder(LocalString.getStr(R.string.tCopyrightCredits))
			.append("\n\n")
			.append(LocalString.getStr(R.string.tCopyright))
			.append("\n")
			.append(Utils.getLongVendorName())
			.append("\n")
			.append(LocalString.getStr(R.string.tLicensors))
			.append("\n")
			.append(LocalString.getStr(R.string.tAllRights))
			.append("\n\n").toString();
		// isCoBrand is set only by the co-branding logo key; showNotificationDialog uses it to
		// keep the powered-by image visible.
		boolean isCoBrand = false;
		if( isShowThisGui(getCoBrandingLogo()) ) {
			sCopyRights = new StringBuilder(LocalString.getStr(R.string.tCopyrightCredits))
				.append("\n\n").toString();
			isCoBrand = true;
		}
		if( isShowThisGui(getAboutCounterPathCopyRightsGuiKey()) ) {
			sCopyRights = new StringBuilder(LocalString.getStr(R.string.tCopyrightCredits))
				.append("\n\n").toString();
		}
		boolean isGenband = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureGenband);
		if( isGenband ) {
			sCopyRights = new StringBuilder(LocalString.getStr(R.string.tCopyrightCredits))
				.append("\n\n")
				.append(LocalString.getBrandedString(LocalString.getStr(R.string.tGenbandAboutCopyrightContent)))
				.append("\n\n").toString();
		}
		if( isShowThisGui(getAboutCopyRightsLicensorsGuiKey()) ) { 
			sCopyRights = new StringBuilder(LocalString.getStr(R.string.tCopyrightCredits))
				.append("\n\n")
				.append(LocalString.getBrandedString(LocalString.getStr(R.string.tBrandedAboutCopyrightContent)))
				.append("\n\n").toString();
		}

		// Each codec flag below counts its codec as in use unless its preference key is Hidden and
		// its setting is false. A key missing from the map yields null, which is not Hidden, so
		// the codec counts as in use. Example: Hidden with the setting true gives !(true && false)
		// = true.
		Map<IGuiKey, EGuiVisibility> mGuiVisibilityMap = settingsUicCtrl.getGuiVisibilities();
		IGuiKeyMap keyMap = settingsUicCtrl.getGuiKeyMap();
		
		boolean bILBCWifi = !(mGuiVisibilityMap.get(keyMap.getGuiKey(R.string.ILBC_Wifi_PrefKey)) == EGuiVisibility.Hidden && false == settingsUicCtrl.getBool(ESetting.ILBCWifi));
		boolean bILBC = !(mGuiVisibilityMap.get(keyMap.getGuiKey(R.string.ILBC_PrefKey)) == EGuiVisibility.Hidden && false == settingsUicCtrl.getBool(ESetting.ILBCCell));

		boolean bGSMWifi = !(mGuiVisibilityMap.get(keyMap.getGuiKey(R.string.GSM_Wifi_PrefKey)) == EGuiVisibility.Hidden && false == settingsUicCtrl.getBool(ESetting.GSMWifi));
		boolean bGSM = !(mGuiVisibilityMap.get(keyMap.getGuiKey(R.string.GSM_PrefKey)) == EGuiVisibility.Hidden && false == settingsUicCtrl.getBool(ESetting.GSMCell));

		boolean bSILKNBWifi = !(mGuiVisibilityMap.get(keyMap.getGuiKey(R.string.SILK_Wifi_PrefKey)) == EGuiVisibility.Hidden && false == settingsUicCtrl.getBool(ESetting.SILKNBWifi));
		boolean bSILKWBWifi = !(mGuiVisibilityMap.get(keyMap.getGuiKey(R.string.SILKWB_Wifi_PrefKey)) == EGuiVisibility.Hidden && false == settingsUicCtrl.getBool(ESetting.SILKWBWifi));
		boolean bSILKHDWifi = !(mGuiVisibilityMap.get(keyMap.getGuiKey(R.string.SILKHD_Wifi_PrefKey)) == EGuiVisibility.Hidden && false == settingsUicCtrl.getBool(ESetting.SILKHDWifi));
		boolean bSILKNBCell = !(mGuiVisibilityMap.get(keyMap.getGuiKey(R.string.SILK_PrefKey)) == EGuiVisibility.Hidden && false == settingsUicCtrl.getBool(ESetting.SILKNBCell));
		boolean bSILKWBCell = !(mGuiVisibilityMap.get(keyMap.getGuiKey(R.string.SILKWB_PrefKey)) == EGuiVisibility.Hidden && false == settingsUicCtrl.getBool(ESetting.SILKWBCell));
		boolean bSILKHDCell = !(mGuiVisibilityMap.get(keyMap.getGuiKey(R.string.SILKHD_PrefKey)) == EGuiVisibility.Hidden && false == settingsUicCtrl.getBool(ESetting.SILKHDCell));
        
        boolean bVP8Wifi = !(mGuiVisibilityMap.get(keyMap.getGuiKey(R.string.VP8_Wifi_PrefKey)) == EGuiVisibility.Hidden && false == settingsUicCtrl.getBool(ESetting.VP8Wifi));
        boolean bVP8 = !(mGuiVisibilityMap.get(keyMap.getGuiKey(R.string.VP8_PrefKey)) == EGuiVisibility.Hidden && false == settingsUicCtrl.getBool(ESetting.VP8Cell));

        boolean bOpusFullBandWifi = !(mGuiVisibilityMap.get(keyMap.getGuiKey(R.string.OPUSFB_Wifi_PrefKey)) == EGuiVisibility.Hidden && false == settingsUicCtrl.getBool(ESetting.OPUSFBWifi));
        boolean bOpusFullBand = !(mGuiVisibilityMap.get(keyMap.getGuiKey(R.string.OPUSFB_PrefKey)) == EGuiVisibility.Hidden && false == settingsUicCtrl.getBool(ESetting.OPUSFBCell));
			
		// First text block: the long app name, then a "(<license type> version)" line unless
		// license type is hidden, then a blank line and the version text built above.
		String sMessage1 =  new StringBuilder(Utils.getLongApplicationName())
					.append('\n')
					.append( settingsUicCtrl.getBool(ESetting.FeatureHideLicenseType) ? "" : "(" + LicenseUtil.getAppBaseLicenseType().getLicenseTypeString() + " version)\n")
					.append('\n')
					.append(sVersion)
					.toString();
		
		String sMessage2 = sCopyRights;
		if( isShowThisGui(getAboutThirdPartyCreditsGuiKey()) ) {
			sMessage2 = new StringBuilder(LocalString.getStr(R.string.tThirdPartyCredits))
				.append(":\n\n").toString();				
		}
			
		// Feature-dependent credits are appended in this fixed order, each entry ending with a
		// blank line before the next.
		if(settingsUicCtrl.getBool(ESetting.FeatureFacebook)) {
			sMessage2 += LocalString.getStr(R.string.FacebookCreditsLabel) + "\n";
			sMessage2 += LocalString.getStr(R.string.FacebookCreditsText) + "\n\n";
		}

		if(settingsUicCtrl.getBool(ESetting.FeatureSpecialXmppIcons)) {
			sMessage2 += LocalString.getStr(R.string.tGoogleIconCopyrightTitle) + "\n";
			sMessage2 += LocalString.getStr(R.string.tGoogleIconCopyrightText) + "\n\n";
		}
		
		if(settingsUicCtrl.getBool(ESetting.FeatureTsmTunnel)) {
			String tscfVersion = SipMain_swig.getTscfLibVersion();
			// TextUtils.isEmpty is also true for null, so a missing native version string shows as
			// "non-valid" and the entry is still listed.
			if(TextUtils.isEmpty(tscfVersion)) {
				Log.e("MoreScreen", "Couldn't get TSCF lib version!");
				tscfVersion = "non-valid";
			}
			sMessage2 += "libtsc" + "\n" + tscfVersion + "\n"
					+ "Copyright (c) 2011-2013 Acme Packet, Inc." + "\n" + LocalString.getStr(R.string.tAllRights) + "\n\n";
		}
		
		
		// These library credits are appended unconditionally, after any feature-dependent entries.
		sMessage2 += "libyuv"+ "\n" + "Copyright (c) 2011 The LibYuv Project Authors." + "\n" + LocalString.getStr(R.string.tAllRights) + "\n";
		
		sMessage2 += "\n" + "libSRTP" + "\n" + "Copyright (c) 2001-2006 Cisco Systems, Inc." + "\n" + LocalString.getStr(R.string.tAllRights) + "\n";

        sMessage2 += "\n" + "OpenSSL 1.0.1h" + "\n" + "Copyright (c) 1998-2014 The OpenSSL Project." + "\n" + LocalString.getStr(R.string.tAllRights) + "\n"+
                    "Copyright (c) 1995-1998 Eric Young (eay@cryptsoft.com)" + "\n"+ LocalString.getStr(R.string.tAllRights) + "\n";

		// Each codec credit appears if either its Wi-Fi or its cellular variant counts as in use
		// by the flags computed above; SILK checks all six bandwidth and network variants.
		if(bILBCWifi || bILBC) {
			sMessage2 += "\n" + "iLBC" + "\n" + "Copyright (c) 1999-2005 Global IP Sound Inc." + "\n" + LocalString.getStr(R.string.tAllRights) + "\n";
		}
        if(bGSMWifi || bGSM) {
            sMessage2 += "\n" + "GSM Codec 06.10" + "\n" + "Copyright 1992, 1993, 1994 by Jutta Degener and Carsten Bormann" + "\n" + "Technische Universitaet Berlin" + "\n";
        }
        if(bSILKNBCell || bSILKWBCell || bSILKHDCell || bSILKNBWifi || bSILKWBWifi || bSILKHDWifi) {
            sMessage2 += "\n" + "SILK Codec 1.0.8" + "\n" + "Copyright (c) 2006-2011, Skype Limited." + "\n" + LocalString.getStr(R.string.tAllRights) + "\n";
        }
        
        if(bOpusFullBandWifi || bOpusFullBand) {
            sMessage2 += "\n" + "Opus Codec 1.0.1" + "\n" + "Copyright (c) 2010-2011, Xiph.org Foundation, Skype Limited." + "\n" + LocalString.getStr(R.string.tAllRights) + "\n";
        }

        if(bVP8Wifi || bVP8) {
            sMessage2 += "\n" + "VP8 Codec 1.1.0" + "\n" + "Copyright (c) 2010 The WebM project authors." + "\n" + LocalString.getStr(R.string.tAllRights) + "\n";
        }

		if( isShowThisGui(getAboutCounterPathCopyRightsGuiKey()) || isShowThisGui(getCoBrandingLogo()) ) {
			sMessage2 += "\n" + LocalString.getStr(R.string.tAboutCounterPathCopyRights) + "\n";
		}
		
    	// Trimming makes whitespace-only settings empty, so showNotificationDialog leaves their
    	// link views in the layout's default state.
    	final String sAboutUrl1 = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.AboutUrl1).trim();
    	final String sAboutUrl2 = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.AboutUrl2).trim();
    	
    	showNotificationDialog(sTitle, sMessage1, sMessage2, sAboutUrl1, sAboutUrl2, NotificationDialog.ETextType.eSimpleHtml, isCoBrand);
	}
	
    /**
     * Inflates a fresh about layout on each call, fills the two text views, shows each link only
     * for a non-empty URL, hides the powered-by image unless co-branded, and shows the dialog
     * through the dialog UI controller rather than directly.
     */
    public void showNotificationDialog(String sTitle, String sMessage1, String sMessage2, final String sAboutUrl1, final String sAboutUrl2, NotificationDialog.ETextType enumTextType, boolean isCoBrand){
		View mContentView = View.inflate(getMainActivity(), R.layout.about_dlg, null);
		
		TextView mText1 = (TextView)mContentView.findViewById(R.id.tvText1_aboutDlg);
		mText1.setText(sMessage1);
		
		TextView mText2 = (TextView)mContentView.findViewById(R.id.tvText2_aboutDlg);
		mText2.setText(sMessage2);
		
		TextView mAboutUrl1Link;
		// With a non-empty label string the link shows that label as anchor text; otherwise it
		// shows the raw URL with web autolinking. In both cases, a tap opens sAboutUrl1 through
		// the click listener.
		if(!TextUtils.isEmpty(sAboutUrl1)){
			mAboutUrl1Link = (TextView)mContentView.findViewById(R.id.tvAboutUrl1Link);

			if(!TextUtils.isEmpty(mMainActivity.getString(R.string.tAboutUrl1Label))){
				mAboutUrl1Link.setText(Html.fromHtml("<html><a href=\"\">" + mMainActivity.getString(R.string.tAboutUrl1Label)));
			} else{
				mAboutUrl1Link.setText(sAboutUrl1);
				mAboutUrl1Link.setAutoLinkMask(Linkify.WEB_URLS);
			}
			
			mAboutUrl1Link.setVisibility(View.VISIBLE);
			final Activity activity = mMainActivity;
			mAboutUrl1Link.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sAboutUrl1));
					// NEW_TASK lets the viewer start as its own task; REORDER_TO_FRONT brings an
					// already running instance of the target activity forward instead of stacking
					// another.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					activity.startActivity(intent);
				}
			});
		}
		
		if(!TextUtils.isEmpty(sAboutUrl2)){
			// The same local is reused for the second link view; the logic mirrors the first link
			// but uses the second label and sAboutUrl2.
			mAboutUrl1Link = (TextView)mContentView.findViewById(R.id.tvAboutUrl2Link);
			
			if(!TextUtils.isEmpty(mMainActivity.getString(R.string.tAboutUrl2Label))){
				mAboutUrl1Link.setText(Html.fromHtml("<html><a href=\"\">" + mMainActivity.getString(R.string.tAboutUrl2Label)));
			} else{
				mAboutUrl1Link.setText(sAboutUrl2);
				mAboutUrl1Link.setAutoLinkMask(Linkify.WEB_URLS);
			}
			
			mAboutUrl1Link.setVisibility(View.VISIBLE);
			final Activity activity = mMainActivity;
			mAboutUrl1Link.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sAboutUrl2));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					activity.startActivity(intent);
				}
			});
		}
		
		// The powered-by image is in the layout by default and is removed only when not
		// co-branded.
		if( !isCoBrand ) {
			ImageView mImageView = (ImageView)mContentView.findViewById(R.id.ivPoweredBy_aboutDlg);
			mImageView.setVisibility(View.GONE);
		}
		
		// The content view must be set before the dialog is passed to the controller for display.
		CustomNotificDlg mDlg = new CustomNotificDlg(getMainActivity());
		mDlg.setContentView(mContentView);
		mDlg.setTitle(sTitle);	

    	getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mDlg);
    }
    
    /**
     * True only when the key's visibility is exactly Enabled; null or any other visibility gives
     * false, so the boxed result is never null.
     */
    public Boolean isAboutAppendAppName() {
    	EGuiVisibility guiVis = getSettingsUICtrl().getGuiVisibility(getAboutAppendAppNameGuiKey());
    	if( guiVis != null && guiVis == EGuiVisibility.Enabled ) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Same rule for any key: only Enabled counts as shown, so Hidden, null or any other value all
     * suppress the item.
     */
    public Boolean isShowThisGui(IGuiKey pGuiKey) {
    	EGuiVisibility guiVis = getSettingsUICtrl().getGuiVisibility(pGuiKey);
    	if( guiVis != null && guiVis == EGuiVisibility.Enabled ) {
    		return true;
    	}
    	return false;
    }
    
    public MainActivity getMainActivity() {
    	return mMainActivity;
    }

    public ISettingsUiCtrlActions getSettingsUICtrl() {
    	return mSettingsUICtrl;
    }
    
    public IGuiKey getAboutAppendAppNameGuiKey() {
    	return mAboutAppendAppNameGuiKey;
    }

    public IGuiKey getAboutCopyRightsLicensorsGuiKey() {
    	return mAboutCopyRightsLicensorsGuiKey;
    }
    
    public IGuiKey getAboutCounterPathCopyRightsGuiKey() {
    	return mAboutCounterPathCopyRightsGuiKey;
    }
    
    public IGuiKey getAboutThirdPartyCreditsGuiKey() {
    	return mAboutThirdPartyCreditsGuiKey;
    }
    
    public IGuiKey getCoBrandingLogo() {
    	return mCoBrandingLogo;
    }
	
}
