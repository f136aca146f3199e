/*
 * SIP transports UDP, TCP and TLS; name lookup ignores case, so tls gives TLS, and null or unknown
 * text throws IllegalArgumentException.
 */
package com.lanvino.common.controller.settings.branding;

public enum ESipTransportType {
    UDP,
    TCP,
    TLS;
    
    public static ESipTransportType valueOfIgnoreCase(String str) {
        if(str == null)
            throw new IllegalArgumentException();
        for(ESipTransportType val : values()) {
            if(val.name().equalsIgnoreCase(str))
                return val;
        }
        throw new IllegalArgumentException();
    }
}
