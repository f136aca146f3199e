/*
 * Media kinds, Audio stored as 0 and Video as 1, which ECodecType uses to classify codecs.
 */
package com.lanvino.common.controller.settings.branding;

public enum EMediaType {
    Audio(0),
    Video(1);

    int type;
    private EMediaType(int type)
    {
        this.type=type;
    }

}
