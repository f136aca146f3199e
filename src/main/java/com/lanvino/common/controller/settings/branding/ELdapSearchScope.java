/*
 * LDAP search scopes, each carrying an int (Base 0, OneLevel 1, Subtree 2); valueOfIgnoreCase
 * matches names in any case and throws IllegalArgumentException for null or unknown text.
 */
package com.lanvino.common.controller.settings.branding;

public enum ELdapSearchScope {
    Base(0), OneLevel(1), Subtree(2);
    
    private int mIntValue;
    
    private ELdapSearchScope(int intValue) {
        mIntValue = intValue;
    }
    
    public static ELdapSearchScope valueOfIgnoreCase(String str) {
        if(str == null)
            throw new IllegalArgumentException();
        for(ELdapSearchScope val : values()) {
            if(val.name().equalsIgnoreCase(str))
                return val;
        }
        throw new IllegalArgumentException();
    }    
}
