/*
 * Dial plan element names; numbertotest resolves to NumberToTest, and null or unmatched text makes
 * valueOfIgnoreCase throw IllegalArgumentException.
 */
package com.lanvino.common.controller.settings.branding;

public enum EDialPlanElem {
    Match,
    Remove,
    Add,
    NumberToTest;
    
    public static EDialPlanElem valueOfIgnoreCase(String str) {
        if(str == null)
            throw new IllegalArgumentException();
        for(EDialPlanElem val : values()) {
            if(val.name().equalsIgnoreCase(str))
                return val;
        }
        throw new IllegalArgumentException();
    }
}
