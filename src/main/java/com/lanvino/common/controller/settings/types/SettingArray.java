/*
 * Holds an ordered list of setting values that all share one element type, the first type
 * parameter of mType. It converts that list to and from arrays, lists, collections and, when the
 * element type has base id "KVP", maps. assign builds one element instance per input item and lets
 * each element assign itself. convert recurses into each element, passing down the component type
 * it derives from the template or from genericTypes. serialize joins the elements' simple forms
 * into one "|"-separated line, escaping "|" with "%%", and deserialize splits on "|" and decodes
 * each piece. Because it is itself a SimpleSettingValue, an array can be an element of another
 * array.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.KeyValuePair;
import com.lanvino.common.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingArray extends SimpleSettingValue {
	
	/**
	 * Null means "no value" and serializes as "_null_"; otherwise every slot holds an element
	 * created from the element type.
	 */
	private SimpleSettingValue[] mElements = null;
	
	public SettingArray(SettingType type) {
		super(type);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void assign(Object value) throws IllegalArgumentException {
		if(value == null) {
			mElements = null;
			return;
		}
		
		// Every accepted input is first flattened into an Object[], and then one loop turns that
		// array into elements.
		Object[] array = null;
		
		if(value instanceof List) {
			array = ((List<Object>)value).toArray();
		}
		else if(value instanceof Collection) {
			array = ((Collection<Object>)value).toArray();
		}
		else if(value.getClass().isArray()) {
			// java.lang.reflect.Array also reads primitive arrays, boxing each item, so int[] and
			// similar are accepted.
			array = new Object[Array.getLength(value)];
			for(int i=0; i<array.length; i++)
				array[i] = Array.get(value, i);
		}
		else if(value instanceof Map) {
			// A map is accepted only for key/value element types; each entry becomes a
			// KeyValuePair in the map's own iteration order.
			if(mType.getTypeParameters()[0].getBaseId().equals("KVP")) {
				Map<Object, Object> map = (Map<Object, Object>)value;
				Object[] keys = map.keySet().toArray();
				array = new Object[keys.length];
				for(int i=0; i<keys.length; i++) {
					array[i] = new KeyValuePair<Object, Object>(keys[i], map.get(keys[i]));
				}
			} else {
				String errMsg = "Can not assign " + value.getClass().getName() + " to the " + this.getClass().getName() + ".";
				Log.e("SettingArray", errMsg);			
				throw new IllegalArgumentException(errMsg);
			}
		} else {
			String errMsg = "Can not assign " + value.getClass().getName() + " to the " + this.getClass().getName() + ".";
			Log.e("SettingArray", errMsg);			
			throw new IllegalArgumentException(errMsg);
		}
		
		mElements = new SimpleSettingValue[array.length];
		
		for(int i=0; i<array.length; i++) {
			// Each element is a fresh instance of the element type and parses its own item, so a
			// bad item makes that element's assign throw.
			mElements[i] = (SimpleSettingValue)mType.getTypeParameters()[0].getInstance();
			mElements[i].assign(array[i]);
		}
	}

	@Override
	public Object convert(Object template, Type... genericTypes) {
		if(mElements == null)
			return null;
		
		
		// With neither a template nor a type, each element converts to its default form inside a
		// plain Object[].
		if(template == null && (genericTypes == null || genericTypes.length == 0)) {
			Object[] result = new Object[mElements.length];
			for(int i=0; i<mElements.length; i++) {
				result[i] = mElements[i].convert(null);
			}
			return result;
		}
		
		if(template != null) {
			Class<?> templateClass = template.getClass();
			
			if(templateClass.isArray()) {
				Class<?> componentType = templateClass.getComponentType();
				// A template that is too short is swapped for a new array of the same component
				// type. For example, with 3 elements a String[1] template gives a new String[3],
				// while a String[5] keeps its size and slots 3 to 4 are set to null.
				if(((Object[])template).length < mElements.length) {
					template = Array.newInstance(componentType, mElements.length);
				}
				
				Type[] tmp = null;
				if(genericTypes != null && genericTypes.length > 0) {
					// The template's component type is put in front of the caller's types, so each
					// element sees its own target class first.
					tmp = new Type[genericTypes.length+1];
					tmp[0] = componentType;
					for(int i=1; i<tmp.length; i++)
						tmp[i] = genericTypes[i - 1];
				} else {
					tmp = new Type[1];
					tmp[0] = componentType;
				}
				
				for(int i=0; i<mElements.length; i++) {
					((Object[])template)[i] = mElements[i].convert(null, tmp);
				}
				for(int i=mElements.length; i<((Object[])template).length; i++) {
					((Object[])template)[i] = null;
				}
				
				return template;
			} 
			else if(template instanceof List) {
				List<Object> list = (List<Object>)template;
				list.clear();
				
				for(int i=0; i<mElements.length; i++) {
					// List elements get genericTypes unchanged, because a template list carries no
					// element type of its own.
					list.add(mElements[i].convert(null, genericTypes));
				}
				return template;
			}
			else if(template instanceof Map && mType.getTypeParameters()[0].getBaseId().equals("KVP")) {
				Map<Object, Object> map = (Map<Object, Object>)template;
				map.clear();
				Type[] tmp = null;
				
				if(genericTypes != null && genericTypes.length > 0) {
					tmp = new Type[genericTypes.length+1];
					// Each element converts to a KeyValuePair. The caller's types, or Object and
					// Object by default, follow as the key and value types, and a later duplicate
					// key overwrites an earlier one.
					tmp[0] = KeyValuePair.class;
					for(int i=1; i<tmp.length; i++)
						tmp[i] = genericTypes[i - 1];
				} else {
					tmp = new Type[3];
					tmp[0] = KeyValuePair.class;
					tmp[1] = Object.class;
					tmp[2] = Object.class;
				}
				
				for(int i=0; i<mElements.length; i++) {
					KeyValuePair<Object, Object> val = (KeyValuePair<Object, Object>)mElements[i].convert(null, tmp);
					map.put(val.getKey(), val.getValue());
				}
				return template;
			}
		}
		
		// Beyond this point the first type decides the result. rawClassOf strips generics, so
		// List<Integer> yields List.class.
		Class<?> resultClass = rawClassOf(genericTypes[0]);
		// A generic array type such as List<String>[] passes its component type, List<String>,
		// down to each element.
		if(genericTypes[0] instanceof GenericArrayType) {
			Type componentType = ((GenericArrayType)genericTypes[0]).getGenericComponentType();
			
			Type[] tmp = genericTypes.clone();
			tmp[0] = componentType;
			
			Object[] result = (Object[])Array.newInstance(rawClassOf(componentType), mElements.length);
			for(int i=0; i<mElements.length; i++) {
				result[i] = mElements[i].convert(null, tmp);
			}
			
			return result;
		}
		else if(resultClass.isArray()) {
			Type componentType = resultClass.getComponentType();
			
			Type[] tmp = genericTypes.clone();
			tmp[0] = componentType;
			
			Object[] result = (Object[])Array.newInstance((Class<?>)componentType, mElements.length);
			for(int i=0; i<mElements.length; i++) {
				result[i] = mElements[i].convert(null, tmp);
			}
			
			return result;
		}
		else if(List.class.isAssignableFrom(resultClass)) {
			// For List<Integer>, Integer replaces the first type, and the elements become the
			// items of an ArrayList.
			if(genericTypes[0] instanceof ParameterizedType) {
				Type componentType = ((ParameterizedType)genericTypes[0]).getActualTypeArguments()[0];
	
				Type[] tmp = genericTypes.clone();
				tmp[0] = componentType;
				
				List<Object> result = new ArrayList<Object>();
				for(int i=0; i<mElements.length; i++) {
					result.add(mElements[i].convert(null, tmp));
				}
				
				return result;
			} 
			else if(genericTypes.length > 1){
				Type componentType = genericTypes[1];
				Type[] tmp = new Type[genericTypes.length - 1];
				for(int i=1; i<genericTypes.length; i++)
					tmp[i-1] = genericTypes[i];
				
				List<Object> result = new ArrayList<Object>();
				for(int i=0; i<mElements.length; i++) {
					result.add(mElements[i].convert(null, tmp));
				}
				
				return result;
			}
		}
		else if(Map.class.isAssignableFrom(resultClass) && mType.getTypeParameters()[0].getBaseId().equals("KVP")) {
			// Key/value elements fill a HashMap. The remaining types pass through as the key and
			// value types, null elements are skipped, and duplicate keys keep the last value.
			Map<Object, Object> result = new HashMap<Object, Object>();
			Type[] tmp = genericTypes.clone();
			tmp[0] = KeyValuePair.class;
			for(int i=0; i<mElements.length; i++) {
				if(mElements[i] != null) {
					KeyValuePair<Object, Object> val = (KeyValuePair<Object, Object>)mElements[i].convert(null, tmp);
					result.put(val.getKey(), val.getValue());
				}
			}
			return result;
		} else {
			String errMsg = "Can not convert " + this.getClass().getName() + " to " + resultClass.getName() + ".";
			Log.e("SettingArray", errMsg);			
			throw new RuntimeException(errMsg);
		}
		// Reached when a List is requested but no element type is known, that is, neither a
		// parameterized type nor a second entry.
		String errMsg = "Can not convert " + this.getClass().getName() + " to " + resultClass.getName() + ".";
		Log.e("SettingArray", errMsg);			
		throw new RuntimeException(errMsg);
	}

	/**
	 * Returns the raw class for a parameterized type, the class itself for a Class, and
	 * Object.class for anything else, such as a type variable, a wildcard or a generic array type.
	 */
	private static Class<?> rawClassOf(Type type) {
		if(type instanceof ParameterizedType)
			return (Class<?>)((ParameterizedType)type).getRawType();
		if(type instanceof Class)
			return (Class<?>)type;
		return Object.class;
	}

	@Override
	public String[] serialize() {
		String[] result = null;
		
		if(mElements == null) {
			result = new String[1];
			result[0] = "_null_";
		} else {
			// Each element's text is encoded so that a "|" inside it cannot be mistaken for the
			// separator, which keeps nested arrays in one line.
			StringBuilder sb = new StringBuilder();
			
			for(int i=0; i<mElements.length; i++) {
				// A "|" is added before a piece only once the builder already holds text.
				if(sb.length() > 0)
					sb.append("|");
				
				sb.append(SettingsStringEncoder.encodeSeparator(mElements[i].serializeSimple(), "|", "%%"));
			}
			
			result = new String[1];
			result[0] = sb.toString();
		}
		return result;
	}

	@Override
	public void deserialize(String[] value) {
		if(value == null || value.length == 0) {
			String errMsg = "deserialize(String[] value) - Value can not be null or empty.";
			Log.e("SettingArray", errMsg);
			throw new IllegalArgumentException("Value can not be null or empty");
		}
		
		String elemStr = value[0];
		
		// "_null_" restores the null state; any other text is parsed as elements.
		if(elemStr.equals("_null_")) {
			mElements = null;
		} else {
			// The split is literal, not a regex. The escaped pieces are decoded only after
			// splitting, so an escaped separator stays inside its piece.
			String[] elemArr = splitOnSeparator(elemStr, "|");
			
			mElements = new SimpleSettingValue[elemArr.length];
			
			for(int i=0; i<elemArr.length; i++) {
				elemStr = elemArr[i];
				elemStr = SettingsStringEncoder.decodeSeparator(elemStr, "|", "%%");
				
				// Each piece is parsed by a fresh instance of the element type, mirroring assign.
				SimpleSettingValue setting = (SimpleSettingValue)mType.getTypeParameters()[0].getInstance();
				setting.deserializeSimple(elemStr);
				mElements[i] = setting;
			}

			// Only the first line is read; any extra lines are reported and ignored.
			if (value.length > 1) {
				String errMsg = "deserialize(String[] value) - Not expected more than one line of text to deserialize.";
				Log.w("SettingArray", errMsg);
			}
		}
	}
	
	/**
	 * Cuts the string at every occurrence of separator and keeps empty pieces, always returning at
	 * least one piece. For example, "a|b||c" gives a, b, an empty piece and c, and "" gives one
	 * empty piece.
	 */
	private String[] splitOnSeparator(String string, String separator) {
		ArrayList<String> elements = new ArrayList<String>();
		
		int start = 0;
		
		int end = string.indexOf(separator, start);
		while(end != -1) {
			elements.add(string.substring(start, end));
			start = end + separator.length();
			end = string.indexOf(separator, start);
		}
		
		elements.add(string.substring(start, string.length()));
		
		String[] result = elements.toArray(new String[elements.size()]);
		
		return result;
	}

	@Override
	public String serializeSimple() {
		// The array always serializes to exactly one line, so that line is its simple form when it
		// is nested in another array.
		return serialize()[0];
	}

	@Override
	public void deserializeSimple(String value) {
		deserialize(new String[] {
			value	
		});
	}

	@Override
	public SettingValue clone() {
		// Deep copy: each element is cloned, so the copy shares no element objects with this
		// array.
		SettingArray result = new SettingArray(mType);
		
		if(mElements == null) {
			result.mElements = null;
		} else {
			result.mElements = new SimpleSettingValue[mElements.length];
			
			for(int i=0; i<mElements.length; i++) {
				result.mElements[i] = (SimpleSettingValue) mElements[i].clone();
			}
		}
		return result;
	}

	@Override
	public boolean equals(SettingValue value) {
		if(!(value instanceof SettingArray))
			return false;
		
		SettingArray sa = (SettingArray)value;
		
		// Arrays of different element types are never equal, even when both are null.
		if(!mType.equals(sa.getType()))
			return false;
		
		if(mElements == null || sa.mElements == null) {
			return mElements == sa.mElements;
		}
		
		if(mElements.length != sa.mElements.length)
			return false;
		
		// Key/value arrays are compared regardless of order, by looking up each of the other
		// array's pairs under its converted key.
		if(mType.getTypeParameters()[0].getBaseId().equals("KVP")) {
			Map<Object, SimpleSettingValue> map = new HashMap<Object, SimpleSettingValue>();
			for(SimpleSettingValue elem : mElements) {
				SettingKeyValuePair kvp = (SettingKeyValuePair) elem;
				// Keys are compared by their default converted value, so two pairs with equal key
				// values match; when keys repeat in this array, the last one wins.
				map.put(kvp.getKey().convert(null), kvp.getValue());
			}
			for(SimpleSettingValue elem : sa.mElements) {
				SettingKeyValuePair kvp = (SettingKeyValuePair) elem;
				SimpleSettingValue val = map.get(kvp.getKey().convert(null));
				if((val == null) || !val.equals(kvp.getValue())) {
					return false;
				}
			}
		} else {
			// Other element types are compared position by position.
			for(int i=0; i<mElements.length; i++) {
				boolean eq;
				if(mElements[i] == null) {
					eq = sa.mElements[i] == null;
				} else {
					eq = mElements[i].equals(sa.mElements[i]);
				}
				if(!eq) {
					return false;
				}
			}
		}
		return true;
	}
	
	@Override
	public String toString() {
		
		String retVal = "";		

		// Elements are joined with ", "; for example, true and false give "true, false". A null or
		// empty array gives "".
		if (mElements != null && mElements.length != 0) {
			
			for (SimpleSettingValue value : mElements) {
				retVal += value.toString() + ", ";
			}
			
			retVal = retVal.substring(0, retVal.length() - 2);
						
			mElements.toString();
		}
		return retVal;
	}
	
	/**
	 * Returns the internal array itself, so changes to its slots change this setting.
	 */
	public SimpleSettingValue[] getElements() {
		return mElements;
	}
	
}
