/*
 * Lists the premium feature items, each pairing a string resource for its label with a drawable
 * for its icon. getString resolves the localized label on every call, and both codec items share
 * one icon.
 */
package com.lanvino.voip.ui.more;

import com.lanvino.common.util.LocalString;
import com.facebook.android.R;

enum EInAppBillingPremiumFeaturesMoreScreenItemType {
    eG729Codec(R.string.tG729codec, R.drawable.premium_features_codec),
    eAMRWB(R.string.tAMRWBcodec, R.drawable.premium_features_codec),
    eIMPS(R.string.tIMPS, R.drawable.premium_features_imps),
    eBW(R.string.tBWFeature, R.drawable.more_premium_features),
    eVideo(R.string.tVideoFeature, R.drawable.premium_features_video),
    ;
    
    private int mStringResId;
    private int mImageResId;
    
    private EInAppBillingPremiumFeaturesMoreScreenItemType(int stringResId, int imageResId) {
        mStringResId = stringResId;
        mImageResId = imageResId;
    }
    
    public String getString() {
        return LocalString.getStr(mStringResId);
    }
    
    public int getImageResId() {
        return mImageResId;
    }
}
