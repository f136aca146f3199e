/*
 * Ringback tone variants US, UK and EU; lookup ignores case, so uk gives UK, and anything else
 * throws IllegalArgumentException.
 */
package com.lanvino.common.controller.settings.branding;

public enum ERingbackToneType {
    US,
    UK,
    EU;
    
    public static ERingbackToneType valueOfIgnoreCase(String str) {
        if(str == null)
            throw new IllegalArgumentException();
        for(ERingbackToneType val : values()) {
            if(val.name().equalsIgnoreCase(str))
                return val;
        }
        throw new IllegalArgumentException();
    }
}
