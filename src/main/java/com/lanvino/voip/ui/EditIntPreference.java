/*
 * An EditTextPreference that persists its text as an int, with -1 meaning no number. Example: "42"
 * stores 42 and reads back "42". "abc" stores -1 and reads back an empty string, as does a literal
 * "-1".
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 *  Custom version of EditTextPreference that stores its value as an int.
 */
public class EditIntPreference extends EditTextPreference {
	private int mInt = -1;
	
	public EditIntPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditIntPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setText(String text) {
		try {
			// Any text that does not parse, including null, falls back to -1, and that -1 is still
			// persisted.
			mInt = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			mInt = -1;
		}
		persistInt(mInt);
	}
	
	@Override
	public String getText() {
		return (mInt != -1) ? String.valueOf(mInt) : "";
	}
	

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    	// Reads the stored int, falling back to the current field value when nothing is stored.
    	long persistedInt = getPersistedInt(mInt);
    	long defVal = -1;
    	try {
    		if(defaultValue != null) {
    			// A String default is parsed; any other type is cast to Integer. Any failure
    			// resets the default to -1.
    			if(defaultValue instanceof String) {
    				defVal = Integer.parseInt((String)defaultValue);
                } else {
                	defVal = (Integer)defaultValue;
                }
    		}
    	} catch(Exception e) {
    		defVal = -1;
    	}
    	
    	// Without a value to restore, the parsed default replaces the stored one and is persisted
    	// through setText.
    	if(!restoreValue) {
    		persistedInt = defVal;
    	} 
    	setText(String.valueOf(persistedInt));
    }   

}
