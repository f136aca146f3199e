/*
 * Holds a setting whose value is a Variant that can be a boolean, an int, a string or invalid.
 * assign writes booleans, ints, strings or another Variant into the held Variant, and convert
 * returns it as a Variant, Integer, Boolean or String. serialize writes one line prefixed with a
 * bracketed type tag, which deserialize parses back into the held Variant, and the simple forms
 * wrap these with one-element arrays.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

public class SettingVariant extends SimpleSettingValue {
    /**
     * Created up front because assign and deserialize write into this object rather than replacing
     * it.
     */
    private Variant mValue = new Variant();;

    public SettingVariant(SettingType type) {
        super(type);
    }

    /**
     * Stores the given object itself, so later assign or deserialize calls change the caller's
     * Variant too.
     */
    public void setValue(Variant aValue) {
        mValue = aValue;
    }

    @Override
    public void assign(Object value) throws IllegalArgumentException {
        // A Variant argument is passed to set on the held Variant instead of being stored, so the
        // held object stays the same.
        if (value instanceof Variant) {
            mValue.set((Variant)value);;
        } else if (value instanceof Integer) {
            mValue.set((int)value);
        } else if (value instanceof Boolean) {
            mValue.set((boolean)value);
        } else if (value instanceof String) {
            mValue.set((String)value);
        } else {
            String errMsg = "Can not assign " + value.getClass().getName() + " to the " + getClass().getName() + ".";
            Log.e("SettingVariant", errMsg);
            throw new IllegalArgumentException(errMsg);
        }
    }

    @Override
    public Object convert(Object obj, Type... types) {
        // Three routes: no object and no type returns a new Variant built from the held one, a
        // Variant object is filled in place, and otherwise types[0] names the target class.
        if (obj == null && (types == null || types.length == 0)) {
            obj = new Variant(mValue);
        } else if (obj != null && obj instanceof Variant) {
            ((Variant)obj).set(mValue);
        } else {
            // Targets are matched by exact class, so Integer.class works but int.class falls
            // through to the error.
            Class<?> cls = (Class<?>)types[0];
            if (cls.equals(Variant.class)) {
                obj = new Variant(mValue);
            } else if (cls.equals(Integer.class)) {
                obj = mValue.getInt();
            } else if (cls.equals(Boolean.class)) {
                obj = mValue.getBoolean();
            } else if (cls.equals(String.class)) {
                obj = mValue.getString();
            } else {
                String errMsg = "Can not convert " + getClass().getName() + " to " + cls.getName() + ".";
                Log.e("SettingVariant", errMsg);
                throw new RuntimeException(errMsg);
            }
        }
        return obj;
    }

    @Override
    public String[] serialize() {
        StringBuilder result = new StringBuilder();
        String value = "";
        result.append("[");
        // The tag letter records the kind: int 42 gives "[I]42", true gives "[B]true", a string
        // abc gives "[S]abc", and an invalid Variant gives "[X]" with nothing after the bracket.
        switch(mValue.getType()) {
        case eBoolean:
            result.append("B");
            value = String.valueOf(mValue.getBoolean());
            break;
        case eInt:
            result.append("I");
            value = String.valueOf(mValue.getInt());
            break;
        case eString:
            result.append("S");
            value = String.valueOf(mValue.getString());
            break;
        case eInvalid:
            result.append("X");
            break;
        }
        result.append("]");
        result.append(value);
        return new String[] {result.toString()};
    }

    @Override
    public void deserialize(String[] value) {
        if (value == null || value.length == 0) {
            Log.e("SettingVariant", "deserialize(String[] value) - Value can not be null or empty.");
            throw new IllegalArgumentException("Value can not be null or empty");
        }
        String valueStr = value[0];
        if (!valueStr.startsWith("[")) {
            String errMsg = "deserialize(String[] value) - variant type tag not found.";
            Log.e("SettingVariant", errMsg);
            throw new RuntimeException(errMsg);
        }
        // The first ] ends the tag, so in "[S]a]b" the tag is "S" and the text "a]b" is kept
        // whole, letting string values contain brackets.
        int tmpPos = valueStr.indexOf("]");
        if (tmpPos == -1) {
            String errMsg = "deserialize(String[] value) - variant type tag not found.";
            Log.e("SettingVariant", errMsg);
            throw new RuntimeException(errMsg);
        }
        String typeTag = valueStr.substring(1, tmpPos);
        String valueElem = valueStr.substring(tmpPos + 1);
        // Unknown tags such as "[Q]1" throw; "X" selects the invalid kind, and the text after the
        // tag is handed to the Variant together with the chosen kind.
        Variant.EVariantType varType = Variant.EVariantType.eInvalid;
        if (typeTag.equals("B")) {
            varType = Variant.EVariantType.eBoolean; 
        } else if (typeTag.equals("I")) {
            varType = Variant.EVariantType.eInt; 
        } else if (typeTag.equals("S")) {
            varType = Variant.EVariantType.eString; 
        } else if (typeTag.equals("X")) {
            varType = Variant.EVariantType.eInvalid; 
        } else {
            String errMsg = "deserialize(String[] value) - variant type tag not found.";
            Log.e("SettingVariant", errMsg);
            throw new RuntimeException(errMsg);
        }
        mValue.set(varType, valueElem);
        if (value.length > 1) {
            Log.w("SettingVariant", "deserialize(String[] value) - Not expected more than one line of text to deserialize.");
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
        SettingVariant result = new SettingVariant(mType);
        // Builds a new Variant from the held one so the clone does not hold the same Variant
        // object as this setting.
        result.setValue(new Variant(mValue));
        return result;
    }

    @Override
    public boolean equals(SettingValue value) {
        boolean result = false;
        if (value instanceof SettingVariant) {
            SettingVariant sv = (SettingVariant)value;
            if (mValue == null) {
                result = sv.mValue == null;
            } else {
                result = mValue.equals(sv.mValue);
            }
        }
        return result;
    }
}
