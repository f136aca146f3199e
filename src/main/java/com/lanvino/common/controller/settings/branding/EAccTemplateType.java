/*
 * Account template kinds; valueOfIgnoreCase maps text such as itsp to Itsp and throws
 * IllegalArgumentException for null or unmatched text.
 */
package com.lanvino.common.controller.settings.branding;

public enum EAccTemplateType {
    Generic,
    Branded,
    Provisioned,
    Itsp,
    SectionHeader;
    
    public static EAccTemplateType valueOfIgnoreCase(String str) {
        if(str == null)
            throw new IllegalArgumentException();
        for(EAccTemplateType val : values()) {
            if(val.name().equalsIgnoreCase(str))
                return val;
        }
        throw new IllegalArgumentException();
    }
}
