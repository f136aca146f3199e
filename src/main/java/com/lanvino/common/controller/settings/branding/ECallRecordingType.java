/*
 * Call recording choices Off, On and Streams; valueOfIgnoreCase compares names case-insensitively
 * and throws IllegalArgumentException when the input is null or nothing matches.
 */
package com.lanvino.common.controller.settings.branding;

public enum ECallRecordingType {
    Off,
    On,
    Streams;

    public static ECallRecordingType valueOfIgnoreCase(String str) {
        if(str == null)
            throw new IllegalArgumentException();
        for(ECallRecordingType val : values()) {
            if(val.name().equalsIgnoreCase(str))
                return val;
        }
        throw new IllegalArgumentException();
    }    

}
