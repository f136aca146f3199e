/*
 * Holds a single long setting value, defaulting to 0, that can be set from a Long, Integer,
 * Variant or numeric string and read back as a Long, Integer, Variant or String. serialize and
 * deserialize store it as one decimal line, and the simple variants wrap that single line.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

public class SettingLong extends SimpleSettingValue
{
	/**
	 * Boxed, so setValue can store null; equals and toString both handle that case.
	 */
	private Long mValue = 0l;
	
	public SettingLong( SettingType type )
	{
		super( type );
	}
	
	public void setValue( Long value )
	{
		mValue = value;
	}
	
	/**
	 * Integers are widened, Variants are read through getInt, and strings are parsed with
	 * Long.parseLong, which throws NumberFormatException for non-numeric text.
	 */
	@Override
	public void assign( Object value ) throws IllegalArgumentException
	{
		if ( value instanceof Long )
		{
			mValue = (Long)value;
		}
		else if ( value instanceof Integer )
		{
			mValue = ((Integer)value).longValue();
		}
		else if ( value instanceof Variant )
		{
			mValue = (long) ((Variant)value).getInt();
		}
		else if ( value instanceof String )
		{
			mValue = Long.parseLong( (String)value );
		}
		else
		{
			String errMsg = "Can not assign " + value.getClass().getName() + " to the " + getClass().getName() + ".";
			Log.e( "SettingLong", errMsg );
			throw new IllegalArgumentException( errMsg ); 
		}
	}

	/**
	 * With no obj and no types, the boxed Long itself is returned. A Variant obj is updated in
	 * place through intValue and then returned. Otherwise types[0] names the target, and Integer
	 * and Variant targets also take intValue.
	 */
	@Override
	public Object convert( Object obj, Type... types )
	{
		if ( ( obj == null ) && ((types == null) || (types.length == 0)) )
		{
			obj =  mValue;
		} 
		else if ( (obj != null) && (obj instanceof Variant) )
		{
			((Variant)obj).set( mValue.intValue() );
		}
		else
		{
			// The cast requires types[0] to be a plain Class; a parameterized type fails here with
			// a ClassCastException.
			Class<?> cls = (Class<?>)types[0];
			
			if ( cls.equals( Long.class ) )
			{
				obj =  mValue;
			}
			else if ( cls.equals( Integer.class ) )
			{
				obj =  mValue.intValue();
			}
			else if ( cls.equals( Variant.class ) )
			{
				obj =  new Variant( mValue.intValue() );
			}
			else if ( cls.equals( String.class ) )
			{
				obj =  mValue.toString();
			}
			else
			{
				String errMsg = "Can not convert " + getClass().getName() + " to " + cls.getName() + ".";
				Log.e( "SettingLong", errMsg );
				throw new RuntimeException( errMsg );
			}
		}
		
		return obj;
	}

	
	@Override
	public String[] serialize()
	{
		return new String[]{ mValue.toString() };
	}
	
	@Override
	public void deserialize( String[] value )
	{
		if ( ( value == null ) || ( value.length == 0 ) )
		{
			Log.e( "SettingLong", "deserialize(String[] value) - Value can not be null or empty." );
			throw new IllegalArgumentException( "Value can not be null or empty" );
		}
		
		// Only the first line is parsed, and extra lines only log a warning.
		mValue = Long.parseLong( value[0] );

		if ( value.length > 1 )
		{
			Log.w( "SettingLong", "deserialize(String[] value) - Not expected more than one line of text to deserialize." );
		}
	}
	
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
	 * The copy holds the same boxed Long, which cannot change because Long is immutable.
	 */
	@Override
	public SettingValue clone()
	{
		SettingLong result = new SettingLong( mType );

		result.setValue( mValue );
		
		return result;
	}
	
	/**
	 * Only the stored numbers are compared, with null matching null; the setting type is not
	 * checked.
	 */
	@Override
	public boolean equals( SettingValue value )
	{
		boolean isEqual = false;
		
		if ( value instanceof SettingLong )
		{
			SettingLong sl = (SettingLong)value;
			
			if ( mValue == null )
			{
				isEqual = sl.mValue == null;
			}
			else
			{
				isEqual = mValue.equals( sl.mValue );
			}
		}
		
		return isEqual;
	}	
	
	/**
	 * A null value prints as an empty string.
	 */
	@Override
	public String toString()
	{
		return (mValue != null) ? mValue.toString() : "";
	}
}
