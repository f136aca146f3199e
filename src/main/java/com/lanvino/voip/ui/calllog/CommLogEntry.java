/*
 * Plain mutable holder for one call log row. Callers set the public fields directly after building
 * it with an icon and text.
 */
package com.lanvino.voip.ui.calllog;

import com.lanvino.common.util.Utils;

/**
 * CommLog entry for adapter.
 * 
 */
public final class CommLogEntry{
		
	public int icon = 0;
	public String text = null;
	public String label = null;
	public String name = null;
	public String number = null;
	public int action = 0;
	public String recFileName = "";
	public String genbandKey = null;

    public CommLogEntry(int icon, String text) {
    	// Under this Utils variant check the icon is skipped and stays 0.
    	if (!Utils.isMetaswitch())
    		this.icon = icon;
        this.text = text;
    }
};
