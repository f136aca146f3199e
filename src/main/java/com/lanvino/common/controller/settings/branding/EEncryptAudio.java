/*
 * Audio encryption policies; valueOfIgnoreCase maps besteffort to BestEffort and throws
 * IllegalArgumentException for null or any name not declared here.
 */
package com.lanvino.common.controller.settings.branding;

public enum EEncryptAudio {
    Never,
    Optionally,
    Always,
    BestEffort;
    
    public static EEncryptAudio valueOfIgnoreCase(String str) {
        if(str == null)
            throw new IllegalArgumentException();
        for(EEncryptAudio val : values()) {
            if(val.name().equalsIgnoreCase(str))
                return val;
        }
        throw new IllegalArgumentException();
    }        
}
