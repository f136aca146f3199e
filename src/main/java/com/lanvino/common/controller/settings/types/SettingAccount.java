/*
 * Stores a per-account settings map keyed by EAccSetting and moves it between Account objects,
 * plain maps and text lines. assign copies the input in, and convert copies it out to a map or an
 * account, picked by a template object or by the first requested type. serialize writes one
 * "NAME:value" line per entry, and deserialize rebuilds each value from the setting type that its
 * key reports. A null map is a distinct state: it is written as the single line "_null_" and read
 * back from it. clone and equals work entry by entry.
 */
package com.lanvino.common.controller.settings.types;

import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.Map;
import java.util.Map.Entry;

public class SettingAccount extends SettingValue {

	/**
	 * Null means "no account settings", which is different from an empty map: an empty map
	 * serializes to a zero-length array, while null serializes to "_null_".
	 */
	private EnumMap<EAccSetting, SimpleSettingValue> mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
	
	public SettingAccount(SettingType type) {
		super(type);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void assign(Object value) throws IllegalArgumentException {
		// A null input switches to the null state instead of leaving an empty map.
		if(value == null) {
			mAccSettings = null;
			return;
		}
		
		if(value instanceof Account) {
			Account acc = (Account)value;
			// The settings are taken from a clone of the account, not from the caller's account
			// itself.
			mAccSettings = acc.clone().getAccountSettings();
		} else if(value instanceof Map) {
			Map<EAccSetting, SimpleSettingValue> map = (Map<EAccSetting, SimpleSettingValue>)value;
			Object[] keys = map.keySet().toArray();
			// The map may be null after an earlier null assign or "_null_" deserialize, so it is
			// recreated before use.
			if(mAccSettings == null) {
				mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
			}
			// Clearing first drops keys that are absent from the new input, so the result matches
			// the input exactly.
			mAccSettings.clear();
			for(int i=0; i<keys.length; i++) {
				// Each value is cloned so that later edits to the caller's map entries do not leak
				// into this setting.
				mAccSettings.put((EAccSetting)keys[i], (SimpleSettingValue)map.get(keys[i]).clone());
			}
		} else {
			String errMsg = "Can not assign " + value.getClass().getName() + " to the " + this.getClass().getName() + ".";
			Log.e("SettingAccount", errMsg);			
			throw new IllegalArgumentException(errMsg);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object convert(Object template, Type... genericTypes) {
		if(mAccSettings == null)
			return null;
		
		// With neither a template nor a type, a fresh EnumMap holding cloned values is returned.
		if(template == null && (genericTypes == null || genericTypes.length == 0)) {
			EnumMap<EAccSetting, SimpleSettingValue> result = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
			for (Entry<EAccSetting, SimpleSettingValue> elem : mAccSettings.entrySet()) {
				result.put(elem.getKey(), (SimpleSettingValue) elem.getValue().clone());
        	}
			return result;
		}
		
		// A template is filled in place and the same object is returned; a Map template is cleared
		// first.
		if(template != null) {
			if(template instanceof Account) {
				Account acc = (Account)template;
				acc.copyValuesFromMap(mAccSettings);
				return acc;
			} else if(template instanceof Map) {
				Map map = (Map)template;
				map.clear();
				for (Entry<EAccSetting, SimpleSettingValue> elem : mAccSettings.entrySet()) {
					map.put(elem.getKey(), elem.getValue().clone());
				}
				return map;
			}
		}
		
		// Reached only when the template did not decide the result, so the first type must be a
		// Class.
		Class<?> resultClass = (Class<?>) genericTypes[0];
		
		if(genericTypes[0] == Account.class) {
			Account acc = new Account(mAccSettings);
			return acc;
		} else if(Map.class.isAssignableFrom(resultClass)) {
			Map<EAccSetting, SimpleSettingValue> result = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
			for (Entry<EAccSetting, SimpleSettingValue> elem : mAccSettings.entrySet()) {
				result.put(elem.getKey(), (SimpleSettingValue) elem.getValue().clone());
        	}
			return result;
		} else {
			String errMsg = "Can not convert " + this.getClass().getName() + " to " + resultClass.getName() + ".";
			Log.e("SettingAccount", errMsg);			
			throw new RuntimeException(errMsg);
		}
	}

	@Override
	public String[] serialize() {
		String[] result;
		
		// One line per entry; an empty map therefore yields an array of length zero.
		if(mAccSettings == null) {
			result = new String[1];
			result[0] = "_null_";
		} else {		
			int i = 0;
			result = new String[mAccSettings.size()];
			
			for (Entry<EAccSetting, SimpleSettingValue> item : mAccSettings.entrySet()) {
				String key = item.getKey().name();
				String val = item.getValue().serializeSimple();
				// The line has the form "NAME:text", where NAME is the enum constant name and text
				// is the value's own simple serialization.
				result[i] = key + ":" + val;
				i++;
			}
		}
		
		return result;
	}

	@Override
	public void deserialize(String[] value) {
		if(value == null || value.length == 0) {
			String errMsg = "deserialize(String[] value) - Value can not be null or empty.";
			Log.e("SettingAccount", errMsg);
			throw new IllegalArgumentException("Value can not be null or empty");
		}
		
		// Only non-empty lines count, so blank lines neither add entries nor block the "_null_"
		// check.
		int realValues = 0;
		for(int i=0; i<value.length; i++) {
			if(!TextUtils.isEmpty(value[i])) {
				realValues ++;
			}
		}
		if(mAccSettings == null) {
			mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
		}
		mAccSettings.clear();
		
		// Only blank lines means an empty, non-null map.
		if(realValues == 0) {
			// this is ok - no keys and values for value
		} else if(realValues == 1 && value[0].equals("_null_")) {
			mAccSettings = null;
		} else {
			for(int i=0; i<value.length; i++) {
				if(!TextUtils.isEmpty(value[i])) {					
					// The split uses the first colon, so the value text may itself contain colons;
					// enum names cannot.
					int separatorIdx = value[i].indexOf(":");
					
					EAccSetting accSetting = EAccSetting.valueOf(value[i].substring(0, separatorIdx));
					// The key's setting type supplies the value instance, so each value is parsed
					// by its own type.
					SimpleSettingValue settingVal = (SimpleSettingValue)accSetting.getType().getInstance();
					settingVal.deserializeSimple(value[i].substring(separatorIdx + 1));
					mAccSettings.put(accSetting, settingVal);
				}	
			}
		}

	}

	@Override
	public SettingValue clone() {
		// Builds a deep copy, cloning each value so the two settings share no entries.
		SettingAccount result = new SettingAccount(mType);
		
		if(this.mAccSettings == null) {
			result.mAccSettings = null;
			return result;
		}
		
		result.mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
		for(Entry<EAccSetting, SimpleSettingValue> item : this.mAccSettings.entrySet()) {
			result.mAccSettings.put(item.getKey(), (SimpleSettingValue) item.getValue().clone());
		}
		return result;
	}

	@Override
	public boolean equals(SettingValue value) {
		
		if(value instanceof SettingAccount) {
			SettingAccount sa = (SettingAccount)value;
			
			// A null map equals only another null map.
			if(mAccSettings == null || sa.mAccSettings == null) {
				return mAccSettings == sa.mAccSettings;
			}
			
			// With equal sizes, finding every key of this map in the other proves that both maps
			// have the same key set.
			if(mAccSettings.size() != sa.mAccSettings.size())
				return false;
			
			for(Entry<EAccSetting, SimpleSettingValue> item : this.mAccSettings.entrySet()) {				
				// A key that is missing in the other map, or that maps to null there, makes the
				// two unequal.
				SimpleSettingValue val = sa.mAccSettings.get(item.getKey());
				if(val == null)
					return false;
				
				if(item.getValue() == null) {
					if(val != null)
						return false;
				} else {					
					if(!item.getValue().equals(val))
						return false;
				}
			}
			
			return true;
		}
		
		return false;
	}

}
