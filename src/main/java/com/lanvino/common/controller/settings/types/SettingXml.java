/*
 * Stores one XML text, or null, as a setting value of a single line. assign takes text or an
 * ISettingXmlData object, which writes its XML through composeXml. convert gives back the text,
 * fills a given object through parseXml, or creates one of a requested class. serialize,
 * serializeSimple and their reverses use one element, with "_null_" for null.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

/**
 * Holds an XML document as text. It converts to and from any class that implements
 * ISettingXmlData, which reads itself from the XML and writes itself back to it.
 */
public class SettingXml extends SimpleSettingValue {

    /**
     * An object kept in a setting as XML; it needs a public constructor without arguments.
     */
    public interface ISettingXmlData {
        void parseXml(String xmlStr);
        String composeXml();
    }

    /**
     * Starts as empty text, not null, so a new value serializes as "" rather than "_null_".
     */
    private String mValue = "";

    public SettingXml(SettingType type) {
        super(type);
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String aValue) {
        mValue = aValue;
    }

    @Override
    public void assign(Object value) throws IllegalArgumentException {
        if (value == null) {
            mValue = null;
        } else if (value instanceof String) {
            mValue = (String)value;
        } else if (value instanceof ISettingXmlData) {
            // The object's XML is kept, not the object, so a later change to that object does not
            // reach the setting.
            mValue = ((ISettingXmlData)value).composeXml();
        } else {
            String errMsg = "Can not assign " + value.getClass().getName() + " to the " + getClass().getName() + ".";
            Log.e("SettingXml", errMsg);
            throw new IllegalArgumentException(errMsg);
        }
    }

    @Override
    public Object convert(Object obj, Type... types) {
        if (mValue == null) {
            return null;
        }
        // A given object takes precedence over the requested types; it is filled in place and
        // returned.
        if (obj instanceof ISettingXmlData) {
            ((ISettingXmlData)obj).parseXml(mValue);
            return obj;
        }
        // With no types, or with String as the type, the raw text is returned.
        if (types == null || types.length == 0 || String.class.equals(types[0])) {
            return mValue;
        }
        Class<?> cls = (Class<?>)types[0];
        if (ISettingXmlData.class.isAssignableFrom(cls)) {
            try {
                // newInstance calls the no-argument constructor, which is why implementers of
                // ISettingXmlData need a public one; if that fails, the reflection exception
                // becomes a RuntimeException.
                ISettingXmlData data = (ISettingXmlData)cls.newInstance();
                data.parseXml(mValue);
                return data;
            } catch (InstantiationException e) {
                throw new RuntimeException("Can not create " + cls.getName() + ": " + e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Can not create " + cls.getName() + ": " + e);
            }
        }
        String errMsg = "Can not convert " + getClass().getName() + " to " + cls.getName() + ".";
        Log.e("SettingXml", errMsg);
        throw new RuntimeException(errMsg);
    }

    @Override
    public String[] serialize() {
        return new String[] {mValue == null ? "_null_" : mValue};
    }

    @Override
    public void deserialize(String[] value) {
        if (value == null || value.length == 0) {
            Log.e("SettingXml", "deserialize(String[] value) - Value can not be null or empty.");
            throw new IllegalArgumentException("Value can not be null or empty");
        }
        // Only the first element is read; any further elements are ignored.
        mValue = value[0].equals("_null_") ? null : value[0];
    }

    @Override
    public String serializeSimple() {
        // The one-line form is the single element of the array form.
        return serialize()[0];
    }

    @Override
    public void deserializeSimple(String value) {
        deserialize(new String[] {value});
    }

    @Override
    public SettingValue clone() {
        SettingXml result = new SettingXml(mType);
        result.setValue(mValue);
        return result;
    }

    @Override
    public boolean equals(SettingValue value) {
        if (!(value instanceof SettingXml)) {
            return false;
        }
        String other = ((SettingXml)value).mValue;
        return mValue == null ? other == null : mValue.equals(other);
    }

    @Override
    public String toString() {
        // A null value prints as empty text, while serialize writes "_null_".
        return mValue == null ? "" : mValue;
    }
}
