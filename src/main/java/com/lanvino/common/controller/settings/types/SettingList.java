/*
 * Holds an ordered list of simple setting values, each created from the setting type's first type
 * parameter; a null element array means no list at all, as opposed to an empty one. assign builds
 * one element per item of a list, collection or array, or per map entry when the element type's
 * base id is "KVP". convert writes the elements back out as an array, list or map, either into a
 * caller object or into a new one chosen from the reflected target types. serialize emits one line
 * per element, or the "_null_" marker for the unset list, and deserialize rebuilds elements from
 * the non-empty lines.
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
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingList extends SettingValue
{
	/**
	 * Null means unset and round-trips through serialize as "_null_"; a zero-length array is an
	 * empty list.
	 */
	private SimpleSettingValue[] mElements = null;
	
	public SettingList( SettingType type )
	{
		super( type );
	}

	@Override
	public void assign( Object value ) throws IllegalArgumentException
	{
		// A null input clears the list to the unset state rather than throwing.
		if ( value == null )
		{
			mElements = null;
		}
		else
		{
			Object[] array;
			
			if ( value instanceof List )
			{
				array = ((List<?>)value).toArray();
			}
			else if ( value instanceof Collection )
			{
				array = ((Collection<?>)value).toArray();
			}
			else if ( value.getClass().isArray() )
			{
				// Items are read through java.lang.reflect.Array so primitive arrays work too,
				// with each item boxed; int[]{1, 2} becomes Integer 1 and Integer 2.
				array = new Object[Array.getLength( value )];
				for ( int i = 0; i < array.length; i++ )
				{
					array[i] = Array.get( value, i );
				}
			}
			else if ( (value instanceof Map<?, ?>) && mType.getTypeParameters()[0].getBaseId().equals( "KVP" ) )
			{
				// Maps are accepted only when the elements are key-value pairs. Each entry becomes
				// a KeyValuePair, in the map's key-set iteration order.
				Map<?, ?> map = (Map<?, ?>)value;
				Object[] keys = map.keySet().toArray();
				Object[] kvps = new Object[keys.length];
				
				for ( int i = 0; i < keys.length; i++ )
				{
					kvps[i] = new KeyValuePair<Object, Object>( keys[i], map.get( keys[i] ) );
				}
				
				array = kvps;
			}
			else
			{
				String errMsg = "Can not assign " + value.getClass().getName() + " to the " + getClass().getName() + ".";
				Log.e( "SettingList", errMsg );
				throw new IllegalArgumentException( errMsg ); 
			}
			
			// Every element is a new instance from type parameter 0 that performs its own assign,
			// so an item it cannot take fails inside that element's assign.
			mElements = new SimpleSettingValue[array.length];
			
			for ( int i = 0; i < array.length; i++ )
			{
				mElements[i] = (SimpleSettingValue)mType.getTypeParameters()[0].getInstance();
				mElements[i].assign( array[i] );
			}
		}
	}
	
	/**
	 * Returns null whenever the list is unset, whatever target is given. Otherwise each element is
	 * converted with the target's element type first, followed by the caller's types. The result
	 * takes the shape of obj if it is an array, List or key-value Map, or else the shape named by
	 * types[0].
	 */
	@Override
	public Object convert( Object obj, Type... types )
	{
		Object ret = null;
		
		if ( mElements == null )
		{
			return null;
		}
		else if ( ( obj == null ) && ((types == null) || (types.length == 0)) )
		{
			// With no target at all, the result is an Object[] of each element's default
			// conversion.
			Object[] outArr = new Object[mElements.length];
			ret = outArr;
			
			for ( int i = 0; i < mElements.length; i++ )
			{
				outArr[i] = mElements[i].convert(null);
			}
		}
		else if ( obj != null )
		{
			Class<?> objCls = obj.getClass();
			
			if ( objCls.isArray() )
			{
				Type elemType = objCls.getComponentType();
				Object[] outArr = (Object[])obj;
				ret = outArr;
				
				// A caller array shorter than the list is replaced by a new one of the same
				// component type sized to the list; a String[1] with three elements yields a new
				// String[3].
				if ( outArr.length < mElements.length )
				{
					outArr = (Object[])Array.newInstance( (Class<?>) elemType, mElements.length );
					ret = outArr;
				}
				
				Type[] tmp;
				if ( (types == null) || (types.length == 0) )
				{
					tmp = new Type[]{ elemType };
				}
				else
				{
					tmp = new Type[types.length + 1];
					tmp[0] = elemType;
					for ( int i = 1; i < tmp.length; i++ )
					{
						tmp[i] = types[i - 1];
					}
				}
					
				for ( int i = 0; i < mElements.length; i++ )
				{
					outArr[i] = mElements[i].convert( null, tmp );
				}
				
				// Leftover slots of a longer caller array are nulled; a String[5] filled from
				// three elements gets null at indexes 3 and 4.
				for ( int i = mElements.length; i < outArr.length; i++ )
				{
					outArr[i] = null;
				}
			}
			else if ( obj instanceof List )
			{
				List list = (List)obj;
				ret = list;
				
				// The caller's list is emptied first, and each element gets types unchanged.
				list.clear();
				
				for ( int i = 0; i < mElements.length; i++ )
				{
					list.add( mElements[i].convert( null, types ) );
				}
			}
			else if ( (obj instanceof Map<?, ?>) && mType.getTypeParameters()[0].getBaseId().equals( "KVP" ) )
			{
				Map map = (Map)obj;
				ret = map;
				
				// The caller's map is emptied, then each element is converted as a KeyValuePair
				// and put as one entry; a later element with an equal key overwrites an earlier
				// one.
				map.clear();

				Type[] tmp;
				if ( (types == null) || (types.length == 0) )
				{
					tmp = new Type[]{ KeyValuePair.class };
				}
				else
				{
					tmp = new Type[types.length + 1];
					tmp[0] = KeyValuePair.class;
					for ( int i = 1; i < tmp.length; i++ )
					{
						tmp[i] = types[i - 1];
					}
				}

				for ( int i = 0; i < mElements.length; i++ )
				{
					KeyValuePair<?, ?> kvp = (KeyValuePair<?, ?>) mElements[i].convert( null, tmp );
					map.put( kvp.getKey(), kvp.getValue() );
				}
			}
		}
		
		// This is reached when obj is null but types are given, or when obj is none of the handled
		// shapes, so types[0] must exist. The target class is the raw class of a parameterized
		// type, the Class itself, or Object[].class otherwise.
		if ( ret == null )
		{
			Class<?> cls = (types[0] instanceof ParameterizedType) ? (Class<?>)((ParameterizedType) types[0]).getRawType()
					: (types[0] instanceof Class) ? (Class<?>)types[0] : Object[].class;
			
			// Generic arrays such as List<String>[] are tested first because cls would be
			// Object[].class for them. The new array uses the generic component's raw class and
			// has one slot per element.
			if ( types[0] instanceof GenericArrayType )
			{
				Type elemType = ((GenericArrayType) types[0]).getGenericComponentType();
				Type[] tmp = types.clone();
				tmp[0] = elemType;
				ret = (Object[])Array.newInstance( (Class<?>) ((elemType instanceof ParameterizedType) ? ((ParameterizedType) elemType).getRawType() : elemType), mElements.length );
				
				for ( int i = 0; i < mElements.length; i++ )
				{
					((Object[])ret)[i] = mElements[i].convert( null, tmp );
				}
			}
			else if ( cls.isArray() )
			{
				Type elemType = cls.getComponentType();
				Type[] tmp = types.clone();
				tmp[0] = elemType;
				ret = (Object[])Array.newInstance( (Class<?>) elemType, mElements.length );
				
				for ( int i = 0; i < mElements.length; i++ )
				{
					((Object[])ret)[i] = mElements[i].convert( null, tmp );
				}
			}
			else if ( List.class.isAssignableFrom( cls ) )
			{
				// A parameterized List passes its element type argument to each element, and a raw
				// List uses types[1] onward. A raw List with nothing else leaves ret null and
				// throws below.
				if ( types[0] instanceof ParameterizedType )
				{
					Type elemType = ((ParameterizedType) types[0]).getActualTypeArguments()[0];
					Type[] tmp = types.clone();
					tmp[0] = elemType;
					ret = new ArrayList<Object>();
					
					for ( int i = 0; i < mElements.length; i++ )
					{
						((List)ret).add( mElements[i].convert( null, tmp ) );
					}
				}
				else if ( types.length > 1 )
				{
					Type firstType = types[1];
					Type[] tmp = new Type[types.length - 1];
					for ( int i = 1; i < types.length; i++ )
					{
						tmp[i-1] = types[i];
					}
					ret = new ArrayList<Object>();
					
					for ( int i = 0; i < mElements.length; i++ )
					{
						((List)ret).add( mElements[i].convert( null, tmp ) );
					}
				}
			}
			else if ( Map.class.isAssignableFrom( cls ) && mType.getTypeParameters()[0].getBaseId().equals( "KVP" ) )
			{
				Type[] tmp = types.clone();
				tmp[0] = KeyValuePair.class;
				Map map;
				
				// When the key type's id starts with "ENUM", an EnumMap is built over the key
				// type's tag, cast to a Class; otherwise a HashMap is used.
				if ( mType.getTypeParameters()[0].getTypeParameters()[0].getTypeId().startsWith( "ENUM" ) )
				{
					map = new EnumMap( (Class<?>) mType.getTypeParameters()[0].getTypeParameters()[0].getTag() );
					ret = map;
				}
				else
				{
					map = new HashMap();
					ret = map;
				}
				
				for ( int i = 0; i < mElements.length; i++ )
				{
					KeyValuePair<?, ?> kvp = (KeyValuePair<?, ?>) mElements[i].convert( null, tmp );
					map.put( kvp.getKey(), kvp.getValue() );
				}
			}
			
			// Any target shape not handled above ends in a RuntimeException naming the requested
			// class.
			if ( ret == null )
			{
				String errMsg = "Can not convert " + getClass().getName() + " to " + cls.getName() + ".";
				Log.e( "SettingList", errMsg );
				throw new RuntimeException( errMsg );
			}
		}
		
		return ret;
	}
	
	@Override
	public String[] serialize()
	{
		String[] result;
		
		// An unset list serializes as the single marker line "_null_", unlike an empty list, which
		// yields no lines at all.
		if ( mElements == null )
		{
			result = new String[]{ "_null_" };
		}
		else
		{
			result = new String[mElements.length];
			
			for ( int i = 0; i < mElements.length; i++ )
			{
				result[i] = mElements[i].serializeSimple();
			}
		}
		
		return result;
	}
	
	@Override
	public void deserialize( String[] value )
	{
		if ( ( value == null ) || ( value.length == 0 ) )
		{
			Log.e( "SettingList", "deserialize(String[] value) - Value can not be null or empty." );
			throw new IllegalArgumentException( "Value can not be null or empty" );
		}
		
		// Null and empty lines are skipped, so the element count is the number of non-empty lines;
		// {"a", "", "b"} gives two elements.
		int length = 0;
		
		for ( int i = 0; i < value.length; i++ )
		{
			if ( (value[i] == null) || value[i].equals( "" ) )
			{
				continue;
			}
			
			length++;
		}
		
		mElements = new SimpleSettingValue[length];
		
		// No non-empty lines leaves a zero-length array, which is an empty list rather than an
		// unset one.
		if ( length == 0 )
		{
			// Nothing to do
		}
		else if ( (length == 1) && value[0].equals( "_null_" ) )
		{
			// A lone "_null_" in the first position restores the unset state written by serialize.
			mElements = null;
		}
		else
		{
			int idx = 0;
			SimpleSettingValue setting;
			
			for ( int i = 0; i < value.length; i++ )
			{
				if ( (value[i] == null) || value[i].equals( "" ) )
				{
					continue;
				}
	
				// Each non-empty line gets a fresh element instance that parses it. idx advances
				// only for kept lines, so the array has no gaps.
				setting = (SimpleSettingValue)mType.getTypeParameters()[0].getInstance();
	
				setting.deserializeSimple( value[i] );
				
				mElements[idx] = setting;
				
				idx++;
			}
		}
	}
	
	@Override
	public SettingValue clone()
	{
		// Copies element by element using each element's own clone; an unset list stays unset in
		// the copy.
		SettingList result = new SettingList( mType );
		
		if ( mElements != null )
		{
			result.mElements = new SimpleSettingValue[mElements.length];
			
			for ( int i = 0; i < mElements.length; i++ )
			{
				result.mElements[i] = (SimpleSettingValue) mElements[i].clone();
			}
		}
		
		return result;
	}
	
	@Override
	public boolean equals( SettingValue value )
	{
		boolean isEqual = false;
		
		if ( value instanceof SettingList )
		{
			SettingList sl = (SettingList)value;
			
			if ( mType.equals( sl.getType() ) )
			{
				// Two unset lists are equal, and an unset list never equals a set one, even an
				// empty one.
				if ( (mElements == null) || (sl.mElements == null) )
				{
					isEqual = mElements == sl.mElements;
				}
				else if ( mElements.length == sl.mElements.length )
				{
					isEqual = true;
					
					// Elements are compared in order, and the loop stops at the first mismatch.
					for ( int i = 0; i < mElements.length; i++ )
					{
						isEqual = (mElements[i] == null) ? (sl.mElements[i] == null) : mElements[i].equals( sl.mElements[i] );
						
						if ( ! isEqual )
						{
							break;
						}
					}
				}
			}
		}
		
		return isEqual;
	}
	
	@Override
	public String toString()
	{
		String retVal = "";

		// Elements are joined with ", " and the trailing separator is cut off; an unset or empty
		// list gives an empty string.
		if ( (mElements == null) || (mElements.length == 0) )
		{
		}
		else
		{
			for ( SimpleSettingValue m : mElements )
			{
				retVal += m.toString() + ", ";
			}

			retVal = retVal.substring( 0, retVal.length() - 2 );
			mElements.toString();
		}

		return retVal;
	}
}
