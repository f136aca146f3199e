/*
 * Replacement for ksoap2's HeaderProperty (ksoap2 is not served): one HTTP request header, a key
 * and its value, that HttpTransportSE adds to the SOAP request.
 */
package org.ksoap2;

public class HeaderProperty {

	private String key;
	private String value;

	public HeaderProperty(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
