/*
 * Stores one XML attribute as its name, the template value read from the file, and a real value
 * that starts equal to the template value and can later be replaced; clone copies all three, so
 * each copy's real value can change on its own.
 */
package com.lanvino.common.controller.analytics.generic.xml;

public class AnalyticsAttributeData implements Cloneable
{
    private final String mName, mTemplateValue;
    private String       mRealValue;

    public AnalyticsAttributeData(String name, String value) {
        mName = name;
        mTemplateValue = value;
        mRealValue = value;
    }

    /**
     * Used only by clone, so a copy keeps the current real value and not just the template value.
     */
    private AnalyticsAttributeData(String name, String value, String realValue) {
        mName = name;
        mTemplateValue = value;
        mRealValue = realValue;
    }

    public String getName() {
        return mName;
    }

    public String getTemplateValue() {
        return mTemplateValue;
    }

    public String getRealValue() {
        return mRealValue;
    }

    public void setRealValue(String realValue) {
        mRealValue = realValue;
    }

    @Override
    public AnalyticsAttributeData clone() {
        return new AnalyticsAttributeData(mName, mTemplateValue, mRealValue);
    }

    @Override
    public String toString() {
        return mName + "='" + mTemplateValue + " - " + mRealValue + "'";
    }
}
