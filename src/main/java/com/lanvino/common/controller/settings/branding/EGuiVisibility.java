/*
 * Three GUI states, each stored as a hidden flag and a readonly flag. A state can be looked up
 * from the flags or from its name.
 */
package com.lanvino.common.controller.settings.branding;

public enum EGuiVisibility {
    Enabled(false, false),
    Readonly(false, true),
    Hidden(true, false);
    
    private boolean mHidden;
    private boolean mReadonly;
    
    private EGuiVisibility(boolean hidden, boolean readonly) {
        mHidden = hidden;
        mReadonly = readonly;
    }
    
    public boolean getHidden() {
        return mHidden;
    }
    
    public boolean getReadonly() {
        return mReadonly;
    }
    
    public static EGuiVisibility get(boolean hidden, boolean readonly) {
        // Hidden wins over readonly: get(true, true) gives Hidden, since no constant has both
        // flags set, and get(false, false) gives Enabled.
        return hidden ? Hidden : readonly ? Readonly : Enabled;
    }
    
    public static EGuiVisibility valueOfIgnoreCase(String str) {
        if(str == null)
            throw new IllegalArgumentException();
        for(EGuiVisibility val : values()) {
            if(val.name().equalsIgnoreCase(str))
                return val;
        }
        throw new IllegalArgumentException();
    }
}
