/*
 * Tracks the device's data connection and turns low-level connectivity events into the app's own
 * connection kinds for observers. The constructor attaches to the settings controller, then
 * creates and starts a connectivity controller. That controller calls back into onDataConnected,
 * onDataDisconnected_ and onServiceStatusChanged, which update the current kind and the service
 * state that getConnectionStatus and isCellServiceReady report. Settings changes can re-send
 * connect or disconnect events, toggle the WiFi sleep-policy hold and reapply
 * certificate-validation flags. shutDown detaches everything and restores any saved sleep policy.
 */
package com.lanvino.common.controller.network;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.lanvino.common.connectivity.ConnectivityController;
import com.lanvino.common.connectivity.IConnectivityController;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.connectivity.IConnectivityEvents;
import com.lanvino.common.connectivity.IConnectivityEvents.ECellType;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.util.Set;

public class NetworkController extends RCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> implements IConnectivityCtrlObserver, INetworkCtrlEvents, ISettingsObserver
{
    private static final String TAG = "NetworkController";

    private Context mCtx;
    private ISettingsCtrlActions mSettingsCtrl;
    private IAccountsCtrlActions mAccountCtrl;

    private Controller mCtrl;
    /**
     * Starts as Initial, so the very first disconnect never sends a connection-lost notice.
     */
    private INetworkCtrlObserver.EConnType mCurrConnType = INetworkCtrlObserver.EConnType.Initial;
    private IConnectivityEvents.ECellType mCurrCellType = IConnectivityEvents.ECellType.eNone;
    private ConnectivityController mConnCtrl;
    /**
     * Sleep policy that was in force before this controller changed it; null means nothing is
     * saved. A repeated acquire therefore does not overwrite the saved value with NEVER, and a
     * release restores it only once.
     */
    private Integer savedWifiPolicy = null;
    /**
     * Starts as powered off, so isCellServiceReady returns false until the first status event.
     */
    private IConnectivityCtrlObserver.EServiceState mServcieState = IConnectivityCtrlObserver.EServiceState.ePowOff;

    /**
     * Bound to the constructing thread's looper; shutDown drops all its pending callbacks and
     * messages.
     */
    private Handler mNetworkHandler = new Handler();
    /**
     * Last Allow3gCall value seen, so events are fired only when the setting actually flips.
     */
    private boolean oldAllow3gCall;

    public NetworkController(Controller ctrl, Context ctx, ISettingsCtrlActions settings, IAccountsCtrlActions aControl)
    {
        mCtx = ctx;
        mSettingsCtrl = settings;
        mAccountCtrl = aControl;
        mCtrl = ctrl;
        // Registers for the call, other and account-data setting groups, whose changes arrive in
        // onSettingsChanged.
        settings.attachObserver(this, new ESettingGroup[]{ESettingGroup.CallSettings, ESettingGroup.OtherSettings, ESettingGroup.GenbandData });
        mConnCtrl = new ConnectivityController(ctx, settings);
        // The observer is attached before start so that events the connectivity layer raises once
        // it starts reach this controller.
        mConnCtrl.getObservable().attachObserver(this);
        mConnCtrl.start();

        // Seeds the comparison value so the first Allow3gCall change is compared against the
        // start-up value.
        oldAllow3gCall = mSettingsCtrl.getBool(ESetting.Allow3gCall);

        // Applies a WiFi lock already enabled at start-up; later toggles go through
        // onSettingsChanged.
        if (mSettingsCtrl.getBool(ESetting.WifiLock))
        {
            Log.d(TAG, "WifiLock on");
            wifiLockAcquire();
        }
        else
        {
            Log.d(TAG, "WifiLock off");
        }
        
        // Certificate flags are set here once and again on every settings change.
        setSSLCertificationValidation();
    }

    /**
     * Battery saver status is refreshed on every connect event, before the kind is worked out.
     * WiFi sets the kind to Wifi and takes the sleep-policy hold, which changes nothing unless the
     * WifiLock setting is on and the platform is API 16 or lower.
     */
    @Override
    public void onDataConnected(EDataConType conType, ECellType cellType, boolean simultan)
    {
        mAccountCtrl.updateBatterySaverStatus();
        
        Log.d(TAG, "OnDataConnected called with following parameters. conType " + conType.toString() + " cellType " + cellType.toString() + (simultan ? " simultan" : " non simultan."));
        if (conType == EDataConType.eWiFi)
        {
            if(mCurrConnType != EConnType.Initial && mCurrConnType != EConnType.Wifi) {
            }
            mCurrConnType = EConnType.Wifi;
            wifiLockAcquire();
            fireOnDataConnected(mCurrConnType);
        }
        else if (conType == EDataConType.eCell)
        {
            if(mCurrConnType != EConnType.Initial && mCurrConnType == EConnType.CellUnknown && mCurrConnType == EConnType.CellHighSpeed 
                    && mCurrConnType != EConnType.CellLowSpeed) {
            }
            // Cell drops any WiFi hold and then maps the cell type. 3G, 3.5G, 4G and the EV-DO
            // types give CellHighSpeed; every other type falls to CellLowSpeed via default. For
            // example, e2G yields CellLowSpeed, and the switch always replaces CellUnknown.
            mCurrConnType = EConnType.CellUnknown;
            wifiLockRelease();
            mCurrCellType = cellType;
            switch (cellType)
            {
                case e3G:
                case e3_5G:
                case e4G:
                case eEvDoA:
                case eEvDo0:
                    mCurrConnType = EConnType.CellHighSpeed;
                    break;
                case e2_5G:
                case eCdma:
                case e1RxTT:
                case e2G:
                default:
                    mCurrConnType = EConnType.CellLowSpeed;
                    break;
            }
            fireOnDataConnected(mCurrConnType);
        }
        else
        {
            // Any other connection type is treated as a disconnect. A connection-lost notice
            // carrying the previous kind's display name goes out only if a real connection was
            // reported before and the system reports nothing connected or connecting. Observers
            // then always get a disconnect.
            if(mCurrConnType != EConnType.Initial && mCurrConnType != EConnType.None) {
                if (!isConnected()) {
                    fireOnConnectionLost(mCurrConnType.getName());
                }
            }
            
            mCurrConnType = EConnType.None;
            wifiLockRelease();
            fireOnDataDisconnected();
        }
    }

    /**
     * Same disconnect handling as the final branch of onDataConnected: the kind becomes None and
     * the WiFi hold is dropped.
     */
    @Override
    public void onDataDisconnected_()
    {
        Log.d(TAG, "onDataDisconnected called!");
        if(mCurrConnType != EConnType.Initial && mCurrConnType != EConnType.None) {
            if (!isConnected()) {
                fireOnConnectionLost(mCurrConnType.getName());
            }
        }
        
        mCurrConnType = EConnType.None;
        wifiLockRelease();
        fireOnDataDisconnected();
    }
    
    /**
     * Asks the system for its active network instead of using this class's state; returns false
     * when there is none.
     */
    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    @Override
    public void onCellModeChanged(boolean simultan)
    {
    }

    /**
     * Only logs; suspension leaves the stored connection kind unchanged.
     */
    @Override
    public void onDataSuspended(boolean onOff)
    {
        Log.d(TAG, "onDataSuspended()");
    }

    @Override
    public void onServiceStatusChanged(EServiceState status)
    {
        EServiceState mServcieState = this.mServcieState;
        // The new state becomes what isCellServiceReady checks, and battery saver status is
        // refreshed.
        this.mServcieState = status;
        mAccountCtrl.updateBatterySaverStatus();
    }

    @Override
    public INetworkCtrlEvents getEvents()
    {
        return this;
    }

    /**
     * Holds WiFi awake by setting the system sleep policy to NEVER, but only on API 16 or lower
     * and only while the WifiLock setting is on. The first call saves the prior policy for
     * wifiLockRelease, and errors are logged and ignored.
     */
    @SuppressWarnings("deprecation")
    private void wifiLockAcquire()
    {
        ContentResolver cr = Utils.getContext().getContentResolver();
        // The WiFi sleep policy is only adjusted on older platform versions
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
        {
            if (mSettingsCtrl.getBool(ESetting.WifiLock))
            {
                if (cr != null)
                {
                    try
                    {
                        if (savedWifiPolicy == null)
                        {
                            savedWifiPolicy = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
                            Log.d(TAG, "Previous WiFi sleep policy(\"" + getWifiSleepPolicyDescription(savedWifiPolicy) + "\") stored.");
                        }
                        
                        Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
                        Log.d(TAG, "WiFi sleep policy 'WIFI_SLEEP_POLICY_NEVER' set.");
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Wifi policy setting error: " + e);
                    }
                }
                else
                {
                    Log.d(TAG, "Cannot set WiFi radio policy, cr == NULL!");
                }
            }
        }
        // On every platform the policy is read back only for the log; -1 is logged when it cannot
        // be read.
        int curWifiPolicy =  -1;
        if (cr != null)
        {
            try
            {
                curWifiPolicy = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Wifi policy get error: " + e);
            }
        }
        Log.d(TAG, "Current WiFi sleep policy (after acquire) is " + curWifiPolicy);

    }

    /**
     * On API 16 or lower, writes back the saved sleep policy; with nothing saved, the system
     * setting is left as it is.
     */
    @SuppressWarnings("deprecation")
    private void wifiLockRelease()
    {
        ContentResolver cr = Utils.getContext().getContentResolver();
        // The WiFi sleep policy is only restored on older platform versions
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
        {
            if (cr != null)
            {
                if (savedWifiPolicy != null)
                {
                    try
                    {
                        Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, savedWifiPolicy);
                        Log.d(TAG, "WiFi sleep policy(\"" + getWifiSleepPolicyDescription(savedWifiPolicy) + "\") restored.");
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Wifi policy restoration error: " + e);
                    }
                    
                    // Cleared even if the write failed, so later calls do nothing until the next
                    // acquire saves again.
                    savedWifiPolicy = null;
                }
            }
            else
            {
                Log.d(TAG, "Cannot set WiFi radio policy, cr == NULL!");
            }
        }
        int curWifiPolicy =  -1;
        if (cr != null)
        {
            try
            {
                curWifiPolicy = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Wifi policy get error: " + e);
            }
        }
        Log.d(TAG, "Current WiFi sleep policy (after relase) is " + curWifiPolicy);
    }

    /**
     * Turns a sleep-policy constant into a log label; any other value gives "Unknown". Callers
     * pass only a non-null saved value.
     */
    @SuppressWarnings("deprecation")
    private String getWifiSleepPolicyDescription(Integer policy)
    {
        String description;
        switch (policy)
        {
            case android.provider.Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
                description = "After 15 min";
                break;
            case android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER:
                description = "Never";
                break;
            case android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
                description = "Never when plugged in";
                break;
            default:
                description = "Unknown";
        }
        
        return description;
    }

    /**
     * Steps run in order: pending handler work, connectivity controller close and detach, WiFi
     * policy restore, then settings observer removal. The first exception is logged and swallowed,
     * so the steps after it are skipped.
     */
    @Override
    public void shutDown() throws Throwable
    {
        Log.d(TAG, "shutdown()");
        try{
            mNetworkHandler.removeCallbacksAndMessages(null);

            mConnCtrl.close();
            mConnCtrl.getObservable().detachObserver(this);
            wifiLockRelease();
            mSettingsCtrl.detachObserver(this);
            mSettingsCtrl = null;
        }
        catch (Throwable e){
            Log.e(TAG, "Shutdown exception " + e.getMessage());
        }
    }

    /**
     * Each fire method wraps one observer callback in a notification action and hands it to the
     * inherited notifyObserver.
     */
    private void fireOnDataConnected(final EConnType conType)
    {
        notifyObserver(new INotificationAction<INetworkCtrlObserver>()
        {
            @Override
            public void execute(INetworkCtrlObserver a_observer)
            {
                a_observer.onDataConnected(conType);
            }
        });
    }

    private void fireOnDataDisconnected()
    {
        notifyObserver(new INotificationAction<INetworkCtrlObserver>()
        {
            @Override
            public void execute(INetworkCtrlObserver a_observer)
            {
                a_observer.onDataDisconnected();
            }
        });
    }
    
    private void fireOnConnectionLost(final String connType) {
        notifyObserver(new INotificationAction<INetworkCtrlObserver>()
        {
            @Override
            public void execute(INetworkCtrlObserver a_observer)
            {
                a_observer.onConnectionLost(connType);
            }
        });
    }

    /**
     * Initial until the first connectivity event, and None after any disconnect.
     */
    @Override
    public EConnType getConnectionStatus()
    {
        return mCurrConnType;
    }

    @Override
    public IConnectivityController getConnectivityCtrl()
    {
        return mConnCtrl;
    }

    /**
     * The incoming set is logged one setting per line before the checks below.
     */
    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings)
    {
        for (ESetting se : changedSettings)
        {
            Log.d(TAG, "onSettingsChanged called, changedSettingsFlags=" + se);
        }
        
        // Only a real flip of Allow3gCall is reported. Turning it on re-sends the current kind as
        // a connect, and turning it off sends a disconnect. For example, with the kind at
        // CellHighSpeed, going false to true gives observers onDataConnected(CellHighSpeed); the
        // same re-send happens when the kind is Wifi or None.
        if (changedSettings.contains(ESetting.Allow3gCall))
        {
            boolean newAllow3gCall = mSettingsCtrl.getBool(ESetting.Allow3gCall);
            if (oldAllow3gCall != newAllow3gCall)
            {
                if (mSettingsCtrl.getBool(ESetting.Allow3gCall))
                {
                    fireOnDataConnected(mCurrConnType);
                }
                else
                {
                    fireOnDataDisconnected();
                }
            }
            oldAllow3gCall = newAllow3gCall;
        }

        // A WifiLock toggle takes or drops the sleep-policy hold immediately, whatever the current
        // connection kind.
        if (changedSettings.contains(ESetting.WifiLock))
        {
            if (mSettingsCtrl.getBool(ESetting.WifiLock))
            {
                wifiLockAcquire();
            }
            else
            {
                wifiLockRelease();
            }
        }
        
        // Certificate flags are reapplied after every settings change, whatever changed.
        setSSLCertificationValidation();
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> rCtrl)
    {

    }

    /**
     * True only when the last service state from the connectivity layer is eAvailable; other
     * states are logged as a warning.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean isCellServiceReady()
    {
        boolean ready;
        if (mServcieState.equals(EServiceState.eAvailable))
        {
            ready = true;
        }
        else
        {
            Log.w(TAG, "Service is in " + mServcieState);
            ready = false;
        }
        return ready;
    }

    /**
     * Delegates to the connectivity controller and returns null if there is none.
     */
    @SuppressWarnings("deprecation")
    @Override
    public String getLocalIPAddress()
    {
        String ipAddress;
        if (mConnCtrl != null)
        {
            ipAddress = mConnCtrl.getIpAddress();
        }
        else
        {
            Log.w(TAG, "mConnCtrl is null");
            ipAddress = null;
        }
        
        return ipAddress;
    }

    /**
     * Pushes certificate-verification switches from settings into the static validation manager.
     * The provisioning TLS flag is passed as is; the HTTPS flag is inverted, because that setting
     * means verify. The two account-level server flags are set only when that feature is enabled
     * and the primary account is registered; otherwise this call leaves them untouched.
     */
    private void setSSLCertificationValidation()
    {
        Log.i(TAG, "Setting SSL certification validation.");
        BriaSslCertValidationManager.setIgnoreTlsCertVerify(mSettingsCtrl.getBool(ESetting.ProvisioningIgnoreTlsCertVerify));
        BriaSslCertValidationManager.setIgnoreHttpsCert(!mSettingsCtrl.getBool(ESetting.VerifyHttpsCert));
        
        if (mSettingsCtrl.genbandEnabled())
        {
            Account primAcc = mAccountCtrl.getPrimaryAccount();
            if (primAcc != null && primAcc.getAccountStatus().equals(EAccountStatus.Registered))
            {
                BriaSslCertValidationManager.setIgnoreSopiCertVerify(primAcc.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify));
                BriaSslCertValidationManager.setIgnoreWamCertVerify(primAcc.getBool(EAccSetting.GenbandAccIgnoreWamCertVerify));
            }
        }
    }

}
