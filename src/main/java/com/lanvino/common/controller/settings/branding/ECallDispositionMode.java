/*
 * Call disposition modes; lookup ignores case, so SENDVM resolves to sendVM, and null or unknown
 * text throws IllegalArgumentException.
 */
package com.lanvino.common.controller.settings.branding;

public enum ECallDispositionMode {

    sendVM,
    pushCell,
    promptMe,
    callForward;
    
    public static ECallDispositionMode valueOfIgnoreCase(String str) {
        if(str == null)
            throw new IllegalArgumentException();
        for(ECallDispositionMode val : values()) {
            if(val.name().equalsIgnoreCase(str))
                return val;
        }
        throw new IllegalArgumentException();
    }
}
