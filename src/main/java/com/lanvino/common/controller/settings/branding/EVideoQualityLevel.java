/*
 * Video quality levels with int codes; lookup by name ignores case and throws
 * IllegalArgumentException for null or unknown text.
 */
package com.lanvino.common.controller.settings.branding;

public enum EVideoQualityLevel {
    Automatic(0),
    Low(11),
    Medium(12),
    High(13);
    
    private int mIntValue;
    
    private EVideoQualityLevel(int intValue) {
        mIntValue = intValue;
    }
    
    public static EVideoQualityLevel valueOfIgnoreCase(String str) {
        if(str == null)
            throw new IllegalArgumentException();
        for(EVideoQualityLevel val : values()) {
            if(val.name().equalsIgnoreCase(str))
                return val;
        }
        throw new IllegalArgumentException();
    }
    
    /**
     * Codes are not ordinals: Low has ordinal 1 but returns 11, Medium returns 12, High returns 13
     * and Automatic returns 0.
     */
    public int getIntValue() {
    	return mIntValue;
    }
}
