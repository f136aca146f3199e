/*
 * Holds a floating point setting as a boxed Double that starts null. On assign, integer, long,
 * float and string inputs are widened or parsed to double, and convert narrows the value back to
 * the requested numeric type or to text. Storage is one line in Double.toString form, which
 * Double.parseDouble reads back to the same value.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

public class SettingFloat extends SimpleSettingValue
{
    private static final String TAG = "SettingFloat";

    /**
     * Null until a value is assigned, set or deserialized; clone keeps that empty state.
     */
    private Double mValue;

    public SettingFloat( SettingType type )
    {
        super( type );
    }

    public void setValue( double value )
    {
        mValue = value;
    }

    @Override
    public void assign( Object value ) throws IllegalArgumentException
    {
        if( value instanceof Double )
        {
            mValue = (Double)value;
        }
        else if( value instanceof Float )
        {
            mValue = ((Float)value).doubleValue();
        }
        else if( value instanceof Long )
        {
            mValue = ((Long)value).doubleValue();
        }
        else if( value instanceof Integer )
        {
            mValue = ((Integer)value).doubleValue();
        }
        else if( value instanceof String )
        {
            // Uses Double.parseDouble, so text such as "1.5" or "1e3" is accepted and malformed
            // text throws NumberFormatException.
            mValue = Double.parseDouble( (String)value );
        }
        else
        {
            String errMsg = "Can not assign " + value.getClass().getName() + " to the " + getClass().getName() + ".";
            Log.e(TAG, errMsg);
            throw new IllegalArgumentException(errMsg);
        }
    }

    @Override
    public Object convert( Object obj, Type... type )
    {
        Object result;
        if( (obj == null) && ((type == null) || (type.length == 0)) )
        {
            result = mValue;
        }
        else
        {
            Class<?> objClass = (Class<?>)type[ 0 ];
            if( objClass.equals( Double.class ) )
            {
                result = mValue;
            }
            else if( objClass.equals( Float.class ) )
            {
                // Narrowing to float keeps only single precision, so digits beyond that are lost.
                result = mValue.floatValue();
            }
            else if( objClass.equals( Long.class ) )
            {
                // The Long and Integer conversions drop the fraction toward zero: 2.7 gives 2 and
                // -2.7 gives -2.
                result = mValue.longValue();
            }
            else if( objClass.equals( Integer.class ) )
            {
                result = mValue.intValue();
            }
            else if( objClass.equals( String.class ) )
            {
                // Double.toString writes whole numbers with a fraction, so 3 becomes "3.0".
                result = mValue.toString();
            }
            else
            {
                String errMsg = "Can not convert " + getClass().getName() + " to " + objClass.getName() + ".";
                Log.e(TAG, errMsg);
                throw new RuntimeException(errMsg);
            }
        }

        return result;
    }

    @Override
    public String[] serialize()
    {
        return new String[]{ mValue.toString() };
    }

    @Override
    public void deserialize( String[] value )
    {
        if( (value == null) || (value.length == 0) )
        {
            Log.e(TAG, "deserialize(String[] value) - Value can not be null or empty.");
            throw new IllegalArgumentException( "Value can not be null or empty" );
        }

        mValue = Double.parseDouble( value[ 0 ] );
        if( value.length > 1 )
        {
            Log.w(TAG, "deserialize(String[] value) - Not expected more than one line of text to deserialize.");
        }
    }

    @Override
    public String serializeSimple()
    {
        return serialize()[ 0 ];
    }

    @Override
    public void deserializeSimple( String value )
    {
        deserialize( new String[]{ value } );
    }

    @Override
    public SettingValue clone()
    {
        SettingFloat result = new SettingFloat( mType );
        // setValue takes a primitive, so it is called only when there is a value to unbox;
        // otherwise the copy stays null.
        if( mValue != null )
        {
            result.setValue( mValue );
        }

        return result;
    }

    @Override
    public boolean equals( SettingValue value )
    {
        boolean result = false;
        if( value instanceof SettingFloat )
        {
            SettingFloat sl = (SettingFloat)value;
            if( mValue == null )
            {
                result = (sl.mValue == null );
            }
            else
            {
                // Double.equals compares bit patterns, so NaN equals NaN while 0.0 and -0.0
                // differ.
                result = (mValue.equals( sl.mValue ));
            }
        }

        return result;
    }

    @Override
    public String toString()
    {
        // An unset value prints as an empty string.
        return mValue != null ? mValue.toString() : "";
    }
}
