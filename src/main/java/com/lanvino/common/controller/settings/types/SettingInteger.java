/*
 * Holds an integer setting that starts at 0 and can also stand in for an enum, by ordinal, or for
 * a Variant. assign accepts integers, Variants, enum constants and decimal text. convert returns
 * the value in one of those forms, either as a new object or by filling a Variant the caller
 * passes in. Storage is the decimal form on one line.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

public class SettingInteger extends SimpleSettingValue
{
    private static final String TAG = "SettingInteger";

    private Integer mValue = 0;

    public SettingInteger( SettingType type )
    {
        super( type );
    }

    public void setValue( int value )
    {
        mValue = value;
    }

    @Override
    public void assign( Object value ) throws IllegalArgumentException
    {
        if( value instanceof Integer )
        {
            mValue = (Integer)value;
        }
        else if( value instanceof Variant )
        {
            // A Variant supplies its value through getInt.
            mValue = ((Variant)value).getInt();
        }
        else if( value.getClass().isEnum() )
        {
            // Any enum constant is stored as its ordinal, so the third constant of its enum stores
            // 2.
            mValue = ((Enum<?>)value).ordinal();
        }
        else if( value instanceof String )
        {
            // Integer.parseInt accepts only an optional sign and decimal digits, so "1.5" or " 7"
            // throws NumberFormatException.
            mValue = Integer.parseInt( (String)value );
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
        else if( ( obj != null ) && ( obj instanceof Variant ) )
        {
            ((Variant)obj).set( mValue.intValue() );
            // The caller's Variant has just been filled in place, so that same object is returned;
            // the type arguments are never read on this path.
            result = obj;
        }
        else
        {
            Class<?> objClass = (Class<?>)type[ 0 ];
            if( objClass.equals( Integer.class ) )
            {
                result = mValue;
            }
            else if( objClass.equals( Variant.class ) )
            {
                // A new Variant is built on each call, so the caller owns the result.
                result = new Variant( mValue.intValue() );
            }
            else if( objClass.isEnum() )
            {
                // The stored value is used as an index into the target enum's constants, so 2
                // gives the third constant, mirroring the ordinal that assign stores.
                result = objClass.getEnumConstants()[ mValue ];
            }
            else if( objClass.equals( String.class ) )
            {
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

        mValue = Integer.parseInt( value[ 0 ] );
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
        SettingInteger result = new SettingInteger( mType );
        result.setValue( mValue );

        return result;
    }

    @Override
    public boolean equals( SettingValue value )
    {
        boolean result = false;
        if( value instanceof SettingInteger )
        {
            SettingInteger si = (SettingInteger)value;
            if( mValue == null )
            {
                result = (si.mValue == null );
            }
            else
            {
                // Only the numbers are compared, so two integer settings of different types that
                // hold the same number are equal.
                result = (mValue.equals( si.mValue ));
            }
        }

        return result;
    }

    @Override
    public String toString()
    {
        return mValue != null ? mValue.toString() : "";
    }
}
