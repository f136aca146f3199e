/*
 * Holds one value that is a string, an int or a boolean, or marks it invalid. The tag mType says
 * which slot of the shared VariantValue is meaningful. Values can be set directly or parsed from
 * text for a chosen type, and a failed parse turns the variant invalid. The typed getters throw
 * when the tag does not match.
 */
package com.lanvino.common.controller.settings;

public class Variant
{
    public enum EVariantType
    {
        eInvalid,
        eString,
        eInt,
        eBoolean,
    }
    
    private EVariantType mType;
    
    /**
     * All three slots exist at once and are never cleared; after set(5) then set("a"), asInt still
     * holds 5 but is ignored because the tag is eString.
     */
    public static class VariantValue  {
        String asString = null;
        int asInt = 0;
        boolean asBoolean = false;
    }

    private VariantValue mValue;
    
    public Variant() {
        mValue = new VariantValue();
        setInvalid();
    }
    
    public Variant( String a_value )  {
        mValue = new VariantValue();
        set( a_value );
    }

    public Variant( int a_value )  {
        mValue = new VariantValue();
        set( a_value );
    }

    public Variant( boolean a_value )  {
        mValue = new VariantValue();
        set( a_value );
    }

    /**
     * Parses a_value as the given type, so new Variant(eInt, " 7 ") holds the int 7.
     */
    public Variant( EVariantType a_type, String a_value )  {
        mValue = new VariantValue();
        set( a_type, a_value );
    }
    
    public Variant( Variant a_variant )  {
        mValue = new VariantValue();
        set( a_variant );
    }

    public void setInvalid() {
        mType = EVariantType.eInvalid;
    }

    public void set( String a_value ) {
        mType = EVariantType.eString;
        mValue.asString = a_value;
    }
    
    public void set( int a_value ) {
        mType = EVariantType.eInt;
        mValue.asInt = a_value;
    }

    public void set( boolean a_value ) {
        mType = EVariantType.eBoolean;
        mValue.asBoolean = a_value;
    }

    /**
     * The tag is set first, so a parse failure below must call setInvalid to override it. Passing
     * eInvalid falls through to default and leaves every slot as it was.
     */
    public void set( EVariantType a_type, String a_value ) {
        mType = a_type;
        
        switch ( a_type )
        {
            case eString: {
                mValue.asString = a_value;
                break;
            }
            case eInt: {
                try {
                    // Surrounding spaces are allowed. For "4x", or for a null a_value whose trim
                    // throws, the catch makes the variant invalid and asInt keeps its old value.
                    mValue.asInt = Integer.parseInt( a_value.trim() );
                } catch ( Exception e ) {
                    setInvalid();
                }
                break;
            }
            case eBoolean: {
                // Unlike the int case, a null a_value throws here, since nothing catches it.
                String s = a_value.trim();
                // Case-insensitive "true" and "yes" and the exact "1" give true; the matching
                // false forms follow, and any other text such as "on" makes the variant invalid.
                if ( s.equalsIgnoreCase( "true" ) || s.equalsIgnoreCase( "yes" ) || s.equals( "1" ) ) {
                    mValue.asBoolean = true;
                } else if ( s.equalsIgnoreCase("false") || s.equalsIgnoreCase( "no" ) || s.equals( "0" ) ) {
                    mValue.asBoolean = false;
                } else {
                    setInvalid();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Copies every slot value by value, so the two variants never share a VariantValue and later
     * sets on one do not affect the other.
     */
    public void set( Variant a_variant ) {
        mType = a_variant.mType;
        mValue.asString = a_variant.mValue.asString;
        mValue.asInt = a_variant.mValue.asInt;
        mValue.asBoolean = a_variant.mValue.asBoolean;
    }
    
    public EVariantType getType() {
        return mType;
    }

    public boolean isValid() {
        return mType != EVariantType.eInvalid;
    }

    public boolean isString() {
        return mType == EVariantType.eString;
    }

    public boolean isInt() {
        return mType == EVariantType.eInt;
    }

    public boolean isBoolean() {
        return mType == EVariantType.eBoolean;
    }

    /**
     * Each typed getter throws a RuntimeException on a tag mismatch, including on an invalid
     * variant, so callers check isString, isInt or isBoolean first.
     */
    public String getString() {
        if ( !isString() ) {
            throw new RuntimeException( "Variant.getString() Invalid type" );
        }        
        return mValue.asString;
    }
    
    public int getInt() {
        if ( !isInt() ) {
            throw new RuntimeException( "Variant.getInt() Invalid type" );
        }
        return mValue.asInt;
    }
    
    public boolean getBoolean() {
        if ( !isBoolean() ) {
            throw new RuntimeException( "Variant.getBoolean() Invalid type" );
        }
        return mValue.asBoolean;
    }

    @Override
    public String toString() {
        String stringValue;
        // Invalid variants print as "Invalid", and a string variant holding null returns null
        // rather than text.
        switch ( mType )
        {
            case eString: {
                stringValue = mValue.asString;
                break;
            }
            case eInt: {
                stringValue = Integer.toString( mValue.asInt );
                break;
            }
            case eBoolean: {
                stringValue = mValue.asBoolean ? "true" : "false";
                break;
            }
            case eInvalid: {
                stringValue = "Invalid";
                break;
            }
            default:
                stringValue = "Unknown";
        }

        return stringValue;
    }
    
    /**
     * Takes a Variant, so this overloads Object.equals rather than overriding it. Calls made
     * through an Object reference, as collections make, still compare identity.
     */
    public boolean equals( Variant a_variant ) {
        if ( a_variant == null ) {
            return false;
        }
        
        if ( mType == a_variant.mType ) {
            switch ( mType )
            {
                case eString: {
                    // A null string equals only another null string, which avoids calling equals
                    // on null.
                    if ( mValue.asString == null ) {
                        if ( a_variant.mValue.asString == null ){
                            return true;
                        }
                        return false;
                    }
                    return mValue.asString.equals( a_variant.mValue.asString );
                }
                case eInt: {
                    return mValue.asInt == a_variant.mValue.asInt;
                }
                case eBoolean: {
                    return mValue.asBoolean == a_variant.mValue.asBoolean;
                }
                // Any two invalid variants are equal, whatever their leftover slot values hold.
                case eInvalid: {
                    return true;
                }
                default:
                    return false;
            }
        }
        
        return false;
    }

}
