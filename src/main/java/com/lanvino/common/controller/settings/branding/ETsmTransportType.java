/*
 * Tsm transports, including NONE; valueOfIgnoreCase maps dtls to DTLS and throws
 * IllegalArgumentException for null or unmatched input.
 */
package com.lanvino.common.controller.settings.branding;

public enum ETsmTransportType {
    NONE,
    UDP,
    TCP,
    TLS,
    DTLS;

    public static ETsmTransportType valueOfIgnoreCase(String str)
    {
        if(str == null)
            throw new IllegalArgumentException();
        for(ETsmTransportType val : values()) {
            if(val.name().equalsIgnoreCase(str))
                return val;
        }
        throw new IllegalArgumentException();
    }
}
