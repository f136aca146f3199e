/*
 * Video rendering modes; valueOfIgnoreCase resolves centercrop to CenterCrop and throws
 * IllegalArgumentException when the input is null or matches no constant.
 */
package com.lanvino.common.controller.settings.branding;

public enum EVideoRenderingMode {
    CenterInside,
    CenterCrop,
    Custom;
    
    public static EVideoRenderingMode valueOfIgnoreCase(String str) {
        if(str == null)
            throw new IllegalArgumentException();
        for(EVideoRenderingMode val : values()) {
            if(val.name().equalsIgnoreCase(str))
                return val;
        }
        throw new IllegalArgumentException();
    }
}
