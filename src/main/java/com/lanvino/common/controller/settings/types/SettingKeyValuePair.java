/*
 * Holds a setting made of two simple setting values, a key and a value, whose concrete kinds come
 * from the first two type parameters of the setting type. assign fills both halves from a pair,
 * list, collection or object array. convert turns them back into a KeyValuePair, array or list,
 * taking the shape from a caller-supplied object or from the reflected target types. serialize
 * writes a single 'key:value' line and deserialize splits it again. Each half does its own
 * assigning, converting and string handling, so this class only routes data to and from the two
 * halves.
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
import java.util.List;

public class SettingKeyValuePair extends SimpleSettingValue
{
	/**
	 * Created in the constructor from type parameter 0 of the setting type; assign and deserialize
	 * update it in place rather than replacing it.
	 */
	private SimpleSettingValue mKey;
	private SimpleSettingValue mValue;
	
	public SettingKeyValuePair( SettingType type )
	{
		super( type );
		// The casts require both type parameters to produce SimpleSettingValue instances; any
		// other kind fails here with a ClassCastException.
		mKey = (SimpleSettingValue)mType.getTypeParameters()[0].getInstance();
		mValue = (SimpleSettingValue)mType.getTypeParameters()[1].getInstance();
	}
	
	public SimpleSettingValue getKey()
	{
		return mKey;
	}
	
	public SimpleSettingValue getValue()
	{
		return mValue;
	}
	
	/**
	 * Normalises the input to an object array, then gives element 0 to the key and element 1 to
	 * the value, so the list ["port", 80] assigns "port" to the key and 80 to the value.
	 */
	@Override
	public void assign( Object value ) throws IllegalArgumentException
	{
		Object[] array;
		
		if ( value instanceof KeyValuePair<?, ?> )
		{
			KeyValuePair<?, ?> kvp = (KeyValuePair<?, ?>)value;
			array = new Object[]{ kvp.getKey(), kvp.getValue() };
		}
		else if ( value instanceof List )
		{
			array = ((List<?>)value).toArray();
		}
		else if ( value instanceof Collection )
		{
			array = ((Collection<?>)value).toArray();
		}
		else if ( value.getClass().isArray() )
		{
			// Only arrays of objects pass this cast, and the array is used directly rather than
			// copied.
			array = (Object[]) value;
		}
		else
		{
			String errMsg = "Can not assign " + value.getClass().getName() + " to the " + getClass().getName() + ".";
			Log.e( "SettingKeyValuePair", errMsg );
			throw new IllegalArgumentException( errMsg ); 
		}
		
		// Fewer than two elements is an error, raised as a RuntimeException rather than an
		// IllegalArgumentException.
		if ( array.length < 2 )
		{
			String errMsg = "Not enough elements to assing to setting key value pair.";
			Log.e( "SettingKeyValuePair", errMsg );
			throw new RuntimeException( errMsg );
		}
		
		mKey.assign( array[0] );
		mValue.assign( array[1] );
		
		// Extra elements are ignored once the first two have been assigned; only a warning is
		// logged.
		if ( array.length > 2 )
		{
			String errMsg = "More than expected elements to assing to setting key value pair.";
			Log.w( "SettingKeyValuePair", errMsg );
		}
	}

	/**
	 * Produces a pair-shaped result in one of three ways: both halves' defaults as a KeyValuePair
	 * when nothing is given, filling a caller-supplied array or list in place, or building a new
	 * object from types[0]. Each half receives the target's element type first, followed by the
	 * caller's own types.
	 */
	@Override
	public Object convert( Object obj, Type... types )
	{
		Object ret = null;

		if ( ( obj == null ) && ((types == null) || (types.length == 0)) )
		{
			ret = new KeyValuePair<Object, Object>( mKey.convert(null), mValue.convert(null) );
		}
		else if ( obj != null )
		{
			Class<?> objCls = obj.getClass();
			
			if ( objCls.isArray() )
			{
				Type elemType = objCls.getComponentType();
				Object[] outArr = (Object[])obj;
				ret = outArr;
				
				// A caller array with fewer than two slots is replaced by a new array of the same
				// component type with exactly two slots, and that new array is returned instead.
				if ( outArr.length < 2 )
				{
					outArr = (Object[])Array.newInstance( (Class<?>) elemType, 2 );
					ret = outArr;
				}
				
				Type[] tmp;
				// The array's component type is placed first so each half sees its own target type
				// first; a String[] with types {X} gives {String, X}.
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

				outArr[0] = mKey.convert( null, tmp );
				outArr[1] = mValue.convert( null, tmp );
				
				// Slots beyond the first two in a longer caller array are cleared to null.
				for ( int i = 2; i < outArr.length; i++ )
				{
					outArr[i] = null;
				}
			}
			else if ( obj instanceof List )
			{
				List list = (List)obj;
				ret = list;
				
				// The caller's list is emptied and refilled with exactly two entries, and types
				// are passed to each half unchanged.
				list.clear();
				list.add( mKey.convert( null, types ) );
				list.add( mValue.convert( null, types ) );
			}
		}
		
		// This is reached when obj is null but types are given, or when obj is neither an array
		// nor a List, so types[0] must exist. A Class is used directly, a parameterized type by
		// its raw class, and anything else, such as a generic array type, falls back to
		// Object[].class.
		if ( ret == null )
		{
			Class<?> cls = (types[0] instanceof ParameterizedType) ? (Class<?>)((ParameterizedType) types[0]).getRawType()
					: (types[0] instanceof Class) ? (Class<?>)types[0] : Object[].class;
			
			if ( KeyValuePair.class.isAssignableFrom( cls ) )
			{
				// With at least three types, types[1] targets the key and types[2] the value, as
				// in {KeyValuePair.class, String.class, Integer.class}; otherwise each half
				// converts to its default.
				if ( types.length >= 3 )
				{
					ret = new KeyValuePair<Object, Object>( mKey.convert( null, types[1] ), mValue.convert( null, types[2] ) );
				}
				else
				{
					ret = new KeyValuePair<Object, Object>( mKey.convert( null ), mValue.convert( null ) );
				}
			}
			else if ( types[0] instanceof GenericArrayType )
			{
				// This is tested before cls.isArray because a generic array such as List<String>[]
				// maps cls to Object[].class. The real element type comes from the generic
				// component, and its raw class sizes the two-slot array.
				Type elemType = ((GenericArrayType) types[0]).getGenericComponentType();
				Type[] tmp = types.clone();
				tmp[0] = elemType;
				ret = (Object[])Array.newInstance( (Class<?>) ((elemType instanceof ParameterizedType) ? ((ParameterizedType) elemType).getRawType() : elemType), 2 );
				((Object[])ret)[0] = mKey.convert( null, tmp );
				((Object[])ret)[1] = mValue.convert( null, tmp );
			}
			else if ( cls.isArray() )
			{
				Type elemType = cls.getComponentType();
				Type[] tmp = types.clone();
				tmp[0] = elemType;
				ret = (Object[])Array.newInstance( (Class<?>) elemType, 2 );
				((Object[])ret)[0] = mKey.convert( null, tmp );
				((Object[])ret)[1] = mValue.convert( null, tmp );
			}
			else if ( List.class.isAssignableFrom( cls ) )
			{
				// A parameterized List passes its element type argument to the halves, and a raw
				// List with further types drops types[0] and passes the rest. A raw List alone
				// yields no result and throws below.
				if ( types[0] instanceof ParameterizedType )
				{
					Type elemType = ((ParameterizedType) types[0]).getActualTypeArguments()[0];
					Type[] tmp = types.clone();
					tmp[0] = elemType;
					ret = new ArrayList<Object>();
					((List)ret).add( mKey.convert( null, tmp ) );
					((List)ret).add( mValue.convert( null, tmp ) );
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
					((List)ret).add( mKey.convert( null, tmp ) );
					((List)ret).add( mValue.convert( null, tmp ) );
				}
			}
			
			// Any target shape not handled above ends in a RuntimeException naming the requested
			// class.
			if ( ret == null )
			{
				String errMsg = "Can not convert " + getClass().getName() + " to " + cls.getName() + ".";
				Log.e( "SettingKeyValuePair", errMsg );
				throw new RuntimeException( errMsg );
			}
		}
		
		return ret;
	}
	
	/**
	 * Each half's simple form goes through encodeSeparator with ':' and '##' before the two are
	 * joined by ':', so the result is always a single line.
	 */
	@Override
	public String[] serialize()
	{
		return new String[] { SettingsStringEncoder.encodeSeparator( mKey.serializeSimple(), ":", "##" ) + ":" +
				SettingsStringEncoder.encodeSeparator( mValue.serializeSimple(), ":", "##" ) };
	}
	
	@Override
	public void deserialize( String[] value )
	{
		if ( ( value == null ) || ( value.length == 0 ) )
		{
			Log.e( "SettingKeyValuePair", "deserialize(String[] value) - Value can not be null or empty." );
			throw new IllegalArgumentException( "Value can not be null or empty" );
		}
		
		// Only the first line is used; further lines only cause the warning at the end.
		String elemStr = value[0];
		String[] elemArr = elemStr.split( "\\:" );
		
		if ( elemArr.length < 2 )
		{
			// No colon present, or both halves empty, so the missing halves deserialize from an empty string.
			elemArr = new String[]{ ( elemArr.length > 0 ) ? elemArr[0] : "", "" };
		}
		
		// With more than two parts, the value keeps everything after the first colon, so "a:b:c"
		// gives key "a" and value "b:c".
		if ( elemArr.length > 2 )
		{
			elemArr[1] = elemStr.substring( elemStr.indexOf( ":" ) + 1 );

			String errMsg = "More than 2 elements to deserialize setting key-value-pair.";
			Log.w( "SettingKeyValuePair", errMsg );
		}

		// decodeSeparator with the same ':' and '##' arguments reverses what serialize applied to
		// each half.
		mKey.deserializeSimple( SettingsStringEncoder.decodeSeparator( elemArr[0], ":", "##" ) );
		mValue.deserializeSimple( SettingsStringEncoder.decodeSeparator( elemArr[1], ":", "##" ) );

		if ( value.length > 1 )
		{
			Log.w( "SettingKeyValuePair", "deserialize(String[] value) - Not expected more than one line of text to deserialize." );
		}
	}
	
	/**
	 * Gives the same single line as serialize, since a pair never spans more than one.
	 */
	@Override
	public String serializeSimple()
	{
		return serialize()[0];
	}
	
	@Override
	public void deserializeSimple( String value )
	{
		deserialize( new String[]{ value } );
	}
	
	/**
	 * The constructor builds fresh halves from the type, and these are then replaced by clones of
	 * this pair's halves so the copy carries the current key and value.
	 */
	@Override
	public SettingValue clone()
	{
		SettingKeyValuePair result = new SettingKeyValuePair( mType );
		result.mKey = (SimpleSettingValue) mKey.clone();
		result.mValue = (SimpleSettingValue) mValue.clone();
		
		return result;
	}
	
	/**
	 * Equal only to another SettingKeyValuePair with an equal setting type whose halves compare
	 * equal through their own equals, with null matching only null.
	 */
	@Override
	public boolean equals( SettingValue value )
	{
		boolean isEqual = false;
		
		if ( value instanceof SettingKeyValuePair )
		{
			SettingKeyValuePair skvp = (SettingKeyValuePair)value;
			
			isEqual = mType.equals( skvp.getType() ) && ( (mKey == null) ? (skvp.mKey == null) : mKey.equals( skvp.mKey ) ) && ( (mValue == null) ? (skvp.mValue == null) : mValue.equals( skvp.mValue ) );
		}
		
		return isEqual;
	}
	
	/**
	 * Renders "key=value" from each half's toString, falling back to the inherited form if either
	 * half is null.
	 */
	@Override
	public String toString()
	{
		if ( (mKey != null) && (mValue != null) )
			return mKey.toString() + "=" + mValue.toString();
		else
			return super.toString();
	}
}
