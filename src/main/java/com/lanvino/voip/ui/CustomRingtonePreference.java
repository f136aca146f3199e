package com.lanvino.voip.ui;

/**
 * A preference that picks a ringtone and holds its URI as text ("" for silent); CustRingtonePref2
 * is the one the screens use.
 */
public interface CustomRingtonePreference
{
	String getKey();

	String getRingtoneUriStr();

	void setRingtoneUriStr(String uri);
}
