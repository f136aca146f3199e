/*
 * Collects usage and call-quality data, stores it through AnalyticsDatabaseHelper, turns it into a
 * report with AnalyticsTemplateManager and POSTs that report over HTTP, either on a repeating
 * timer or right after a call. A provisioning LoggedIn callback starts everything: it sets the
 * user name, fills default counters in the background and reads the settings that switch
 * collection on and schedule the timer. LoggedOut stops the timer and switches collection off.
 * Account, provisioning and timer callbacks all feed data into the collectAnalyticsData overloads.
 * Every report send runs in an AsyncTask, and mSendReportLock makes those sends run one at a time.
 */
package com.lanvino.common.controller.analytics.generic;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.lanvino.common.connectivity.IConnectivityEvents;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDO;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 
 * GenericAnalyticsCtrl implementation.
 *
 * This class collects analytics data and sends analytics reports to the
 * server, either automatically on a timer or after each call.
 * 
 */
public class GenericAnalyticsController implements IAccountsCtrlObserver, IAnalyticsCtrlActions, IProvisioningCtrlObserver, ITimerTask {

/**
 * Tag used by every Log call in this class.
 */
private final static String THIS_FILE = "GenericAnalyticsController";

 
    /**
     * Controller reference allows access to controllers and other base objects
     * the app needs.
     */
    private IController mController;
    /**
     * Event interfaces of the settings and accounts controllers, fetched once in the constructor.
     * Settings supply the feature flags, the report frequency, the user name and the server
     * credentials.
     */
    private ISettingsCtrlActions mSettingsCtrl;
    /**
     * Used to check whether an account nickname still exists, which decides whether account rows
     * are deleted or inserted.
     */
    private IAccountsCtrlActions mAccountsCtrl;  

    //Analytics feature availability. OFF by default
    private boolean mAnalyticsEnabled = false;
    
    // Send an analytics report after the call
    private boolean mSendAfterCall = false;
    // Frequency in which to send analytics data (in seconds)
    private int mReportingFreq = 1;
    // Report client crash?
    private boolean mReportCrash = false;
    // Current user name
    private String mUserName;   
    
    // An instance of the DB helper class
    private AnalyticsDatabaseHelper mDbHelper;
    // An instance of the template manger class
    private AnalyticsTemplateManager mTemplateMngr;
    
    // Timer that is used to schedule auto sending of report
    private Timer mAutoSendTimer;
    /**
     * Task the timer fires; it calls back onTimeout. initializeTimer always replaces the timer and
     * the task together, because a cancelled Timer or an already scheduled TimerTask cannot be
     * scheduled again.
     */
    private TimeoutTask mAutoSendTask;
    
    // Lock to make sure only one report is being sent at a time
    private ReentrantLock mSendReportLock = new ReentrantLock();
 
    // Constructor
    public GenericAnalyticsController(IController controller) {
        
    	// Registers for account and provisioning callbacks. Collection stays off until a LoggedIn
    	// callback makes scheduleAutoSendReport read the feature flag.
    	mController = controller;
       
        mSettingsCtrl = mController.getSettingsCtrl().getEvents();
        mAccountsCtrl = mController.getAccountsCtrl().getEvents();  
  
        mController.getAccountsCtrl().getObservable().attachObserver(this);
    	mController.getProvisioningCtrl().getObservable().attachObserver(this);	    	
    	
    	// The template manager gets the same DB helper, so reports are built from the rows this
    	// class writes.
    	mDbHelper = AnalyticsDatabaseHelper.getInstance(mController);
           
    	mTemplateMngr = AnalyticsTemplateManager.getInstance(controller, mDbHelper); 
    	
    	// Created here but not scheduled; initializeTimer replaces both before anything is
    	// scheduled.
    	mAutoSendTimer = new Timer();
    	mAutoSendTask = new TimeoutTask(this);
     
    }
    
    /**
     * Gets the time in seconds in a string from a Date object
     */
    public static String getDateString(Date date){
    	
    	// A null date means the current time.
    	if (date == null)
    		date = new Date();
    	
    	long timeInMilisecs = date.getTime();
    			
    	return getDateString(timeInMilisecs);
    
    }
    
    public static String getDateString(long timeInMilisecs){

    	// Integer division turns milliseconds into whole seconds, e.g. 1500 ms gives "1". The same
    	// helper formats timestamps and call durations.
    	return String.valueOf(timeInMilisecs/1000);// get time in seconds
    }
    
    /**
     * Collects data for the given analytics event. A crash event is only remembered
     * and counted on the next login.
     * @param analyticsEvent
     */
    @Override
	public void collectAnalyticsData(EAnalyticsEvents analyticsEvent) {
    	
    	// A crash is not written here: only the flag is set, and checkForInitialMiscData counts it
    	// on the next login. This happens even while collection is disabled.
    	if (analyticsEvent != null && analyticsEvent == EAnalyticsEvents.EAnalyticsEvent_Application_Crash) {
    		mReportCrash = true;
    		return;
    	}
    	
    	// Other events are wrapped without parameters. Events that need one, such as callData or
    	// accountId, must be sent through the AnalyticsData overload instead.
    	if (mAnalyticsEnabled)
    		collectAnalyticsData(new AnalyticsData(analyticsEvent));
    	
	}
    
    /**
     * Split the media codec value by the use of the character '+'
     * @param mediaCodec
     * @return The split string values.
     */
    private String[] splitCodecs(String mediaCodec) {
    	// Empty segments are skipped, so "PCM++H264" and "+PCM+H264+" both yield ["PCM", "H264"].
    	ArrayList<String> tmp = new ArrayList<String>();
    	
		int l = mediaCodec.length(), start = 0, i;
		for (i = 0; i < l; i++) {
			char c = mediaCodec.charAt(i);

			boolean foundDelimer = false;
			if (c == '+') {
				foundDelimer = true;
			}

			if (foundDelimer) {
				if (i > start)
					tmp.add(mediaCodec.substring(start, i));
				start = i + 1;
			}
		}
		// Adds the text after the last delimiter. Nothing is added when the string ends with '+'.
		if (start < l)
			tmp.add(mediaCodec.substring(start));

		return tmp.toArray(new String[tmp.size()]);
	} 

    /**
     * Accumulates statistical data. Call data is stored in the DB, or sent right away
     * in a report when sending after call is enabled.
     */
    @Override
    public synchronized void collectAnalyticsData(AnalyticsData analyticsData){
    	
    	// Returns at once until scheduleAutoSendReport has read the feature flag as true. The
    	// method is synchronized, so events from different threads update the DB one at a time.
    	if(!mAnalyticsEnabled)
    		return;
    	
    	if(analyticsData == null || analyticsData.getAnalyticsEvent() == null){
    		Log.e(THIS_FILE, "collectAnalyticsData error, analytics data or event is null");
    		return;
    	}
    		
    	EAnalyticsEvents analyticsEvent = analyticsData.getAnalyticsEvent();
    	CallData callData;
    	Log.d(THIS_FILE, "collectAnalyticsData Analytics event: " + analyticsEvent.name());
    	
    	switch (analyticsEvent){
    	
    	    // Builds one AnalyticsDO row for the finished call from the "callData" parameter. The
    	    // row is either stored for the next periodic report or sent at once.
    	    case EAnalyticsEvent_CallEnd:
    		    
    	    	if(!analyticsData.containsParam("callData") || !(analyticsData.getParam("callData") instanceof CallData)){
    	    		Log.e(THIS_FILE, "collectAnalyticsData error invalid callData set for analytics event: " + analyticsEvent.name());
		    		return;
		    	}
    	    	
    	    	callData = (CallData) analyticsData.getParam("callData");
    	    	
    	    	AnalyticsDO callDO = new AnalyticsDO();
    	    	callDO.setValue("userName", mUserName);
    	    	callDO.setValue("accountId", callData.getAccountNickname());
    	    	// Times are stored as seconds strings. The duration is disconnect minus answer: a
    	    	// call answered at 10000 ms and disconnected at 75500 ms gives "65". An unanswered
    	    	// call (answer timestamp 0) stores the integer 0.
    	    	callDO.setValue("callStart", getDateString(callData.getCallStartTimestamp())); 
    	    	//if call answered 
    	    	callDO.setValue("callDuration", (callData.getCallAnswerTimestamp() > 0)? getDateString(callData.getCallDisconnectTimestamp() - callData.getCallAnswerTimestamp()): 0);  
    	    	// direction 1 = incoming
    	    	callDO.setValue("incoming", (callData.getDirection() == 1)? true: false);  
    	    	// Only status 200 counts as successful. Any status of 300 or more is stored as the
    	    	// failure reason; otherwise the reason is an empty string.
    	    	callDO.setValue("callSuccessful", (callData.getStatusCode() == 200)? true: false);  
    	    	callDO.setValue("failedDialedCallReason", (callData.getStatusCode() >= 300)? callData.getStatusCode(): "");
   
    	    	String remoteUser = callData.getRemoteUser();
    	    	// For outgoing calls (direction 0), numDigitsDialed counts the digit characters of
    	    	// the remote user, e.g. "sip:5551234@host" gives 7. Incoming calls keep 0.
    	    	int len, i, count = 0;
    	    	// direction 0 = outgoing
    	    	if(callData.getDirection() == 0){
    	    		len = remoteUser.length();
        	    	for (i = 0; i < len; i++) {
           	             if (Character.isDigit(remoteUser.charAt(i)))
           	            	 count++;
           	           
           	        }    	    	
    	    	}   
    	    	
    	    	// videoCodec stays empty unless the media codec contains '+'. In that case the
    	    	// first part is the audio codec and the second the video codec, e.g. "G722+VP8"
    	    	// gives G722 and VP8.
    	    	String audioCodec, videoCodec = "";
    	    	String callCodec = callData.getMediaCodec();
    	    	if (callCodec.contains("+")) {// could have codecs in the format PCM+H264
					// parse codecs
					 String codecs[] = splitCodecs(callCodec);
					 audioCodec = codecs[0].trim();
					 videoCodec = codecs[1].trim();
				}
    	    	else   
    	    		audioCodec = callData.getMediaCodec();
    	    	
    	    	callDO.setValue("numDigitsDialed", count);
    	    	callDO.setValue("callTransfer", (callData.getTransferStatus() != 0)? true: false);  
    	    	callDO.setValue("localConference", callData.getAnalyticsData().isWasInConference());  
    	    	callDO.setValue("maxConferenceParticipants", "2");  // fixed value
    	    	callDO.setValue("videoConference", "false"); // fixed value
    	    	// The same audio codec is reported for both directions.
    	    	callDO.setValue("audioInCodec", audioCodec);
    	    	callDO.setValue("audioOutCodec", audioCodec);
    	    	callDO.setValue("mediaEncryption", (callData.getIsEncrypted())? "SRTP": "None");   
    	    	callDO.setValue("recordedCall", callData.isCallRecorded()); 
    	    	
    	    	// bluetoothDevice defaults to "none" and is only overwritten for Bluetooth output.
    	    	// usbDevice is set only in the other branches, so a Bluetooth call has no
    	    	// usbDevice value.
    	    	callDO.setValue("bluetoothDevice", "none");     
    	    	
    	    	switch (mController.getPhoneCtrl().getEvents().getPhoneAudioOutput()) {
				case eBluetooth:
					callDO.setValue("bluetoothDevice", "headset");
					break;
				case eHandsetEarpiece:
					callDO.setValue("usbDevice", "handset");
					break;
				case eSpeakerPhone:
					callDO.setValue("usbDevice", "speackerphone");
					break;
				case eWiredHeadset:
					callDO.setValue("usbDevice", "headset");
					break;  
				default:
					callDO.setValue("usbDevice", "none");  
					break;				
				}    	    	   	    
    	    	
    	    	// Video fields are filled only when video data exists with a render width above 0;
    	    	// otherwise the row has none of them.
    	    	if(callData.getVideoData() != null && callData.getVideoData().getRenderWidth() > 0){
    	    		// camera facing 1 = front
    	    		if(callData.getVideoData().getCameraFacing() == 1)
    	    			callDO.setValue("videoOutDevice", "front camera");
    	    		else
    	    			callDO.setValue("videoOutDevice", "rear camera");
        	    	callDO.setValue("videoOutCodec", videoCodec);
        	    	// The outgoing layout is landscape for either landscape orientation and
        	    	// portrait otherwise.
        	    	String layout = ((callData.getVideoData().getLocalOrientation() == CallData.EOrientation.LandscapeLeft) ||
					 (callData.getVideoData().getLocalOrientation() == CallData.EOrientation.LandscapeRight))?
							 "landscape": "portrait";    	    		
        	    	callDO.setValue("videoOutLayout",  layout);
        			// The outgoing resolution is not measured. Capture quality levels above 11 map
        			// to 352x288 and all others to 176x144.
        			if(callData.getVideoData().getCaptureQualityLevel() > 11){
        	    		callDO.setValue("videoOutWidth", "352");
        	    		callDO.setValue("videoOutHeight", "288");
        			}else{
        	    		callDO.setValue("videoOutWidth", "176");
        	    		callDO.setValue("videoOutHeight", "144");
        			}       			
        			
        			callDO.setValue("videoInCodec", videoCodec);
        			// The incoming layout is landscape only when the remote rotation is Zero. The
        			// incoming size comes from the render dimensions.
        			callDO.setValue("videoInLayout", (callData.getVideoData().getRemoteRotation() == CallData.ERotation.Zero)?"landscape": "portrait");
    	    		callDO.setValue("videoInWidth", callData.getVideoData().getRenderWidth());
    	    		callDO.setValue("videoInHeight", callData.getVideoData().getRenderHeight());
    	    	}	
    	    	
    	    	callDO.setValue("oneWayAudio", callData.getAnalyticsData().isOneWayAudio()); 
    	    	callDO.setValue("poorNetworkQualityIndicated", callData.isPoorNetwork());
    	    	    	    
    	    	// Cellular connections end as "4G" only for e4G and as "3G" for every other cell
    	    	// type. WiFi gives "WIFI" and VPN gives "VPN". Any other connection type leaves
    	    	// dataNetworkType unset.
    	    	switch (mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getConnectionType()) {
				case eCell:
					IConnectivityEvents.ECellType cellType = mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getCellModeType();
					Log.i(THIS_FILE, "collectAnalyticsData cell network type: " + cellType);
					callDO.setValue("dataNetworkType", "3G");							
					switch (cellType) {
					case eEvDoA:
					case eEvDo0:
					case e3G:
					case e3_5G:
					case e3_75G:
						callDO.setValue("dataNetworkType", "3G");
						break;
					case e4G:
						callDO.setValue("dataNetworkType", "4G");
						break;
					default:
						callDO.setValue("dataNetworkType", "3G");  //by default show 3G
						break;
					} 
					break;
				case eWiFi:
					Log.i(THIS_FILE, "collectAnalyticsData cell network type: wifi ");
					callDO.setValue("dataNetworkType", "WIFI");
					break;	
				case eVPN:
					Log.i(THIS_FILE, "collectAnalyticsData cell network type: wifi ");
					callDO.setValue("dataNetworkType", "VPN");
					break;	
				default:
					Log.e(THIS_FILE, "collectAnalyticsData cell unknown network type");
					break;
				}    	    	
   	    		
    	    	callDO.setValue("networkIpChange", callData.getAnalyticsData().isNetworkAddressChanged());
    	    	// Takes the optional "vqmReport" parameter, or null when it is absent.
    	    	callDO.setValue("vqmReport",(analyticsData.containsParam("vqmReport"))?
    	    					analyticsData.getParam("vqmReport"): null);	
    	    	    	    	   
    	    	// With send-after-call on, sendReport inserts this row into the DB on its
    	    	// background thread before building the report. Otherwise the row waits in the DB
    	    	// for the timer.
    	    	if (mSendAfterCall)
    	    		sendReport(callDO);  	    		
    	    	else
    	    		mDbHelper.insertCall(callDO);
    		    		
                break;
    	    // Any failure while reading the message, such as a missing parameter or a null
    	    // session, is caught and logged, so a bad event only skips the count. Messages that
    	    // are neither incoming nor outgoing are not counted.
    	    case EAnalyticsEvent_NewIM:
    	    	
    	    	try{
    	    		InstantMessage im = (InstantMessage)analyticsData.getParam("instantMessage");
    	    		String accId = im.getImSession().getAccountId();
    	    		if(im.getMessageType() == InstantMessage.EInstantMessageType.Incoming)
    	    			mDbHelper.incAccountIncomingIMs(accId, mUserName);
    	    		else if(im.getMessageType() == InstantMessage.EInstantMessageType.Outgoing)
    	    			mDbHelper.incAccountOutgoingIMs(accId, mUserName);
    	    		
       	    	}catch(Exception e){
       	    		Log.e(THIS_FILE, "collectAnalyticsData error: " + e.getMessage());
       	    	} 
    		    		
                break;
    	    // Counts a failed registration per account for the current user. The event is dropped
    	    // unless it has a String "accountId" parameter.
    	    case EAnalyticsEvent_AccountRegistation_Failed:
    	    	
    	    	if(!analyticsData.containsParam("accountId") || !(analyticsData.getParam("accountId") instanceof String)){
    	    		Log.e(THIS_FILE, "collectAnalyticsData error invalid accountId set for analytics event: " + analyticsEvent.name());
		    		return;
		    	}
    	    	
    	    	String accountId = (String) analyticsData.getParam("accountId");
    	    	
    	    	mDbHelper.incAccountFailedRegs(accountId, mUserName);
    	    	
    	    	break; 
    	    // Provisioning results increment named misc counters. checkForInitialMiscData sets
    	    // their initial "0" values.
    	    case EAnalyticsEvent_ProvisionAttempt_Successful:
    	    	mDbHelper.incMiscDataValue("successfulProvisionAttempts");
    	    	break;
    	    case EAnalyticsEvent_ProvisionAttempt_Failed:
    	    	mDbHelper.incMiscDataValue("failedProvisionAttempts");
    	    	break;
    	    // Reached only when a caller passes crash AnalyticsData to this overload directly. The
    	    // event-only overload turns crashes into the mReportCrash flag instead.
    	    case EAnalyticsEvent_Application_Crash:
    	    	mDbHelper.incMiscDataValue("numCrashes");     	    	
    	    
    	}
    }
 
    /**
     * The only place mAnalyticsEnabled becomes true. When the flag is off, the method returns
     * before any timer is scheduled.
     */
    private void scheduleAutoSendReport() {
    	
    	mAnalyticsEnabled = mSettingsCtrl.getBool(ESetting.FeatureAnalytics); 
    	
    	if (!mAnalyticsEnabled)
    		return;
    	
    	mSendAfterCall = mSettingsCtrl.getBool(ESetting.AnalyticsSendAfterCallEnabled);
    	
    	//Get time in seconds   	
		mReportingFreq = mSettingsCtrl.getInt(ESetting.AnalyticsReportingFrequency); 
		
		// The setting is in seconds and is raised to at least 21600. For example, a setting of
		// 3600 becomes 21600, which gives a period of 21,600,000 ms.
		if(mReportingFreq < 21600)//Minimum allowed value is 6 hours
			mReportingFreq = 21600;
		
		// Cancels any previous timer so that only one schedule is active after repeated logins.
		initializeTimer();
		
		// The 1000L multiplier makes the arithmetic long, so large frequencies don't overflow int.
		long period = mReportingFreq * 1000L;
		long delay = period;
		
		// startTime holds the seconds of the first launch or the last reset. If more than one
		// period has passed since then, the first report is due, so it is sent 5 s after
		// scheduling: a startTime 8 hours ago with a 6-hour period gives a delay of 5000 ms.
		// Otherwise the first run waits one full period from now.
		String start = mDbHelper.getMiscDataValue("startTime");
		if(!TextUtils.isEmpty(start) && TextUtils.isDigitsOnly(start)){
			long startInMiliSec = 1000*Long.parseLong(start);
			long nowInMiliSec = new Date().getTime();
			//if current time passed scheduled time to send report then schedule one attempt to 5 seconds from now
			if(nowInMiliSec - startInMiliSec > period)
				delay = 5000; 				
		}
			
		// With fixed-rate scheduling, later runs follow every period after the first, and each
		// calls onTimeout.
		mAutoSendTimer.scheduleAtFixedRate(mAutoSendTask, delay, period); 

	}
    
    /**
     * Cancels without creating a replacement, so scheduling again must go through initializeTimer.
     */
    private void stopTimer(){
   	 
    	if(mAutoSendTimer != null)
    		mAutoSendTimer.cancel();  	
    	
    	mAutoSendTimer = null;
    	mAutoSendTask = null;
    }
    
    private void initializeTimer(){
    	if(mAutoSendTimer != null)
    		mAutoSendTimer.cancel();  	
    	
    	mAutoSendTimer = new Timer();
    	mAutoSendTask = new TimeoutTask(this);
    }

    /**
     * Runs in the background on each login. It records the launch time and fills missing misc
     * values with defaults so later increments have a base. It also applies a pending crash and
     * removes account rows whose nicknames no longer exist in the accounts controller.
     */
    private void checkForInitialMiscData(){
	    				
		AsyncTask<Void, Void, Boolean> sendTask = new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Void... params) {
				String now =getDateString(new Date());
				
				// clientLaunchTime is overwritten on every login. installationDate and startTime
				// are written only when empty, so they keep the first-launch time until a reset
				// changes startTime.
				mDbHelper.setMiscDataValue("clientLaunchTime", now);
		
				String installDate = mDbHelper.getMiscDataValue("installationDate");
				if(TextUtils.isEmpty(installDate))
				    mDbHelper.setMiscDataValue("installationDate", now);
		
				String startTime = mDbHelper.getMiscDataValue("startTime");
				if(TextUtils.isEmpty(startTime))
					mDbHelper.setMiscDataValue("startTime", now); //first time client launched
				
				String succProvAttempts = mDbHelper.getMiscDataValue("successfulProvisionAttempts");
				if(TextUtils.isEmpty(succProvAttempts))
					mDbHelper.setMiscDataValue("successfulProvisionAttempts", "0");
				
				String failProvAttempts = mDbHelper.getMiscDataValue("failedProvisionAttempts");
				if(TextUtils.isEmpty(failProvAttempts))
					mDbHelper.setMiscDataValue("failedProvisionAttempts", "0");
				
				//If there was a crash report then increment num of crashes parameter, otherwise initialize it if not set
				if(mReportCrash){
					// A crash flagged since the last login is counted once, and the flag is
					// cleared. numCrashes only returns to 0 after a successful report.
					mDbHelper.incMiscDataValue("numCrashes");
					mReportCrash = false;
				}else
					{
					String numCrashes = mDbHelper.getMiscDataValue("numCrashes");
					if(TextUtils.isEmpty(numCrashes))
						mDbHelper.setMiscDataValue("numCrashes", "0");
				}				
				
				//Check if there are accounts that are deleted, if so delete them from the DB
				ArrayList<String> userAccounts = mDbHelper.getAllAccountsNicks4User(mUserName);
				// Uses the user name that onProvisioningLoginStateChanged set just before starting
				// this task.
				for(String accNick: userAccounts){
					
					if(mAccountsCtrl.getAccount(accNick) == null)
						mDbHelper.deleteUserAccount(accNick, mUserName);								
				}					
				return null;
			}

		};
		
        // Reads the setting directly because this runs before scheduleAutoSendReport updates
        // mAnalyticsEnabled.
        if(mSettingsCtrl.getBool(ESetting.FeatureAnalytics))    
			sendTask.execute();	
		
	}
    
    /**
     * Timer path: there is no call row to add, so only the stored data is reported.
     */
    private void sendReport() {
    	sendReport(null); //send report happens automatically
	}
    
    /**
     * The work runs in an AsyncTask, and callDO is its argument. callDO is null on the timer path.
     */
    private void sendReport(AnalyticsDO callDO) {
		
		AsyncTask<AnalyticsDO, Void, Boolean> sendTask = new AsyncTask<AnalyticsDO, Void, Boolean>() {
			
			@Override
			protected Boolean doInBackground(AnalyticsDO... call) {
				
				/*
				 *  Only one report may be sent at a time
				 */
				mSendReportLock.lock();
				// The lock makes the insert, parse, post and reset of one report finish before
				// another task, for example a timer report racing an after-call report, starts its
				// own.
				try{
					if(call != null && call.length > 0 && call[0] != null)
						mDbHelper.insertCall(call[0]);//first add the cached call to the DB (if exists)
					
					Log.d(THIS_FILE, "sendReport - parse template");
					// Builds the report text from the DB contents through the template manager.
					final String report = mTemplateMngr.parseTemplate(100);
					
					if(TextUtils.isEmpty(report)){//this should never happen
						Log.e(THIS_FILE, "sendReport error - unexpected case: analytics report is null/empty");
						return false;
					}		
							
					// The loop repeats only for 503, 401 and 403. Because noOfTrying is checked
					// after its increment, attempts run from 1 to 4, so there are at most four
					// posts. A 200 resets all data. 413, 500 and 400 delete this user's stored
					// calls but keep the counters. Any other code, including -1 from postToServer,
					// ends without a retry and keeps everything for the next report.
					boolean tryAgain = true;
					int noOfTrying = 0;
					do{
						noOfTrying++;
						Log.d(THIS_FILE, "sendReport - send report to server" + ((noOfTrying > 1)? ", attempt No " + (noOfTrying): ""));
						int retCode = postToServer(report);
						tryAgain = false;					
						switch (retCode) {
						case 200:
							Log.d(THIS_FILE, "sendReport - success, reset all analytics data");
							resetAnalyticsData();							 
							return true;
						case 413://Request entity too large
						case 500:
						case 400:
							Log.w(THIS_FILE, "sendReport error - code: " + retCode + " flushing all call data");
							mDbHelper.deleteAllUserCalls(mUserName);
							break;
						case 503://Service Unavailable
						case 401://Unauthorized
						case 403://Forbidden
							tryAgain = true;
							Log.w(THIS_FILE, "sendReport error - code: " + retCode + ((noOfTrying < 3)? " trying again": ""));
							break;
						default:
							Log.w(THIS_FILE, "sendReport error - code: " + retCode + " unexpected case, unknown error code");
							break;						
						}												
					}while(tryAgain && noOfTrying <= 3); //retry up to three more times
				}finally{
					mSendReportLock.unlock();
				}
			
				// Reached for every outcome other than 200, after the lock has been released.
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
			}
		};
		
			sendTask.execute(callDO);	
		
	}
	
	//POST request to perform a report
	private int postToServer(String report){
	
		// -1 is returned when no response status was read: an empty report, any caught exception,
		// or a response without an entity.
		int statusCode = -1;
		
		if (TextUtils.isEmpty(report)) {
			Log.e(THIS_FILE, "postToServer error - unexpected case, analytics report is null/empty");
			return statusCode;
		}		
		
		URL url;
        
		try {
			// The target URL and basic credentials come from settings. The credentials are scoped
			// to the URL's host and port.
			final String hostString = mSettingsCtrl.getStr(ESetting.VQmonFeedbackPostUrl);
			final String username = mSettingsCtrl.getStr(ESetting.VQmonFeedbackUsername);
			final String password = mSettingsCtrl.getStr(ESetting.VQmonFeedbackPassword);
			url = new URL(hostString);
			HttpHost host = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
			
			DefaultHttpClient httpClient = new DefaultHttpClient();
			AuthScope authScope = new AuthScope(host.getHostName(), host.getPort());
			Credentials credentials = new UsernamePasswordCredentials(username, password);
			httpClient.getCredentialsProvider().setCredentials(authScope, credentials);

			// extra data to be send along with the new URL
			String app = URLEncoder.encode(Utils.getApplicationName(), "utf-8");
			String user = URLEncoder.encode(mSettingsCtrl.getStr(ESetting.ProvisioningUsername), "utf-8"); // in case of provisioning used email, it might contains some '+'
			final String token = Utils.makeRandomHex(8).toUpperCase(Locale.getDefault());
			final String device = Utils.getDeviceId();
			// Query parameters are appended to the configured URL: the encoded app name and
			// provisioning user, an upper-cased random token from makeRandomHex made for each
			// request, and the device id.
			final String formedUrlString = url.toExternalForm() + "?app=" + app + "&user=" + user + "&token=" + token + "&device=" + device;
			HttpPost post = new HttpPost(formedUrlString);
			
			// build the coded string into a UTF/8 entity
			HttpEntity he = new StringEntity(report, "utf-8");
			// The report is the UTF-8 body, sent with an XML content type.
			post.setEntity(he);
			
			// add some headers
			final String userAgent = LocalString.getBrandedString(mSettingsCtrl.getStr(ESetting.HttpUserAgent));
			post.addHeader("User-Agent", userAgent);
			post.addHeader("Accept", "text/plain");
			post.addHeader("Cache-Control", "no-cache");
			post.addHeader("Content-Type", "application/xml");
			// Asks the client to send Expect: 100-continue before the body.
			post.getParams().setParameter("http.protocol.expect-continue", true);
			
			HttpResponse feedbackResponse = httpClient.execute(host, post);
			HttpEntity entity = feedbackResponse.getEntity();
			// The status is recorded only when the response has an entity; that entity is read
			// fully and logged.
			if ((feedbackResponse != null) && (entity != null)) {
				final String entityStr = EntityUtils.toString(entity);
				statusCode = feedbackResponse.getStatusLine().getStatusCode();
				Log.d(THIS_FILE, "postToServer - response status is " + statusCode + "; " + entityStr);
			}
		} catch (MalformedURLException e) {
			// Each failure is logged and leaves statusCode at -1, which sendReport treats as an
			// unknown code without retrying.
			Log.e(THIS_FILE, "postToServer error MalformedURLException " + e.getMessage());
		}catch (UnsupportedEncodingException e){
			Log.e(THIS_FILE, "postToServer error UnsupportedEncodingException " + e.getMessage());
		}catch (ClientProtocolException e){
			Log.e(THIS_FILE, "postToServer error ClientProtocolException " + e.getMessage());
		}catch (IOException e){
			Log.e(THIS_FILE, "postToServer error IOException " + e.getMessage());
		}
		
		return statusCode;
	}
	
	/**
	 * Runs only after a 200. It clears this user's account counters and call rows, zeroes the misc
	 * counters and sets startTime to now; the next scheduleAutoSendReport uses startTime to decide
	 * whether a report is overdue.
	 */
	private void resetAnalyticsData(){
		
		mDbHelper.resetUserAccData(mUserName);
		mDbHelper.deleteAllUserCalls(mUserName);
		
		mDbHelper.setMiscDataValue("successfulProvisionAttempts", "0");
		mDbHelper.setMiscDataValue("failedProvisionAttempts", "0");
		mDbHelper.setMiscDataValue("numCrashes", "0");
		mDbHelper.setMiscDataValue("startTime", getDateString(new Date()));
		
	}
	
	//============================
	// OVERRIDES
	//============================

		
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> rc) {	
		
	}
	
	@Override
	public void onAccountStatusChanged(Account acc, 
			EAccountStatus accountStatus, int status, String msg) {	
		
		// Only failures with a positive status are counted, for both RegistrationFailed and
		// Deregistered. The event goes through collectAnalyticsData, so it is ignored while
		// collection is disabled.
		if(status > 0 && (accountStatus == EAccountStatus.RegistrationFailed || accountStatus == EAccountStatus.Deregistered)){
			AnalyticsData analyticsData = new AnalyticsData(EAnalyticsEvents.EAnalyticsEvent_AccountRegistation_Failed);
			analyticsData.setParam("accountId", acc.getNickname());
			collectAnalyticsData(analyticsData);
		}
	}
	
	@Override
	public void onPrimaryAccountChanged(Account account) {			
	}
	
	@Override
	public void onAccountChangedDeletedOrAdded(Account acc) {
		
		// The same callback covers change, delete and add. Whether the account still exists in the
		// accounts controller decides which DB action runs, and this happens whether or not
		// collection is enabled.
		String accNick = acc.getNickname();
		Account realAcc = mAccountsCtrl.getAccount(accNick);
		
		// Fills the user name from settings if no login has set it yet, so the account row has an
		// owner.
		if(TextUtils.isEmpty(mUserName))
			mUserName = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
		
		if(realAcc == null)//Account deleted
			mDbHelper.deleteUserAccount(accNick, mUserName);
		else//account added (imported)
			mDbHelper.insertUserAccount(accNick, mUserName);
			
		
	}
	
	@Override
	public void onAccountVMNumberChanged(VoiceMail vm) {		
	}
	
	@Override
	public void onVpnConnectionFailed(int code, String msg) {	
		
	}
	

	@Override
	public void onTimeout() {
		
		// Runs on the timer's thread. sendReport hands the actual work to an AsyncTask.
		Log.d(THIS_FILE, "onTimeout - timer task ends, send analytics report.");	
		
		sendReport();//perform sending analytics report
	}
	
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState) {
		
		// LoggedIn sets the user name here and in the template manager, initializes the misc data,
		// and then reads the settings and schedules the timer. LoggedOut stops the timer and turns
		// off collection and send-after-call until the next login.
		if(loginState == EProvisioningLoginState.LoggedIn){	
			
				mUserName = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);	
				mTemplateMngr.setUserName(mUserName);
				checkForInitialMiscData();	
				scheduleAutoSendReport();
			
		}else if(loginState == EProvisioningLoginState.LoggedOut){
			mUserName = null;	
			mTemplateMngr.setUserName(mUserName);
			stopTimer();
			mAnalyticsEnabled = false;
			mSendAfterCall = false;   
			mReportingFreq = 1; 
		}
		
	}

	@Override
	public void onProvisioningError(ProvisioningError error) {		
	}
	
}
