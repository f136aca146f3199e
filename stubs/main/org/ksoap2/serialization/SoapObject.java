/*
 * Replacement for ksoap2's SoapObject (ksoap2 is not served): a named element of a SOAP message
 * in a namespace, holding named properties in order. A request's method call is one; so is each
 * structured value that a response holds, with its simple values as strings.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	private String namespace;
	private String name;
	private List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(PropertyInfo propertyInfo) {
		properties.add(propertyInfo);
		return this;
	}

	public SoapObject addProperty(String name, Object value) {
		PropertyInfo info = new PropertyInfo();
		info.name = name;
		info.value = value;
		return addProperty(info);
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	public PropertyInfo getPropertyInfo(int index) {
		return properties.get(index);
	}

	/** The value of the first property with this name, or null when there is none. */
	public Object getProperty(String name) {
		// ksoap2 throws a RuntimeException for an unknown name; this stub returns null.
		for (PropertyInfo info : properties) {
			if (name.equals(info.name)) {
				return info.value;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (PropertyInfo info : properties) {
			sb.append(info.name).append('=').append(info.value).append("; ");
		}
		return sb.append('}').toString();
	}
}
