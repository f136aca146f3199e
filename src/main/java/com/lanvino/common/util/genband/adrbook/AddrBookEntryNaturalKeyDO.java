package com.lanvino.common.util.genband.adrbook;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * ksoap2 serializable key of an address book entry: its name, property index 0, sent as a
 * string. Names the entry that a modify or remove request acts on.
 */
public class AddrBookEntryNaturalKeyDO implements KvmSerializable
{
	private String name;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public Object getProperty(int index)
	{
		// Any index other than 0 answers null.
		return index == 0 ? name : null;
	}

	@Override
	public int getPropertyCount()
	{
		// Must match the indices served by getProperty and getPropertyInfo.
		return 1;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info)
	{
		// Other indices leave info unchanged.
		if (index == 0)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "name";
		}
	}

	@Override
	public void setProperty(int index, Object value)
	{
		if (index == 0)
		{
			// Stores the text of value; value must not be null.
			this.name = value.toString();
		}
	}
}
