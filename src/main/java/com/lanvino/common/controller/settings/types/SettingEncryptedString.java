/*
 * Holds a string setting like its parent, but writes it to storage only in encrypted form through
 * SettingsStringEncoder and decrypts it when it is read back.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.util.Log;

public class SettingEncryptedString extends SettingString
{
    private static final String TAG = "SettingEncryptedString";

    public SettingEncryptedString(SettingType type) {
		super( type );
	}

	@Override
	public String[] serialize()
	{
		// A null value is encrypted as the "_null_" marker, which deserialize reads back as null.
		String result = getValue() == null ? "_null_" : getValue();
        result = SettingsStringEncoder.encrypt( result );
        return new String[]{ result };
	}

	@Override
	public void deserialize( String[] value )
	{
		if( (value == null) || (value.length == 0) )
		{
		    Log.e(TAG, "deserialize(String[] value) - Value can not be null or empty.");
			throw new IllegalArgumentException( "Value can not be null or empty" );
		}

        // A plain "_null_" line is read as null without decrypting. Any other line is decrypted,
        // and a decrypted "_null_", which is what serialize writes for a null value, also becomes
        // null.
        if( value[ 0 ].equals( "_null_" ) )
        {
            setValue(null);
        }
        else
        {
            String decrypted = SettingsStringEncoder.decrypt( value[ 0 ] );
            setValue( decrypted.equals( "_null_" ) ? null : decrypted );
        }

		if( value.length > 1 )
		{
		    Log.w(TAG, "deserialize(String[] value) - Not expected more than one line of text to deserialize.");
		}
	}

    @Override
    public SettingValue clone()
    {
        // The copy keeps the encrypting subclass, so a cloned setting still serializes encrypted.
        SettingString result = new SettingEncryptedString(mType);
        result.setValue(getValue());
        return result;
    }
}
