/*
 * SIP header element names; valueOfIgnoreCase resolves methods to Methods and throws
 * IllegalArgumentException for null or unknown text.
 */
package com.lanvino.common.controller.settings.branding;

public enum ESipHeaderElem {
    Methods,
    Headers,
    Action,
    Name,
    Value;
    
    public static ESipHeaderElem valueOfIgnoreCase(String str) {
        if(str == null)
            throw new IllegalArgumentException();
        for(ESipHeaderElem val : values()) {
            if(val.name().equalsIgnoreCase(str))
                return val;
        }
        throw new IllegalArgumentException();
    }
}
