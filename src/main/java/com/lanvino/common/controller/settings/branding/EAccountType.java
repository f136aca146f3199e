/*
 * Account protocols, Sip or Xmpp; valueOfIgnoreCase accepts any letter case, so SIP gives Sip, and
 * throws IllegalArgumentException on null or unknown names.
 */
package com.lanvino.common.controller.settings.branding;

public enum EAccountType {
    Sip,
    Xmpp;
    
    public static EAccountType valueOfIgnoreCase(String str) {
        if(str == null)
            throw new IllegalArgumentException();
        for(EAccountType val : values()) {
            if(val.name().equalsIgnoreCase(str))
                return val;
        }
        throw new IllegalArgumentException();
    }        
}
