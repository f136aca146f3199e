/*
 * Wraps one other simple setting value of any registered type, so the type of a setting's value
 * can be chosen at run time. The wrapped value is copied in on assign and copied out on convert
 * and clone, so callers never share it with the container. Serialization writes a single line: the
 * wrapped value's type id in square brackets, then that value's own simple form. Deserialization
 * looks the id up through SettingType.getType, builds an instance of that type and hands it the
 * rest of the line.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

public class SettingContainer extends SimpleSettingValue
{
    private static final String TAG = "SettingContainer";

    /**
     * Wrapped value; null means the container is empty, and it then serializes as the "_null_"
     * marker.
     */
    private SimpleSettingValue mValue = null;

    public SettingContainer( SettingType type )
    {
        super( type );
    }

    /**
     * Stores the given object itself without cloning it, unlike assign; clone relies on this after
     * making its own copy.
     */
    public void setValue( SimpleSettingValue value )
    {
        mValue = value;
    }

    @Override
    public void assign( Object value ) throws IllegalArgumentException
    {
        // The incoming value is cloned, so later changes the caller makes to it do not reach the
        // stored value.
        if( value instanceof SimpleSettingValue )
        {
            mValue = (SimpleSettingValue)((SimpleSettingValue)value).clone();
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
        SettingValue result;
        // With no target object and no type, the result is a copy of the wrapped value, or null
        // when the container is empty.
        if( (obj == null) && ((type == null) || (type.length == 0)) )
        {
            result = mValue == null ? null : mValue.clone();
        }
        else
        {
            Class<?> objClass = (Class<?>)type[ 0 ];
            // SimpleSettingValue is the only target class accepted, and the result is again a copy
            // rather than the stored object.
            if( objClass.equals( SimpleSettingValue.class ) )
            {
                result = mValue == null ? null : mValue.clone();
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
        String[] result;

        if( mValue == null )
        {
            result = new String[]{ "_null_" };
        }
        else
        {
            // Example: a wrapped value whose type id is T and whose simple form is 42 gives the
            // line "[T]42".
            String typeId = mValue.getType().getTypeId();
            String s = mValue.serializeSimple();
            result = new String[1];
            result[ 0 ] = "[" + typeId + "]" + s;
        }

        return result;
    }

    @Override
    public void deserialize( String[] value )
    {
        if( (value == null) || (value.length == 0) )
        {
            Log.e(TAG, "deserialize(String[] value) - Value can not be null or empty.");
            throw new IllegalArgumentException( "Value can not be null or empty" );
        }

        String valueStr = value[ 0 ];
        if( valueStr.equals( "_null_" ) )
        {
            mValue = null;
        }
        else if( valueStr.startsWith( "[" ) )
        {
            // The type id ends at the first "]", so the id itself cannot contain "]" while the
            // value part can; a nested container's own "[...]" prefix therefore survives intact in
            // the remainder.
            int tmpPos = valueStr.indexOf( "]" );
            if( tmpPos != -1 )
            {
                String typeId = valueStr.substring( 1, tmpPos );
                valueStr = valueStr.substring( tmpPos + 1 );

                SettingType type = SettingType.getType( typeId );
                if( type != null )
                {
                    // A fresh instance of the named type is created and then filled from the text
                    // after the bracket; the cast requires that type to produce a
                    // SimpleSettingValue.
                    mValue = (SimpleSettingValue)type.getInstance();
                    mValue.deserializeSimple( valueStr );

                    if( value.length > 1 )
                    {
                        Log.w(TAG, "deserialize(String[] value) - Not expected more than one line of text to deserialize.");
                    }
                }
                else
                {
                    String errMsg = "deserialize(String[] value) - setting type \"" + typeId + "\" not found.";
                    Log.e(TAG, errMsg);
                    throw new RuntimeException(errMsg);
                }
            }
            else
            {
                String errMsg = "deserialize(String[] value) - type id not found.";
                Log.e(TAG, errMsg);
                throw new RuntimeException(errMsg);
            }
        }
        else
        {
            String errMsg = "deserialize(String[] value) - type id not found.";
            Log.e(TAG, errMsg);
            throw new RuntimeException(errMsg);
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
        SettingContainer result = new SettingContainer( mType );
        result.setValue( mValue == null ? null : (SimpleSettingValue)mValue.clone() );
        return result;
    }

    @Override
    public boolean equals( SettingValue value )
    {
        boolean result = false;
        if( value instanceof SettingContainer )
        {
            SettingContainer sc = (SettingContainer)value;
            if( mValue == null )
            {
                result = (sc.mValue == null );
            }
            else
            {
                // Equality depends only on the wrapped values; the container's own type is not
                // compared.
                result = (mValue.equals( sc.mValue ));
            }
        }

        return result;
    }
}
