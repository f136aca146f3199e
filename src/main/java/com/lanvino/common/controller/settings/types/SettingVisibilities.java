/*
 * Keeps the GUI visibilities of one account as a map, or as null, and moves them between objects,
 * the stored line array and other setting values. assign and deserialize fill the map, convert
 * hands out a copy, and serialize writes lines that deserialize reads back. clone and equals treat
 * a null map as a value of its own.
 */
package com.lanvino.common.controller.settings.types;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * GUI visibilities of one account: a map from GUI key name to visibility, stored one
 * "name:visibility" line per key. A null map (no account in the slot) is stored as "_null_".
 */
public class SettingVisibilities extends SettingValue {

	private HashMap<String, EGuiVisibility> mVisibilities = new HashMap<String, EGuiVisibility>();

	public SettingVisibilities(SettingType type) {
		super(type);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void assign(Object value) throws IllegalArgumentException {
		if (value == null) {
			mVisibilities = null;
		} else if (value instanceof Map) {
			// The map is copied, so later changes to the caller's map do not reach the setting;
			// the entry types are not checked here.
			mVisibilities = new HashMap<String, EGuiVisibility>((Map<String, EGuiVisibility>)value);
		} else {
			String errMsg = "Can not assign " + value.getClass().getName() + " to the " + getClass().getName() + ".";
			Log.e("SettingVisibilities", errMsg);
			throw new IllegalArgumentException(errMsg);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object convert(Object template, Type... genericTypes) {
		if (mVisibilities == null) {
			return null;
		}
		// A map given as the template is cleared, filled and returned as the same object.
		if (template instanceof Map) {
			Map<String, EGuiVisibility> map = (Map<String, EGuiVisibility>)template;
			map.clear();
			map.putAll(mVisibilities);
			return map;
		}
		// With no template, a copy is returned when no type is asked for or when the type is a
		// Map.
		if (template == null && (genericTypes == null || genericTypes.length == 0 || Map.class.isAssignableFrom((Class<?>)genericTypes[0]))) {
			return new HashMap<String, EGuiVisibility>(mVisibilities);
		}
		String errMsg = "Can not convert " + getClass().getName() + " to " + genericTypes[0] + ".";
		Log.e("SettingVisibilities", errMsg);
		throw new RuntimeException(errMsg);
	}

	@Override
	public String[] serialize() {
		if (mVisibilities == null) {
			return new String[] {"_null_"};
		}
		// an empty map is one empty line, so it stays apart from null when stored
		String[] result = new String[Math.max(1, mVisibilities.size())];
		result[0] = "";
		int i = 0;
		for (Entry<String, EGuiVisibility> item : mVisibilities.entrySet()) {
			// For two entries this writes two lines and overwrites the empty first line; for none
			// the array stays [""], which deserialize reads as an empty map.
			result[i++] = item.getKey() + ":" + item.getValue().name();
		}
		return result;
	}

	@Override
	public void deserialize(String[] value) {
		if (value == null || value.length == 0) {
			Log.e("SettingVisibilities", "deserialize(String[] value) - Value can not be null or empty.");
			throw new IllegalArgumentException("Value can not be null or empty");
		}
		// Only a single "_null_" line means null; any other array, even [""], gives a map.
		if (value.length == 1 && "_null_".equals(value[0])) {
			mVisibilities = null;
			return;
		}
		mVisibilities = new HashMap<String, EGuiVisibility>();
		for (String line : value) {
			if (TextUtils.isEmpty(line)) {
				continue;
			}
			// the visibility is an enum name, so the last ':' splits the pair
			int separatorIdx = line.lastIndexOf(':');
			if (separatorIdx < 0) {
				throw new IllegalArgumentException("Invalid GUI visibility: " + line);
			}
			// A line "x:y:V" gives the key "x:y" and the visibility name "V"; a name that is not
			// an EGuiVisibility constant makes valueOf throw IllegalArgumentException.
			mVisibilities.put(line.substring(0, separatorIdx), EGuiVisibility.valueOf(line.substring(separatorIdx + 1)));
		}
	}

	@Override
	public SettingValue clone() {
		SettingVisibilities result = new SettingVisibilities(mType);
		result.mVisibilities = mVisibilities == null ? null : new HashMap<String, EGuiVisibility>(mVisibilities);
		return result;
	}

	@Override
	public boolean equals(SettingValue value) {
		if (!(value instanceof SettingVisibilities)) {
			return false;
		}
		HashMap<String, EGuiVisibility> other = ((SettingVisibilities)value).mVisibilities;
		return mVisibilities == null ? other == null : mVisibilities.equals(other);
	}
}
