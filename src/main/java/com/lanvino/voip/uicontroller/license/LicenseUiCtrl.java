/*
 * Connects the license screens to the real license controller. The constructor gets the license
 * controller from the real controller, keeps its action interface and registers this object as its
 * observer. validateLicense switches the UI state to the verifying state for that type before
 * forwarding the request. The result comes back through onRequestedLicenseVerified1, which resets
 * the state to idle and passes it on to UI observers as onRequestedLicenseVerified2. Helper
 * methods turn error codes and license types into localized text, read purchase links from the
 * settings UI controller and ask the network controller for the connection type. onRCShuttingDown
 * clears the real-controller references, so any method that forwards to them expects to be called
 * before that.
 */
package com.lanvino.voip.uicontroller.license;

import android.content.res.Resources;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

public class LicenseUiCtrl
extends SpecUICtrl<ILicenseUiCtrlObserver, ILicenseUiCtrlActions, ILicenseUiCtrlActions.ELicenseUiCtrlState>
implements ILicenseCtrlObserver, IUIBaseType.License, ILicenseUiCtrlActions
{
	/***************************************************************************
	* Variables
	**************************************************************************/
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	/**
	 * Action side of the license controller, fetched once in the constructor; isLicensed,
	 * validateLicense and cancelValidation all forward through it.
	 */
	private ILicenseCtrlActions mLicenseController;
	/**
	 * UI-level controller, used to reach the accounts and settings UI controllers and the Android
	 * context.
	 */
	private IUIController mUiCtrl;
	
	/***************************************************************************
	* Create & destroy
	**************************************************************************/
	public LicenseUiCtrl(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl)
	{
		// Starts idle: no verification is in flight until validateLicense runs.
		mState = ELicenseUiCtrlState.eIdle;
		mCtrl = ctrl;
		mUiCtrl = uiCtrl;
		// Only the events side of the license controller is stored. The wrapper itself is needed
		// just to attach this object as its observer, which is how verification results reach
		// onRequestedLicenseVerified1.
		IRealCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> licenseCtrl = mCtrl.getEvents().getLicenseCtrl();
		mLicenseController = licenseCtrl.getEvents();
		licenseCtrl.getObservable().attachObserver(this);
	}
	/***************************************************************************
	* IUIController: accessing ui controllers
	**************************************************************************/
	@Override
	public ILicenseUiCtrlActions getUICtrlEvents() { return this; }
	
	@Override
	public void onUiCtrlShutDown() {
		
	}
	
	/***************************************************************************
	* IRealCtrlObserver: notifications from the real controller
	**************************************************************************/
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl) {
		// Drops both references to the shutting-down real controller; mUiCtrl stays set, so
		// methods that use only it keep working.
		mCtrl = null;
		mLicenseController = null;
	}	

	/***************************************************************************
	* ILicenseUiCtrlActions
	**************************************************************************/
	@Override
	public boolean isLicensed(ELicenseType eLicenseType) {
		return mLicenseController.isLicensed(eLicenseType);
	}
	
	@Override
	public void validateLicense(ELicenseType eLicenseType, String key) {
		// The state is set before the request is forwarded, so a result delivered during the call,
		// which resets the state to idle, is not overwritten afterwards. For a type other than
		// base or G729, getVerifyingUiState returns null and mState becomes null.
		mState = getVerifyingUiState(eLicenseType);
		mLicenseController.validateLicense(eLicenseType, key);
	}
	
	@Override
	public void cancelValidation(ELicenseType eLicenseType) {
		// The UI goes back to idle at once instead of waiting for a verification callback.
		mState = ELicenseUiCtrlState.eIdle;
		mLicenseController.cancelValidation(eLicenseType);
	}
	
	/***************************************************************************
	* ILicenseCtrlObserver
	**************************************************************************/
	@Override
	public void onRequestedLicenseVerified1(ELicenseType eLicenseType, boolean bOk, final String failDescription, final ELicenseVerificationError err) {
		Log.e("onRequestedLicenseVerified1");
		// Every finished verification, whether it succeeded or failed, ends the verifying state
		// before observers are told, so an observer that reads the state sees idle.
		mState = ELicenseUiCtrlState.eIdle;
		fireOnRequestedLicenseVerified2(eLicenseType, bOk, failDescription, err);
	}
	
	/**
	 * Wraps the result in a notification action so that notifyObserver can run it against the UI
	 * observers; the parameters are final because the anonymous class captures them.
	 */
	private void fireOnRequestedLicenseVerified2(final ELicenseType eLicenseType, final boolean bOk, final String failDescription, final ELicenseVerificationError err) {
		notifyObserver(new INotificationAction<ILicenseUiCtrlObserver>() {
			@Override public void execute(ILicenseUiCtrlObserver a_observer) {
				a_observer.onRequestedLicenseVerified2(eLicenseType, bOk, failDescription, err);
			}
		});
	}
	
	/**
	 * When the license controller reports that the license is not allowed, every account is
	 * unregistered through the accounts UI controller.
	 */
	@Override
	public void onLicenseNotAllowed() {
		
		mUiCtrl.getAccountsUICBase().getUICtrlEvents().unregisterAllAccounts();
	}
	
	/***************************************************************************
	* Misc
	**************************************************************************/
	@Override
	public String getLicenseVerificationErrorMessage(ELicenseVerificationError err) {
		// Compares the error code with each known value in turn and returns the matching string
		// resource, so eTimedout gives tLicErr_Timedout. A code not listed, or null, falls through
		// to null.
		Resources res = mUiCtrl.getContext().getResources();
		return (err == ELicenseVerificationError.eNone) ? res.getString(R.string.tLicErr_None) :
		   (err == ELicenseVerificationError.eTimedout) ? res.getString(R.string.tLicErr_Timedout) :
		   (err == ELicenseVerificationError.eEmptyResponse) ? res.getString(R.string.tLicErr_EmptyResponse) :
		   (err == ELicenseVerificationError.eInvalidSigner) ? res.getString(R.string.tLicErr_InvalidSigner) :
		   (err == ELicenseVerificationError.eCannotLoadUrl) ? res.getString(R.string.tLicErr_CannotLoadUrl) :
		   (err == ELicenseVerificationError.eBadServerCertificate) ? res.getString(R.string.tLicErr_BadServerCertificate) :
		   (err == ELicenseVerificationError.eInternalError) ? res.getString(R.string.tLicErr_InternalError) :
			   
		   (err == ELicenseVerificationError.eResponseException) ? res.getString(R.string.tLicErr_ResponseException) :
		   (err == ELicenseVerificationError.eResponseLicenseException) ? res.getString(R.string.tLicErr_ResponseLicenseException) :
		   (err == ELicenseVerificationError.eResponseLicenseRequestException) ? res.getString(R.string.tLicErr_ResponseLicenseRequestException) :
		   (err == ELicenseVerificationError.eResponseLicenseBrandNotFoundException) ? res.getString(R.string.tLicErr_ResponseLicenseBrandNotFoundException) :
		   (err == ELicenseVerificationError.eResponseLicenseNotFountException) ? res.getString(R.string.tLicErr_ResponseLicenseNotFountException) :
		   (err == ELicenseVerificationError.eResponseLicenseNoneForBrandException) ? res.getString(R.string.tLicErr_ResponseLicenseNoneForBrandException) :
		   (err == ELicenseVerificationError.eResponseLicenseNoneAvailableException) ? res.getString(R.string.tLicErr_ResponseLicenseNoneAvailableException) :
		   (err == ELicenseVerificationError.eResponseLicenseRevokedException) ? res.getString(R.string.tLicErr_ResponseLicenseRevokedException) :
		   (err == ELicenseVerificationError.eResponseLicenseCertificateException) ? res.getString(R.string.tLicErr_ResponseLicenseCertificateException) :
		   (err == ELicenseVerificationError.eResponseLicenseConstraintException) ? res.getString(R.string.tLicErr_ResponseLicenseConstraintException) :
		   (err == ELicenseVerificationError.eResponseLicenseIpBlacklistException) ? res.getString(R.string.tLicErr_ResponseLicenseIpBlacklistException) :
		   (err == ELicenseVerificationError.eResponseLicenseExpiredException) ? res.getString(R.string.tLicErr_ResponseLicenseExpiredException) :
		   (err == ELicenseVerificationError.eResponseLicenseTemporaryBlacklistException) ? res.getString(R.string.tLicErr_ResponseLicenseTemporaryBlacklistException) :
		   (err == ELicenseVerificationError.eResponseLicensePermanentBlacklistException) ? res.getString(R.string.tLicErr_ResponseLicensePermanentBlacklistException) :
		   (err == ELicenseVerificationError.eUnknownError) ? res.getString(R.string.tLicErr_UnknownError) : null;
	}
	
	/**
	 * Returns EConnType.None and logs an error when either the network controller or its events
	 * interface is missing. The caller then gets None, not null, in those two cases.
	 */
	@Override
	public INetworkCtrlObserver.EConnType getConnectionType() {
		final String TAG = LicenseUiCtrl.class.getSimpleName();
		INetworkCtrlObserver.EConnType connectionStatus = null;
		
		// Reading the network controller goes through mCtrl, so this needs the real controller
		// still attached.
		IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = mCtrl.getEvents().getNetworkCtrl();
		
		if(networkCtrl != null) {
			INetworkCtrlEvents networkEvents = networkCtrl.getEvents();
			if (networkEvents != null) {
				connectionStatus = networkEvents.getConnectionStatus();
			} else {
				Log.e(TAG, "Network controller's INetworkCtrlEvents is not present!");
				connectionStatus = INetworkCtrlObserver.EConnType.None;
			}

		}
		else {
			Log.e(TAG, "Network controller is not present!");
			connectionStatus = INetworkCtrlObserver.EConnType.None;
		}
		
		return connectionStatus;
	}
	
	@Override
	public ELicenseUiCtrlState getVerifyingUiState(ELicenseType eLicenseType) {
		// Base maps to eVerifyingBaseLicense and G729 maps to eVerifyingG729License; any other
		// value, including null, gives null.
		return (eLicenseType == ELicenseType.eBaseLicense) ? ELicenseUiCtrlState.eVerifyingBaseLicense :
			   (eLicenseType == ELicenseType.eG729License) ? ELicenseUiCtrlState.eVerifyingG729License : null;
	}
	
	@Override
	public String getStringOnTheTop(ELicenseType eLicenseType) {
		// Prompt shown above the key entry field, localized through LocalString; null for types
		// other than base and G729.
		return (eLicenseType == ELicenseType.eBaseLicense) ? LocalString.getStr(R.string.tEnterBaseLicenceKey) :
			   (eLicenseType == ELicenseType.eG729License) ? LocalString.getStr(R.string.tEnterG729LicenceKey) : null;
	}
	
	@Override
	public String getPurchaseLink(ELicenseType eLicenseType) {
		// The links come from settings rather than constants: base reads
		// ESetting.BaseLicensePurchaseLink and G729 reads ESetting.G729LicensePurchaseLink, while
		// other types give null. The cast requires the settings UI controller's events object to
		// implement ISettingsUiCtrlActions.
		return (eLicenseType == ELicenseType.eBaseLicense) ? ((ISettingsUiCtrlActions)mUiCtrl.getSettingsUICBase().getUICtrlEvents()).getStr(ESetting.BaseLicensePurchaseLink) :
			   (eLicenseType == ELicenseType.eG729License) ? ((ISettingsUiCtrlActions)mUiCtrl.getSettingsUICBase().getUICtrlEvents()).getStr(ESetting.G729LicensePurchaseLink) : null;
	}
	
}
