/*
 * Holds one string setting value, which may be null, and moves it in and out of the settings
 * system. assign accepts strings, Variants, enum constants and null, while convert hands the value
 * back as a String, a Variant or a constant of a requested enum class. serialize and deserialize
 * round-trip it as a single line, writing null as the marker "_null_", and the simple forms wrap
 * them with one-element arrays. clone copies the type and the string, and equals compares only the
 * strings.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

public class SettingString extends SimpleSettingValue {
    /**
     * Starts as the empty string, not null, so a fresh instance serializes to an empty line rather
     * than the null marker.
     */
    private String mValue = "";

    public SettingString(SettingType type) {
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
        } else if (value instanceof Variant) {
            mValue = ((Variant)value).getString();
        } else if (value.getClass().isEnum()) {
            Enum<?> enumElem = (Enum<?>)value;
            mValue = enumElem.name();
        } else {
            String errMsg = "Can not assign " + value.getClass().getName() + " to the " + getClass().getName() + ".";
            Log.e("SettingString", errMsg);
            throw new IllegalArgumentException(errMsg);
        }
    }

    @Override
    public Object convert(Object obj, Type... types) {
        // A null value yields null for every request, and a Variant passed in is then left
        // unchanged.
        if (mValue == null) {
            obj = null;
        } else {
            // Three routes: no object and no type returns the string, a Variant object is filled
            // in place and returned, and otherwise types[0] picks the result class.
            if (obj == null && (types == null || types.length == 0)) {
                obj = mValue;
            } else if (obj != null && obj instanceof Variant) {
                ((Variant)obj).set(mValue);
            } else {
                // The cast to an enum class is only there so getEnumConstants can be called;
                // String and Variant targets go through the same variable and are matched first.
                @SuppressWarnings("unchecked")
                Class<? extends Enum<?>> cls = (Class<? extends Enum<?>>)types[0];
                if (cls.equals(String.class)) {
                    obj = mValue;
                } else if (cls.equals(Variant.class)) {
                    obj = new Variant(mValue);
                } else if (cls.isEnum()) {
                    Enum<?>[] enumConsts = cls.getEnumConstants();
                    Enum<?> enumElem = null;
                    // Lookup is by exact, case-sensitive name: with mValue "RED", an enum holding
                    // RED returns that constant, while "red" finds nothing and throws below.
                    for (Enum<?> elem:enumConsts) {
                        if (elem.name().equals(mValue)) {
                            enumElem = elem;
                            break;
                        }
                    }
                    if (enumElem != null) {
                        obj = enumElem;
                    } else {
                        String errMsg = "Could not find enum constant in \"" + cls.getName() + "\" that represent string \"" + mValue + "\"";
                        Log.e("SettingString", errMsg);
                        throw new RuntimeException(errMsg);
                    }
                } else {
                    String errMsg = "Can not convert " + getClass().getName() + " to " + cls.getName() + ".";
                    Log.e("SettingString", errMsg);
                    throw new RuntimeException(errMsg);
                }
            }
        }
        return obj;
    }

    @Override
    public String[] serialize() {
        String[] result;
        // Null is written as the marker so that it survives a round trip through deserialize; the
        // result always has exactly one element.
        if (mValue == null) {
            result = new String[] {"_null_"};
        } else {
            result = new String[] {mValue};
        }
        return result;
    }

    @Override
    public void deserialize(String[] value) {
        if (value == null || value.length == 0) {
            Log.e("SettingString", "deserialize(String[] value) - Value can not be null or empty.");
            throw new IllegalArgumentException("Value can not be null or empty");
        }
        // The marker maps back to null, any other first element is taken literally, and later
        // elements only trigger a warning.
        if (value[0].equals("_null_")) {
            mValue = null;
        } else {
            mValue = value[0];
        }
        if (value.length > 1) {
            Log.w("SettingString", "deserialize(String[] value) - Not expected more than one line of text to deserialize.");
        }
    }

    @Override
    public String serializeSimple() {
        return serialize()[0];
    }

    @Override
    public void deserializeSimple(String value) {
        deserialize(new String[] {value});
    }

    @Override
    public SettingValue clone() {
        // The new instance shares this SettingType, and sharing the String reference is enough
        // because Java strings are immutable.
        SettingString result = new SettingString(mType);
        result.setValue(mValue);
        return result;
    }

    @Override
    public boolean equals(SettingValue value) {
        // An overload taking SettingValue, not Object.equals: true only for another SettingString
        // with an equal string, with two nulls counting as equal.
        boolean result = false;
        if (value instanceof SettingString) {
            SettingString ss = (SettingString)value;
            if (mValue == null) {
                result = ss.mValue == null;
            } else {
                result = mValue.equals(ss.mValue);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        String result = "";
        // Unlike serialize, a null value shows as the empty string here, so toString can't tell
        // null from empty.
        if (mValue != null) {
            result = mValue.toString();
        }
        return result;
    }
}
