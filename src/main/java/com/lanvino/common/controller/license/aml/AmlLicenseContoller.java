/*
 * Gates the app on a Market license check. The constructor seeds the licensed flag from the cached
 * server-managed policy and starts an asynchronous check. The inner callback updates that flag and
 * counts failures in the settings. Below the failure threshold it schedules a delayed recheck
 * through the handler; once a denial reaches the threshold it notifies attached observers instead.
 * isLicensed waits briefly for the first answer and keeps reporting licensed while failures stay
 * under the threshold, and apps without the CHECK_LICENSE permission skip all of this and are
 * always licensed.
 */
package com.lanvino.common.controller.license.aml;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ConditionVariable;
import android.os.Handler;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

public class AmlLicenseContoller implements ILicenseCtrlActions {

    // NOTE: When creating app for Android Market, replace this
    // with its own salt value. All salt values must be unique
    // for each application (any 20 signed 8-bit values will do)
    public static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    // Contains reference to Android context.
    private Context mContext;

    // Settings
    private ISettings<ESetting> mSettings;

    // AML Library implementation.
    private LicenseChecker licenseChecker = null;
    private AmlLicenseCheckerCallback licenseCheckerCallback = null;
    /**
     * Written by the callback and read by isLicensed; when licensing is active the constructor
     * overwrites it with the cached policy decision.
     */
    private boolean licensed = true; // default is licensed

    // Used to determine whether AML has returned at least
    // once, in which case we can rely on current licensed
    // value and not rely on initial guess.
    private ConditionVariable firstCallback = new ConditionVariable();

    // Handles time-based rechecking.
    private Handler mRecheckHandler = new Handler();

    // Holds state for runnable that rechecks.
    private Runnable mRecheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Refresh cancels any pending recheck and then starts a new check, so a timed recheck
            // never doubles up with a manual one.
            Refresh();
        }
    };

    // Contains boolean value reporting if this is Free Market application or not.
    private boolean mIsFreeMarketApplication;

    public AmlLicenseContoller(Context context, IAmlLicenceObserver licCtrl, ISettings<ESetting> settings) {
        mContext = context;
        mSettings = settings;
        // When neither the caller nor this process holds the license permission, no checker is
        // created, and isLicensed and Refresh return early.
        mIsFreeMarketApplication = mContext.checkCallingOrSelfPermission("com.android.vending.CHECK_LICENSE") != PackageManager.PERMISSION_GRANTED;
        Log.d(AmlLicenseContoller.class.getSimpleName(), "Constructor - free market application: " + mIsFreeMarketApplication);

        if(mIsFreeMarketApplication == false) {

            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String LICENSE_KEY = "YOUR_BASE64_PUBLIC_KEY";

            // Override default public key from settings.
            if(mSettings != null && !mSettings.getStr(ESetting.PublicKey).equals("")){
                LICENSE_KEY = mSettings.getStr(ESetting.PublicKey);
            }

            ServerManagedPolicyWrapper policy = new ServerManagedPolicyWrapper(context, new AESObfuscator(SALT, context.getPackageName(), deviceId));
            // This is the cached decision from earlier responses, used until the server answers.
            licensed = policy.allowAccess();

            Log.d(AmlLicenseContoller.class.getSimpleName(), "Constructor - package:" + context.getPackageName() + " licensed:" + licensed );

            // The gate is opened at once only when the cache already allows access; otherwise
            // isLicensed waits for the first callback.
            firstCallback.close();

            if(licensed)
                firstCallback.open();

            licenseChecker = new LicenseChecker(context, policy, LICENSE_KEY);
            licenseCheckerCallback = new AmlLicenseCheckerCallback();
            // The observer is attached before checkAccess, so a denial from this very first check
            // can reach it.
            licenseCheckerCallback.getObservable().attachObserver(licCtrl);
            licenseChecker.checkAccess(licenseCheckerCallback);
        }
    }

    public void shutDown(){
        // This stops the looper that the recheck handler was bound to when this object was
        // created, so delayed rechecks no longer run; the checker is then told to release its
        // resources.
        mRecheckHandler.getLooper().quit();
        if(licenseChecker != null){
            licenseChecker.onDestroy();
        }
    }

    @Override
    public void cancelValidation(ELicenseType a_eType) {}

    @Override
    public boolean isLicensed(ELicenseType a_eType) {

        if(mIsFreeMarketApplication)
            return true;

        boolean licenced = true;

        // This waits at most 2000 ms for the first callback; after a timeout the current flag is
        // used anyway.
        firstCallback.block(2000);

        // A denial is hidden while failures are under the threshold. With a threshold of 3, one
        // failure still returns true, and three failures return false.
        if((licensed == false) && (mSettings.getInt(ESetting.MarketLicenseFailures) < mSettings.getInt(ESetting.MarketLicenseFailuresTreshold))){
            Log.d(AmlLicenseContoller.class.getSimpleName(), "isLicensed() - not licensed but stil in failures treshold.");
        }else{
            licenced = licensed;
        }
        return licenced;
    }

    @Override
    public void validateLicense(ELicenseType a_eType, String a_sKey) {}

    @Override
    public void setUserPortionAor(String a_aor) {}

    public void Refresh() {
        if(mIsFreeMarketApplication)
            return;

        // Removing the queued runnable keeps a manual refresh and a timed recheck from both
        // firing.
        mRecheckHandler.removeCallbacks(mRecheckRunnable);
        licenseChecker.checkAccess(licenseCheckerCallback);
    }

    @Override
    public void setMaximumSubscribers(int a_maxSubscribers) {}

    @Override
    public void setKeySourceUrl(String url) {}

    //
    // Inner class implementing license checker callback
    //
    private class AmlLicenseCheckerCallback implements LicenseCheckerCallback, IObservable<IAmlLicenceObserver> {

        @Override
        public void allow() {
            // A grant clears the persisted failure count, so later denials start counting from
            // zero.
            licensed = true;

            mSettings.set(ESetting.MarketLicenseFailures,0);
            firstCallback.open();
            Log.d(AmlLicenseCheckerCallback.class.getSimpleName(), "allow { licenced = true }");
        }

        @Override
        public void dontAllow() {
            licensed = false;

            // The count is persisted in settings, so it builds up across checks; opening the gate
            // releases any isLicensed caller that is waiting.
            mSettings.set(ESetting.MarketLicenseFailures,mSettings.getInt(ESetting.MarketLicenseFailures) + 1);
            firstCallback.open();

            // Below the threshold a recheck is scheduled, with the interval setting given in
            // seconds: an interval of 60 posts the runnable after 60000 ms. At or above the
            // threshold no recheck is scheduled and observers receive onDontAllow.
            if(mSettings.getInt(ESetting.MarketLicenseFailures) <  mSettings.getInt(ESetting.MarketLicenseFailuresTreshold)){
                mRecheckHandler.postDelayed(mRecheckRunnable,mSettings.getInt(ESetting.MarketLicenseFailuresRecheckInterval)*1000);
                Log.d(AmlLicenseCheckerCallback.class.getSimpleName(), "dontAllow - recheck scheduled in " + mSettings.getInt(ESetting.MarketLicenseFailuresRecheckInterval) + " seconds.");
            }else{
                fireOnDontAllow();
            }

            Log.d(AmlLicenseCheckerCallback.class.getSimpleName(), "dontAllow { licenced = false }");
        }

        @Override
        public void applicationError(ApplicationErrorCode errorCode) {

            // An error counts as a failure and schedules the same recheck, but it leaves the
            // licensed flag unchanged and never notifies observers.
            mSettings.set(ESetting.MarketLicenseFailures,mSettings.getInt(ESetting.MarketLicenseFailures) + 1);
            firstCallback.open();

            if(mSettings.getInt(ESetting.MarketLicenseFailures) <  mSettings.getInt(ESetting.MarketLicenseFailuresTreshold)){
                mRecheckHandler.postDelayed(mRecheckRunnable,mSettings.getInt(ESetting.MarketLicenseFailuresRecheckInterval)*1000);
                Log.d(AmlLicenseCheckerCallback.class.getSimpleName(), "applicationError - recheck scheduled in " + mSettings.getInt(ESetting.MarketLicenseFailuresRecheckInterval)+ " seconds.");
            }

            // The error code is only logged; it does not change the outcome.
            switch(errorCode){
            case INVALID_PUBLIC_KEY:
                Log.d(AmlLicenseCheckerCallback.class.getSimpleName(), "applicationError: INVALID_PUBLIC_KEY (Supplied public key is invalid.)");
                break;
            case MISSING_PERMISSION:
                Log.d(AmlLicenseCheckerCallback.class.getSimpleName(), "applicationError: MISSING_PERMISSION (App must request com.android.vending.CHECK_LICENSE permission.)");
                break;
            case INVALID_PACKAGE_NAME:
                Log.d(AmlLicenseCheckerCallback.class.getSimpleName(), "applicationError: INVALID_PACKAGE_NAME (Package is not installed.)");
                break;
            case NON_MATCHING_UID:
                Log.d(AmlLicenseCheckerCallback.class.getSimpleName(), "applicationError: NON_MATCHING_UID (Requested for a package that is not the current app.)");
                break;
            case NOT_MARKET_MANAGED:
                Log.d(AmlLicenseCheckerCallback.class.getSimpleName(), "applicationError: NOT_MARKET_MANAGED (Market does not know about the package.)");
                break;
            case CHECK_IN_PROGRESS:
                Log.d(AmlLicenseCheckerCallback.class.getSimpleName(), "applicationError: CHECK_IN_PROGRESS (A previous check request is already in progress. Only one check is allowed at a time.)");
                break;
            default:
                Log.d(AmlLicenseCheckerCallback.class.getSimpleName(), "applicationError: Unknown application error code.)");
            }

        }

        //
        // IObservable implementation.
        //
        protected SyncObservableDelegate<IAmlLicenceObserver> m_observableAdapter = new SyncObservableDelegate<IAmlLicenceObserver>();

        /**
         * The callback itself is returned, so the constructor can attach the observer to it
         * directly.
         */
        public IObservable<IAmlLicenceObserver> getObservable(){
            return this;
        }

        /**
         * This passes the delegate an action that calls onDontAllow on an observer; it is reached
         * only from dontAllow once failures reach the threshold.
         */
        private void fireOnDontAllow() {
            notifyObserver(new INotificationAction<IAmlLicenceObserver>(){
                @Override
                public void execute(IAmlLicenceObserver observer) {
                    observer.onDontAllow();
                }
            });

        }

        /**
         * Attach, detach and notify each forward to the delegate, which holds the observer list.
         */
        @Override
        public void attachObserver(IAmlLicenceObserver a_observer){
            m_observableAdapter.attachObserver(a_observer);
        }

        @Override
        public void detachObserver(IAmlLicenceObserver a_observer){
            m_observableAdapter.detachObserver(a_observer);
        }

        public void notifyObserver(INotificationAction<IAmlLicenceObserver> a_action){
            m_observableAdapter.notifyObserver(a_action);
        }

    }

}
