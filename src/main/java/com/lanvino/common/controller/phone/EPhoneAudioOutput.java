package com.lanvino.common.controller.phone;

/**
 * Set of phone audio output routings.<br>
 * 
 * BE AWARE:
 * In case you add additional values, make sure you'll extend the code.
 * 
 * See setPhoneAudioOutput for more details.
 */
public enum EPhoneAudioOutput
{
    /**
     * Main speakerphone
     */
    eSpeakerPhone,    
    /**
     * Headset
     */
    eWiredHeadset,
    /**
     * Main earpiece 
     */
    eHandsetEarpiece,
    /**
     * BT
     */
    eBluetooth;
}
