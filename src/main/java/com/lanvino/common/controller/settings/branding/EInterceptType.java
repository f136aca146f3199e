/*
 * Intercept choices Never, Ask and Always; name lookup ignores case, and null or unknown input
 * throws IllegalArgumentException.
 */
package com.lanvino.common.controller.settings.branding;

public enum EInterceptType {

    Never,
    Ask,
    Always;
    
    public static EInterceptType valueOfIgnoreCase(String str) {
        if(str == null)
            throw new IllegalArgumentException();
        for(EInterceptType val : values()) {
            if(val.name().equalsIgnoreCase(str))
                return val;
        }
        throw new IllegalArgumentException();
    }
}
