/*
 * Lists the elements a traversal strategy toggles, each bound to one boolean setting. The static
 * helpers return those settings as an array or a set, or read their current values into a map.
 * That map has the same shape ETravStrategy reads from its strategy settings.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public enum ETravStrategyElem {
    Stun(ESetting.UseStun),
    Stun3G(ESetting.UseStun3G),
    Ice(ESetting.UseIce),
    Ice3G(ESetting.UseIce3G),
    Dns(ESetting.DnsSrv),
    Tsm(ESetting.UseTsm);
    
    private ESetting mSetting;
    
    private ETravStrategyElem(ESetting setting) {
        mSetting = setting;
    }
    
    public ESetting getSetting() {
        return mSetting;
    }
        
    public static ETravStrategyElem valueOfIgnoreCase(String str) {
        if(str == null)
            throw new IllegalArgumentException();
        for(ETravStrategyElem val : values()) {
            if(val.name().equalsIgnoreCase(str))
                return val;
        }
        throw new IllegalArgumentException();
    }
    
    public static ESetting[] getAllSettings() {
        ETravStrategyElem[] elems  = ETravStrategyElem.values();
        // One slot per element in declaration order, Stun first and Tsm last.
        ESetting[]          result = new ESetting[elems.length];
        for(int i = 0; i < elems.length; i++) {
            result[i] = elems[i].getSetting();
        }
        return result;
    }
    
    public static Set<ESetting> getAllSettingsSet() {
        ESetting[] settings = getAllSettings();
        // The EnumSet orders entries by ESetting rather than by element order, and it would
        // collapse duplicate settings.
        EnumSet<ESetting> settingsSet = EnumSet.noneOf(ESetting.class);
        for(ESetting setting : settings) {
            settingsSet.add(setting);
        }
        return settingsSet;
    }

    public static Map<ETravStrategyElem, Boolean> getValuesMap(ISettings<ESetting> settings) {
        // Gets an entry for every element, holding the setting's current boolean value.
        EnumMap<ETravStrategyElem, Boolean> result = new EnumMap<ETravStrategyElem, Boolean>(ETravStrategyElem.class);
        for(ETravStrategyElem elem : ETravStrategyElem.values()) {
            result.put(elem, settings.getBool(elem.getSetting()));
        }
        return result;
    }    
}
