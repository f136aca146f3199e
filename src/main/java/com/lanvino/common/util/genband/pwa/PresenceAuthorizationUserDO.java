package com.lanvino.common.util.genband.pwa;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * ksoap2 serializable user of a presence authorization request: the user's URI, property index 0,
 * sent as a string.
 */
public class PresenceAuthorizationUserDO implements KvmSerializable
{
	/**
	 * Set only through setProperty; the class has no other setter.
	 */
	private String uri;

	@Override
	public Object getProperty(int index)
	{
		return index == 0 ? uri : null;
	}

	@Override
	public int getPropertyCount()
	{
		// Must match the single index served by the other property methods.
		return 1;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info)
	{
		if (index == 0)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "uri";
		}
	}

	@Override
	public void setProperty(int index, Object value)
	{
		if (index == 0)
		{
			// Stores the text of value; value must not be null.
			this.uri = value.toString();
		}
	}
}
