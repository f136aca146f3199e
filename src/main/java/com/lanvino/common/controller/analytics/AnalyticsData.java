/*
 * Pairs one analytics event with a map of named parameters, so a collector receives extra detail
 * together with the event type.
 */
package com.lanvino.common.controller.analytics;

import android.text.TextUtils;

import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;

import java.util.HashMap;

public class AnalyticsData {
    private EAnalyticsEvents mAnalyticsEvent;
    private HashMap<String, Object> mParams;

    public AnalyticsData(EAnalyticsEvents analyticsEvent) {
        // A null event is replaced with EAnalyticsEvent_None, so getAnalyticsEvent never returns
        // null.
        mAnalyticsEvent = (analyticsEvent == null) ? EAnalyticsEvents.EAnalyticsEvent_None : analyticsEvent;
        mParams = new HashMap<String, Object>();
    }

    public EAnalyticsEvents getAnalyticsEvent() {
        return mAnalyticsEvent;
    }

    public Object getParam(String key) {
        // Returns null both for a missing key and for a key stored with a null value, and
        // containsParam tells the two cases apart.
        return mParams.get(key);
    }

    public void setParam(String key, Object value) {
        mParams.put(key, value);
    }

    public boolean containsParam(String key) {
        boolean ret = false;
        ret = (TextUtils.isEmpty(key)) ? false : mParams.containsKey(key);
        return ret;
    }
}
