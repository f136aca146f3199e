/*
 * Holds every application setting in memory, keyed by ESetting, and writes each change back
 * through SettingsPersister. At construction each setting is loaded from storage or from branding
 * or hardcoded defaults, and upgrade steps are then run. Single writes go through the set
 * overloads, while batched writes are staged in the inner SettingsUpdateTransaction and applied
 * together. Both paths end in fireOnSettingsChanged, which reconciles traversal-strategy settings,
 * pushes QoS values to the native stack, runs or defers a SIP stack reinit, notifies observers and
 * logs codec changes. The ITSP methods need initializeGuiKeys to have run, because that is where
 * mItspManager is created.
 */
package com.lanvino.common.controller.settings;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.BrandingManager;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.controller.settings.branding.IAccountTemplatesObserver;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.bw.BWServiceMgtController;
import com.lanvino.common.controller.settings.itsp.EItspResult;
import com.lanvino.common.controller.settings.itsp.IItspObserver;
import com.lanvino.common.controller.settings.itsp.ItspManager;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.upgrade.SettingsUpgradeManager;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Stopwatch;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * getEvents returns this object, so it also serves as its own ISettingsCtrlActions. It implements
 * the phone, account-template and ITSP observer interfaces so it can react to those events or pass
 * them on to its own observers.
 */
public class SettingsCtrl extends RCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> implements IPhoneCtrlObserver,
    ISettingsCtrlActions, IAccountTemplatesObserver, IItspObserver
{
    private final static String THIS_FILE = "SettingsCtrl";
    
    private IController mController;
    private Context mContext;
    private BrandingManager mBrandingManager;
    private SettingsUpgradeManager mSettingsUpgradeManager;
    private ItspManager mItspManager;
    private AppFeaturesManager mAppFeaturesManager;
    
    /**
     * After the constructor finishes, every ESetting has an entry here, because each branch of
     * initializeMaps either puts a value or throws. The getters below therefore dereference
     * entries without a null check.
     */
    private EnumMap<ESetting, SettingValue> mSettings = new EnumMap<ESetting, SettingValue>(ESetting.class);
    /**
     * Filled in initializeMaps, with settings in ESetting declaration order inside each group;
     * getSettingsByGroup and isGroupSettingChanged read it.
     */
    private EnumMap<ESettingGroup, ArrayList<ESetting>> mSettingGroups = new EnumMap<ESettingGroup, ArrayList<ESetting>>(ESettingGroup.class);
    /**
     * Any change to one of these settings makes fireOnSettingsChanged reinitialise the SIP stack,
     * or defer the reinit while a call is active.
     */
    private EnumSet<ESetting> mSettingsThatRequireSipStackReInit;
    /**
     * Set when a reinit had to wait for active calls; OnPhoneStateChanged clears it after running
     * the reinit.
     */
    private boolean mSipStackReInitScheduled = false;

    private BWServiceMgtController   broadWorksServiceManagement = null;
    
    /**
     * Each of the three delegates serves one observer interface; attachObserver places an observer
     * in every delegate whose interface it implements.
     */
    private SettingsObservableDelegate<ISettingsObserver> m_settingsObservableAdapter = new SettingsObservableDelegate<ISettingsObserver>();
    private SyncObservableDelegate<IAccountTemplatesObserver> m_accTemplatesObservableAdapter = new SyncObservableDelegate<IAccountTemplatesObserver>();
    private SyncObservableDelegate<IItspObserver> m_itspObservableAdapter = new SyncObservableDelegate<IItspObserver>();
    
    /**
     * The order matters. The restart set must exist before initializeMaps, because initializeMaps
     * commits a transaction that can reach fireOnSettingsChanged, which reads
     * mSettingsThatRequireSipStackReInit. The upgrade manager needs the branding that
     * BrandingManager has already loaded.
     */
    public SettingsCtrl(IController controller, Context context)
    {
    	Stopwatch sw = new Stopwatch();
    	
        mController = controller;
        mContext = context;
        mBrandingManager = new BrandingManager(this);
        mAppFeaturesManager = new AppFeaturesManager(mController, this);
        mSettingsUpgradeManager = new SettingsUpgradeManager(mContext, mController, mBrandingManager.getBranding());
        
        initializeSettingsRequiringRestart();
        initializeMaps();
        
        sw.stop("SettingsCtrl constructor");
    }
    
    /**
     * Runs the startup steps that need the GUI key map, then stages GUI visibility, account
     * upgrades, forced branding values and the build revision into one transaction. A single
     * commit applies them, so observers get one change event.
     */
    public void initializeGuiKeys(IGuiKeyMap guiKeyMap)
    {
        mBrandingManager.initGuiKeys(guiKeyMap, this, mSettingsUpgradeManager);
        Branding branding = mBrandingManager.getBranding();
        // mItspManager is first assigned here, so isItspRefreshed, scheduleItspRefresh and
        // refreshItsp fail with a null reference if they are called before this method.
        mItspManager = new ItspManager(this, guiKeyMap, this, mBrandingManager);
        
        SettingsUpdateTransaction updateTrans = new SettingsUpdateTransaction();
        
        // Reads through the transaction, which falls back to the committed value in mSettings
        // because nothing is staged yet.
        Map<String, EGuiVisibility> visibilities = updateTrans.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
        if (visibilities == null)
        {
            visibilities = new HashMap<String, EGuiVisibility>();
        }
        IGuiKey[] brandingGuiKeys = branding.getGuiKeys();
        for (IGuiKey guiKey : brandingGuiKeys)
        {
            // A key missing from the stored map takes the branding visibility. On a new build
            // revision every branding key is overwritten. For example, stored {A: user value} with
            // branding keys A and B keeps A and adds B on the same build, but replaces both on a
            // new build.
            if (!visibilities.containsKey(guiKey.getName()) || mSettingsUpgradeManager.isNewBuildRevision())
            {
                visibilities.put(guiKey.getName(), branding.getGuiVisibility(guiKey));
            }
        }
        updateTrans.set(ESetting.GuiVisibilities, visibilities);
        
        // These account upgrade and forcing steps write into the same transaction, so they see the
        // visibility map staged above and are committed with it.
        mSettingsUpgradeManager.upgradeAccounts(updateTrans);
        mSettingsUpgradeManager.applyForcedAccountSettingValuesFormBranding(updateTrans);
        mSettingsUpgradeManager.forceAllAccountGuiVisibilitiesFormBranding(updateTrans, this);
        
        // Records the current revision in the staged batch.
        updateTrans.set(ESetting.BuildRevision, Utils.getRevision());
        
        // Runs after all other staged values, so dependent values it forces are not overwritten
        // before the commit.
        mAppFeaturesManager.forceDependantSettingsValues(updateTrans);
        
        // commitUpdates() also validates dependent settings, writes only the values that differ,
        // and fires one event for all of them.
        updateTrans.commitUpdates();
        
        // These checks run after the commit and only log a mismatch between stored and expected
        // revisions; startup continues either way.
        if (getInt(ESetting.SettingsRevision) != mSettingsUpgradeManager.getNewSettingsRevision())
        {
            Log.e(THIS_FILE, "Settings revision upgrade failed!");
        }
        if (getInt(ESetting.AccSettingsRevision) != mSettingsUpgradeManager.getNewAccSettingsRevision())
        {
            Log.e(THIS_FILE, "Account settings revision upgrade failed!");
        }
    }    
    
    /**
     * Builds mSettings and mSettingGroups for every ESetting, writes defaults for values not read
     * from storage, then runs the upgrade steps as one transaction.
     */
    private void initializeMaps()
    {
        Branding branding = mBrandingManager.getBranding();
        for (ESetting setting : ESetting.values())
        {
            // Persisted, mutable settings are loaded from their raw stored strings; every other
            // setting takes a computed default in the else branch.
            if (SettingsPersister.isPersisted(setting) && !setting.isImmutable())
            {
                SettingValue value = setting.getType().getInstance();
                ArrayList<String> valuesLst = SettingsPersister.readRaw(setting);
                try
                {
                    // The array is built from valuesLst after this call, so any in-place change
                    // the upgrade makes to the list is what gets deserialized.
                    boolean upgraded = mSettingsUpgradeManager.upgradeSettingOnRead(setting, valuesLst);
                    String[] valuesArr = valuesLst.toArray(new String[valuesLst.size()]);
                    value.deserialize(valuesArr);
                    if (upgraded)
                    {
                        // The raw form is written back only when the upgrade changed it.
                        SettingsPersister.writeRaw(setting, valuesArr);
                    }
                }
                catch (RuntimeException rte)
                {
                    Log.e(THIS_FILE, "Error deserializing setting: " + setting.getName());
                    throw rte;
                }
                mSettings.put(setting, value);
            }
            else
            {
                // Every value created in this branch is handed to writeSettingValue right after it
                // goes into mSettings.
                SettingValue value;
                // Both revision settings start at the old revisions reported by the upgrade
                // manager, not at branding defaults.
                if (setting == ESetting.SettingsRevision)
                {
                    value = setting.getType().getInstance();
                    value.assign(mSettingsUpgradeManager.getOldSettingsRevision());
                }
                else if (setting == ESetting.AccSettingsRevision)
                {
                    value = setting.getType().getInstance();
                    value.assign(mSettingsUpgradeManager.getOldAccSettingsRevision());
                }
                else if (branding.containsSetting(setting))
                {
                    SettingValue defaultValue = branding.getSettingValue(setting);
                    // The value is cloned because the private set assigns into the stored instance
                    // in place, which would otherwise change the branding default.
                    value = defaultValue.clone();
                }
                else
                {
                    if (setting.hasHardcodedDefaultValue())
                    {
                        value = setting.getType().getInstance();
                        Object hardcodedDefaultValue = setting.getHardcodedDefaultValue();
                        // A hardcoded default can name another ESetting. In that case the branding
                        // value of the named setting is converted with no target type and
                        // assigned.
                        if (hardcodedDefaultValue instanceof ESetting)
                        {
                            value.assign(branding.getSettingValue((ESetting)hardcodedDefaultValue).convert(null, (Type[])null));
                        }
                        else
                        {
                            value.assign(hardcodedDefaultValue);
                        }
                    }
                    else
                    {
                        // Every setting that is not loaded from storage must have a branding or
                        // hardcoded default; without one, construction fails here.
                        String errMsg = "Default value not defined for setting: " + setting.getName();
                        Log.e(THIS_FILE, errMsg);
                        throw new RuntimeException(errMsg);
                    }
                }
                mSettings.put(setting, value);
                SettingsPersister.writeSettingValue(setting, value);
            }
            
            // Creates each group list the first time one of its settings appears.
            if (!mSettingGroups.containsKey(setting.getGroup()))
            {
                mSettingGroups.put(setting.getGroup(), new ArrayList<ESetting>());
            }
            ArrayList<ESetting> grpSettings = mSettingGroups.get(setting.getGroup());
            grpSettings.add(setting);
        }
        // A single flush after the loop covers all the writes made in it.
        SettingsPersister.flush();
        
        SettingsUpdateTransaction settingsTrans = new SettingsUpdateTransaction();
        mSettingsUpgradeManager.upgradeSettings(settingsTrans);
        mSettingsUpgradeManager.applyForcedSettingValuesFromBranding(settingsTrans);
        mSettingsUpgradeManager.addMissingAccSettingDefaultValuesFromBranding(settingsTrans);
        // Both values are read through the transaction, so any value the upgrade steps above have
        // staged is the one clamped.
        int treshold = settingsTrans.getInt(ESetting.MarketLicenseFailuresTreshold);
        int interval = settingsTrans.getInt(ESetting.MarketLicenseFailuresRecheckInterval);
        // The threshold is capped at 12 and the interval at 7200; for example, a stored threshold
        // of 20 is staged as 12.
        if (treshold > 12)
        {
            settingsTrans.set(ESetting.MarketLicenseFailuresTreshold, 12);
        }
        if (interval > 7200)
        {
            settingsTrans.set(ESetting.MarketLicenseFailuresRecheckInterval, 7200);
        }
        // Commits without dependent-setting validation. If anything changed, fireOnSettingsChanged
        // still runs, which is why the restart set must already exist.
        settingsTrans.commitUpdates(false);
    }
    
    /**
     * To have a setting trigger a SIP stack reinit on change, add it here.
     */
    private void initializeSettingsRequiringRestart()
    {
        mSettingsThatRequireSipStackReInit = EnumSet.noneOf(ESetting.class);
        mSettingsThatRequireSipStackReInit.add(ESetting.Allow3gCall);
        mSettingsThatRequireSipStackReInit.add(ESetting.ShowAudioMeters);
        mSettingsThatRequireSipStackReInit.add(ESetting.AutoRecordCalls);
        mSettingsThatRequireSipStackReInit.add(ESetting.NetworkTravStrategy);
        mSettingsThatRequireSipStackReInit.add(ESetting.UseStun);
        mSettingsThatRequireSipStackReInit.add(ESetting.UseStun3G);
        mSettingsThatRequireSipStackReInit.add(ESetting.StunSrv);
        mSettingsThatRequireSipStackReInit.add(ESetting.DnsSrv);
        mSettingsThatRequireSipStackReInit.add(ESetting.UseVpn);
        mSettingsThatRequireSipStackReInit.add(ESetting.TsmSrv);
        mSettingsThatRequireSipStackReInit.add(ESetting.TsmTransport);
        mSettingsThatRequireSipStackReInit.add(ESetting.TscfMediaTransport);
        mSettingsThatRequireSipStackReInit.add(ESetting.TscfMediaRedundancyFactor);
        mSettingsThatRequireSipStackReInit.add(ESetting.TscfMediaUseBalancing);
        mSettingsThatRequireSipStackReInit.add(ESetting.TscfUseNagle);
        mSettingsThatRequireSipStackReInit.add(ESetting.Vad);
        mSettingsThatRequireSipStackReInit.add(ESetting.Qos);
        mSettingsThatRequireSipStackReInit.add(ESetting.StrictSdpPort);
        mSettingsThatRequireSipStackReInit.add(ESetting.NoiseReduction);
        mSettingsThatRequireSipStackReInit.add(ESetting.NoiseReductionOut);
        mSettingsThatRequireSipStackReInit.add(ESetting.EchoCancellation);
        mSettingsThatRequireSipStackReInit.add(ESetting.VariableBitrate);
        mSettingsThatRequireSipStackReInit.add(ESetting.AutoGainControl);
        mSettingsThatRequireSipStackReInit.add(ESetting.MicrophoneGain);
        mSettingsThatRequireSipStackReInit.add(ESetting.PacketTime);
        mSettingsThatRequireSipStackReInit.add(ESetting.SpeakerGain);
        mSettingsThatRequireSipStackReInit.add(ESetting.G711uCell);
        mSettingsThatRequireSipStackReInit.add(ESetting.G711aCell);
        mSettingsThatRequireSipStackReInit.add(ESetting.GSMCell);
        mSettingsThatRequireSipStackReInit.add(ESetting.ILBCCell);
        mSettingsThatRequireSipStackReInit.add(ESetting.G729Cell);
        mSettingsThatRequireSipStackReInit.add(ESetting.G722Cell);
        mSettingsThatRequireSipStackReInit.add(ESetting.SILKNBCell);
        mSettingsThatRequireSipStackReInit.add(ESetting.SILKWBCell);
        mSettingsThatRequireSipStackReInit.add(ESetting.SILKHDCell);
        mSettingsThatRequireSipStackReInit.add(ESetting.AMRWBCell);
        mSettingsThatRequireSipStackReInit.add(ESetting.H264Cell);
        mSettingsThatRequireSipStackReInit.add(ESetting.VP8Cell);
        mSettingsThatRequireSipStackReInit.add(ESetting.G711uWifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.G711aWifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.GSMWifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.ILBCWifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.G729Wifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.G722Wifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.SILKNBWifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.SILKWBWifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.SILKHDWifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.AMRWBWifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.H264Wifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.VP8Wifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.CodecPrioritiesCell);
        mSettingsThatRequireSipStackReInit.add(ESetting.CodecPrioritiesWifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.VideoCodecPrioritiesCell);
        mSettingsThatRequireSipStackReInit.add(ESetting.VideoCodecPrioritiesWifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.UseRport);
        mSettingsThatRequireSipStackReInit.add(ESetting.UsePrack);
        mSettingsThatRequireSipStackReInit.add(ESetting.Sms);
        mSettingsThatRequireSipStackReInit.add(ESetting.ImPresence);
        mSettingsThatRequireSipStackReInit.add(ESetting.RingbackTone);
        mSettingsThatRequireSipStackReInit.add(ESetting.UseBluetooth);
        mSettingsThatRequireSipStackReInit.add(ESetting.VerifyTlsCert);
        mSettingsThatRequireSipStackReInit.add(ESetting.UseHashInUri);
        mSettingsThatRequireSipStackReInit.add(ESetting.AudioApiType);
        mSettingsThatRequireSipStackReInit.add(ESetting.LowLatencyControl);
        mSettingsThatRequireSipStackReInit.add(ESetting.UseDestinationIpAffinity);
        mSettingsThatRequireSipStackReInit.add(ESetting.QosSipDscpValue);
        mSettingsThatRequireSipStackReInit.add(ESetting.QosRtpDscpValue);
        mSettingsThatRequireSipStackReInit.add(ESetting.VideoEnabled);
        mSettingsThatRequireSipStackReInit.add(ESetting.RTPPortStart);
        mSettingsThatRequireSipStackReInit.add(ESetting.DnsServer1);
        mSettingsThatRequireSipStackReInit.add(ESetting.DnsServer2);
        mSettingsThatRequireSipStackReInit.add(ESetting.DnsServer3);
        mSettingsThatRequireSipStackReInit.add(ESetting.DnsServer4);
        mSettingsThatRequireSipStackReInit.add(ESetting.IncludeSystemDefalutDns);
        mSettingsThatRequireSipStackReInit.add(ESetting.SipT1Timeout);
        mSettingsThatRequireSipStackReInit.add(ESetting.SipT2Timeout);
        mSettingsThatRequireSipStackReInit.add(ESetting.SipT4Timeout);
        mSettingsThatRequireSipStackReInit.add(ESetting.SipTDTimeout);
        mSettingsThatRequireSipStackReInit.add(ESetting.SipTransactionTimeout);
        mSettingsThatRequireSipStackReInit.add(ESetting.SipTCPConnectTimeout);
        mSettingsThatRequireSipStackReInit.add(ESetting.SipFailoverMinDelay);
        mSettingsThatRequireSipStackReInit.add(ESetting.SipFailoverAdditionalRandomDelay);
    }

    public ESetting[] getSettings()
    {
        return ESetting.values();
    }

    /**
     * Returns a new array each call; a group with no settings gives an empty array.
     */
    public ESetting[] getSettingsByGroup(ESettingGroup group)
    {
        ArrayList<ESetting> grpSettings = mSettingGroups.get(group);
        return grpSettings != null ? grpSettings.toArray(new ESetting[grpSettings.size()]) : new ESetting[0];        
    }
    
    /**
     * Converts the stored value to the requested type with an unchecked cast; a null setting finds
     * no entry and fails on convert.
     */
    private <T> T get(ESetting setting, Type[] types)
    {
        return (T)mSettings.get(setting).convert(null, types);
    }

    public String getStr(ESetting setting)
    {
        return (String)get(setting, new Type[] { String.class });
    }
    
    public int getInt(ESetting setting)
    {
        return (Integer)get(setting, new Type[] { Integer.class });
    }

    public long getLong(ESetting setting)
    {
        return (Long)get(setting, new Type[] { Long.class });
    }

    public float getFloat(ESetting setting)
    {
        return (Float)get(setting, new Type[] { Float.class });
    }
    
    public boolean getBool(ESetting setting)
    {
        return (Boolean)get(setting, new Type[] { Boolean.class });
    }

    public <T extends Enum<?>> T getEnum(ESetting setting, Type enumType)
    {
        return (T)get(setting, new Type[] { enumType });
    }
    
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(ESetting setting, Type listElementType)
    {
        // Asks the stored value for a List with the given element type, in the same way the scalar
        // getters convert.
        return (List<T>)mSettings.get(setting).convert(null, List.class, listElementType);
    }

    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> getMap(ESetting setting, Type keyType, Type valueType)
    {
        return (Map<K, V>)mSettings.get(setting).convert(null, Map.class, keyType, valueType);
    }
    
    /**
     * Returns the stored instance itself, so changes made to it bypass persistence and change
     * events.
     */
    public SettingValue getSettingValue(ESetting setting)
    {
        return mSettings.get(setting);
    }
    
    /**
     * Assigns in place into the stored instance after cloning the old value. Dependent features
     * are validated next, and the setting is persisted, flushed and announced only when the result
     * differs from the clone. Setting an unchanged value does nothing beyond the assign.
     */
    private void set(ESetting setting, Object value)
    {
        if (setting == null)
        {
            String errMsg = "set(ESetting setting, Object value) - setting is null.";
            Log.e(THIS_FILE, errMsg);
            throw new RuntimeException(errMsg);
        }
        
        SettingValue settingVal = mSettings.get(setting);
        SettingValue oldSettingVal = settingVal.clone();
        settingVal.assign(value);
        // Runs after the assign, so validation sees the new value, and before the comparison, so
        // any adjustment it makes is what gets compared and stored.
        mAppFeaturesManager.valideateDependantSetting(setting, settingVal);
        
        if (!settingVal.equals(oldSettingVal))
        {
            SettingsPersister.writeSettingValue(setting, settingVal);
            SettingsPersister.flush();
            // EnumSet.of gives a mutable set, which matters because fireOnSettingsChanged adds
            // settings to it.
            fireOnSettingsChanged(EnumSet.of(setting));
        }
    }
    
    public void set(ESetting setting, String value)
    {
        set(setting, (Object)value);
    }
    
    public void set(ESetting setting, Boolean value)
    {
        set(setting, (Object)value);
    }

    public void set(ESetting setting, int value)
    {
        set(setting, (Object)value);
    }
    
    public void set(ESetting setting, long value)
    {
    	set(setting, (Object)value);
    }

    public void set(ESetting setting, Variant value)
    {
        set(setting, (Object)value);
    }
    
    public <T extends Enum<?>> void set(ESetting setting, T value)
    {
        set(setting, (Object)value);
    }
    
    public <T> void set(ESetting setting, List<T> value)
    {
        set(setting, (Object)value);
    }

    /**
     * Replaces the stored instance with the given one when the types match. The exception is a
     * Container setting given a simple value, which is assigned through the Object path instead.
     */
    @Override
    public void set(ESetting setting, SettingValue value) 
    { 
	if (setting == null)
	{
	    String errMsg = "set(ESetting setting, SettingValue value) - setting is null.";
	    Log.e(THIS_FILE, errMsg);
	    throw new RuntimeException(errMsg);
	}

	// A Container setting handed a simple, non-Container value is assigned into the stored
	// container rather than replaced by it.
	if ( setting.getType().equals( SettingType.Container() ) && value.getType().isSimpleSetting() && !value.getType().equals(SettingType.Container()) )
	{
	    this.set( setting, (Object)value );
	    return;
	}

	if (value == null)
	{
	    String errMsg = "set(ESetting setting, SettingValue value) - value is null.";
	    Log.e(THIS_FILE, errMsg);
	    throw new RuntimeException(errMsg);
	}
	// Types must match exactly, or the method throws.
	if (!setting.getType().equals(value.getType()))
	{
	    String errMsg = "set(ESetting setting, SettingValue value) - incompatible setting types.";
	    Log.e(THIS_FILE, errMsg);
	    throw new RuntimeException(errMsg);
	}
	// The caller's instance is stored without cloning, unlike SettingsUpdateTransaction.set, so
	// the caller should not change it afterwards.
	SettingValue oldSettingValue = mSettings.put(setting, value);
	// Persist and notify only when the new instance differs from the one it replaced.
	if (!oldSettingValue.equals(value))
	{
	    SettingsPersister.writeSettingValue(setting, value);
	    SettingsPersister.flush();
	    fireOnSettingsChanged(EnumSet.of(setting));
	}
    }

    public <K, V> void set(ESetting setting, Map<K, V> value)
    {
        set(setting, (Object)value);
    }
    
    /**
     * Each call returns an independent batch; nothing reaches mSettings until one of its commit
     * methods runs.
     */
    public SettingsUpdateTransaction startUpdateTransaction()
    {
        return new SettingsUpdateTransaction();
    }
    
    /**
     * One observer implementing several interfaces is registered with each matching delegate; an
     * observer implementing none of them is ignored.
     */
    @Override
    public void attachObserver(ISettingsCtrlObserver a_observer)
    {
        if (a_observer instanceof ISettingsObserver)
        {
            m_settingsObservableAdapter.attachObserver((ISettingsObserver)a_observer);
        }
        if (a_observer instanceof IAccountTemplatesObserver)
        {
            m_accTemplatesObservableAdapter.attachObserver((IAccountTemplatesObserver)a_observer);
        }
        if (a_observer instanceof IItspObserver)
        {
            m_itspObservableAdapter.attachObserver((IItspObserver)a_observer);
        }
    }

    @Override
    public void detachObserver(ISettingsCtrlObserver a_observer)
    {
        if (a_observer instanceof ISettingsObserver)
        {
            m_settingsObservableAdapter.detachObserver((ISettingsObserver)a_observer);
        }
        if (a_observer instanceof IAccountTemplatesObserver)
        {
            m_accTemplatesObservableAdapter.detachObserver((IAccountTemplatesObserver)a_observer);
        }
        if (a_observer instanceof IItspObserver)
        {
            m_itspObservableAdapter.detachObserver((IItspObserver)a_observer);
        }
    }

    @Override
    public void notifyObserver(INotificationAction<ISettingsCtrlObserver> a_action)
    {
        // Goes to m_observableAdapter inherited from RCtrlBase, not to the three delegates that
        // attachObserver fills.
        m_observableAdapter.notifyObserver(a_action);
    }
    
    public void notifySettingsObserver(INotificationAction<ISettingsObserver> a_action)
    {
        m_settingsObservableAdapter.notifyObserver(a_action);
    }

    /**
     * Passes the changed set along with the action to the settings delegate.
     */
    public void notifySettingsObserver(INotificationAction<ISettingsObserver> a_action, Set<ESetting> changedSettings)
    {
        m_settingsObservableAdapter.notifyObserver(a_action, changedSettings);
    }
    
    public void notifyAccTemplatesObserver(INotificationAction<IAccountTemplatesObserver> a_action)
    {
        m_accTemplatesObservableAdapter.notifyObserver(a_action);
    }
    
    public void notifyItspObserver(INotificationAction<IItspObserver> a_action)
    {
        m_itspObservableAdapter.notifyObserver(a_action);
    }
    
    /**
     * Registers the observer with the settings delegate together with the groups it names.
     */
    @Override 
    public void attachObserver(ISettingsObserver a_observer, ESettingGroup[] groups)
    {
        m_settingsObservableAdapter.attachObserver(a_observer, groups);
    }

    /**
     * True when any setting of the group is in changedSettings; a group with no settings gives
     * false.
     */
    private boolean isGroupSettingChanged(ESettingGroup group, Set<ESetting> changedSettings) {
    	ESetting[] groupSettings = getSettingsByGroup(group);
    	return isGroupSettingChanged(groupSettings, changedSettings);
    }
    
    private boolean isGroupSettingChanged(ESetting[] groupSettings, Set<ESetting> changedSettings) {
    	boolean changed = false;
    	for (ESetting setting : groupSettings)
    	{
    		if (changedSettings.contains(setting))
    		{
    			changed = true;
    			break;
    		}
    	}
    	return changed;
    }
    
    /**
     * Keeps NetworkTravStrategy and the individual traversal settings in agreement, staging any
     * corrections in the given transaction. determineStrategy lists the strategies that match the
     * element settings, and the stored strategy is consistent when it is one of them. The check
     * reads the committed value, which already holds the new change because both write paths store
     * before firing.
     */
    private void ensureTravStratSettingsAreConsistent(Set<ESetting> changedSettings, ISettings<ESetting> settings) {
    	ETravStrategy strategy = settings.getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class);
    	Set<ETravStrategy> strategies = ETravStrategy.determineStrategy(settings);
    	boolean consistent = strategies.contains(getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class));
    	
		if (consistent == false)
		{
			// When the user picked a strategy directly, its element settings are rewritten to
			// match it.
			if (changedSettings.contains(ESetting.NetworkTravStrategy) && strategy != null)
			{
				strategy.applyStrategy(settings);
			}
			else if (isGroupSettingChanged(ETravStrategyElem.getAllSettings(), changedSettings))
			{
				// When an element changed instead, the first matching strategy is chosen, unless
				// none match or the current strategy is Custom; in those cases the strategy
				// becomes Custom.
				if (strategies.size() > 0 && strategy != ETravStrategy.Custom)
				{
					settings.set(ESetting.NetworkTravStrategy, strategies.iterator().next());
				}
				else
				{
					settings.set(ESetting.NetworkTravStrategy, ETravStrategy.Custom);
				}
			}
		}
		// Under the Custom strategy, the current element values are saved into TravStrategyUser.
		if (ETravStrategy.Custom == getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class))
		{
			Map<ETravStrategyElem, Boolean> travStrategyUserMap = ETravStrategyElem.getValuesMap(settings);
			settings.set(ESetting.TravStrategyUser, travStrategyUserMap);
		}    	
    }
    /**
     * Common path after any committed change. Traversal consistency is checked first, then reinit
     * needs, native QoS values, observers, codec logging and echo parameters, in that order.
     * changedSettings must be mutable, because corrections are added to it.
     */
    private void fireOnSettingsChanged(Set<ESetting> changedSettings)
    {
    	// The corrections are committed without firing an event, which avoids re-entering this
    	// method. They are merged into changedSettings so observers see them in the same event.
    	if (isGroupSettingChanged(ESettingGroup.TravStrategySettings, changedSettings)) {
    		SettingsUpdateTransaction settings = new SettingsUpdateTransaction();
    		ensureTravStratSettingsAreConsistent(changedSettings, settings);
    		Set<ESetting> newlyChangedSettings = settings.commitUpdatesWithoutFiringEvent();
    		for(ESetting setting : newlyChangedSettings)
    			changedSettings.add(setting);
        }    
    	
        boolean reInitRequired = false;
        // One matching setting is enough to require a reinit.
        for (ESetting setting : changedSettings)
        {
            if (mSettingsThatRequireSipStackReInit.contains(setting))
            {
                reInitRequired = true;
                break;
            }
        }

        // The DSCP values are sent to the native stack straight away; both are also in the restart
        // set, so a reinit follows as well.
        if (changedSettings.contains(ESetting.QosSipDscpValue))
        {
        	SipMain_swig.setQosSipDscpValue(getInt(ESetting.QosSipDscpValue));
        }
        
        if (changedSettings.contains(ESetting.QosRtpDscpValue))
        {
        	SipMain_swig.setQosRtpDscpValue(getInt(ESetting.QosRtpDscpValue));
        }
        
        // With no active calls the reinit runs now. Otherwise the flag is set and this object
        // observes the phone controller until the call count drops to zero. With no phone
        // controller, no reinit is run or scheduled.
        if (reInitRequired)
        {
            IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> phoneCtrl = mController.getPhoneCtrl();
            if (phoneCtrl != null)
            {
                if (phoneCtrl.getEvents().getCallCount() == 0)
                {
                    Log.d(THIS_FILE, "Settings that require reinit changed. Calling reinit.");
                    mController.getAccountsCtrl().getEvents().reInit();
                }
                else
                {
                    Log.d(THIS_FILE, "Settings that require reinit changed. Scheduling reinit after call.");
                    mSipStackReInitScheduled = true;
                    phoneCtrl.getObservable().attachObserver(this);
                }
            }
        }
        
        // Observers receive the full changed set, including any traversal corrections added above.
        notifySettingsObserver(new INotificationAction<ISettingsObserver>()
                {
                    @Override
                    public void execute(ISettingsObserver a_observer)
                    {
                        a_observer.onSettingsChanged(changedSettings);
                    }
                }, changedSettings);
        
        if (codecSettingsChanged(changedSettings))
        {
            logCodecSettings();
        }
        
        if (echoSettingsChanged(changedSettings))
        {
            RegistrationManager.getInstance().setECParameters();
        }
    }
    
    private void fireOnAccTemplateAdded(final AccTemplate template)
    {
        notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesObserver>()
                {
                    @Override
                    public void execute(IAccountTemplatesObserver a_observer)
                    {
                        a_observer.onAccTemplateAdded(template);
                    }
                });
    }
    
    private void fireOnAccTemplateRemoved(final AccTemplate template)
    {
        notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesObserver>()
                {
                    @Override
                    public void execute(IAccountTemplatesObserver a_observer)
                    {
                        a_observer.onAccTemplateRemoved(template);
                    }
                });
    }
    
    private void fireOnAccTemplateChanged(final AccTemplate template)
    {
        notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesObserver>()
                {
                    @Override
                    public void execute(IAccountTemplatesObserver a_observer)
                    {
                        a_observer.onAccTemplateChanged(template);
                    }
                });
    }

    private void fireOnItspResult(final EItspResult itspResult)
    {
        notifyItspObserver(new INotificationAction<IItspObserver>()
                {
                    @Override
                    public void execute(IItspObserver a_observer)
                    {
                        a_observer.onItspResult(itspResult);
                    }
                });
    }
    
    public void fireOnRCShuttingDown()
    {
        notifySettingsObserver(new INotificationAction<ISettingsObserver>()
                {
                    @Override
                    public void execute(ISettingsObserver a_observer)
                    {
                        a_observer.onRCShuttingDown(SettingsCtrl.this);
                    }
                });
    }
    
    /**
     * Template events received from elsewhere are passed on unchanged to the observers attached to
     * m_accTemplatesObservableAdapter.
     */
    @Override
    public void onAccTemplateAdded(AccTemplate template)
    {
        fireOnAccTemplateAdded(template);
    }
    
    @Override
    public void onAccTemplateRemoved(AccTemplate template)
    {
        fireOnAccTemplateRemoved(template);
    }
    
    @Override
    public void onAccTemplateChanged(AccTemplate template)
    {
        fireOnAccTemplateChanged(template);
    }
    
    /**
     * ITSP results are passed on unchanged to the ITSP observers.
     */
    @Override
    public void onItspResult(EItspResult result)
    {
        fireOnItspResult(result);
    }
    
    public Branding getBranding()
    {
        return mBrandingManager.getBranding();
    }
    
    /**
     * The branding object itself serves as the reader for default values.
     */
    public ISettingsReader<ESetting> getDefaultValues()
    {
        return mBrandingManager.getBranding();
    }
    
    public AccTemplate getGenericTemplate(EAccountType accType)
    {
        return mBrandingManager.getGenericTemplate(accType);
    }
    
    public List<AccTemplate> getAccountTemplates()
    {
        return mBrandingManager.getAccountTemplates();
    }
    
    public List<AccTemplate> getAccountTemplates(EAccountType accType, EAccTemplateType templateType)
    {
        return mBrandingManager.getAccountTemplates(accType, templateType);
    }
    
    /**
     * Depends on mItspManager, which exists only after initializeGuiKeys.
     */
    public boolean isItspRefreshed()
    {
        return mItspManager.isRefreshed();
    }
    
    public void scheduleItspRefresh()
    {
        mItspManager.scheduleRefresh();
    }
    
    public void refreshItsp()
    {
        mItspManager.refresh();
    }
    
    public boolean checkAppFeature(ESetting appFeature)
    {
        return mAppFeaturesManager.checkFeature(appFeature);
    }
    
    public boolean isFeatureAvailable(ESetting feature)
    {
        return mAppFeaturesManager.isFeatureAvailable(feature);
    }
    
    /* Contract ***********************************************************************************/

    public void shutDown() throws Throwable
    {
        // Only notifies settings observers that this controller is shutting down.
        Log.d(THIS_FILE, "shutdown()");
        fireOnRCShuttingDown();
    }
    
    public ISettingsCtrlActions getEvents()
    {
        return this;
    }

    /**
     * Requires the BroadWorks feature flag plus at least one of these: a free or trial base
     * license, the auto-buy flag, or a purchase of the BroadWorks billing item. For example, flag
     * on with a paid license, no auto-buy and no purchase gives false.
     */
    @Override
    public boolean broadWorksEnabled() {
    	return  getBool(ESetting.FeatureBroadWorks) &&
    			( ( LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eFree ) 
    				|| (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial) 
    				|| getBool(ESetting.FeatureAutoBuyBW)
    				|| ((IBillingCtrlActions)mController.getBillingCtrl().getEvents()).isPurchased(EBillingItem.BroadWorksFeature) );
    }
    
    @Override
    public Account getBroadWorksAccount() throws BroadWorksException
    {
    	// primary account is asigned to broadworks account by default

    	IAccountsCtrlActions accountsUiCtrl = mController.getAccountsCtrl().getEvents();
    	// The stored BroadWorksAccountId is looked up as an account; when it is found, it is used
    	// without being changed.
    	Account broadWorksAccount = accountsUiCtrl.getAccount(getStr(ESetting.BroadWorksAccountId));

    	if (broadWorksAccount == null)
    	{
    		// When no account matches, the primary account is used and its nickname saved as
    		// BroadWorksAccountId, so the next lookup finds it. With no primary account either,
    		// the method throws.
    		broadWorksAccount = accountsUiCtrl.getPrimaryAccount();

    		if (broadWorksAccount == null)
    		{
    			throw new BroadWorksException("No BroadWorks and no primary account defined.");
    		}

    		set(ESetting.BroadWorksAccountId, broadWorksAccount.getNickname());
    	}

    	boolean isBwAccountChanged = false;
    	String bwUserName = broadWorksAccount.getStr(EAccSetting.BwUserName);

    	// Credentials are filled in when either the BroadWorks username or password is empty. Both
    	// XSI values win when both are set. Otherwise the provisioning pair is used when the
    	// provisioning username is set, even if its password is empty, and as a last resort the
    	// account's own authorization name and password.
    	if (TextUtils.isEmpty(bwUserName) || TextUtils.isEmpty(broadWorksAccount.getStr(EAccSetting.BwPassword)))
    	{
	    	if ( !TextUtils.isEmpty(getStr(ESetting.BroadWorksXsiUsername)) && 
	    		 !TextUtils.isEmpty(getStr(ESetting.BroadWorksXsiPassword)))
	    	{
	    		broadWorksAccount.set(EAccSetting.BwUserName, getStr(ESetting.BroadWorksXsiUsername));
	    		broadWorksAccount.set(EAccSetting.BwPassword, getStr(ESetting.BroadWorksXsiPassword));
	    		isBwAccountChanged = true;
	    	}
	    	else 
	    	{
	    		if (TextUtils.isEmpty(getStr(ESetting.ProvisioningUsername)))
	    		{
	    			broadWorksAccount.set(EAccSetting.BwUserName, broadWorksAccount.getAuthorizationName());
	    			broadWorksAccount.set(EAccSetting.BwPassword, broadWorksAccount.getPassword());
	    		}
	    		else
	    		{
	    			broadWorksAccount.set(EAccSetting.BwUserName, getStr(ESetting.ProvisioningUsername));
	    			broadWorksAccount.set(EAccSetting.BwPassword, getStr(ESetting.ProvisioningPassword));
	    		}
	    		isBwAccountChanged = true;
	    	}
    	}

    	// The account is saved through the accounts controller only when credentials were filled
    	// in above.
    	if (isBwAccountChanged)
    	{
    		accountsUiCtrl.changeAccount(broadWorksAccount, true);
    	}

    	return broadWorksAccount;
    }
    
    @Override
    public void onRCShuttingDown( IRealCtrlBase<? extends IRealCtrlObserver, ?> r){}
    
    /* IPhoneCtrlObserver **************************************************************************/

    /**
     * Observe phone events to determine when we require a reinit after a call end.
     */
    
    @Override
    public void OnDisplayMessage(String aMessage) {
    }
    
    /**
     * Empty, like the other phone callbacks in this class except OnPhoneStateChanged; this object
     * observes the phone controller only to run a deferred reinit.
     */
    @Override
    public void OnDisplayMessage(String aMessage,
            ICallStateObserver.EMessageFormatHint aeMessageFromatHint) {
    }
    
    /**
     * When the call count reaches zero, this object stops observing the phone controller and runs
     * the pending reinit if one was scheduled. With calls still active it keeps waiting.
     */
    @Override
    public void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState aNewPhoneState)
    {
        IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> phoneCtrl = mController.getPhoneCtrl();
        if (phoneCtrl.getEvents().getCallCount() == 0)
        {
            // Detaches before running the reinit, so later phone events no longer reach this
            // object.
            phoneCtrl.getObservable().detachObserver(this);
            if (mSipStackReInitScheduled)
            {
                Log.d(THIS_FILE, "Call ended, executing scheduled reinit.");
                mController.getAccountsCtrl().getEvents().reInit();
                mSipStackReInitScheduled = false;
            }
        }        
    }
    
    @Override
    public void OnCallVideoStateChanged(CallData callData) {
    }
    
    @Override
    public void OnPktLossInfo(int aLossRatio) {
    }
    
    @Override
    public void OnPoorNetworkQuality(boolean poor) {
    }

    @Override
	public void OnNewCommLog(ICommLog aCommLog) {
	}
    
    @Override
	public void OnMissedCall() {
	}
    
    @Override
	public void OnGoodQualityProven() {
	}
    
    @Override
    public void OnPowerManagerActivate() {
    }

    @Override
    public void OnPowerManagerDeactivate() {
    }
    
    @Override
    public void OnKeyguardEnable(){
    }

    @Override
    public void OnKeyguardDisable(){
    }
    
    @Override
    public void OnBringGuiToForegroundDueToIncomingCall(){
    }
    
    @Override
    public void OnManualHandoff(boolean cellMode) {
    }
    
    @Override
    public boolean genbandEnabled() {
        return getBool(ESetting.FeatureGenband);
    }
    
    /* LDAP **************************************************************************/
    @Override
    public boolean ldapEnabled()
    {
        return getBool(ESetting.LdapEnabled);
    }
    
    /* Call Recording **************************************************************************/
    @Override
    public boolean callRecordingEnabled()
    {
        // Requires both the feature flag and the user's recording toggle.
        return getBool(ESetting.FeatureCallRecording) && getBool(ESetting.CallRecordingEnabled);
    }
    
    /* Remote Debug ****************************************************************************/
    @Override
    public boolean remoteDebugEnabled()
    {
    	// Requires the feature flag and a non-empty RemoteDebugUrl.
    	return ( getBool(ESetting.FeatureRemoteDebug) && !TextUtils.isEmpty(getStr(ESetting.RemoteDebugUrl)) );
    }
    
    /* Codec Settings **************************************************************************/
    private void logCodecSettings()
    {
        // Logs one line for cell and one for Wi-Fi, each entry shown as NAME(enabled;priority),
        // for example NAME(true;3). A codec with no priority entry prints null.
        Map<ECodecType, Integer> cellCodecPriorities = getMap(ESetting.CodecPrioritiesCell, ECodecType.class, Integer.class);
        Map<ECodecType, Integer> wifiCodecPriorities = getMap(ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class);
        ECodecType[] codecTypes = ECodecType.values(); 
        
        String logText = "Cell codecs: ";
        for (int i = 0; i < codecTypes.length; i++)
        {
            if (i > 0)
            {
                logText += ", ";
            }
            logText += codecTypes[i].name() + "(" + getBool(codecTypes[i].getCellSetting()) + ";" +
                    String.valueOf(cellCodecPriorities.get(codecTypes[i])) + ")"; 
        }
        Log.d(THIS_FILE, logText);
        
        logText = "Wifi codecs: ";
        for (int i = 0; i < codecTypes.length; i++)
        {
            if (i > 0)
            {
                logText += ", ";
            }
            logText += codecTypes[i].name() + "(" + getBool(codecTypes[i].getWifiSetting()) + ";" +
                    String.valueOf(wifiCodecPriorities.get(codecTypes[i])) + ")";
        }
        Log.d(THIS_FILE, logText);
    }
    
    private boolean codecSettingsChanged(Set<ESetting> changedSettings)
    {
        // True at once when either priority map changed; otherwise true only if some changed
        // setting is a per-codec enable setting. An empty set gives false.
        boolean result = true;
        if (!changedSettings.contains(ESetting.CodecPrioritiesCell) && 
            !changedSettings.contains(ESetting.CodecPrioritiesWifi))
        {
            result = false;
            for (ESetting setting : changedSettings)
            {
                if (ECodecType.isCodecSetting(setting))
                {
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }

    /* Echo Settings **************************************************************************/
    private boolean echoSettingsChanged(Set<ESetting> changedSettings)
    {
        // Only these two settings lead fireOnSettingsChanged to refresh the echo canceller
        // parameters.
        return changedSettings.contains(ESetting.AECMode) || 
                changedSettings.contains(ESetting.ECTailLen);
    }

    @Override
    public void OnWiredHeadsetStateChanged(boolean newState) {
    }

    @Override
    public void onNoAudioFix(CallData callData,
            INetworkCtrlObserver.EConnType ntkType) {
    }
    
	@Override
	public void OnCallDataUpdated(CallData callData) {
		
	}
	
	@Override
	public void OnNativeCallTerminated() {
		
	}
	
	@Override
	public void OnVQmonAlert(int callId, int alertId,
			int alertValue, String message)
	{
	}

	@Override
	public void OnVQmonServerPostFinished(boolean success, Exception ex) {
		
	}

	@Override
	public void onAudioStreamChanged(int aAudioStream) {
		
	}
	
	@Override
	public void onMicrophoneMuteChanged() {
		
	}
	
    /**
     * Stages setting values in updates without touching mSettings. Reads return a staged value
     * first and otherwise the committed one. A commit moves the staged instances into mSettings,
     * persists the ones that differ and clears the batch, so the same transaction can be filled
     * and committed again.
     */
    public class SettingsUpdateTransaction implements ISettings<ESetting>
    {
        private EnumMap<ESetting, SettingValue> updates = new EnumMap<ESetting, SettingValue>(ESetting.class);
        
        /**
         * The first write to a setting creates a fresh instance of its type; later writes assign
         * into that same staged instance, so the last value wins.
         */
        private void set(ESetting setting, Object value)
        {
            if (setting == null)
            {
                String errMsg = "set(ESetting setting, Object value) - setting is null.";
                Log.e(THIS_FILE, errMsg);
                throw new RuntimeException(errMsg);
            }
            
            SettingValue settingVal = updates.get(setting);
            if (settingVal == null)
            {
                settingVal = setting.getType().getInstance();
                updates.put(setting, settingVal);
            }
            settingVal.assign(value);
        }
        
        public void set(ESetting setting, String value)
        {
            set(setting, (Object)value);
        }
        
        public void set(ESetting setting, Boolean value)
        {
            set(setting, (Object)value);
        }
    
        public void set(ESetting setting, int value)
        {
            set(setting, (Object)value);
        }
        
        public void set(ESetting setting, long value)
        {
        	set(setting, (Object)value);
        }
        
        public void set(ESetting setting, Variant value)
        {
            set(setting, (Object)value);
        }
        
        public <T extends Enum<?>> void set(ESetting setting, T value)
        {
            set(setting, (Object)value);
        }
        
        public <T> void set(ESetting setting, List<T> value)
        {
            set(setting, (Object)value);
        }
        
        /**
         * Same null and exact-type checks as the controller's own set, but without the Container
         * special case.
         */
        public void set(ESetting setting, SettingValue value)
        {
            if (setting == null)
            {
                String errMsg = "set(ESetting setting, Object value) - setting is null.";
                Log.e(THIS_FILE, errMsg);
                throw new RuntimeException(errMsg);
            }
            
            if (value == null)
            {
                String errMsg = "set(ESetting setting, SettingValue value) - value is null.";
                Log.e(THIS_FILE, errMsg);
                throw new RuntimeException(errMsg);
            }
            if (!setting.getType().equals(value.getType()))
            {
                String errMsg = "set(ESetting setting, SettingValue value) - incompatible setting types.";
                Log.e(THIS_FILE, errMsg);
                throw new RuntimeException(errMsg);
            }
            
            // Stores a clone, so later changes to the caller's instance do not affect the staged
            // value.
            updates.put(setting, value.clone());
        }
        
        public <K, V> void set(ESetting setting, Map<K, V> value)
        {
            set(setting, (Object)value);
        }

        public boolean commitUpdates()
        {
            return commitUpdates(true);
        }
        
        /**
         * Returns true when at least one setting changed; the change event fires only in that
         * case, and then once for the whole batch.
         */
        public boolean commitUpdates(boolean validateDependantSettings)
        {
            Set<ESetting> changedSettings = commitUpdatesWithoutFiringEvent(validateDependantSettings);
            if (changedSettings.size() > 0)
                SettingsCtrl.this.fireOnSettingsChanged(changedSettings);
            return changedSettings.size() > 0;
        }
        
        public Set<ESetting>  commitUpdatesWithoutFiringEvent()
        {
            return commitUpdatesWithoutFiringEvent(true);
        }
        
        /**
         * Each staged instance replaces the committed one in mSettings, after optional
         * dependent-setting validation that may adjust it. Only values unequal to the replaced
         * ones are persisted and reported. For example, staging A with a new value and B with its
         * current value persists and returns only A. One flush covers the batch, and updates is
         * cleared even when nothing changed.
         */
        public Set<ESetting>  commitUpdatesWithoutFiringEvent(boolean validateDependantSettings)
        {
            EnumSet<ESetting> changedSettings = EnumSet.noneOf(ESetting.class);
            
            if (updates.size() != 0)
            {
                for (ESetting setting : updates.keySet())
                {
                    SettingValue settingValue = updates.get(setting);
                    if (validateDependantSettings)
                    {
                        mAppFeaturesManager.valideateDependantSetting(setting, settingValue);
                    }
                    SettingValue oldSettingValue = mSettings.put(setting, settingValue);
                    if (!settingValue.equals(oldSettingValue))
                    {
                        SettingsPersister.writeSettingValue(setting, settingValue);
                        changedSettings.add(setting);
                    }
                }
                if (changedSettings.size() > 0)
                    SettingsPersister.flush();
                
                updates.clear();
            }
            
            return changedSettings;
        }

        /**
         * Prefers the staged value, so code that stages a value and then reads it back gets the
         * staged value before any commit.
         */
        private <T> T get(ESetting setting, Type[] types)
        {
            SettingValue result = updates.get(setting);
            if (result == null)
            {
                result = mSettings.get(setting);
            }
            
            return (T)result.convert(null, types);
        }

        public String getStr(ESetting setting)
        {
            return (String)get(setting, new Type[] { String.class });
        }
        
        public int getInt(ESetting setting)
        {
            return (Integer)get(setting, new Type[] { Integer.class });
        }

        public long getLong(ESetting setting)
        {
            return (Long)get(setting, new Type[] { Long.class });
        }
        
        public float getFloat(ESetting setting)
        {
            return (Float)get(setting, new Type[] { Float.class });
        }

        public boolean getBool(ESetting setting)
        {
            return (Boolean)get(setting, new Type[] { Boolean.class });
        }
        
        public <T extends Enum<?>> T getEnum(ESetting setting, Type enumType)
        {
            return (T)get(setting, new Type[] { enumType });
        }
        
        @SuppressWarnings("unchecked")
        public <T> List<T> getList(ESetting setting, Type listElementType)
        {
            SettingValue result = updates.get(setting);
            if (result == null)
            {
                result = mSettings.get(setting);
            }
            
            return (List<T>)result.convert(null, List.class, listElementType);
        }

        @SuppressWarnings("unchecked")
        public <K, V> Map<K, V> getMap(ESetting setting, Type keyType, Type valueType)
        {
            SettingValue result = updates.get(setting);
            if (result == null)
            {
                result = mSettings.get(setting);
            }
            
            return (Map<K, V>)result.convert(null, Map.class, keyType, valueType);
        }
        
        /**
         * Returns the staged instance if there is one, otherwise the live committed instance from
         * mSettings.
         */
        public SettingValue getSettingValue(ESetting setting)
        {
            SettingValue result = updates.get(setting);
            if (result == null)
            {
                result = mSettings.get(setting);
            }
            
            return result;
        }
    }
}
