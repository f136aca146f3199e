/*
 * Decides whether each of the app's license types is licensed and keeps them re-checked against a
 * license server. The constructor restores each type's persisted state and arms a timer for that
 * type. When a timer fires or validateLicense is called, refreshLicense builds a request and hands
 * it to a LicenseHelper, whose result comes back through onLicenseValidationFinished. That
 * callback updates the type's state, computes the next check with sCalcTimeOfNextLicenseCheck,
 * re-arms the timer, persists the data through a settings transaction and notifies observers only
 * for UI-started requests. Per-type license data lives on the ELicenseType constants themselves,
 * so all methods here read and write that shared enum state.
 */
package com.lanvino.common.controller.license;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.license.aml.AmlLicenseContoller;
import com.lanvino.common.controller.license.aml.IAmlLicenceObserver;
import com.lanvino.common.controller.license.xml.element.ClientLicense;
import com.lanvino.common.controller.license.xml.element.Hardware;
import com.lanvino.common.controller.license.xml.element.LicenseRequest;
import com.lanvino.common.controller.license.xml.element.MachineInformation;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.ITimeout;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.TimeoutHandler;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Acts as its own actions interface (getEvents returns this), as the listener for LicenseHelper
 * results, as the observer of the Android Market license controller and of network changes, and as
 * the TimeoutHandler callback target.
 */
public class LicenseController extends RCtrlBase<
	ILicenseCtrlObserver,
	ILicenseCtrlActions> 
	implements
	ILicenseCtrlActions,
	ILicenseValidatorListener,
	IAmlLicenceObserver,
	INetworkCtrlObserver,
	ITimeout {
	/**
	 * Shared by every instance, seeded from the clock, and used only by sRandomBetween to spread
	 * the next check over a window.
	 */
	static Random smRandom = new Random(System.currentTimeMillis());  
	private Context mContext;
	
	private ISettingsCtrlActions mSettingsCtrl;
	private IAccountsCtrlActions mAccountsCtrl;
	private TimeoutHandler mTimeoutHandler;
	private ILicenseValidator mLicenseValidator = new LicenseValidator();
	/**
	 * Values stored by the setters below are copied into every later request built by
	 * fillFixedLicenseRequestFields.
	 */
	private String mUserPortionAor = new String("");
	/**
	 * -1 means no maximum was set, and the field is then left out of the request.
	 */
	private int mMaximumSubscribers = -1;  
	private String mKeySourceUrl = ""; 
	/**
	 * Created only when the app's base license type is eAndroidMarket. Every dereference below
	 * sits behind that same check or a null check, so it stays null for other base types.
	 */
	private AmlLicenseContoller amlLicenseContoller = null;
	private RCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> mNetworkCtrl;
	/**
	 * Last known connection type, which onDataConnected compares with the new one to detect a
	 * return from EConnType.None.
	 */
	private EConnType mConnType;
	/**
	 * Holds only the most recently started request, which is the one cancelValidation cancels.
	 */
	private LicenseHelper mLicenseHelper;
	private IBillingCtrlActions mBillingControler;
	
	/** indicates if a request to license server was issued from UI thread (using public methods)  */
	private boolean mbLicenseRequestInitializedFromUI = false;

	/**
	 * Wires the dependencies and registers with the network controller. Unless the app is a trial
	 * build, it then restores every license type from settings and arms its next check from the
	 * persisted schedule.
	 */
	public LicenseController(Context context, ISettingsCtrlActions settings, 
			RCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl, RCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> billingCtrl, IAccountsCtrlActions accountsCtrl) {
		mContext = context;
		mSettingsCtrl = settings;
		mAccountsCtrl = accountsCtrl;
		// The handler calls onTimeout back with the ELicenseType passed to restartTimer, so each
		// license type has its own timer.
		mTimeoutHandler = new TimeoutHandler(this);
		if(EBaseLicenseType.eAndroidMarket == LicenseUtil.getAppBaseLicenseType()) {
			amlLicenseContoller = new AmlLicenseContoller(mContext, this, mSettingsCtrl);
		} 
		mNetworkCtrl = networkCtrl;
		mBillingControler = billingCtrl.getEvents();
		// Registers for data connect and disconnect events; shutDown detaches this observer again.
		mNetworkCtrl.getObservable().attachObserver(this);
		// remember connection type
		mConnType = mNetworkCtrl.getEvents().getConnectionStatus();
		
		// All scheduling works in whole seconds since 1970, while timers are armed in
		// milliseconds.
		long nowInSec = System.currentTimeMillis() / 1000L;
		EBaseLicenseType eAppBaseLicenseType = LicenseUtil.getAppBaseLicenseType();
		// Trial builds neither restore persisted license data nor schedule checks, and isLicensed
		// reports true for them anyway.
		if (eAppBaseLicenseType != EBaseLicenseType.eTrial){
			for (ELicenseType eLicenseType : ELicenseType.values()) {
				// Loads the persisted fields onto the enum constant; types other than the base and
				// G729 licenses are only logged and keep their current values.
				restoreLicData(eLicenseType);
				// eNotLicensed is the stop state set on revocation, so types in it get no timer.
				if (eLicenseType.getCurrentLicenseState() != ELicenseState.eNotLicensed){
					// calculate and set timer for next check
					long lTimeOfNextLicCheckSec = sCalcTimeOfNextLicenseCheck(
							eLicenseType.getCurrentLicenseState().getPreviousLicenseCheckWasSuccessful(),
							eLicenseType.getTimeOfLastLicCheck(), 
							nowInSec,
							eLicenseType.getExpireTime(),
							eLicenseType.getInitialCheckDelay(),
							eLicenseType.getCheckIntervalRangePercent(),
							eLicenseType.getMinimumCheckIntervalInSec()
							);
					// Offsets are logged relative to the last check time, so the first offset
					// printed is always 0.
					Log.d("lcn", "sCalcTimeOfNextLicCheck(), offsetsAreFromTimeOfLastCheck " + ":bPrevLicCheckWasSuccess=" + eLicenseType.getCurrentLicenseState().getPreviousLicenseCheckWasSuccessful() + 
							"; timeOfLastLicCheckOffset=" + (  eLicenseType.getTimeOfLastLicCheck() - eLicenseType.getTimeOfLastLicCheck()  ) + 
							"; nowOffset=" + (  nowInSec -  eLicenseType.getTimeOfLastLicCheck()  ) + 
							"; expireTimeOffset=" + (  eLicenseType.getExpireTime() -  eLicenseType.getTimeOfLastLicCheck() ) + 
							"; initialCheckDelaySeconds=" + eLicenseType.getInitialCheckDelay() + 
							"; checkIntervalRangePercent=" + eLicenseType.getCheckIntervalRangePercent() + 
							"; minCheckIntervalSeconds=" + eLicenseType.getMinimumCheckIntervalInSec() + 
							" *** retValOffset=" + (  lTimeOfNextLicCheckSec - eLicenseType.getTimeOfLastLicCheck()  )  );
					// A zero return means the schedule parameters were out of range, so no timer
					// is armed. Any other result is never earlier than now, so the delay below is
					// never negative.
					if (0 != lTimeOfNextLicCheckSec){
						// it's possible that the check is due right now, so check ASAP, in 1 sec
						long lDelay = lTimeOfNextLicCheckSec - nowInSec;
						if (0 == lDelay)
							lDelay = 1;
						// Converted from seconds to milliseconds for the handler.
						mTimeoutHandler.restartTimer(eLicenseType, lDelay * 1000);
					}
				}
			}
		}
	}
	
	@Override
	public boolean isLicensed(ELicenseType eLicenseType) {
		// Starts at true, so any branch that doesn't assign it leaves the type licensed: trial
		// builds, free builds for every type but G729, and G729 on Android Market builds when
		// auto-buy is on.
		boolean isLicensed = true;
		
		EBaseLicenseType baseLicenseType = LicenseUtil.getAppBaseLicenseType();
		switch(baseLicenseType){
		case eTrial:
			break;
		// In free builds only G729 is gated, and only by a completed in-app purchase.
		case eFree:
			if (eLicenseType != ELicenseType.eBaseLicense ) {
				if (eLicenseType == eLicenseType.eG729License) {
			    	isLicensed = mBillingControler.isPurchased(EBillingItem.G729Codec); 
				}
			}
			break;
		// Android Market builds ask the market license controller about the base license. G729 has
		// three routes, and any other type falls through into the eCounterpath case because this
		// branch has no break for it.
		case eAndroidMarket:
			if (eLicenseType == ELicenseType.eBaseLicense ) {
				Log.d(baseLicenseType.getLicenseTypeString() + " version, licensed = " + amlLicenseContoller.isLicensed(eLicenseType));
				isLicensed = amlLicenseContoller.isLicensed(eLicenseType);
				break;
			}
			if (eLicenseType == ELicenseType.eG729License) {
				// With FeatureAutoBuyG729 on, the whole condition is true whatever the Maxis check
				// says, and isLicensed keeps its initial true.
				if( (Utils.isMaxis() && mSettingsCtrl.getBool(ESetting.FeatureAutoBuyG729))
				||  mSettingsCtrl.getBool(ESetting.FeatureAutoBuyG729)){
					// G729 is bought automatically, treat it as licensed
				} 
				else if(Utils.isConnPortal() || Utils.isMTT() || Utils.isBTHipcom() || Utils.isIristel() || Utils.isBigRiver() || Utils.isSatcom() || Utils.isMaxis()) {
					// For these brandings G729 follows the base license as reported by the market
					// controller.
					Log.d(baseLicenseType.getLicenseTypeString() + " g729 codec, licensed = " + amlLicenseContoller.isLicensed(ELicenseType.eBaseLicense) + " (branding override)");
					isLicensed = amlLicenseContoller.isLicensed(ELicenseType.eBaseLicense);
				} 
				else {
					// Otherwise G729 counts as licensed either through its server-validated state
					// or through an in-app purchase.
					Log.d(baseLicenseType.getLicenseTypeString() + " g729 codec, licensed = " + (eLicenseType.getCurrentLicenseState().isLicensed() || mBillingControler.isPurchased(EBillingItem.G729Codec)));
					isLicensed = eLicenseType.getCurrentLicenseState().isLicensed() || mBillingControler.isPurchased(EBillingItem.G729Codec);
				}
				break;
			}
			// any other license type is checked the same way as in the counterpath version
		case eCounterpath:
			// For these brandings G729 mirrors the stored state of the base license rather than
			// its own; every other type uses its own stored state.
			if ((Utils.isMTT() || Utils.isMetaswitch() || Utils.isGenband() || Utils.isITP() || Utils.isBTHipcom() || Utils.isIristel())
					&& eLicenseType == ELicenseType.eG729License) {
				Log.d(baseLicenseType.getLicenseTypeString() + " version, licensed = " + ELicenseType.eBaseLicense.getCurrentLicenseState().isLicensed() + " (branding override)");
				isLicensed = ELicenseType.eBaseLicense.getCurrentLicenseState().isLicensed();
			} else {
				Log.d(baseLicenseType.getLicenseTypeString() + " version, licensed = " + eLicenseType.getCurrentLicenseState().isLicensed());
				isLicensed = eLicenseType.getCurrentLicenseState().isLicensed();
			}
			break;
		// An unknown base type is treated as unlicensed.
		default:
			Log.e("Invalid base license type!");
			isLicensed = false;
			break;
		}
		return isLicensed;
	}

	@Override
	public void setUserPortionAor(String aAor) {
		// will be used in license request refreshing
		mUserPortionAor = aAor;
	}

	@Override
	public void setMaximumSubscribers(int aMaxSubscribers) {
		// will be used in license request refreshing
		mMaximumSubscribers = aMaxSubscribers;	
	}

	@Override
	public void setKeySourceUrl(String aKeySourceUrl) {
		// will be used in license request refreshing
		mKeySourceUrl = aKeySourceUrl;			
	}
	
	/**
	 * Builds one request for the type and starts it asynchronously on a new LicenseHelper; the
	 * outcome arrives later in onLicenseValidationFinished. Timer expiry and validateLicense both
	 * lead here.
	 */
	private void refreshLicense(ELicenseType eLicenseType){
		Log.d("lcn", "LicenseController::refreshLicense() called, eLicenseType=" + eLicenseType + " ; threadId="  +Thread.currentThread().getId());
		LicenseRequestParams licenseRequestParams = new LicenseRequestParams();
		licenseRequestParams.mLicenseType = eLicenseType;
		licenseRequestParams.mCpLicenseServerUrl = mSettingsCtrl.getStr(ESetting.CpLicenseServerUrl);
		
		LicenseRequest licenseRequest = licenseRequestParams.mLicenseRequest;
		// A response comes back only when the device id is empty. In that case the request lacks
		// its machine fields and the response carries eDeviceIdIsEmpty, and it travels to the
		// helper inside the params.
		LicenseResponse licenseResponse = fillFixedLicenseRequestFields(licenseRequest, eLicenseType);
		licenseRequestParams.mLicenseResponse = licenseResponse;
		licenseRequest.setBrand( eLicenseType.getBrand(mSettingsCtrl) );
		licenseRequest.setClientVersion(Utils.getFullVersion());
		// The same timestamp is sent as client time and recorded as the type's last check time,
		// which sCalcTimeOfNextLicenseCheck later uses as its base and storeLicData persists.
		long nowInSec = System.currentTimeMillis() / 1000L;
		licenseRequest.setClientTime(nowInSec);

		//license key - catch it from UI
		licenseRequest.setKey(eLicenseType.getEnteredKey());
		//remember this request time
		eLicenseType.setTimeOfLastLicCheck(nowInSec);
		// A fresh helper is created per request, and only the newest one can be reached by
		// cancelValidation.
		mLicenseHelper = new LicenseHelper(mLicenseValidator, this);
		mLicenseHelper.execute(licenseRequestParams);
	}
	
	/** public method */
	@Override
	public void validateLicense(ELicenseType eLicenseType, String aLicenseKey) {
		// we need to distinguish between requests started from UI thread an auto requests from timers
		// that's why show this UI initiated requests as flag
		mbLicenseRequestInitializedFromUI = true;

		// The key is kept on the enum constant, so later timer-driven refreshes send it again and
		// storeLicData persists it.
		eLicenseType.setEnteredKey(aLicenseKey);
		
		refreshLicense(eLicenseType);
	}	

    /**
     * Runs once per completed request, whether it came from a timer or from the UI. It turns the
     * response into a new license state and re-arms the type's timer unless the license was
     * revoked. It then persists the type's data and reports to observers if
     * mbLicenseRequestInitializedFromUI is set. The flag is cleared at the end of every path, so
     * it covers only the next response to arrive.
     */
    @Override
    public void onLicenseValidationFinished(LicenseResponse licenseResponse) {
    	// These strings only make up a log line summarising the response.
    	String str1 = "licenseResponse==null", str2 = "";
    	if (licenseResponse != null){
    		str1 = "licenseResponse!=null; licenseType==" + licenseResponse.getLicenseType() + "; internalStatus==" + licenseResponse.getInternalStatus() + "; httpResponseCode==" + licenseResponse.getHttpResponseCode() + "; clientLicense" + (licenseResponse.getClientLicense() != null ? "!=null" : "==null");
    		com.lanvino.common.controller.license.xml.element.Error err1 = licenseResponse.getError();
    		if (err1 != null){
    			str2 = "; errorCode==" + licenseResponse.getError().getErrorCode() + "; errorText==" + licenseResponse.getError().getText();
    		} else {
    			str2 = "; error==null";
    		}
    	}
		Log.d("lcn", "LicenseController::onLicenseValidationFinished() : " + str1 + str2 + "; threadId==" +Thread.currentThread().getId());
    	// Without a response the license type is unknown, so nothing is updated or rescheduled;
    	// only the UI flag is cleared.
    	if (licenseResponse == null){
    		// this should never happen
    		Log.e("lcn", "onLicenseValidationFinished() : licenseResponse == null ; this should not happened; #10");
    		mbLicenseRequestInitializedFromUI = false;

    	} else {
        	// if == true calculate new time for next license check and set timer
    		boolean bNeedToSetTimer = false;
        	// default value of license type
        	ELicenseType eLicenseType = licenseResponse.getLicenseType();

        	// check internalStatus of licenseResponse for specific values, see EInternalStatus
        	switch(licenseResponse.getInternalStatus()){
        	case eInternalOk:
        		// this is the only case where transaction was completed successfully
        		ClientLicense clientLicense = licenseResponse.getClientLicense();
        		// HTTP 200 counts as success only if a client license came back. Its data is
        		// copied onto the enum constant before the state and the schedule below read it.
        		if (licenseResponse.getHttpResponseCode() == 200){
        			if (clientLicense != null){
     					// extract clientLicense
        				eLicenseType.extractDataFromClientLicense(clientLicense);
        				// set flag that license is valid
        				eLicenseType.updateCurrentLicenseState(true);
    					Log.d("lcn", "#20");
        			} else {
        				// should never happen
        				Log.e("lcn", "unexpected case: internalStatus==eInternalOk && httpResponseCode==200 && clientLicense!=null, #30");
            			eLicenseType.updateCurrentLicenseState(false);
        			}
        			// set timer to make next request when necessary
        			bNeedToSetTimer = true;
        		} else if (licenseResponse.getHttpResponseCode() == 400){
        			// check errorCode to know which error was occurred
        			switch(licenseResponse.getError().getErrorCode()){
        			case 1000 : // responseException
        			case 1100 : // responseLicenseException
        			case 1200 : // responseLicenseRequestException
        			case 1201 : // responseLicenseBrandNotFoundException
        			case 1202 : // responseLicenseNotFoundException
        			case 1203 : // responseLicenseNoneForBrandException
        			case 1204 : // responseLicenseNoneAvailableException
        			case 1206 : // responseLicenseCertificateException
        			case 1207 : // responseLicenseConstraintException
        			case 1208 : // responseLicenseIpBlacklistException
        			case 1209 : // responseLicenseExpiredException
        			case 1210 : // responseLicenseTemporaryBlacklistException
        			case 1211 : // responseLicensePermanentBlacklistException
        				eLicenseType.updateCurrentLicenseState(false);
        				bNeedToSetTimer = true;
        				Log.d("lcn", "responseErrorCode==" + licenseResponse.getError().getErrorCode() + "; #40");
        				break;
        			case 1205 : // responseLicenseRevokedException
        				// in this case stop checks
        				eLicenseType.setCurrentLicenseState(ELicenseState.eNotLicensed);
        				Log.d("lcn", "responseErrorCode==" + licenseResponse.getError().getErrorCode() + "#50");
        				break;
        			default:
        				Log.e("lcn", "unexpected error code in licenseResponse, errorCode=" + licenseResponse.getError().getErrorCode() + ", #60");
        				eLicenseType.updateCurrentLicenseState(false);
        				bNeedToSetTimer = true;
        				break;
        			}
        		} else {
        			eLicenseType.updateCurrentLicenseState(false);
        			bNeedToSetTimer = true;
    				Log.e("lcn", "not expected, #70");
        		}
        		break;
        	//this case is considered as evil yet we must schedule another request because can be
        	//temporal network failure like expired certificate
    		case eTimeoutOccured:
    		case eExceptionEncountered:
    		case eCertificationPathValidationFailed:
    		case eReferenceValidationFailed:
    		case eSignatureValidationFailed:
    		case eNullResponse:
				Log.w("lcn", "internalStatus=" + licenseResponse.getInternalStatus() + ", #80");
    			eLicenseType.updateCurrentLicenseState(false);
    			bNeedToSetTimer = true;
    			break;
   		    // An empty device id never reached the server, yet it is handled like the failures
   		    // above and retried on the normal schedule.
   		    case eDeviceIdIsEmpty:
				Log.w("lcn", "internalStatus=" + licenseResponse.getInternalStatus() + ", #90");
    			eLicenseType.updateCurrentLicenseState(false);
    			bNeedToSetTimer = true;
    			break;
            default:
				Log.e("lcn", "unexpected value, eInternalStatus=" + licenseResponse.getInternalStatus() + ", #200");
    			eLicenseType.updateCurrentLicenseState(false);
    			bNeedToSetTimer = true;
    			break;
        	} // switch(licenseResponse.getInternalStatus())
        	
        	long nowInSec = System.currentTimeMillis() / 1000L;

        	// Revocation leaves bNeedToSetTimer false, and a type already in eNotLicensed is never
        	// rescheduled.
        	if (bNeedToSetTimer){
            	if (eLicenseType.getCurrentLicenseState() != ELicenseState.eNotLicensed){
            		long lTimeOfNextLicCheckSec = sCalcTimeOfNextLicenseCheck(
            				eLicenseType.getCurrentLicenseState().getPreviousLicenseCheckWasSuccessful(),
            				eLicenseType.getTimeOfLastLicCheck(), 
            				nowInSec,
            				eLicenseType.getExpireTime(),
            				eLicenseType.getInitialCheckDelay(),
            				eLicenseType.getCheckIntervalRangePercent(),
            				eLicenseType.getMinimumCheckIntervalInSec()
            				);
					Log.d("lcn", "sCalcTimeOfNextLicCheck():bPrevLicCheckWasSuccess=" + eLicenseType.getCurrentLicenseState().getPreviousLicenseCheckWasSuccessful() + 
							"; timeOfLastLicCheckOffset=" + (  eLicenseType.getTimeOfLastLicCheck() - eLicenseType.getTimeOfLastLicCheck()  ) + 
							"; nowOffset=" + (  nowInSec -  eLicenseType.getTimeOfLastLicCheck()  ) + 
							"; expireTimeOffset=" + (  eLicenseType.getExpireTime() -  eLicenseType.getTimeOfLastLicCheck() ) + 
							"; initialCheckDelaySeconds=" + eLicenseType.getInitialCheckDelay() + 
							"; checkIntervalRangePercent=" + eLicenseType.getCheckIntervalRangePercent() + 
							"; minCheckIntervalSeconds=" + eLicenseType.getMinimumCheckIntervalInSec() + 
							" *** retValOffset=" + (  lTimeOfNextLicCheckSec - eLicenseType.getTimeOfLastLicCheck()  )  );
            		if (0 != lTimeOfNextLicCheckSec){
						// sCalcTimeOfNextLicenseCheck() returns time in seconds since 1970
	            		long lDelay = lTimeOfNextLicCheckSec - nowInSec;
	            		// add 200 ms before next check 
            			lDelay = (lDelay * 1000) + 200; 
            			// Example: a next check 3600 s after now gives 3600 * 1000 + 200 = 3600200
            			// ms.
            			mTimeoutHandler.restartTimer(eLicenseType, lDelay);
	            	}
	    		}
        	}
			// persistent storage update
			storeLicData(eLicenseType);

        	// if request was initialized from UI thread then inform observers
        	if (mbLicenseRequestInitializedFromUI){
        		// The error text comes from the server's error element when there is one. For an
        		// empty device id it is replaced by the status description, since no server
        		// answered.
        		String licensingError = null;
        		if ( licenseResponse.getError() != null ) {
        			if ( licenseResponse.getError().getText() != null ) {
        				licensingError = licenseResponse.getError().getText();
        			}
        		}
        		if ( licenseResponse.getInternalStatus() == LicenseServer.EInternalStatus.eDeviceIdIsEmpty )
        		{
        			licensingError = licenseResponse.getInternalStatus().getStatusCodeDescription();
        		}
        		// Observers get the resulting licensed flag, that text (null if there is none) and
        		// an error category from getLicenseVerificationError.
        		fireOnRequestedLicenseVerified1(eLicenseType, 
        				eLicenseType.getCurrentLicenseState().isLicensed(), 
        				licensingError,
        				getLicenseVerificationError(licenseResponse));
        	}
        	// reset flag to base state
        	mbLicenseRequestInitializedFromUI = false;
    	}
    }
    
    /**
     * Maps the same status and error-code cases used above onto the error categories reported to
     * observers, and changes no state. Each listed server code has its own category, and the three
     * signature and certificate validation failures share eBadServerCertificate. Unknown codes, a
     * 200 without a client license and other HTTP codes give eUnknownError.
     */
    private ELicenseVerificationError getLicenseVerificationError(LicenseResponse licenseResponse) {
    	// default is success
    	ELicenseVerificationError eELicenseVerificationError = ELicenseVerificationError.eNone;
    	switch(licenseResponse.getInternalStatus()){
    	case eInternalOk:
    		// this is the only case where transaction was completed successfully
    		ClientLicense clientLicense = licenseResponse.getClientLicense();
    		if (licenseResponse.getHttpResponseCode() == 200){
    			if (clientLicense != null){
    				eELicenseVerificationError = ELicenseVerificationError.eNone;
    			} else {
    				eELicenseVerificationError = ELicenseVerificationError.eUnknownError;
    			}
    		} else if (licenseResponse.getHttpResponseCode() == 400){
    			// check errorCode to know which error was occurred
    			switch(licenseResponse.getError().getErrorCode()){
    			case 1000 : // responseException
    				eELicenseVerificationError = ELicenseVerificationError.eResponseException;
    				break;
    			case 1100 : // responseLicenseException
    				eELicenseVerificationError = ELicenseVerificationError.eResponseLicenseException;
    				break;
    			case 1200 : // responseLicenseRequestException
    				eELicenseVerificationError = ELicenseVerificationError.eResponseLicenseRequestException;
    				break;
    			case 1201 : // responseLicenseBrandNotFoundException
    				eELicenseVerificationError = ELicenseVerificationError.eResponseLicenseBrandNotFoundException;
    				break;
    			case 1202 : // responseLicenseNotFoundException
    				eELicenseVerificationError = ELicenseVerificationError.eResponseLicenseNotFountException;
    				break;
    			case 1203 : // responseLicenseNoneForBrandException
    				eELicenseVerificationError = ELicenseVerificationError.eResponseLicenseNoneForBrandException;
    				break;
    			case 1204 : // responseLicenseNoneAvailableException
    				eELicenseVerificationError = ELicenseVerificationError.eResponseLicenseNoneAvailableException;
    				break;
    			case 1206 : // responseLicenseCertificateException
    				eELicenseVerificationError = ELicenseVerificationError.eResponseLicenseCertificateException;
    				break;
    			case 1207 : // responseLicenseConstraintException
    				eELicenseVerificationError = ELicenseVerificationError.eResponseLicenseConstraintException;
    				break;
    			case 1208 : // responseLicenseIpBlacklistException
    				eELicenseVerificationError = ELicenseVerificationError.eResponseLicenseIpBlacklistException;
    				break;
    			case 1209 : // responseLicenseExpiredException
    				eELicenseVerificationError = ELicenseVerificationError.eResponseLicenseExpiredException;
    				break;
    			case 1210 : // responseLicenseTemporaryBlacklistException
    				eELicenseVerificationError = ELicenseVerificationError.eResponseLicenseTemporaryBlacklistException;
    				break;
    			case 1211 : // responseLicensePermanentBlacklistException
    				eELicenseVerificationError = ELicenseVerificationError.eResponseLicensePermanentBlacklistException;
    				break;
    			case 1205 : // responseLicenseRevokedException
    				eELicenseVerificationError = ELicenseVerificationError.eResponseLicenseRevokedException;
    				break;
    			default:
    				eELicenseVerificationError = ELicenseVerificationError.eUnknownError;
    				break;
    			}
    		} else {
    			eELicenseVerificationError = ELicenseVerificationError.eUnknownError;
    		}
    		break;
		case eTimeoutOccured:
			eELicenseVerificationError = ELicenseVerificationError.eTimedout;
			break;
		case eCertificationPathValidationFailed:
			eELicenseVerificationError = ELicenseVerificationError.eBadServerCertificate;
			break;
		case eReferenceValidationFailed:
			eELicenseVerificationError = ELicenseVerificationError.eBadServerCertificate;
			break;
		case eSignatureValidationFailed:
			eELicenseVerificationError = ELicenseVerificationError.eBadServerCertificate;
			break;
    	case eNullResponse:
			eELicenseVerificationError = ELicenseVerificationError.eEmptyResponse;
			break;
		// An empty device id, an exception and any unlisted status are all reported as internal
		// errors.
		case eDeviceIdIsEmpty:
			eELicenseVerificationError = ELicenseVerificationError.eInternalError;
			break;
		case eExceptionEncountered:
		default:
			eELicenseVerificationError = ELicenseVerificationError.eInternalError;
			break;
    	}
		return eELicenseVerificationError;
    }
       
    
	@Override
	public void cancelValidation(ELicenseType aLicType) {
		// Cancels the most recently started request whatever aLicType is; mLicenseHelper is set
		// only once refreshLicense has run.
		mLicenseHelper.cancel(true);		
	}
	
	/** implementation of ITimeout */
	@Override
	public void onTimeout(Object userData) {
		// The user data is the ELicenseType given to restartTimer, so each timer refreshes its own
		// type.
		Log.d("lcn", "onTimeout");
		ELicenseType eLicenseType = (ELicenseType)userData;
		refreshLicense(eLicenseType);
	}
	
	/**
	 * Writes all seven per-type fields in one settings transaction; unknown types return before
	 * the commit, so nothing is written for them. The state is stored as its enum ordinal and read
	 * back with ELicenseState.fromInt, so reordering the ELicenseState constants would change what
	 * stored values mean.
	 */
	private void storeLicData(ELicenseType eLicenseType){
		Log.e("*##*", "storeLicData() : eLicenseType=" + eLicenseType + "; eLicenseType.getExpireTime()=" + eLicenseType.getExpireTime());
		SettingsCtrl.SettingsUpdateTransaction trans = mSettingsCtrl.startUpdateTransaction();
		switch(eLicenseType){
		case eBaseLicense:
			trans.set(ESetting.BaseLicenseState, eLicenseType.getCurrentLicenseState().ordinal());
			trans.set(ESetting.BaseTimeOfLastLicenseCheck, eLicenseType.getTimeOfLastLicCheck());
			trans.set(ESetting.BaseInitialCheckDelaySeconds, eLicenseType.getInitialCheckDelay());
			trans.set(ESetting.BaseMinimumCheckIntervalSeconds, eLicenseType.getMinimumCheckIntervalInSec());
			trans.set(ESetting.BaseCheckIntervalRangePercent, eLicenseType.getCheckIntervalRangePercent());
			trans.set(ESetting.BaseExpireTime, eLicenseType.getExpireTime());
			trans.set(ESetting.BaseEnteredKey, eLicenseType.getEnteredKey());
			break;
		case eG729License:
			trans.set(ESetting.G729LicenseState, eLicenseType.getCurrentLicenseState().ordinal());
			trans.set(ESetting.G729TimeOfLastLicenseCheck, eLicenseType.getTimeOfLastLicCheck());
			trans.set(ESetting.G729InitialCheckDelaySeconds, eLicenseType.getInitialCheckDelay());
			trans.set(ESetting.G729MinimumCheckIntervalSeconds, eLicenseType.getMinimumCheckIntervalInSec());
			trans.set(ESetting.G729CheckIntervalRangePercent, eLicenseType.getCheckIntervalRangePercent());
			trans.set(ESetting.G729ExpireTime, eLicenseType.getExpireTime());
			trans.set(ESetting.G729EnteredKey, eLicenseType.getEnteredKey());
			break;
		default:
			Log.e("lcn", "Unexpected type of LicenseType specified, eLicenseType=" + eLicenseType);
			return;
		}
		trans.commitUpdates();
	}

	/**
	 * Counterpart of storeLicData: reads the same setting keys back onto the enum constant.
	 */
	private void restoreLicData(ELicenseType eLicenseType){
		switch(eLicenseType){
		case eBaseLicense:
			eLicenseType.setCurrentLicenseState(ELicenseState.fromInt(mSettingsCtrl.getInt(ESetting.BaseLicenseState)));
			eLicenseType.setTimeOfLastLicCheck(mSettingsCtrl.getLong(ESetting.BaseTimeOfLastLicenseCheck));
			eLicenseType.setInitialCheckDelay(mSettingsCtrl.getLong(ESetting.BaseInitialCheckDelaySeconds));
			eLicenseType.setMinimumCheckInterval(mSettingsCtrl.getLong(ESetting.BaseMinimumCheckIntervalSeconds));
			eLicenseType.setCheckIntervalRangePercent(mSettingsCtrl.getLong(ESetting.BaseCheckIntervalRangePercent));
			eLicenseType.setExpireTime(mSettingsCtrl.getLong(ESetting.BaseExpireTime));
			eLicenseType.setEnteredKey(mSettingsCtrl.getStr(ESetting.BaseEnteredKey));
			break;
		case eG729License:
			eLicenseType.setCurrentLicenseState(ELicenseState.fromInt(mSettingsCtrl.getInt(ESetting.G729LicenseState)));
			eLicenseType.setTimeOfLastLicCheck(mSettingsCtrl.getLong(ESetting.G729TimeOfLastLicenseCheck));
			eLicenseType.setInitialCheckDelay(mSettingsCtrl.getLong(ESetting.G729InitialCheckDelaySeconds));
			eLicenseType.setMinimumCheckInterval(mSettingsCtrl.getLong(ESetting.G729MinimumCheckIntervalSeconds));
			eLicenseType.setCheckIntervalRangePercent(mSettingsCtrl.getLong(ESetting.G729CheckIntervalRangePercent));
			eLicenseType.setExpireTime(mSettingsCtrl.getLong(ESetting.G729ExpireTime));
			eLicenseType.setEnteredKey(mSettingsCtrl.getStr(ESetting.G729EnteredKey));
			break;
		default:
			Log.e("lcn", "Unexpected type of ELicenseType specified, eLicenseType=" + eLicenseType);
			break;
		}
	}
	
	/** IRealCtrlBase */
	@Override
	public ILicenseCtrlActions getEvents() {
		// The controller itself implements ILicenseCtrlActions.
		return this;
	}

	/** IRealCtrlBase */
	@Override
	public void shutDown() throws Throwable {
		// Stops the market controller, cancels every pending license timer and ends network
		// callbacks, then drops the network controller reference.
		if(amlLicenseContoller != null) {
			amlLicenseContoller.shutDown();
		}
		mTimeoutHandler.cancelAllTimers();
		mNetworkCtrl.getObservable().detachObserver(this);
		mNetworkCtrl = null;
	}
	
	/**
	 * Each event is wrapped in an INotificationAction and passed to notifyObserver, which calls it
	 * for each observer.
	 */
	void fireOnRequestedLicenseVerified1(final ELicenseType eLicenseType, final boolean bApproved, final String reasonIfNotApproved, final ELicenseVerificationError requestedLicVerError) {
		notifyObserver(new INotificationAction<ILicenseCtrlObserver>(){
			@Override
			public void execute(ILicenseCtrlObserver a_observer) {
				a_observer.onRequestedLicenseVerified1(eLicenseType, bApproved, reasonIfNotApproved, requestedLicVerError);
			}});
	}

	/**
	 * Raised when the market license controller calls onDontAllow.
	 */
	void fireOnRequestedLicenseNotAllowed() {
		notifyObserver(new INotificationAction<ILicenseCtrlObserver>(){
			@Override
			public void execute(ILicenseCtrlObserver a_observer) {
				a_observer.onLicenseNotAllowed();
			}});
	}

	/**
	 * Fills the request fields that don't depend on the license type's stored data and returns
	 * null on success. When the device id is empty it instead returns a ready eDeviceIdIsEmpty
	 * response and leaves the machine, account and version fields unset.
	 */
	private LicenseResponse fillFixedLicenseRequestFields(LicenseRequest a_licenseRequest, ELicenseType eLicenseType){
		a_licenseRequest.setCertificateId(2);
		a_licenseRequest.setInstanceKey("");
		a_licenseRequest.setLanguage("en-US");
		a_licenseRequest.setLicenseMode("StandAlone");

		LicenseResponse licenseResponse = null;
		String macAddress = Utils.getDeviceId();
		if ( TextUtils.isEmpty(macAddress) )
		{
			licenseResponse = new LicenseResponse();
			licenseResponse.setInternalStatus(LicenseServer.EInternalStatus.eDeviceIdIsEmpty);
			licenseResponse.setLicenseType(eLicenseType);
		}
		else
		{
			// One digest of the device id fills the machine hash, the disk serial and the MAC
			// address fields.
			String machineHash = LicenseUtil.digestMessageAndEncode(macAddress);
			
			a_licenseRequest.setMachineHash(machineHash);
			a_licenseRequest.setMachineInformation(new MachineInformation()
				.setHarddiskPnpId("") // field is empty
				.setHarddiskSn(machineHash) // use hash of device id
				.setHardware(new Hardware())
				.setMacAddress(machineHash)
				.setMotherboard(""));// field is empty
			// we are using device id as machine name and its hash as machine hash
			a_licenseRequest.setMachineName(macAddress);
			a_licenseRequest.setUserPortionAor(mUserPortionAor);
			a_licenseRequest.setKeySourceUrl(mKeySourceUrl);
			
			// get accounts info
			List<Account> accounts = mAccountsCtrl.getAccounts();
			List <LicenseRequest.AccountInfo> accounts2Send = new ArrayList <LicenseRequest.AccountInfo>();
			
			// A null account list still sends an empty list rather than leaving the field unset.
			// Any account type other than Sip is labelled XMPP, and each address is built as
			// user@domain.
			if (accounts != null){
				for (Account acc : accounts){
					LicenseRequest.AccountInfo accInfo = new LicenseRequest.AccountInfo(
							(acc.getType() == EAccountType.Sip) ? "SIP" : "XMPP",
							(acc.isEnabled() ? "Enabled" : "Disabled"),
							(acc.getUserName() + "@" + acc.getDomain())
							);
					accounts2Send.add(accInfo);
				}
				
			}
			a_licenseRequest.setAccounts(accounts2Send);
			
			if (-1 != mMaximumSubscribers){
				a_licenseRequest.setMaximumSubscribers(Integer.toString(mMaximumSubscribers));
			}
			a_licenseRequest.setVersion(3);
		}
		return licenseResponse;
	}

	/**
	 * Returns a pseudo-random value between the two bounds, given in either order: the midpoint
	 * plus half of a random remainder whose size is below their distance. Example: 100 and 200
	 * give (300 + r) / 2 with r in -99..99, so 100..199. Equal bounds return that bound unchanged,
	 * which also avoids a modulo by zero.
	 */
	static long sRandomBetween(long a_timeInSec1, long a_timeInSec2){
		long lRetVal = a_timeInSec1;
		if (a_timeInSec1 != a_timeInSec2){
			lRetVal += a_timeInSec2;
			lRetVal += smRandom.nextLong() % (a_timeInSec1 - a_timeInSec2);
			lRetVal /= 2;
		}
		return lRetVal;
	}
	
	/**
	 * Returns the absolute second of the next check, or 0 when the percent is outside 0..100 or a
	 * delay is negative, which callers read as no schedule. The window ends at nearTheExpiration,
	 * a checkIntervalRangePercent share of the last-check-to-expiry span before expiry. It starts
	 * initialCheckDelaySeconds after the last check after a success, or
	 * minimumCheckIntervalSeconds after it after a failure. Each valid result is no earlier than
	 * now.
	 */
	static long sCalcTimeOfNextLicenseCheck(
			boolean bPreviusLicenseCheckWasSuccessful,
			long timeOfLastLicenseCheck,			/* absolute value, time in sec since 1970 */
			long now,								/* absolute value, time in sec since 1970 */
			long expireTime,						/* absolute value, time in sec since 1970 */
			long initialCheckDelaySeconds,			/* relative value, time in sec */ 
			long checkIntervalRangePercent,			/* value in percents */
			long minimumCheckIntervalSeconds		/* relative value, time in sec */
			){
		long retTime = 0;
		if (checkIntervalRangePercent < 0 || checkIntervalRangePercent > 100 ||
				initialCheckDelaySeconds < 0 || 
				minimumCheckIntervalSeconds < 0){
			Log.e("lcn", "unexpected conditions: bPreviusLicenseCheckWasSuccessful=" + bPreviusLicenseCheckWasSuccessful + 
					"; timeOfLastLicenseCheck=" + timeOfLastLicenseCheck + 
					"; now=" + now + 
					"; expireTime=" + expireTime + 
					"; initialCheckDelaySeconds=" + initialCheckDelaySeconds + 
					"; checkIntervalRangePercent=" + checkIntervalRangePercent + 
					"; minimumCheckIntervalSeconds=" + minimumCheckIntervalSeconds);
		} else {
			// the case then all timers are exausted, set ASAP check
			if (now > expireTime){
				// Past expiry, retry one minimum interval after the last check, or immediately if
				// that moment has passed. Example: last 1000, min 600 and now 2000 give 1600,
				// raised to 2000.
				retTime = timeOfLastLicenseCheck + minimumCheckIntervalSeconds;
				Log.d("lcn", "sCalcTimeOfNextLicenseCheck() returned from #10, retVal=" + (retTime > now ? retTime : now) + "; retValOffset=" + (  (retTime > now ? retTime : now) - timeOfLastLicenseCheck  ));
				if (retTime <= now)
					retTime = now;
			} else {
				// note that expireTime >= now
				long intervalLastLicCheckAndExpire = expireTime - timeOfLastLicenseCheck;
				// Example: last 1000, expiry 11000 and range 20% give a span of 10000 and
				// nearTheExpiration = 11000 - 2000 = 9000. At 0% it sits at expiry, at 100% at the
				// last check.
				long nearTheExpiration = expireTime - (long)((double)checkIntervalRangePercent/(double)100 * intervalLastLicCheckAndExpire);
				if (bPreviusLicenseCheckWasSuccessful){
					// After a success the earliest check is the initial delay. If that would
					// overshoot expiry, the window starts at the minimum interval instead.
					if (timeOfLastLicenseCheck + initialCheckDelaySeconds > expireTime){
						// halt case, error in data of license server response
						Log.d("lcn", "error: inconsistent data in license server response: timeOfLastLicenseCheck=" + timeOfLastLicenseCheck + "; initialCheckDelaySeconds=" + initialCheckDelaySeconds + " ; expireTime=" + expireTime);
						retTime = sRandomBetween(timeOfLastLicenseCheck + minimumCheckIntervalSeconds, nearTheExpiration);
						Log.d("lcn", "sCalcTimeOfNextLicenseCheck() returned from #20, retVal=" + (retTime > now ? retTime : now) + "; retValOffset=" + (  (retTime > now ? retTime : now) - timeOfLastLicenseCheck  ));
						if (retTime <= now)
							retTime = now;
					} else if (timeOfLastLicenseCheck + initialCheckDelaySeconds > nearTheExpiration){
						// The initial delay already lies past nearTheExpiration, so there is no
						// window and the check goes exactly at the delay. With the numbers above
						// and a delay of 9500, that is 10500.
						retTime = timeOfLastLicenseCheck + initialCheckDelaySeconds;
						Log.d("lcn", "sCalcTimeOfNextLicenseCheck() returned from #30, retVal=" + (retTime > now ? retTime : now) + "; retValOffset=" + (  (retTime > now ? retTime : now) - timeOfLastLicenseCheck  ));
					} else {
						// Example with the numbers above and an initial delay of 3000:
						// sRandomBetween(4000, 9000) yields 4000..8999.
						retTime = sRandomBetween(timeOfLastLicenseCheck + initialCheckDelaySeconds, nearTheExpiration);
						Log.d("lcn", "sCalcTimeOfNextLicenseCheck() returned from #40, retVal=" + (retTime > now ? retTime : now) + "; retValOffset=" + (  (retTime > now ? retTime : now) - timeOfLastLicenseCheck  ));
					}
					if (retTime <= now)
						retTime = now;
				} else {
					// After a failure, if one minimum interval from now would pass expiry, the
					// check goes at expiry itself. The earlier now > expireTime test keeps that
					// moment from lying in the past.
					if (now + minimumCheckIntervalSeconds > expireTime){
						// expire time is too close, check it in the last possible moment
						Log.d("lcn", "sCalcTimeOfNextLicenseCheck() returned from #50, retVal=" + expireTime);
						retTime = expireTime;
					} else if (timeOfLastLicenseCheck + minimumCheckIntervalSeconds > nearTheExpiration){
						// The window is already closed, so the retry comes exactly one minimum
						// interval after the last check.
						retTime = timeOfLastLicenseCheck + minimumCheckIntervalSeconds;
						Log.d("lcn", "sCalcTimeOfNextLicenseCheck() returned from #60, retVal=" + (retTime > now ? retTime : now) + "; retValOffset=" + (  (retTime > now ? retTime : now) - timeOfLastLicenseCheck  ));
					} else {
						// Example: last 1000, min 600 and near 9000 give a random second in
						// 1600..8999, then raised to now if earlier.
						retTime = sRandomBetween(timeOfLastLicenseCheck + minimumCheckIntervalSeconds, nearTheExpiration);
						Log.d("lcn", "sCalcTimeOfNextLicenseCheck() returned from #70, retVal=" + (retTime > now ? retTime : now) + "; retValOffset=" + (  (retTime > now ? retTime : now) - timeOfLastLicenseCheck  ));
					}
					if (retTime <= now)
						retTime = now;
				}
			}
		}
		return retTime;
	}

	@Override
	public void onDontAllow() {
		// Forwards the market controller's refusal to the observers.
		fireOnRequestedLicenseNotAllowed();		
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> a_realCtrl) {
	}

	@Override
	public void onDataConnected(EConnType conType) {
		// mConnType is updated below for every build, so the next call sees the right previous
		// state even when no refresh happens here.
		if(EBaseLicenseType.eAndroidMarket == LicenseUtil.getAppBaseLicenseType()) {
			// data connection came back and the base license is not yet confirmed, so refresh it
			if (mConnType == EConnType.None && conType != EConnType.None && !amlLicenseContoller.isLicensed(ELicenseType.eBaseLicense)) {
				amlLicenseContoller.Refresh();
			}
		}
		mConnType = conType;
	}

	@Override
	public void onDataDisconnected() {
		// Marks the connection as gone, so the next onDataConnected counts as a reconnect.
		mConnType = EConnType.None;		
	}

	@Override
	public void onConnectionLost(String reason) {
		
	}
}
