/*
 * Builds plain-text diagnostic reports for a remote-debug channel, one section per public method.
 * Each section reads one area (settings, accounts, licensing, purchases, audio routing,
 * networking, memory, the call log, live call statistics) from the controller, Android system
 * services or a shell command, and returns a block framed by newlines so a caller can concatenate
 * several in any order. Two call-statistics methods append to a caller-supplied StringBuilder
 * instead of returning text. readFile streams a file back through the remote-debug controller's
 * sendResponse in chunks bounded by MAX_MESSAGE_SIZE. The methods keep no mutable state between
 * calls; private helpers turn byte counts, packed IPv4 integers, millisecond times and numeric
 * codes into readable text.
 */
package com.lanvino.common.controller.remotedebug;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoteDebugUtils {

	/**
	 * Ends each line of captured command output; callHistoryString declares a local of the same
	 * name for its dashed rule, which hides this field inside that method.
	 */
	private static String LINE_SEPARATOR = "\n";
	/**
	 * Upper bound, in characters, that readFile aims for in each chunk passed to sendResponse.
	 */
	private static int MAX_MESSAGE_SIZE = 8000;
	
	/**
	 * Runs the command through Runtime.exec, which splits it on whitespace without a shell, and
	 * reads only standard output. Every captured line ends with LINE_SEPARATOR, so callers can
	 * append the result without adding a newline. If starting or reading fails, the exception
	 * message is appended after whatever was read, so the caller always gets a String and never an
	 * exception.
	 */
	public static String executeShellCommand(String aCommand) {
	    StringBuilder sb = new StringBuilder();
	    try {
	        Process process = Runtime.getRuntime().exec(aCommand);
	        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));    
	        	        
	        String line;
	        while ((line = in.readLine()) != null) {
	        	sb.append(line);
	        	sb.append(LINE_SEPARATOR);
	        }
	    } 
	    catch (Exception e) {
	        sb.append(e.getMessage());
	    }
	    return sb.toString();
	}
	
	/**
	 * Returns null when the settings controller has no events object; every other path returns a
	 * block that starts with a blank line. With FeatureSimpleVersionInfo on, only the version
	 * string follows the application name; otherwise the debug/release tag, build date and SDK are
	 * added. The license-type line is dropped entirely when FeatureHideLicenseType is set.
	 */
	public static String getVersionString(IController aController) {
		ISettingsCtrlActions lSettingsCtrl = aController.getSettingsCtrl().getEvents();
		String lOutput = null;
		if(lSettingsCtrl != null) {
			String lVersionStr = Utils.getResourceString("tVersion") + " " + Utils.getFullVersion();
	    	if (!lSettingsCtrl.getBool(ESetting.FeatureSimpleVersionInfo)) {
	    		lVersionStr += " " + ((Utils.isDebug()) ? Utils.getResourceString("tDebug") : Utils.getResourceString("tRelease")) + "\n";
	    		lVersionStr += Utils.getResourceString("tBuiltOn") + " " + Utils.getBuildDate() + " (SDK " + Utils.getBuildPlatform() + ")";
	    	}
	    	lOutput = "\nVersion info:\n" + Utils.getLongApplicationName() + "\n" + 
		    		((lSettingsCtrl.getBool(ESetting.FeatureHideLicenseType)) ? "" : "(" + LicenseUtil.getAppBaseLicenseType().getLicenseTypeString() + " version)\n") + 
		    		lVersionStr +
		    		"\n";
		}
	    
	    return lOutput;
	}
		
	/**
	 * Appends one display name per enabled setting, in the fixed order of these checks, as a
	 * comma-separated list. The isEmpty test before each name keeps a separator from leading the
	 * list. Some settings feed several names: FeatureImps adds Instant Messaging, XMPP and Social
	 * Media Share; ForwardCalls adds Call Forwarding, Call Transfer and Anonymous Calling;
	 * FeatureProvisioning adds Provisioning and VQM. With nothing enabled, the body of the section
	 * is an empty line.
	 */
	public static String getFeatureListString(IController aController) {
		String lOutput = "";
		ISettingsCtrlActions lSettingsCtrl = aController.getSettingsCtrl().getEvents();
		if (lSettingsCtrl.getBool(ESetting.FeatureProvisioning)) {
	    	if (!TextUtils.isEmpty(lOutput)) {
				lOutput += ", ";
			}
			lOutput += Features.PROVISIONING.getName();
		}
		if (lSettingsCtrl.getBool(ESetting.FeatureVideo)) {
	    	if (!TextUtils.isEmpty(lOutput)) {
				lOutput += ", ";
			}
			lOutput += Features.VIDEO_CALLING.getName();
		}
		if (lSettingsCtrl.getBool(ESetting.FeatureImps)) {
	    	if (!TextUtils.isEmpty(lOutput)) {
				lOutput += ", ";
			}
			lOutput += Features.INSTANT_MESSAGING.getName();
		}
		if (lSettingsCtrl.getBool(ESetting.ImPresence)) {
	    	if (!TextUtils.isEmpty(lOutput)) {
				lOutput += ", ";
			}
			lOutput += Features.PRESENCE.getName();
		}
		if (lSettingsCtrl.getBool(ESetting.FeatureImps)) {
	    	if (!TextUtils.isEmpty(lOutput)) {
				lOutput += ", ";
			}
			lOutput += Features.XMPP.getName();
		}
		if (lSettingsCtrl.getBool(ESetting.Sms)) {
	    	if (!TextUtils.isEmpty(lOutput)) {
				lOutput += ", ";
			}
			lOutput += Features.SMS.getName();
		}
		if (lSettingsCtrl.getBool(ESetting.FeatureLdap)) {
	    	if (!TextUtils.isEmpty(lOutput)) {
				lOutput += ", ";
			}
			lOutput += Features.DIRECTORY.getName();
		}
		if (lSettingsCtrl.getBool(ESetting.FeatureImps)) {
	    	if (!TextUtils.isEmpty(lOutput)) {
				lOutput += ", ";
			}
			lOutput += Features.SOCIAL_MEDIA_SHARE.getName();
		}
		if (lSettingsCtrl.getBool(ESetting.FeatureCallRecording)) {
	    	if (!TextUtils.isEmpty(lOutput)) {
				lOutput += ", ";
			}
			lOutput += Features.CALL_RECORDING.getName();
		}
		if (lSettingsCtrl.getBool(ESetting.ForwardCalls)) {
	    	if (!TextUtils.isEmpty(lOutput)) {
				lOutput += ", ";
			}
			lOutput += Features.CALL_FORWARDING.getName();
		}
		if (lSettingsCtrl.getBool(ESetting.ForwardCalls)) {
	    	if (!TextUtils.isEmpty(lOutput)) {
				lOutput += ", ";
			}
			lOutput += Features.CALL_TRANSFER.getName();
		}
		if (lSettingsCtrl.getBool(ESetting.NotificationsVoicemailEnabled)) {
	    	if (!TextUtils.isEmpty(lOutput)) {
				lOutput += ", ";
			}
			lOutput += Features.VOICE_MAIL.getName();
		}
		if (lSettingsCtrl.getBool(ESetting.ForwardCalls)) {
	    	if (!TextUtils.isEmpty(lOutput)) {
				lOutput += ", ";
			}
			lOutput += Features.ANONYMOUS_CALLING.getName();
		}
		if (lSettingsCtrl.getBool(ESetting.FeatureBroadWorks)) {
	    	if (!TextUtils.isEmpty(lOutput)) {
				lOutput += ", ";
			}
			lOutput += Features.BROADWORKS.getName();
		}
		if (lSettingsCtrl.getBool(ESetting.FeatureProvisioning)) {
	    	if (!TextUtils.isEmpty(lOutput)) {
				lOutput += ", ";
			}
			lOutput += Features.VQM.getName();
		}
		if (lSettingsCtrl.getBool(ESetting.UseTsm)) {
	    	if (!TextUtils.isEmpty(lOutput)) {
				lOutput += ", ";
			}
			lOutput += Features.TSCF.getName();
		}
		if (lSettingsCtrl.getBool(ESetting.FeatureRemoteDebug)) {
	    	if (!TextUtils.isEmpty(lOutput)) {
				lOutput += ", ";
			}
			lOutput += Features.REMOTE_DEBUG.getName();
		}
		
    	return "\nAdd-ons:\n" + lOutput + "\n";
	}

	/**
	 * Human-readable labels printed by getFeatureListString; the constant names themselves never
	 * reach the output.
	 */
	private enum Features {
		PROVISIONING("Provisioning"), 
		VIDEO_CALLING("Video Calling"),
		INSTANT_MESSAGING("Instant Messaging"), 
		PRESENCE("Presence"), 
		XMPP("XMPP"), 
		SMS("SMS"), 
		DIRECTORY("Directory"), 
		SOCIAL_MEDIA_SHARE("Social Media Share"),
		CALL_RECORDING("Call Recording"), 
		CALL_FORWARDING("Call Forwarding"), 
		CALL_TRANSFER("Call Transfer"), 
		VOICE_MAIL("Voice Mail"),
		ANONYMOUS_CALLING("Anonymous Calling"),
		BROADWORKS("Broadworks"),
		VQM("VQM"),
		TSCF("TSCF (tunneling)"),
		REMOTE_DEBUG("Remote Debug");



		private final String name;

        private Features(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

	/**
	 * Walks every EBillingItem in declaration order and lists the constant names the billing
	 * controller reports as purchased, comma-separated. When none is purchased the body reads
	 * "Nothing", so the section is never blank.
	 */
	public static String getAppPurchasesString(IController aController) {
		String lOutput = "";
		IBillingCtrlActions lBillingCtrl = (IBillingCtrlActions) aController.getBillingCtrl().getEvents();
		EBillingItem[] inAppsArr = EBillingItem.values();
		for(EBillingItem eInAppBillingItem : inAppsArr) {
			if(lBillingCtrl.isPurchased(eInAppBillingItem)) {
		    	if (!TextUtils.isEmpty(lOutput)) {
					lOutput += ", ";
				}
				lOutput += eInAppBillingItem.name();
			}
		}
		
		if (TextUtils.isEmpty(lOutput)) {
			lOutput += "Nothing";
		}
		
		return "\nApp Purchases:\n" + lOutput + "\n";
	}
	
	/**
	 * Builds a tab-separated table with one row per account. A positive registration error code is
	 * printed as is, while zero or a negative value is printed as 200. Only SIP accounts get a
	 * fourth DTMF column and add to the count. The count is placed above the table because the
	 * final concatenation happens after the loop finishes.
	 */
	public static String getAccountString(IController aController) {
		String lOutput = "";
		String lNickName = null;
		int lAccountStatus = 0;
		IAccountsCtrlActions lAccountCtrl = aController.getAccountsCtrl().getEvents();
		List<Account> lAccountList = lAccountCtrl.getAccounts();
		int lSipNum = 0;
		
		lOutput += "\n---------------------------------------";
    	lOutput += "\nName\tType\tStatus\tDtmf";
    	lOutput += "\n---------------------------------------";
		
    	for(Account lAccount : lAccountList) {
			lOutput += "\n";
			lNickName = lAccount.getNickname();
			lOutput += lNickName;
			lOutput += "\t";
			lOutput += lAccount.getType().name();
			lOutput += "\t";
			lAccountStatus = lAccount.getRegistrationErrorCode();
			if(lAccountStatus > 0) {
				lOutput += lAccountStatus;
			} else {
				lOutput += "200";
			}
			if(lAccount.getType() == EAccountType.Sip) {
				lSipNum++;
				EDtmfType lDtmf = (EDtmfType)lAccount.getEnum(EAccSetting.DtmfType, EDtmfType.class);
				lOutput += "\t" + lDtmf.name();
			}
		}
		lOutput += "\n---------------------------------------";
    	return "\nAccounts info:\n" + "Number of SIP accounts: " + lSipNum + lOutput + "\n";
	}
	
	/**
	 * Yields an empty string, not a framed block, when provisioning is off, so callers can
	 * concatenate it without producing an empty section.
	 */
	public static String getProvisioningString(IController aController) {
		ISettingsCtrlActions lSettingsCtrl = aController.getSettingsCtrl().getEvents();
		
		// If Provisioning feature on print user name
		String lOutput = "";
		if (lSettingsCtrl.getBool(ESetting.FeatureProvisioning)) {
			lOutput = "\nProvisioning user name: " + lSettingsCtrl.getStr(ESetting.ProvisioningUsername) + "\n";
		}
		return lOutput;
	}
	
	/**
	 * Combines the base license type with the first license the controller confirms. Base is
	 * checked before G729, so a device holding both reports "Base". An enum value not listed in
	 * the switch falls to the default label rather than throwing.
	 */
	public static String getLicenseInfoString(IController aController) {
		String lOutput = "";
		EBaseLicenseType lBaseLicenseType = null;
		lBaseLicenseType = LicenseUtil.getAppBaseLicenseType();
		switch(lBaseLicenseType) {
		case eFree:
			lOutput += "Free";
			break;
		case eTrial:
			lOutput += "Trial";
			break;
		case eAndroidMarket:
			lOutput += "Android Market";
			break;
		case eCounterpath:
			lOutput += "Counterpath";
			break;
		default:
			lOutput += "Invalid license!";
			break;
		}
		
		lOutput += " - "; 
		ILicenseCtrlActions lLicenseCtrl = (ILicenseCtrlActions) aController.getLicenseCtrl().getEvents();
		
		if (lLicenseCtrl.isLicensed(ELicenseType.eBaseLicense)) {
			lOutput += "Base";
		} else if (lLicenseCtrl.isLicensed(ELicenseType.eG729License)) {
			lOutput += "G729";
		} else {
			lOutput += "Invalid type!";
		}
		
		return "\nLicense info: " + lOutput + "\n"; 
	}

	/**
	 * os.version holds the kernel version and is shown next to the build's incremental number.
	 */
	public static String getCoreSystemInfoString() {
		String lOutput = "\nPlatform info:";
		
		lOutput += "\nOS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
		lOutput += "\nOS API Level: " + Build.VERSION.SDK_INT;
		lOutput += "\nDevice: " + Build.DEVICE;
		lOutput += "\nModel (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";

		lOutput += "\n";
		
		return lOutput;
	}
	
	/**
	 * Maps a TelephonyManager network-type code to a label with a rough speed. The explicit
	 * NETWORK_TYPE_UNKNOWN case gives "Unknown", while any code not listed keeps the initial
	 * "UNKNOWN", so the case of the text shows which path was taken.
	 */
	private static String getNetworkSubTypeReadable(int subtypeCode) {
		String subType = "UNKNOWN";

		switch (subtypeCode) {
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				subType = "Unknown";
				break;

			case TelephonyManager.NETWORK_TYPE_1xRTT:
				subType = "1xRTT (~ 50-100 kbps)";
				break;

			case TelephonyManager.NETWORK_TYPE_CDMA:
				subType = "CDMA (~ 14-64 kbps)";
				break;

			case TelephonyManager.NETWORK_TYPE_EDGE:
				subType = "EDGE (~ 50-100 kbps)";
				break;

			case TelephonyManager.NETWORK_TYPE_EHRPD:
				subType = "eHRPD (~ 1-2 Mbps)";
				break;

			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				subType = "EVDO rev. 0 (~ 400-1000 kbps)";
				break;

			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				subType = "EVDO rev. A (600-1400 kbps)";
				break;

			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				subType = "EVDO rev. B (~ 5 Mbps)";
				break;

			case TelephonyManager.NETWORK_TYPE_GPRS:
				subType = "GPRS (~ 100 kbps)";
				break;

			case TelephonyManager.NETWORK_TYPE_HSDPA:
				subType = "HSDPA (~ 2-14 Mbps)";
				break;

			case TelephonyManager.NETWORK_TYPE_HSPA:
				subType = "HSPA (~ 700-1700 kbps)";
				break;

			case TelephonyManager.NETWORK_TYPE_HSPAP:
				subType = "HSPA+ (~ 10-20 Mbps)";
				break;

			case TelephonyManager.NETWORK_TYPE_HSUPA:
				subType = "HSUPA (~ 1-23 Mbps)";
				break;

			case TelephonyManager.NETWORK_TYPE_IDEN:
				subType = "iDen (~25 kbps)";
				break;

			case TelephonyManager.NETWORK_TYPE_LTE:
				subType = "LTE (~ 10+ Mbps)";
				break;

			case TelephonyManager.NETWORK_TYPE_UMTS:
				subType = "UMTS (~ 400-7000 kbps)";
				break;
		}

		return subType;
	}
	
	/**
	 * The type stays empty when there is no active network, when it is not connected, or when it
	 * is neither Wi-Fi, mobile nor Ethernet. For mobile, the subtype code is decoded by
	 * getNetworkSubTypeReadable, for example "Mobile - LTE (~ 10+ Mbps)".
	 */
	public static String getConnectionTypeString(IController aController, Context aContext) {
		String lOutput = "";
		ConnectivityManager lConnectionManager = (ConnectivityManager)aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo lNetworkInfo = lConnectionManager.getActiveNetworkInfo();

		if(lNetworkInfo != null && lNetworkInfo.isConnected()) {
            if (lNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // WI-FI
            	lOutput += "WiFi";
            } else if (lNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Mobile
            	lOutput += "Mobile - " + getNetworkSubTypeReadable(lNetworkInfo.getSubtype());
            } else if (lNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                // Ethernet
            	lOutput += "Ethernet";
            } 
        }
		
		lOutput = "" + lOutput;
		
		return "\nConnection Type: " + lOutput + "\n";
	}
	
	/**
	 * When QoS is on, each DSCP line ends with its own newline, so the section closes with a blank
	 * line; when it is off, the section is a single line.
	 */
	public static String getQualityOfServiceString(IController aController) {
		String lOutput = "";
		ISettingsCtrlActions lSettingsCtrl = aController.getSettingsCtrl().getEvents();
		boolean lQOSEnabled = lSettingsCtrl.getBool(ESetting.Qos);
		if(lQOSEnabled) {
			lOutput += "enabled\n";
			lOutput += "Sip value:" + lSettingsCtrl.getInt(ESetting.QosSipDscpValue) + "\n";
			lOutput += "RTP value:" + lSettingsCtrl.getInt(ESetting.QosRtpDscpValue) + "\n";
		} else {
			lOutput += "disabled";
		}

		return "\nQuality Of Service: " + lOutput + "\n";
	}
	
	/**
	 * "Active" is what AudioManager reports now, checked in the priority order A2DP, SCO,
	 * speakerphone, wired headset, and otherwise earpiece. "Selected" is the output the phone
	 * controller has chosen. The two can disagree, which is the point of printing both. An
	 * EPhoneAudioOutput not handled by the switch prints "None".
	 */
	public static String getAudioOutputString(IController aController, Context aContext) {
		String lOutput = "";
		AudioManager lAudioManager = (AudioManager)aContext.getSystemService(Context.AUDIO_SERVICE);
		lOutput += "\nActive: ";
		if(lAudioManager.isBluetoothA2dpOn()) {
			lOutput += "Bluetooth A2DP\n";
		} else if(lAudioManager.isBluetoothScoOn()) {
			lOutput += "Bluetooth SCO\n";
		} else if(lAudioManager.isSpeakerphoneOn()) {
			lOutput += "Speakerphone\n";
		} else if(lAudioManager.isWiredHeadsetOn()) {
			lOutput += "WiredHeadset\n";
		} else {
			lOutput += "Handset Earpiece\n";
		}
		
		IPhoneCtrlEvents lPhoneCtrl = aController.getPhoneCtrl().getEvents();
		EPhoneAudioOutput lAudioOutput = lPhoneCtrl.getPhoneAudioOutput();
		lOutput += "Selected: "; 
		switch(lAudioOutput) {
		case eBluetooth:
			lOutput += "Bluetooth";
			break;
		case eHandsetEarpiece:
			lOutput += "Handset Earpiece";
			break;
		case eSpeakerPhone:
			lOutput += "Speakerphone";
			break;
		case eWiredHeadset:
			lOutput += "Wired Headset";
			break;
		default:
			lOutput += "None";
			break;
		}
		return "\nAudio Device: " + lOutput + "\n";
	}

	/**
	 * Mixes the system speakerphone flag with the phone controller's mute state and its current
	 * and maximum microphone and speaker levels. The appended range text describes these levels as
	 * dB values from -96 to 0.
	 */
	public static String getCallAudioPropertiesString(IController aController, Context aContext) {
		StringBuilder lOutput = new StringBuilder();
		lOutput.append("\nCall Audio Properties:");
        lOutput.append("\n");
        
        AudioManager audioManager = (AudioManager)aContext.getSystemService(Context.AUDIO_SERVICE);		
		lOutput.append("Speakerphone is ");
		lOutput.append(audioManager.isSpeakerphoneOn() ? "on" : "off");

		IPhoneCtrlEvents lPhoneCtrl = aController.getPhoneCtrl().getEvents();
		lOutput.append("\nMicrophone mute is ");
		lOutput.append(lPhoneCtrl.isMicrophoneMuted() ? "on" : "off");
		lOutput.append("\nMicrophone volume is "); 
		lOutput.append(lPhoneCtrl.getCurrentMicrophoneLevelDb());
		lOutput.append(" of ");
		lOutput.append(lPhoneCtrl.getMaxMicrophoneLevelDb());
		lOutput.append(" (-96..0 dB - maximum during the call)");

		lOutput.append("\nSpeaker volume is "); 
		lOutput.append(lPhoneCtrl.getCurrentSpeakerLevelDb());
		lOutput.append(" of ");
		lOutput.append(lPhoneCtrl.getMaxSpeakerLevelDb());
		lOutput.append(" (-96..0 dB - maximum during the call)");
		lOutput.append("\n");
        
		return lOutput.toString();
	}

	/**
	 * Relies on the netcfg tool being on the device; if it cannot be started, the exception
	 * message from executeShellCommand appears in its place.
	 */
	public static String getNetworkInterfacesString() {
		return "\nNetwork Interfaces:\n" + executeShellCommand("netcfg") + "\n";
	}
	
	/**
	 * Non-mobile traffic is derived as total minus mobile. For that reason the mobile counters are
	 * clamped to 0 when they report zero or less. Example: total TX 5,000,000 and mobile TX
	 * 2,000,000 give 3,000,000 bytes, printed as 3MB. Each mobile getter is read twice, so the
	 * tested value and the stored value can differ slightly.
	 */
	public static String getNetworkUsageString() {
		StringBuilder lOutput = new StringBuilder();
		lOutput.append("\nNetwork usage:\n");
	
		long mobileSent;
		long mobileRecv;
		if (TrafficStats.getMobileTxBytes() > 0) {
			mobileSent = TrafficStats.getMobileTxBytes();
		}
		else {
			mobileSent = 0;
		}
		if (TrafficStats.getMobileRxBytes() > 0) {
			mobileRecv = TrafficStats.getMobileRxBytes();
		}
		else {
			mobileRecv = 0;
		}
		
		long totalSent = TrafficStats.getTotalTxBytes();
		long totalRecv = TrafficStats.getTotalRxBytes();
		
		// Covers every non-mobile interface, not only Wi-Fi, which is why the row is labelled
		// "Network data".
		long wifiSent = totalSent - mobileSent;
		long wifiRecv = totalRecv - mobileRecv;
		
		lOutput.append("Mobile data\tTX:");
		lOutput.append(getSizeInString(mobileSent));
		lOutput.append("\tRX:");
		lOutput.append(getSizeInString(mobileRecv));
		lOutput.append("\n");
		
		lOutput.append("Network data\tTX:");
		lOutput.append(getSizeInString(wifiSent));
		lOutput.append("\tRX:");
		lOutput.append(getSizeInString(wifiRecv));
		lOutput.append("\n");
		
		lOutput.append("Total data\tTX:");
		lOutput.append(getSizeInString(totalSent));
		lOutput.append("\tRX:");
		lOutput.append(getSizeInString(totalRecv));
		lOutput.append("\n");
		lOutput.append("\n");
		
		return lOutput.toString();
	}

	/**
	 * Rounds to the nearest whole unit by adding half a unit before the integer division.
	 * Examples: 1000 gives "1000B", 1536 gives (1536+512)/1024 = "2KB", and 1,572,864 gives "2MB".
	 * Any negative value is below 1024 and prints as raw bytes, such as "-1B".
	 */
	@SuppressLint("DefaultLocale")
	private static String getSizeInString(long sizeInbByte) {
		if (sizeInbByte < 1024) {
			return String.valueOf(sizeInbByte) + "B";
		}
		else if (sizeInbByte < 1024 * 1024) {
			return String.valueOf((sizeInbByte + 512) / 1024) + "KB";
		}
		else {
			return String.valueOf((sizeInbByte + 512 * 1024) / 1024 / 1024) + "MB";
		}
	}	
	
	/**
	 * A null DhcpInfo gives "None" instead of the field list. Every address field is decoded by
	 * toIpAddress. The lease duration is printed as the raw number DhcpInfo holds, with no unit.
	 */
	public static String getWifiNetworParametersString(IController aController, Context aContext) {
		StringBuilder lOutput = new StringBuilder();

		WifiManager wm = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo d = wm.getDhcpInfo();
        
        if (d != null) {
	        lOutput.append("Preferred DNS: ");
	        toIpAddress(lOutput, d.dns1);
			lOutput.append("\nAlternate DNS: ");
	        toIpAddress(lOutput, d.dns2);
	        lOutput.append("\nDefault Gateway: ");
	        toIpAddress(lOutput, d.gateway);
	        lOutput.append("\nIP Address: ");
	        toIpAddress(lOutput, d.ipAddress);	        
	        lOutput.append("\nLease Time: ");
	        lOutput.append(d.leaseDuration);
	        lOutput.append("\nSubnet Mask: ");
	        toIpAddress(lOutput, d.netmask);
	        lOutput.append("\nServer IP: ");
	        toIpAddress(lOutput, d.serverAddress);
        } else {
        	lOutput.append("None");
        }
		return "\nWifi Network parameters:\n" + lOutput + "\n";
	}
	
	/** Appends an IPv4 address held in an integer (lowest byte first) in dotted form. */
    private static void toIpAddress(StringBuilder buf, int addr) {
        // Each unsigned shift moves the next byte into the low eight bits before masking. Example:
        // 0x0101A8C0 yields 192.168.1.1.
        buf.append(addr & 0xff).append('.').
            append((addr >>>= 8) & 0xff).append('.').
            append((addr >>>= 8) & 0xff).append('.').
            append((addr >>>= 8) & 0xff);
    }
	
	/**
	 * The last finished request and the last login request are read separately, and each line
	 * appears only when its request exists. Only the attempted request prints its HTTP status
	 * code.
	 */
	public static String getProvisioningUpdateString(IController aController) {
		StringBuilder lOutput = new StringBuilder();
		IProvisioningCtrlActions lProvisioningCtrl = aController.getProvisioningCtrl().getEvents();
		ProvisioningCtrl.ProvRequest lSuccessReq = lProvisioningCtrl.getLastFinishedProvRequest();
		ProvisioningCtrl.ProvRequest lAttemptedReq = lProvisioningCtrl.getLastLoginProvRequest();
		lOutput.append("\nProvisioning Update:\n");
		if(lSuccessReq != null) {
			lOutput.append("Last successful: ");
			lOutput.append(convertTimeInMillis(lSuccessReq.provisioningResponseTime));
		}
		if(lAttemptedReq != null) {
			lOutput.append("\nLast attempted: ");
			lOutput.append(convertTimeInMillis(lAttemptedReq.provisioningResponseTime));
			lOutput.append("; Response status code: ");
			lOutput.append(lAttemptedReq.httpResponseCode);
		}
		lOutput.append("\n");
		return lOutput.toString();
	}

	/**
	 * Formats with the default locale's date-time style and the device's time zone, so the same
	 * millisecond value reads differently across devices.
	 */
	private static String convertTimeInMillis(long aLongTime) {
		Date lDate = new Date(aLongTime);
		return SimpleDateFormat.getDateTimeInstance().format(lDate);
	}
	
	/**
	 * Reports only the entry at the highest index of the local comm log. With an empty log, just
	 * the header and a blank line are returned.
	 */
	@SuppressLint("DefaultLocale")
	public static String getLastCallString(IController aController) {
		StringBuilder lOutput = new StringBuilder();
	    
		lOutput.append("\nLast Call info:\n");
		ICommLogCtrlEvents lCommLogCtrl = aController.getLocalCommLogCtrl().getEvents();
		int lLength = lCommLogCtrl.getListSize();
		if(lLength > 0) {
			CommLogDataObject lLogObj = lCommLogCtrl.getCommLogItem(lLength-1); 
			lOutput.append("Type: ");
			lOutput.append(callStatusToString(lLogObj.getCallStatus()));
			lOutput.append("\n");
			lOutput.append("Time: ");
			lOutput.append(convertTimeInMillis(lLogObj.getTime()));
			lOutput.append("\n");
			lOutput.append("Duration: ");
			lOutput.append(lLogObj.getDuration());
			lOutput.append(" seconds\n");	
		}
		lOutput.append("\n");
		return lOutput.toString();
	}
	
	/**
	 * The /proc/loadavg output already ends in a newline from executeShellCommand, so no extra one
	 * is appended after it. The thread count covers only the current thread's group as seen by
	 * Thread.activeCount.
	 */
	public static String getCpuLoadString() {
		StringBuilder lOutput = new StringBuilder();
		lOutput.append("\nCPU load info:\n");
		String loadAvg = executeShellCommand("cat /proc/loadavg");
		int numOfCores = Utils.getCPUCount();
		lOutput.append("Load average: " + loadAvg);
		lOutput.append("CPU count: " + numOfCores + "\n");
		String activeSysThreads  = "Active threads:" + "   " + Thread.activeCount();
		lOutput.append(activeSysThreads + "\n");
		return lOutput.toString();
	}
	
	/**
	 * Reads the context from Utils.getContext rather than taking one as a parameter. Used heap is
	 * derived as total minus free from the same Runtime. Every byte figure passes through
	 * getSizeInString, except getMemoryClass, which is already in megabytes.
	 */
	public static String getMemoryInfoString() {
		StringBuilder lOutput = new StringBuilder();
	    String phoneHeapSize = "VM heap size:" + "  " + getSizeInString(Runtime.getRuntime().totalMemory());
	    String usedHeap = "VM used heap:" + "  " + getSizeInString(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
	    String freeHeap = "VMfree heap:" + "  " + getSizeInString(Runtime.getRuntime().freeMemory());
	    String maxHeap = "VM max heap:" + "   " + getSizeInString(Runtime.getRuntime().maxMemory());
            
	    String fetchStorTotal = "Data storage total:" + " " + getSizeInString(Utils.getDataStorageTotal());
	    String fetchStorFree = "Data storage free:" + "  " + getSizeInString(Utils.getDataStorageFree());
	    
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	    ActivityManager activityManager =(ActivityManager) Utils.getContext().getSystemService( Context.ACTIVITY_SERVICE );
	    activityManager.getMemoryInfo( mi );
	    String availMem = "MemoryInfo.availMem:" + "   " + getSizeInString(mi.availMem); 	    
	    String lowMem = "MemoryInfo.lowMemory:" + "   " + mi.lowMemory; 	    
	    String thrsld = "MemoryInfo.threshold:"  + "   " + getSizeInString(mi.threshold); 	    
	    String acMemClass = "ActivityManager.getMemoryClass() :" + "   " + activityManager.getMemoryClass() + "MB"; 	    
	    String aMemClass = "ActivityManager.getNativeHeapAllocatedSize() :" + "   " + getSizeInString(android.os.Debug.getNativeHeapAllocatedSize()); 	    
	    String nhfs = "ActivityManager.getNativeHeapFreeSize() :" + "   " + getSizeInString(android.os.Debug.getNativeHeapFreeSize());
	    String nhs = "android.os.Debug.getNativeHeapSize() :" + "   " + getSizeInString(android.os.Debug.getNativeHeapSize());
	    
	    lOutput.append("\nMemory info:\n");
	    lOutput.append(phoneHeapSize + "\n");
	    lOutput.append(usedHeap + "\n");
	    lOutput.append(freeHeap + "\n");
	    lOutput.append(maxHeap + "\n");
	    lOutput.append(fetchStorTotal + "\n");
	    lOutput.append(fetchStorFree + "\n");
	    lOutput.append(availMem + "\n");
	    lOutput.append(lowMem + "\n");
	    lOutput.append(thrsld + "\n");
	    lOutput.append(acMemClass + "\n");
	    lOutput.append(aMemClass + "\n");
	    lOutput.append(nhfs + "\n");
	    lOutput.append(nhs + "\n");
	    
		return lOutput.toString();
	}

	
	@SuppressLint("DefaultLocale")
	public static String getMemoryDetailsInfoString(IController aController, Context aContext) {
		StringBuilder lOutput = new StringBuilder();
		
		lOutput.append("\nMemory Details Info:\n");

		ActivityManager activityManager = (ActivityManager)aContext.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

		activityManager.getMemoryInfo(memoryInfo);

		lOutput.append( " memoryInfo.availMem " + getSizeInString(memoryInfo.availMem) + "\n");
		lOutput.append( " memoryInfo.lowMemory " + memoryInfo.lowMemory + "\n");
		lOutput.append( " memoryInfo.threshold " + getSizeInString(memoryInfo.threshold) + "\n");

		// Get a list of running apps
		List<ActivityManager.RunningAppProcessInfo> runningApps = activityManager.getRunningAppProcesses();
		Map<Integer, String> pidMap = new TreeMap<Integer, String>(); 
		for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningApps) {
			pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
		}
		Collection<Integer> keys = pidMap.keySet();
		for(int key : keys) {
			int pids[] = new int[1];
			pids[0] = key;

			android.os.Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
			for(android.os.Debug.MemoryInfo pidMemoryInfo: memoryInfoArray) {
				lOutput.append(String.format("** MEMINFO in pid %d [%s] **\n", pids[0], pidMap.get(pids[0])));
				lOutput.append(" pidMemoryInfo.getTotalPrivateDirty(): " + pidMemoryInfo.getTotalPrivateDirty() + "kB" + "\n");
				lOutput.append(" pidMemoryInfo.getTotalPss(): " + pidMemoryInfo.getTotalPss() + "kB" + "\n");
				lOutput.append(" pidMemoryInfo.getTotalSharedDirty(): " + pidMemoryInfo.getTotalSharedDirty() + "kB" + "\n");
			}
		}
		
		lOutput.append("\n");
		return lOutput.toString();
	}
	
	/**
	 * Converts a GSM signal-strength step from 0 to 31 into dBm using -113 + 2·n; for example 10
	 * becomes -93 dBm. Any value outside that range is printed raw with an "Unknown value:"
	 * prefix.
	 */
	private static String converRssiInDBm(int aRssiInDbm) {
		if (aRssiInDbm >= 0 && aRssiInDbm < 32) {
			return String.valueOf(-113 + 2 * aRssiInDbm) + " dBm";
		} else {
			return "Unknown value:" + Integer.toString(aRssiInDbm);
		}
	}
	
	/**
	 * Shared by the serving-cell and neighbouring-cell sections so that both print the same five
	 * indented lines. It decodes the type with getNetworkSubTypeReadable and the signal with
	 * converRssiInDBm.
	 */
	public static void appendCellLocation(StringBuilder aOutput, int aLac, int aCid, int aPsc, int aType, int aRssi) {
		aOutput.append("\tLac: " + String.valueOf(aLac) + "\n"
				   + "\tCid: " + String.valueOf(aCid) + "\n"
				   + "\tPsc: " + String.valueOf(aPsc) + "\n"
				   + "\ttype: " + getNetworkSubTypeReadable(aType) + "\n"
				   + "\tRSSI: " + converRssiInDBm(aRssi) + "\n");
	}
	
	/**
	 * Decodes the low byte first, as toIpAddress does. The arithmetic right shift leaves the sign
	 * bits in the upper positions, but the 0xff mask discards them, so a high last octet such as
	 * 200 still prints correctly.
	 */
	public static String convertIpAddr(int aIpAddressInt) {
        String lIpString = String.format("%d.%d.%d.%d", 
        									(aIpAddressInt & 0xff),
        									(aIpAddressInt >> 8 & 0xff),
        									(aIpAddressInt >> 16 & 0xff),
        									(aIpAddressInt >> 24 & 0xff) );
        return lIpString;
    }
	
	/**
	 * Wi-Fi details are always printed from the current connection info. The serving-cell block
	 * appears only when the cell location is a GsmCellLocation, and its RSSI comes from the
	 * call-management controller's signal strength, not from telephony. Neighbouring cells are
	 * listed only when the list is non-null and non-empty.
	 */
	public static String getNetworksInfoString(IController aController, Context aContext, IRemoteDebugCtrlActions aRemoteDebugCtrl) {
		StringBuilder lOutput = new StringBuilder();
		
		lOutput.append("\nNetworks info:\n");
		ICallManagementCtrlEvents lCallCtrl = aController.getCallManagementCtrl().getEvents();
		
		//Wi-Fi Information
		WifiManager lWifiMgr = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo lWifiInfo = lWifiMgr.getConnectionInfo();
		
		lOutput.append("\nWifi Information\n" 
				   + "\tIP Address: " + convertIpAddr(lWifiInfo.getIpAddress()) + "\n"
				   + "\tMAC Address: " + lWifiInfo.getMacAddress() + "\n"
				   + "\tNetwork ID: " + String.valueOf(lWifiInfo.getNetworkId()) + "\n"
				   + "\tRSSI: " + lWifiInfo.getRssi() + "\n"
				   + "\tLink Speed: " + String.valueOf(lWifiInfo.getLinkSpeed()) + "Mbps\n"
				   + "\tSSID: " + lWifiInfo.getSSID() + "\n"
				   + "\tBSSID: " + lWifiInfo.getBSSID() + "\n"
				   + "\tHidden SSID: " + String.valueOf(lWifiInfo.getHiddenSSID()) + "\n");  
		
		//Serving Cell
		TelephonyManager lTelManager = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
		Object lCellLocation = lTelManager.getCellLocation();
		GsmCellLocation location = (lCellLocation instanceof GsmCellLocation) ? (GsmCellLocation) lCellLocation : null;
		if(location != null) {
			String networkOperator = lTelManager.getNetworkOperator();
		
			lOutput.append("\nCell Information\n");
			
			lOutput.append("\tNetwork operator [MCC + MNC]: " + networkOperator + "\n");
			
			appendCellLocation(lOutput, location.getLac(), location.getCid(), location.getPsc(), 
					lTelManager.getNetworkType(), lCallCtrl.getSignalStrength().getGsmSignalStrength());
		}
		//Neighboring Cells Information
		List<NeighboringCellInfo> NeighboringList = lTelManager.getNeighboringCellInfo(); 
		if (NeighboringList != null && NeighboringList.size() > 0){
				lOutput.append("\nNeighboring Cell Information\n");

				for (int i=0; i < NeighboringList.size(); i++) {
					appendCellLocation(lOutput, NeighboringList.get(i).getLac(), NeighboringList.get(i).getCid(), 
						NeighboringList.get(i).getPsc(), 
						NeighboringList.get(i).getNetworkType(), NeighboringList.get(i).getRssi());
				}
		}
		
		lOutput.append("\n");
		return lOutput.toString();
	}
	
	/**
	 * A single iteration of top gives one snapshot of the processes. Its first output line follows
	 * the header directly, because no newline is added after the colon.
	 */
	public static String listOfRunningProcessesString() {
		return "\nList of running processes:" + executeShellCommand("top -n 1") + "\n";
	}
	
	/**
	 * Lists every comm-log entry from index 0 upward as a tab-separated row. The duration is in
	 * seconds, and the time is formatted by convertTimeInMillis.
	 */
	public static String callHistoryString(IController aController) {
		StringBuilder lOutput = new StringBuilder();
		final String LINE_SEPARATOR = "--------------------------------------------------------------------------------\n";
		
		lOutput.append("\nCall history:\n");
    	lOutput.append(LINE_SEPARATOR);
    	lOutput.append("Number\tAccount\tType\t\tDur.(s)\tTime\t\t\t\tName");
    	lOutput.append("\n");
    	lOutput.append(LINE_SEPARATOR);
    	ICommLogCtrlEvents lCommLogCtrl = aController.getLocalCommLogCtrl().getEvents();
		int lLength = lCommLogCtrl.getListSize();
		for(int i = 0; i < lLength; i++) {
			CommLogDataObject lLogObj = lCommLogCtrl.getCommLogItem(i); 
			lOutput.append(lLogObj.getNumber());
			lOutput.append("\t");
			lOutput.append(lLogObj.getAccount());
			lOutput.append("\t");
			lOutput.append(callStatusToString(lLogObj.getCallStatus()));
			lOutput.append("\t");
			lOutput.append(lLogObj.getDuration());
			lOutput.append("\t");
			lOutput.append(convertTimeInMillis(lLogObj.getTime()));
			lOutput.append("\t\t");
			lOutput.append(lLogObj.getName());
			lOutput.append("\n");
		}
		lOutput.append("\n");
		return lOutput.toString();
	}

	/**
	 * Codes 0, 1 and 2 map to incoming, outgoing and missed; any other value prints "Unknown"
	 * rather than failing.
	 */
	private static String callStatusToString(int aStatus) {
		switch (aStatus) {
			case 0:
				return "Incoming";
			case 1:
				return "Outgoing";
			case 2:
				return "Missed";
			default:
				return "Unknown";
		}
	}
	
	/**
	 * A null file array yields only the header and a blank line. Files are listed by name alone,
	 * in the order RecordingUtils returns them.
	 */
	public static String listOfRecordedCallsString() {
		StringBuilder lOutput = new StringBuilder();
		
		lOutput.append("\nList of recorded calls:\n");
		
		File[] folder = RecordingUtils.getRecordingFiles();
		if(folder != null) {
			for (File file : folder) {
		    	lOutput.append(file.getName());
		    	lOutput.append("\n");
			}
		}
		lOutput.append("\n");
		return lOutput.toString();
	}
	
	public static String getHardwareInfoString() {
		return "\nHardware Info:\n" +
				"Device: " + Build.DEVICE + "\n" +
				"Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")\n";	
	}
	
	/**
	 * Lists only accounts whose error code is positive and not 200. Zero, negative and 200 are all
	 * treated as registered, in line with how getAccountString prints them.
	 */
	public static String getAccountsFailedRegistrationsString(IController aController) {
		StringBuilder lOutput = new StringBuilder();
		lOutput.append("\nFailed Registrations:\n");
	  
		IAccountsCtrlActions lAccountCtrl = aController.getAccountsCtrl().getEvents();
		List<Account> lAccountList = lAccountCtrl.getAccounts();

	    lOutput.append("-----------------------------\n");
    	lOutput.append("Name\tType\tCode\n");
    	lOutput.append("-----------------------------\n");
		
    	for(Account lAccount : lAccountList) {
			if( lAccount.getRegistrationErrorCode() > 0 
					&& lAccount.getRegistrationErrorCode() != 200 ) {

				lOutput.append(lAccount.getNickname());
				lOutput.append("\t");
				lOutput.append(lAccount.getType().name());
				lOutput.append("\t");
				lOutput.append(lAccount.getRegistrationErrorCode());
				lOutput.append("\n");
		   }
		}
		lOutput.append("-----------------------------\n");
		lOutput.append("\n");
    	return lOutput.toString();
	}
	
	/**
	 * Prints the enum constant name of the stored traversal strategy. The section ends with a
	 * blank line.
	 */
	public static String getNatTraversalMethodString(IController aController) {
		String output = "\nNAT Traversal Method: ";
		ISettingsCtrlActions settingsCtrl = aController.getSettingsCtrl().getEvents();
		
		ETravStrategy eStrategy = (ETravStrategy)settingsCtrl.getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class);
		output += eStrategy.name() + "\n\n";
		return output;
	}
	
	/**
	 * Appends the full statistics report for the call only when exactly one call exists. A null or
	 * empty list appends nothing and logs nothing, and more than one call logs a warning. Any
	 * Throwable from the statistics call is logged instead of propagated, so the builder is left
	 * unchanged on failure.
	 */
	public static void getCallStatsString(IController aController, StringBuilder aSb) {
		CallManager cm = CallManager.getInstance();
		IPhoneCtrlEvents phoneCtrl = aController.getPhoneCtrl().getEvents();
		
    	ArrayList<CallData> calls = phoneCtrl.getCallListCopy();
    	if(calls != null && calls.size() > 0) {
        	if(calls.size() == 1) {
        		CallData cd = calls.get(0);
        		if(cd != null) {
                	try {
        				// get VQMon report
        				String vqmon = cm.getCallStatistics(cd.getCallId());
        				aSb.append(vqmon);
        			} 
                	catch (Throwable t) {
        				Log.e("RemoteDebugUtils", "Unable to handle user action: " + t.getMessage());
        			}
        		} else {
        			Log.e("RemoteDebugUtils", "Call data for the call is null.");
        		}
        	} else {
        		Log.w("RemoteDebugUtils", "Other types of calls are not supported.");
        	}
    	}
	}
	
	/**
	 * Text markers bounding the excerpt that getVqMonString cuts from the full statistics report.
	 */
	private static String EXTENDED_STATS = "Extended Stats";
	private static String ROUND_TRIP = "Round Trip";

	/**
	 * Uses the same single-call gating as getCallStatsString but appends only the slice of the
	 * report from the start of "Extended Stats" up to, not including, "Round Trip". If either
	 * marker is absent or they appear in reverse order, substring throws, the catch logs it, and
	 * nothing is appended.
	 */
	public static void getVqMonString(IController aController, StringBuilder aSb) {
		CallManager cm = CallManager.getInstance();
		IPhoneCtrlEvents phoneCtrl = aController.getPhoneCtrl().getEvents();
		
    	ArrayList<CallData> calls = phoneCtrl.getCallListCopy();
    	if(calls != null && calls.size() > 0) {
        	if(calls.size() == 1) {
        		CallData cd = calls.get(0);
        		if(cd != null) {
                	try {
        				// get VQMon report
        				String vqmon = cm.getCallStatistics(cd.getCallId());
        				
        				int start = vqmon.indexOf(EXTENDED_STATS);
        				int end = vqmon.indexOf(ROUND_TRIP);
        				String shortVQMon = vqmon.substring(start, end);
        				aSb.append(shortVQMon);
        				
        			} 
                	catch (Throwable t) {
        				Log.e("RemoteDebugUtils", "Unable to handle user action: " + t.getMessage());
        			}
        		} else {
        			Log.e("RemoteDebugUtils", "Call data for the call is null.");
        		}
        	} else {
        		Log.w("RemoteDebugUtils", "Other types of calls are not supported.");
        	}
    	}
	}
	
	/**
	 * Streams the file to the remote end through sendResponse. Whole lines are collected until the
	 * next one would push the running count past MAX_MESSAGE_SIZE. The outer try exists only to
	 * catch an IOException from close in the finally block.
	 */
	public static void readFile(IController aController, IRemoteDebugCtrlActions aRemoteDebugCtrl, String aFile) throws RemoteDebugException {
		BufferedReader lBufRead = null;
		try {
			try {
				lBufRead = new BufferedReader(new FileReader(aFile));
				String   line;
				StringBuilder lOutput = new StringBuilder();
				lOutput.ensureCapacity(RemoteDebugUtils.MAX_MESSAGE_SIZE);
				String carriageReturn =  System.getProperty("line.separator");
				// Counts each line plus one for its separator. This keeps the count in step with
				// the buffer only when line.separator is a single character.
				int outLength = 0;
				
				while ((line = lBufRead.readLine()) != null) {
					// Example: with outLength 7990 and a 20-character line, 20+7990+1 > 8000, so
					// diff is 9. The first 9 characters complete the chunk, which is sent. The
					// remaining 11 characters then start a new chunk with outLength 12.
					if( line.length() + outLength + 1 > RemoteDebugUtils.MAX_MESSAGE_SIZE ) {
						int diff = RemoteDebugUtils.MAX_MESSAGE_SIZE - outLength - 1;
						String tmp = line.substring(0, diff);
						lOutput.append(tmp);
						
						aRemoteDebugCtrl.sendResponse(lOutput.toString());
						
						lOutput = new StringBuilder();
						lOutput.ensureCapacity(RemoteDebugUtils.MAX_MESSAGE_SIZE);
						outLength = 0;
						line = line.substring(diff, line.length());
					}
				
					outLength += line.length() + 1;
					lOutput.append( line );
					lOutput.append( carriageReturn );
				}
				
				// Flushes the final partial chunk; an empty file sends no response at all.
				if(lOutput.length() > 0) {
					aRemoteDebugCtrl.sendResponse(lOutput.toString());
				}
			} catch( Exception e ) {
				Log.w("RemoteDebugUtils", "", e);
				throw new RemoteDebugException( e );
			 } finally {
				if(lBufRead != null) {
					lBufRead.close();
				}
			}
		} catch(IOException ex) {
			Log.w("RemoteDebugUtils", "", ex);
			throw new RemoteDebugException( ex );
		}
	}

	/**
	 * Reads the installed versionName and returns early with a fixed message if the package lookup
	 * fails. It then fetches the Play Store details page and takes the first "softwareVersion"
	 * element's text between the first '>' and the first '<' of the match. For example,
	 * softwareVersion">5.2.1</dd gives "5.2.1", and an exact string match with the installed name
	 * means up to date. A failed fetch returns empty HTML, so no match is found and the "not
	 * available" line is appended.
	 */
	public static String checkBriaUpdate(IController aController, Context aContext) {
		String lOutput = null;
		String currentVersion = null;
		String packageName = aContext.getPackageName();

		StringBuilder sb = new StringBuilder();
		try {
			currentVersion = aContext.getPackageManager()
					.getPackageInfo(aContext.getPackageName(), 0).versionName;
			Log.d("VersionActual", currentVersion);
			sb.append("You have " + packageName + " with " + currentVersion + " version.\n");
		} catch (PackageManager.NameNotFoundException e) {
			lOutput = "Existing version information is not available.\n";
			Log.d("RemoteDebugUtils", lOutput);
			return lOutput;
		}
		String document = getHtml("https://play.google.com/store/apps/details?id=" + packageName);
		Log.d("URl", "https://play.google.com/store/apps/details?id=" + packageName);
		Pattern p = Pattern.compile("softwareVersion\">[^<]*</dd");
		Matcher m = p.matcher(document);
		if (m.find()) {
			String mVersion = m.group(0).substring(m.group(0).indexOf(">") + 1,
					m.group(0).indexOf("<"));
			Log.d("VersionAvailble", mVersion);
			if (mVersion.equals(currentVersion)) {
				sb.append("Bria is up to date.\n");
			} else {
				sb.append(mVersion + " version is availble.\n");
			}
		} else {
			lOutput = "Market version information is not available.\n";
			Log.d("RemoteDebugUtils", lOutput);
			sb.append(lOutput);
		}
		return sb.toString();
	}

	
	/**
	 * Joins the page's lines without separators, so the pattern in checkBriaUpdate can match text
	 * that spanned a line break. A desktop browser User-Agent header is sent with the request.
	 */
	private static String getHtml(String AUrl) {
		String lOutput = "";
		
		try {
			// Create a URL for the desired page
			URL url = new URL(AUrl);

			URLConnection spoof = url.openConnection(); 
			
			spoof.setRequestProperty( "User-Agent", "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)" );
			
			// Read all the text returned by the server
			BufferedReader in = new BufferedReader(new InputStreamReader(spoof.getInputStream()));
			String lStr;
			while ((lStr = in.readLine()) != null) {
			    // lStr is one line of text; readLine() strips the newline character(s)
				lOutput += lStr;
			}
		} 
		catch (Exception e) {
			// on failure, whatever was read so far is returned
		}
		
		return lOutput;
	}

}
