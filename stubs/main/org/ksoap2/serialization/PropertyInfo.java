/*
 * Replacement for ksoap2's PropertyInfo (ksoap2 is not served): the name, type and value of one
 * property of a SoapObject or of a KvmSerializable.
 */
package org.ksoap2.serialization;

public class PropertyInfo {

	public static final Class STRING_CLASS = String.class;
	public static final Class INTEGER_CLASS = Integer.class;
	public static final Class BOOLEAN_CLASS = Boolean.class;

	public String name;
	public Object type;
	public Object value;

	public void setName(String name) {
		this.name = name;
	}

	public void setType(Object type) {
		this.type = type;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
