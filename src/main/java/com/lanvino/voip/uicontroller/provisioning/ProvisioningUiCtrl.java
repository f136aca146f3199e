/*
 * Bridges the provisioning controller and the UI. Login, logout and query calls are forwarded
 * unchanged to the controller's provisioning actions. The controller's callbacks come back through
 * this object: login states are copied into the inherited mState, and errors get a localized
 * message before each is re-fired to UI observers through notifyObserver. The constructor also
 * builds the provisioning GUI key map from the settings UI controller's map and passes it to the
 * provisioning controller. This means the settings and license UI controllers must exist before
 * this one is created.
 */
package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.ccs.ProvisioningUiCcsMap;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

public class ProvisioningUiCtrl
    extends SpecUICtrl<IProvisioningUiCtrlObserver, IProvisioningUiCtrlActions, IProvisioningUiCtrlActions.EProvisioningUiState>
    implements IProvisioningCtrlObserver, IUIBaseType.Provisioning, IProvisioningUiCtrlActions {

    /**
     * mController is kept so that shutdown can reach the provisioning observable again, and
     * mLicenseUiCtrl supplies license error texts.
     */
    private IRealCtrlBase<IControllerObserver, IController> mController;
    private IUIController mUiController;
    private IProvisioningCtrlActions mProvCtrl;
    private ISettingsUiCtrlActions mSettingsUiCtrl;
    private ILicenseUiCtrlActions mLicenseUiCtrl;
    private ProvisioningUiMap mProvUiMap;

    public ProvisioningUiCtrl(IUIController a_uiController,
            IRealCtrlBase<IControllerObserver, IController> a_controller) {
        mController = a_controller;
        mUiController = a_uiController;
        // The settings and license UI controllers are read from a_uiController here, so both must
        // already be set up there.
        mProvCtrl = a_controller.getEvents().getProvisioningCtrl().getEvents();
        mSettingsUiCtrl = a_uiController.getSettingsUICBase().getUICtrlEvents();
        mLicenseUiCtrl = a_uiController.getLicenseUICBase().getUICtrlEvents();
        a_controller.getEvents().getProvisioningCtrl().getObservable().attachObserver(this);
        // ProvisioningUiMap's constructor runs initMap, so the map is filled before getMap is
        // called on the next line.
        mProvUiMap = new ProvisioningUiCcsMap(mSettingsUiCtrl.getGuiKeyMap());
        mProvCtrl.initializeGuiKeyMap(mProvUiMap.getMap());
    }

    @Override
    public IProvisioningUiCtrlActions getUICtrlEvents() {
        return this;
    }

    @Override
    public void onUiCtrlShutDown() {
        // Detaching stops further provisioning callbacks from that observable. Only mUiController
        // is cleared; the other references stay set.
        mController.getEvents().getProvisioningCtrl().getObservable().detachObserver(this);
        mUiController = null;
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> a_realCtrlBase) {

    }

    /**
     * These four methods forward their arguments straight to mProvCtrl and return its result.
     */
    @Override
    public void logIn(String aUsername, String aPassword, String aUrl, boolean aRememberProvisioningPassword) {
        mProvCtrl.logIn(aUsername, aPassword, aUrl, aRememberProvisioningPassword);
    }

    @Override
    public void logOut() {
        mProvCtrl.logOut();
    }

    @Override
    public EProvisioningLoginState getLoginState() {
        return mProvCtrl.getLoginState();
    }

    @Override
    public void logLastProvisioningResponse() {
        mProvCtrl.logLastProvisioningResponse();
    }


    @Override
    public void onProvisioningLoginStateChanged(final EProvisioningLoginState aLoginState) {
        // A value outside the three handled cases leaves mState unchanged, but observers are still
        // told the raw login state on the line below.
        switch (aLoginState) {
            case LoggedOut:
                mState = EProvisioningUiState.eLoggedOut;
                break;
            case TryingToLogin:
                mState = EProvisioningUiState.eTryingToLogin;
                break;
            case LoggedIn:
                mState = EProvisioningUiState.eLoggedIn;
                break;
            default:
                break;

        }
        fireOnProvisioningLoginStateChanged(aLoginState);
    }

    /**
     * The same ProvisioningError object is given a message and then forwarded, so observers read
     * the text from it. For example, Unauthorized gets the tProvUnauthorized string.
     */
    @Override
    public void onProvisioningError(ProvisioningError a_provError) {
        switch (a_provError.getError()) {

            case ErrorContactingProvServer:
                a_provError.setErrorMsg(LocalString.getStr(R.string.tErrorContactingProvServer));
                break;
            // UnableToRetreiveProvData and ErrorParsingProvResponse share one message.
            case UnableToRetreiveProvData:
                a_provError.setErrorMsg(LocalString.getStr(R.string.tUnableToRetreiveData));
                break;
            case ErrorParsingProvResponse:
                a_provError.setErrorMsg(LocalString.getStr(R.string.tUnableToRetreiveData));
                break;
            case Unauthorized:
                a_provError.setErrorMsg(LocalString.getStr(R.string.tProvUnauthorized));
                break;
            case LicenseVerificationError:
                // The cast requires getMoreDetails to hold an ELicenseVerificationError for this
                // error code. Any other type throws ClassCastException before observers are
                // notified.
                ELicenseVerificationError licError = (ELicenseVerificationError)a_provError.getMoreDetails();
                a_provError.setErrorMsg(mLicenseUiCtrl.getLicenseVerificationErrorMessage(licError));
                break;
            case RequiredFieldMissing:
                a_provError.setErrorMsg(LocalString.getStr(R.string.tProvRequiredFieldMissing));
                break;
            case NoNetworkConnectivity:
                a_provError.setErrorMsg(LocalString.getStr(R.string.tErrorContactingProvServerNoNetwork));
                break;
            // Unlisted errors keep whatever message they already carry.
            default:
                break;
        }
        fireOnProvisioningError(a_provError);
    }

    private void fireOnProvisioningLoginStateChanged(final EProvisioningLoginState loginState) {
        this.notifyObserver(new INotificationAction<IProvisioningUiCtrlObserver>() {
            @Override
            public void execute(IProvisioningUiCtrlObserver a_observer) {
                a_observer.onProvisioningLoginStateChanged(loginState);
            }
        });
    }

    private void fireOnProvisioningError(final ProvisioningError error) {
        this.notifyObserver(new INotificationAction<IProvisioningUiCtrlObserver>() {
            @Override
            public void execute(IProvisioningUiCtrlObserver a_observer) {
                a_observer.onProvisioningError(error);
            }
        });
    }

	/**
	 * This is public but is not declared in IProvisioningUiCtrlActions. It logs and then notifies
	 * observers, and it changes no state.
	 */
	public void showRegeventDialog(){
		Log.d("ProvisioningUiCtrl", "called ProvisioningUiCtrl::showRegeventDialog()");
		fireOnshowRegeventDialog();
	}

	private void fireOnshowRegeventDialog(){
		this.notifyObserver(new INotificationAction<IProvisioningUiCtrlObserver>() {
			@Override
			public void execute(final IProvisioningUiCtrlObserver aObserver) {
				Log.d("ProvisioningUiCtrl", "fire an event: ProvisioningUiCtrl::fireOnshowRegeventDialog()::showRegeventDialog()");
				aObserver.showRegeventDialog();
			}
		});
	}
}
