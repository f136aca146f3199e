/*
 * Maps each audio or video codec to the pair of settings that configure it on cellular and on
 * wifi, plus its media type. A static reverse index from each of those settings back to its codec
 * lets callers take any ESetting and ask four things: whether it is a codec setting, which codec
 * owns it, whether it is the wifi or the cell variant, and whether that codec is audio.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;

import java.util.EnumMap;

public enum ECodecType {
    G711u(ESetting.G711uCell, ESetting.G711uWifi, EMediaType.Audio),
    G711a(ESetting.G711aCell, ESetting.G711aWifi, EMediaType.Audio),

    GSM(ESetting.GSMCell, ESetting.GSMWifi, EMediaType.Audio),
    ILBC(ESetting.ILBCCell, ESetting.ILBCWifi, EMediaType.Audio),
    G729(ESetting.G729Cell, ESetting.G729Wifi, EMediaType.Audio),
    G722(ESetting.G722Cell, ESetting.G722Wifi, EMediaType.Audio),
    
    SILKNB(ESetting.SILKNBCell, ESetting.SILKNBWifi, EMediaType.Audio),
    SILKWB(ESetting.SILKWBCell, ESetting.SILKWBWifi, EMediaType.Audio),
    SILKHD(ESetting.SILKHDCell, ESetting.SILKHDWifi, EMediaType.Audio),
    AMRWB(ESetting.AMRWBCell, ESetting.AMRWBWifi, EMediaType.Audio),
    OPUSFB(ESetting.OPUSFBCell, ESetting.OPUSFBWifi, EMediaType.Audio),
        
    H264(ESetting.H264Cell, ESetting.H264Wifi, EMediaType.Video),
    VP8(ESetting.VP8Cell, ESetting.VP8Wifi, EMediaType.Video);

    /**
     * Holds two entries per codec, its cell setting and its wifi setting. This relies on no
     * setting being shared between codecs, since a later put would overwrite an earlier one.
     */
    private static EnumMap<ESetting, ECodecType> sCodecSettingsMap = new EnumMap<ESetting, ECodecType>(ESetting.class);

    static {
        // Runs after every constant has been constructed, so mWifiSetting and mCellSetting are
        // already set.
        for (ECodecType codecType: ECodecType.values()) {
            sCodecSettingsMap.put(codecType.mWifiSetting, codecType);
            sCodecSettingsMap.put(codecType.mCellSetting, codecType);
        }
    }

    private ESetting mWifiSetting;
    private ESetting mCellSetting;
    private EMediaType mMediaType;

    /**
     * Arguments arrive cell first, matching the constant list; for example, G711u gets G711uCell
     * as cellSetting and G711uWifi as wifiSetting.
     */
    private ECodecType (ESetting cellSetting, ESetting wifiSetting, EMediaType mediaType) {
        mWifiSetting = wifiSetting;
        mCellSetting = cellSetting;
        mMediaType = mediaType;
    }

    public static ECodecType valueOfIgnoreCase(String str) {
        if (str == null)
            throw new IllegalArgumentException();
        for (ECodecType val: values()) {
            if (val.name().equalsIgnoreCase(str))
                return val;
        }
        throw new IllegalArgumentException();
    }

    public ESetting getCellSetting() {
        return mCellSetting;
    }

    public ESetting getWifiSetting() {
        return mWifiSetting;
    }

    public EMediaType getMediaType() {
        return mMediaType;
    }

    public static ECodecType getCodecType(ESetting setting) {
        ECodecType codecType = sCodecSettingsMap.get(setting);
        // Unlike isCodecSetting, which returns false, a setting outside the index is an error
        // here, as it is in isWifi, isCell and isAudio.
        if (codecType == null) {
            throw new RuntimeException("Unknown codec setting: " + setting.getName());}
        return codecType;
    }

    public static boolean isCodecSetting(ESetting setting) {
        ECodecType codecType = sCodecSettingsMap.get(setting);
        return codecType != null;
    }

    /**
     * @param setting
     * @return if setting is wifi-related, return true, else return false
     */
    public static boolean isWifi(ESetting setting) {
        ECodecType codecType = sCodecSettingsMap.get(setting);
        if (codecType == null) {
            throw new RuntimeException("Unknown codec setting: " + setting.getName());
        }

        // Identity comparison against the owning codec's wifi entry: G711uWifi maps to G711u and
        // matches, while G711uCell also maps to G711u but fails this test.
        return setting == codecType.mWifiSetting;
    }

    /**
     * @param setting
     * @return if setting is cell-related, return true, else return false
     */
    public static boolean isCell(ESetting setting) {
        ECodecType codecType = sCodecSettingsMap.get(setting);
        if (codecType == null) {
            throw new RuntimeException("Unknown codec setting: " + setting.getName());
        }

        return setting == codecType.mCellSetting;
    }

    public static boolean isAudio(ESetting setting) {
        ECodecType codecType = sCodecSettingsMap.get(setting);
        if (codecType == null) {
            throw new RuntimeException("Unknown codec setting: " + setting.getName());
        }

        // Example: H264Cell resolves to H264, whose media type is Video, so the result is false.
        return codecType.mMediaType == EMediaType.Audio;
    }
}
