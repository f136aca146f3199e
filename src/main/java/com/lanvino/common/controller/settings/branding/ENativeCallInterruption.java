/*
 * Native call interruption options Silence, Announcement and Tones; valueOfIgnoreCase resolves
 * tones to Tones and throws IllegalArgumentException on null or unmatched text.
 */
package com.lanvino.common.controller.settings.branding;

public enum ENativeCallInterruption {
    
    Silence,
    Announcement,
    Tones;
    
    public static ENativeCallInterruption valueOfIgnoreCase(String str) {
        if(str == null)
            throw new IllegalArgumentException();
        for(ENativeCallInterruption val : values()) {
            if(val.name().equalsIgnoreCase(str))
                return val;
        }
        throw new IllegalArgumentException();
    }
}
