/*
 * Decides whether the G.729, AMR-WB, IMPS and video features are enabled, and keeps codec settings
 * that depend on those features consistent with them. The constructor fills a table of feature
 * definitions and two maps that link features to their dependent settings in both directions. Each
 * definition holds build types that grant the feature outright, a billing item or license to
 * query, an auto-buy setting, an optional user switch and a minimum API level. checkFeature weighs
 * all of these, while isFeatureAvailable checks only the feature's setting and API level.
 * valideateDependantSetting and forceDependantSettingsValues use checkFeature to switch off
 * dependent settings whose features are not enabled.
 */
package com.lanvino.common.controller.settings;

import android.os.Build;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class AppFeaturesManager
{
    private final static String LOG_TAG = "AppFeaturesManager";
    private IController mCtrl;
    private ISettingsCtrlActions mSettingsCtrl;
    /**
     * Holds one definition per feature setting; checkFeature and isFeatureAvailable throw for any
     * key that is not in this map.
     */
    private EnumMap<ESetting, AppFeature> mAppFeatures = new EnumMap<ESetting, AppFeaturesManager.AppFeature>(ESetting.class);
    private EnumMap<ESetting, EnumSet<ESetting>> mAppFeatureDependantSettings = new EnumMap<ESetting, EnumSet<ESetting>>(ESetting.class);
    /**
     * Inverse of mAppFeatureDependantSettings, mapping each dependent setting to every feature it
     * needs; forceDependantSettingsValues visits exactly these keys.
     */
    private EnumMap<ESetting, EnumSet<ESetting>> mDependantSettingAppFeatures = new EnumMap<ESetting, EnumSet<ESetting>>(ESetting.class);
    
    public AppFeaturesManager(IController ctrl, ISettingsCtrlActions settingsCtrl)
    {
        mCtrl = ctrl;
        mSettingsCtrl = settingsCtrl;
        // Both tables are filled here, so every public method works as soon as construction
        // finishes.
        defineAppFeatures();
        defineDependantSettings();
    }
    
    private void defineAppFeatures()
    {
        // G.729 is passed an ELicenseType while the other features pass an EBillingItem;
        // checkFeature picks the license or billing query by this argument's runtime type.
        addFeature(  ESetting.FeatureG729,          EnumSet.of(EBaseLicenseType.eTrial),                                    
                                                    ELicenseType.eG729License,                                              ESetting.FeatureAutoBuyG729 , null, null);
        addFeature(  ESetting.FeatureAmrwb,         EnumSet.of(EBaseLicenseType.eTrial),                                    
                                                    EBillingItem.AMRWBCodec,                                                ESetting.FeatureAutoBuyAmrwb , null, null);
        addFeature(  ESetting.FeatureImps,           EnumSet.of(EBaseLicenseType.eTrial),                                    
                                                    EBillingItem.IMPSFeature,                                              ESetting.FeatureAutoBuyImps , null, null);
        // The branches differ only in that Stretto builds also grant video outright to
        // eAndroidMarket builds; both require API level FROYO or higher.
        if (Utils.isBriaStretto()) 
        {
            addFeature(  ESetting.FeatureVideo,        EnumSet.of(EBaseLicenseType.eAndroidMarket, EBaseLicenseType.eTrial),   
                                                        EBillingItem.VideoFeature,                                              ESetting.FeatureAutoBuyVideo , null, Build.VERSION_CODES.FROYO);
        }
        else
        {
            addFeature(  ESetting.FeatureVideo,        EnumSet.of(EBaseLicenseType.eTrial),                                     
                                                        EBillingItem.VideoFeature,                                              ESetting.FeatureAutoBuyVideo , null, Build.VERSION_CODES.FROYO);
        }                                           
    }
    
    private void defineDependantSettings()
    {
        mAppFeatureDependantSettings.put( ESetting.FeatureG729,  EnumSet.of( ESetting.G729Cell, ESetting.G729Wifi ) );
        mAppFeatureDependantSettings.put( ESetting.FeatureAmrwb, EnumSet.of( ESetting.AMRWBCell, ESetting.AMRWBWifi ) );

        // Inverts the feature-to-settings map, for example G729Cell -> {FeatureG729} and AMRWBWifi
        // -> {FeatureAmrwb}; a setting listed under two features would collect both.
        for (Map.Entry<ESetting, EnumSet<ESetting>> entry : mAppFeatureDependantSettings.entrySet())
        {
            for (ESetting depSetting : entry.getValue())
            {
                EnumSet<ESetting> features = mDependantSettingAppFeatures.get( depSetting );
                if (features == null)
                {
                    // EnumSet.of returns a modifiable set, which lets a later feature be added to
                    // it at the else branch.
                    features = EnumSet.of( entry.getKey() );
                    mDependantSettingAppFeatures.put( depSetting, features );
                }
                else
                {
                    features.add( entry.getKey() );
                }
            }
        }
    }

    /**
     * purchaseLicense is expected to be an EBillingItem or an ELicenseType; any other type is
     * never queried. Defining the same featureSetting twice replaces the earlier definition.
     */
    private void addFeature( ESetting featureSetting, EnumSet<EBaseLicenseType> alwaysPurchasedInBuildTypes, Object purchaseLicense, ESetting autoPurchaseLicenseSetting, ESetting userSetting, Integer minSdk )
    {
        AppFeature feature = new AppFeature(featureSetting, alwaysPurchasedInBuildTypes, purchaseLicense, autoPurchaseLicenseSetting, userSetting, minSdk);
        mAppFeatures.put(featureSetting, feature);
    }
   
    /**
     * Throws RuntimeException for undefined features. Otherwise it returns true only when the
     * feature's setting is on and the API level suffices, and then a grant applies: the build
     * type, the auto-buy setting, or a purchase or license. The user switch, when set, must also
     * be on.
     */
    public boolean checkFeature(ESetting feature)
    {        
        boolean result = false;
        AppFeature appFeature = mAppFeatures.get(feature);
        if (appFeature == null)
        {
            String errMsg = "AppFeature not defined for ESetting." + feature.name();
            Log.e(LOG_TAG, errMsg);
            throw new RuntimeException(errMsg);
        }
        
        int sdkLevel = Utils.getApiLevel();
        boolean sdkOk = true;
        // A null mMinSDK means no API limit, and an equal level passes; for example, video on a
        // level below FROYO yields false whatever has been purchased.
        if (appFeature.mMinSDK != null && appFeature.mMinSDK > sdkLevel)
        {
            sdkOk = false;
        }
        
        if (mSettingsCtrl.getBool( feature ) && sdkOk)
        {
            EBaseLicenseType baseLicenseType = LicenseUtil.getAppBaseLicenseType();
            // The grants are tried in order: build type, then the auto-buy setting, then a billing
            // or license query. mAutoPurchaseLicenseSetting is passed to getBool unchecked, and
            // every feature defined above sets one.
            if (appFeature.mAlwaysPurchasedInBuildTypes != null 
                && appFeature.mAlwaysPurchasedInBuildTypes.contains(baseLicenseType))
            {
                result = true;
            }
            else if (mSettingsCtrl.getBool(appFeature.mAutoPurchaseLicenseSetting))
            {
                result = true;
            }
            else if (appFeature.mPurchaseLicense != null)
            {
                if (appFeature.mPurchaseLicense instanceof EBillingItem)
                {
                    result = ((IBillingCtrlActions)mCtrl.getBillingCtrl().getEvents()).isPurchased((EBillingItem)appFeature.mPurchaseLicense);
                }
                else if (appFeature.mPurchaseLicense instanceof ELicenseType)
                {
                    result = ((ILicenseCtrlActions)mCtrl.getLicenseCtrl().getEvents()).isLicensed((ELicenseType)appFeature.mPurchaseLicense);
                }
            }
        }
        // The user switch can only turn a granted feature off, never on.
        if (result && appFeature.mUserSetting != null)
        {
            result = mSettingsCtrl.getBool( appFeature.mUserSetting );
        }
        
        return result;
    }
    
    /**
     * Uses the same lookup and API checks as checkFeature but ignores licensing, so a feature can
     * be available without being purchased.
     */
    public boolean isFeatureAvailable(ESetting feature)
    {        
        boolean result = false;
        AppFeature appFeature = mAppFeatures.get(feature);
        if (appFeature == null)
        {
            String errMsg = "AppFeature not defined for ESetting." + feature.name();
            Log.e(LOG_TAG, errMsg);
            throw new RuntimeException(errMsg);
        }
        
        int sdkLevel = Utils.getApiLevel();
        boolean sdkOk = true;
        if (appFeature.mMinSDK != null && appFeature.mMinSDK > sdkLevel)
        {
            sdkOk = false;
        }
        
        if (mSettingsCtrl.getBool( feature ) && sdkOk)
        {
            result = true;
        }
        
        return result;
    }    
    
    /**
     * This method allows to validate feature related dependant settings.<br>
     * Each dependant setting is verified for availability depending on the underlaying feature.<br>
     * @param setting - Dependant setting
     * @param value - When settings validation fails, settings value is reverted to false
     * @return true if dependant setting is available depending on specific feature
     */
    public boolean valideateDependantSetting(ESetting setting, SettingValue value)
    {
        boolean result = false;

        // A non-null result from the hook decides the outcome; the hook below always returns null,
        // so the generic checks always run.
        Boolean customValidation = customValideateDependantSetting(setting, value);
        if (customValidation != null)
        {
            result = customValidation;
        }
        else
        {
            // Verify if dependant setting is defined
            EnumSet<ESetting> features = mDependantSettingAppFeatures.get(setting);
            // Settings that depend on no feature, which here means everything except the four
            // codec settings, are valid.
            if (features == null || features.size() == 0)
            {
                // Dependant settings that have not been defined are always valid
                result = true; // no dependent features
            }
            else
            {
                // Only Boolean dependent settings are currently supported
                if (setting.getType() != SettingType.Boolean())
                {
                    String errMsg = "Can't validate dependant setting that is not of boolean type - " + setting.name();
                    Log.e(LOG_TAG, errMsg);
                    throw new RuntimeException(errMsg);
                }
    
                // Every feature in the set must pass checkFeature. On the first failure, value is
                // set to false and false is returned; for example, G729Cell with G.729 unlicensed
                // becomes false.
                for (ESetting feature : features)
                {
                    // Verify each feature for dependant setting
                    if (!checkFeature( feature ))
                    {
                        Log.w(LOG_TAG, "Dependant setting validation failed for setting " + setting.name()
                              + " on feature " + feature.name());
                        // Revert the value to false.
                        value.assign( false );
                        return result;
                    }
                }
                
                // Dependant setting is valid
                result = true;
            }
        }
        return result;
    }
    
    /**
     * This method will be called before any of the generic dependent setting checks
     * are made in valideateDependantSetting method.
     * @param setting - Dependant setting
     * @param value - When settings validation fails, settings value is reverted to false
     * @return Boolean.TRUE or Boolean.FALSE if dependent setting is validated and result is returned from this method immediately.
     * NULL is returned, if validation was not performed and the control is handede back to standard validation method to finish the work.
     */
    private Boolean customValideateDependantSetting(ESetting setting, SettingValue value)
    {        
        return null;
    }
    
    /**
     * This method is called when new settings object is initialized from saved values.<br> 
     * Method initializes and maintains features related dependant settings to ensure consistencies within domain.
     * @param settings
     */
    public void forceDependantSettingsValues( ISettings<ESetting> settings )
    {
        // For each dependant setting verify if settings value is set correctly.
        for (Map.Entry<ESetting, EnumSet<ESetting>> entry : mDependantSettingAppFeatures.entrySet())
        {
            ESetting setting = entry.getKey();
            SettingValue value = settings.getSettingValue(setting);
            // A failed validation has already set value to false, so writing it back stores the
            // forced off state.
            if (!valideateDependantSetting(setting, value))
            {
                Log.i( LOG_TAG, "Forcing dependant setting value for setting: " + setting.name() );
                settings.set(setting, value);
            }
        }
    }
    
    /**
     * Immutable-in-practice record of one feature definition, created only by addFeature and read
     * by checkFeature and isFeatureAvailable.
     */
    private class AppFeature
    {
        private ESetting mFeatureSetting;
        private EnumSet<EBaseLicenseType> mAlwaysPurchasedInBuildTypes;
        private Object mPurchaseLicense;
        private ESetting mAutoPurchaseLicenseSetting;
        private ESetting mUserSetting;
        /**
         * Null means the feature has no API level restriction.
         */
        private Integer mMinSDK;
        
        public AppFeature(ESetting featureSetting, EnumSet<EBaseLicenseType> alwaysPurchasedInBuildTypes, Object purchaseLicense, ESetting autoPurchaseLicenseSetting, ESetting userSetting, Integer minSdk)
        {
            mFeatureSetting = featureSetting;
            mAlwaysPurchasedInBuildTypes = alwaysPurchasedInBuildTypes;
            mPurchaseLicense = purchaseLicense;
            mAutoPurchaseLicenseSetting = autoPurchaseLicenseSetting;
            mUserSetting = userSetting;
            mMinSDK = minSdk;
        }    
    }
}
