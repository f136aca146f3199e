/*
 * Holds a boolean setting value, which starts as false. It can be assigned from a Boolean or a
 * Variant and converted to Boolean, Variant or String. Text is read through a boolean Variant and
 * written as the value's toString. The simple forms wrap the same single line that serialize and
 * deserialize use.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

public class SettingBoolean extends SimpleSettingValue {

	/**
	 * Nullable in type, but starts as false, and the shown setters store only parsed or unboxed
	 * values.
	 */
	private Boolean mValue = false;
	
	public SettingBoolean(SettingType type) {
		super(type);
	}

	public void setValue(boolean value) {
		this.mValue = value;
	}

	@Override
	public void assign(Object value) throws IllegalArgumentException {
		if(value instanceof Boolean) {
			this.mValue = (Boolean)value;
		}
		else if(value instanceof Variant) {
			// A Variant input supplies its boolean reading, which is how values that are not
			// Boolean get accepted.
			this.mValue = ((Variant)value).getBoolean();
		}
		else {
			String errMsg = "Can not assign " + value.getClass().getName() + " to the " + this.getClass().getName() + ".";
			Log.e("SettingBoolean", errMsg);
			throw new IllegalArgumentException(errMsg);
		}
	}

	@Override
	public Object convert(Object template, Type... genericTypes) {
		// With neither a template nor a type, the stored Boolean is returned as is.
		if(template == null && (genericTypes == null || genericTypes.length == 0)) {
			return mValue;
		}
		
		if(template != null) {
			// A Variant template is set in place and returned.
			if(template instanceof Variant) {
				((Variant)template).set(this.mValue.booleanValue());
				return template;
			}
		}
		
		// Beyond this point genericTypes[0] must be a Class; String gives "true" or "false".
		Class<?> resultClass = (Class<?>) genericTypes[0];
		if(resultClass.equals(Boolean.class)) {
			return this.mValue;
		} else if(resultClass.equals(Variant.class)) {
			return new Variant(this.mValue.booleanValue());
		} else if(resultClass.equals(String.class)) {
			return this.mValue.toString();
		}
		String errMsg = "Can not convert " + this.getClass().getName() + " to " + resultClass.getName() + ".";
		Log.e("SettingBoolean", errMsg);			
		throw new RuntimeException(errMsg);
	}

	@Override
	public String[] serialize() {
		String[] retVal = new String[1];
		retVal[0] = mValue.toString();
		return retVal;
	}

	@Override
	public void deserialize(String[] value) {
		if(value == null || value.length == 0) {
			String errMsg = "deserialize(String[] value) - Value can not be null or empty.";
			Log.e("SettingBoolean", errMsg);
			throw new IllegalArgumentException("Value can not be null or empty.");
		}
		
		// Parsing is delegated to Variant with the boolean type, so the accepted spellings are
		// whatever that Variant accepts.
		mValue = new Variant(Variant.EVariantType.eBoolean, value[0]).getBoolean();
		
		// Only the first line is used; extra lines are logged as a warning and ignored.
		if (value.length > 1) {
			String errMsg = "deserialize(String[] value) - Not expected more than one line of text to deserialize.";
			Log.w("SettingBoolean", errMsg);
		}
	}

	@Override
	public String serializeSimple() {
		String[] lines = serialize();
		return lines[0];
	}

	@Override
	public void deserializeSimple(String value) {
		String[] lines = new String[1];
		lines[0] = value;
		deserialize(lines);
	}

	@Override
	public SettingValue clone() {
		
		SettingBoolean retVal = new SettingBoolean(this.mType);
		retVal.setValue(mValue);
		
		return retVal;
	}

	@Override
	public boolean equals(SettingValue value) {
		if(value instanceof SettingBoolean) {
			SettingBoolean sb = (SettingBoolean)value;
			
			// A null value equals only another null value; otherwise Boolean.equals compares the
			// two values.
			if(mValue == null) {
				if(sb.mValue == null)
					return true;
				else
					return false;
			} else {
				return (mValue.equals(sb.mValue));
			}
		}
		return false;
	}

	@Override
	public String toString() {
		if (mValue == null) return "";
		return mValue.toString();
	}
}
