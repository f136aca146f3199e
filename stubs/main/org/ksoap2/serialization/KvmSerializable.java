/*
 * Replacement for ksoap2's KvmSerializable (ksoap2 is not served): an object that
 * SoapSerializationEnvelope writes as an element with one child per indexed property, each named
 * and typed through getPropertyInfo.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable {

	Object getProperty(int index);

	int getPropertyCount();

	void setProperty(int index, Object value);

	void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
