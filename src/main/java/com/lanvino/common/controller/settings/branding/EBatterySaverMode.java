/*
 * Battery saver modes; valueOfIgnoreCase scans the constants for a case-insensitive name match, so
 * mobilenetwork gives MobileNetwork, and otherwise throws IllegalArgumentException.
 */
package com.lanvino.common.controller.settings.branding;

public enum EBatterySaverMode {
    Always,
    MobileNetwork,
    Never;
    
    public static EBatterySaverMode valueOfIgnoreCase(String str) {
        if(str == null)
            throw new IllegalArgumentException();
        for(EBatterySaverMode val : values()) {
            if(val.name().equalsIgnoreCase(str))
                return val;
        }
        throw new IllegalArgumentException();
    }        
}
