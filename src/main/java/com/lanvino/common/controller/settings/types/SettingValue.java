/*
 * Abstract base for every setting value: it keeps the SettingType the value was created for, and
 * subclasses supply assignment, conversion, serialization, copying and value comparison.
 */
package com.lanvino.common.controller.settings.types;

import java.lang.reflect.Type;

public abstract class SettingValue {
    protected SettingType mType;

    public SettingValue(SettingType aType) {
        mType = aType;
    }

    public SettingType getType() {
        return mType;
    }

    public abstract void assign(Object aValue);
    public abstract Object convert(Object obj, Type... types); 
    public abstract String[] serialize();
    public abstract void deserialize(String[] aValue);
    public abstract SettingValue clone();
    public abstract boolean equals(SettingValue mValue);
}
