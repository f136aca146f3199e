/*
 * A ksoap2 KvmSerializable holder for one search string, exposed to the serializer as property 0
 * named "searchCriteria" of string type. AddressBookSopiClient builds it, sets the string and adds
 * it to search requests. Its equals and hashCode are synchronized and use the two guard fields so
 * that a call re-entering itself does not recurse.
 */
package com.lanvino.common.util.genband.adrbook;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class SearchCriteriaDO implements KvmSerializable
{
	private String searchCriteria;

	/**
	 * Holds the object being compared while equals runs; a re-entrant comparison with that same
	 * object returns true, and with any other object returns false.
	 */
	private Object __equalsCalc = null;
	/**
	 * Set while hashCode runs; a re-entrant call sees it and returns 0.
	 */
	private boolean __hashCodeCalc = false;

	// Getter
	public String getSearchCriteria()
	{
		return searchCriteria;
	}

	// Setter
	public void setSearchCriteria(String searchCriteria)
	{
		this.searchCriteria = searchCriteria;
	}

	@Override
	public synchronized boolean equals(Object obj)
	{
		boolean _equals = false;
		if (obj instanceof SearchCriteriaDO)
		{
			SearchCriteriaDO other = (SearchCriteriaDO) obj;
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
						_equals = (__equalsCalc == obj);
					}
					else
					{
						__equalsCalc = obj;
						// Needs super.equals as well as matching criteria, where two null strings
						// count as a match.
						_equals = super.equals(obj)
								&& ((this.searchCriteria == null && other
										.getSearchCriteria() == null) || (this.searchCriteria != null && this.searchCriteria
										.equals(other.getSearchCriteria())));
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
			_hashCode = super.hashCode();
			if (getSearchCriteria() != null)
			{
				// Integer overflow in this sum wraps around, as Java int arithmetic does.
				_hashCode += getSearchCriteria().hashCode();
			}
			__hashCodeCalc = false;
		}
		return _hashCode;
	}

	/**
	 * Index 0 returns the string; any other index returns null.
	 */
	@Override
	public Object getProperty(int index)
	{
		Object result = null;
		switch (index)
		{
		case 0:
			result = searchCriteria;
			break;
		}
		return result;
	}

	@Override
	public int getPropertyCount()
	{
		return 1;
	}

	/**
	 * The Hashtable argument is not read; an index other than 0 leaves info unchanged.
	 */
	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info)
	{
		switch (index)
		{
		case 0:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "searchCriteria";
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
			// The value must be non-null, since toString is called on it; any object is accepted
			// and stored as its string form.
			this.searchCriteria = value.toString();
			break;
		default:
			break;
		}
	}

}
