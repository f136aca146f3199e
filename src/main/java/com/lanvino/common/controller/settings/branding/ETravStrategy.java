/*
 * Names traversal strategies, each tied to a setting that stores a map from ETravStrategyElem to
 * the boolean that element should have. A strategy matches the current settings when every element
 * in its map equals the live setting. Applying a strategy writes those booleans back into the
 * settings. determineStrategy reports which strategies the current settings satisfy.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsReader;

import java.util.EnumSet;
import java.util.Map;

public enum ETravStrategy {
    /**
     * Default, User, Mixed and Custom all read TravStrategyUser, so for the same settings they
     * match or fail together.
     */
    Default       (ESetting.TravStrategyUser),
    Application   (ESetting.TravStrategyApp),
    Server        (ESetting.TravStrategyServer),
    User          (ESetting.TravStrategyUser),
    Mixed         (ESetting.TravStrategyUser),
    Custom        (ESetting.TravStrategyUser),
    Tsm           (ESetting.TravStrategyTsm);
    
    private ESetting mValuesSetting;
    
    private ETravStrategy(ESetting valuesSetting) {
        mValuesSetting = valuesSetting;
    }
    
    public boolean isMatchingStrategy(ISettingsReader<ESetting> settings) {
        boolean ret;
        Map<ETravStrategyElem, Boolean> values = settings.getMap(mValuesSetting, ETravStrategyElem.class, Boolean.class);
        
        // Only elements present in the strategy's map are compared, so an empty map always
        // matches.
        for(Map.Entry<ETravStrategyElem, Boolean> entry : values.entrySet()) {
            boolean strategyValue = entry.getValue();
            boolean settingsValue = settings.getBool(entry.getKey().getSetting());
            if(strategyValue != settingsValue) {
                ret = false;
                return ret;
            }
        }
        ret = true;
        return ret;
    }
    
    public void applyStrategy(ISettings<ESetting> settings) {
        Map<ETravStrategyElem, Boolean> values = settings.getMap(mValuesSetting, ETravStrategyElem.class, Boolean.class);        
        for(Map.Entry<ETravStrategyElem, Boolean> entry : values.entrySet()) {
            boolean strategyValue = entry.getValue();
            settings.set(entry.getKey().getSetting(), strategyValue);
        }        
    }
    
    public static ETravStrategy valueOfIgnoreCase(String str) {
        if(str == null)
            throw new IllegalArgumentException();
        for(ETravStrategy val : values()) {
            if(val.name().equalsIgnoreCase(str))
                return val;
        }
        throw new IllegalArgumentException();
    }
    
    public static EnumSet<ETravStrategy> determineStrategy(ISettingsReader<ESetting> settings) {
        EnumSet<ETravStrategy> result = EnumSet.noneOf(ETravStrategy.class);
        // When the tunnel feature and UseTsm are both on, the result is Tsm alone and no other
        // strategy is tested.
        if (settings.getBool(ESetting.FeatureTsmTunnel) && settings.getBool(ETravStrategyElem.Tsm.getSetting()))
            result.add(Tsm);
        else
            for(ETravStrategy strategy : ETravStrategy.values()) {
                // Tsm is left out of this scan, so it can appear only through the branch above;
                // the set may hold several strategies or none.
                if(strategy != ETravStrategy.Tsm && strategy.isMatchingStrategy(settings)) {
                    result.add(strategy);
                }
            }
        return result;
    }
}
