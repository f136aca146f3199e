/*
 * Holds one constant of the enum class that the setting type supplies as its tag, or null. Values
 * come in as the constant itself, its exact name or its ordinal, and convert hands them out in the
 * same three forms. Storage is the constant's name on a single line, with "_null_" for no value,
 * and reading that name back ignores case.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

public class SettingEnum extends SimpleSettingValue
{
    private static final String TAG = "SettingEnum";

    private Enum<?>                  mValue     = null;
    /**
     * Read from the type's tag as the instance is built; field initializers run after the
     * superclass constructor, and the unchecked cast requires the tag to be an enum class.
     */
    private Class<? extends Enum<?>> mEnumClass = (Class<? extends Enum<?>>)mType.getTag();

    public SettingEnum( SettingType type )
    {
        super( type );
    }

    @Override
    public void assign( Object value ) throws IllegalArgumentException
    {
        if( value == null )
        {
            mValue = null;
        }
        else if( value.getClass().equals( mEnumClass ) )
        {
            // Matching is on the exact class, so a constant of a different enum type falls through
            // to the final error branch.
            mValue = (Enum<?>)value;
        }
        else if( value instanceof String )
        {
            boolean found = false;
            Enum<?>[] enumConsts = mEnumClass.getEnumConstants();
            for( Enum<?> enumConst : enumConsts )
            {
                // Here the name must match exactly, unlike deserialize, which ignores case.
                if( enumConst.name().equals( value ) )
                {
                    mValue = enumConst;
                    found = true;
                    break;
                }
            }

            if( !found )
            {
                String errMsg = "Can not assign string \"" + value.toString() + "\" to the " + mType.getTypeId() + ".";
                Log.e(TAG, errMsg);
                throw new IllegalArgumentException( errMsg );
            }
        }
        else if( value instanceof Integer )
        {
            int ordinal = (Integer)value;
            Enum<?>[] enumConsts = mEnumClass.getEnumConstants();
            // Ordinals are range checked: for an enum with three constants, 0 to 2 are accepted,
            // while 3 or -1 throw.
            if( ( ordinal >= 0 ) && ( ordinal < enumConsts.length ) )
            {
                mValue = enumConsts[ ordinal ];
            }
            else
            {
                String errMsg = "Can not assign integer \"" + value.toString() + "\" to the " + mType.getTypeId() + ".";
                Log.e(TAG, errMsg);
                throw new IllegalArgumentException( errMsg );
            }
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
        // An empty setting converts to null, whatever target type is asked for.
        if( mValue == null )
        {
            result = null;
        }
        else if( ( obj == null ) && ((type == null) || (type.length == 0)) )
        {
            result = mValue;
        }
        else
        {
            Class<?> objClass = (Class<?>)type[ 0 ];
            if( objClass.equals( mEnumClass ) )
            {
                result = mValue;
            }
            else if( objClass.equals( String.class ) )
            {
                result = mValue.name();
            }
            else if( objClass.equals( Integer.class ) )
            {
                // Integer yields the ordinal, so the second constant gives 1, which assign turns
                // back into the same constant.
                result = mValue.ordinal();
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
        return (mValue == null) ? new String[]{ "_null_" } : new String[]{ mValue.name() };
    }

    @Override
    public void deserialize( String[] value )
    {
        if( (value == null) || (value.length == 0) )
        {
            Log.e(TAG, "deserialize(String[] value) - Value can not be null or empty.");
            throw new IllegalArgumentException( "Value can not be null or empty" );
        }

        if( !value[ 0 ].equals( "_null_" ) )
        {
            boolean found = false;
            Enum<?>[] enumConsts = mEnumClass.getEnumConstants();
            for( Enum<?> enumConst : enumConsts )
            {
                // Case is ignored, so a stored "red" finds a constant named RED; the loop takes
                // the first match in declaration order.
                if( enumConst.name().equalsIgnoreCase( value[ 0 ] ) )
                {
                    mValue = enumConst;
                    found = true;
                    break;
                }
            }

            if( !found )
            {
                String errMsg = "Can not deserialize string \"" + value[ 0 ] + "\" to the "+ mType.getTypeId() + ".";
                Log.e(TAG, errMsg);
                throw new IllegalArgumentException( errMsg );
            }
        }
        else
        {
            mValue = null;
        }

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
        SettingEnum result = new SettingEnum( mType );
        // The constant is shared rather than copied, since each enum constant exists only once.
        result.mValue = mValue;

        return result;
    }

    @Override
    public boolean equals( SettingValue value )
    {
        boolean result = false;
        if( value instanceof SettingEnum )
        {
            SettingEnum se = (SettingEnum)value;
            // Two enum settings are equal only when their types match as well as their values.
            if( mType.equals( se.getType() ) )
            {
                if( mValue == null )
                {
                    result = (se.mValue == null);
                }
                else
                {
                    result = (mValue.equals( se.mValue ));
                }
            }
        }

        return result;
    }

    @Override
    public String toString()
    {
        // An empty setting prints as an empty string rather than "null".
        return mValue != null ? mValue.toString() : "";
    }
}
