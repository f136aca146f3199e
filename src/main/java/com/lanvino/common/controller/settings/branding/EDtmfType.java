/*
 * DTMF sending types RFC, SIP and INBAND; name lookup ignores case, so rfc gives RFC, and anything
 * else throws IllegalArgumentException.
 */
package com.lanvino.common.controller.settings.branding;

public enum EDtmfType {
    
    RFC, 
    SIP, 
    INBAND;
    
    public static EDtmfType valueOfIgnoreCase(String str) {
        if(str == null)
            throw new IllegalArgumentException();
        for(EDtmfType val : values()) {
            if(val.name().equalsIgnoreCase(str))
                return val;
        }
        throw new IllegalArgumentException();
    }
}
