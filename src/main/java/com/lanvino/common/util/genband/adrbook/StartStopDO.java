/*
 * A ksoap2 KvmSerializable pair of ints, start and stop, that marks the range of results a search
 * asks for. It exposes them as properties 0 and 1 of integer type. AddressBookSopiClient builds it
 * with (0, NUMBER_OF_ITEMS), and the no-argument constructor exists so that a class can be
 * registered in addMapping. equals and hashCode are synchronized and guarded against re-entry, as
 * in SearchCriteriaDO.
 */
package com.lanvino.common.util.genband.adrbook;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class StartStopDO implements KvmSerializable
{
	private Object __equalsCalc = null;
	private boolean __hashCodeCalc = false;

	/**
	 * Both ints default to 0 when the no-argument constructor is used.
	 */
	private int start;
	private int stop;

	// Getter
	public int getStart()
	{
		return start;
	}

	// Getter
	public int getStop()
	{
		return stop;
	}

	// Constructors
	public StartStopDO()
	{
	}

	/**
	 * No check is made that start is at most stop, or that either is non-negative.
	 */
	public StartStopDO(int start, int stop)
	{
		this.start = start;
		this.stop = stop;
	}

	@Override
	public synchronized boolean equals(Object obj)
	{
		boolean _equals = false;
		if (obj instanceof StartStopDO)
		{
			StartStopDO other = (StartStopDO) obj;
			if (obj != null)
			{
				if (this == obj)
				{
					_equals = true;
				}
				else
				{
					if (__equalsCalc != null)
					{
						// A re-entrant comparison is true only against the object already being
						// compared.
						_equals = (__equalsCalc == obj);
					}
					else
					{
						__equalsCalc = obj;
						_equals = super.equals(obj)
								&& this.start == other.getStart()
								&& this.stop == other.getStop();

						__equalsCalc = null;
					}
				}
			}
		}
		return _equals;
	}

	@Override
	public synchronized int hashCode()
	{
		int _hashCode = 0;
		if (!__hashCodeCalc)
		{
			__hashCodeCalc = true;
			// The hash is the base hash plus start plus stop; for (0, 1000) that is the base hash
			// plus 1000.
			int _result = super.hashCode();
			_result += getStart();
			_result += getStop();
			_hashCode = _result;
			__hashCodeCalc = false;
		}
		return _hashCode;
	}

	@Override
	public Object getProperty(int index)
	{
		Object result = null;
		switch (index)
		{
		case 0:
			// The int is autoboxed to an Integer; any index other than 0 or 1 returns null.
			result = start;
			break;
		case 1:
			result = stop;
			break;
		}
		return result;
	}

	@Override
	public int getPropertyCount()
	{
		return 2;
	}

	/**
	 * The Hashtable is not read; an index other than 0 or 1 leaves info unchanged.
	 */
	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info)
	{
		switch (index)
		{
		case 0:
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "start";
			break;
		case 1:
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "stop";
			break;
		default:
			break;
		}

	}

	@Override
	public void setProperty(int index, Object value)
	{
		switch (index)
		{
		case 0:
			// The value must be an Integer: null fails on unboxing with NullPointerException, and
			// any other type fails with ClassCastException.
			this.start = (Integer) value;
			break;
		case 1:
			this.stop = (Integer) value;
			break;
		default:
			break;
		
		}
	}
}
