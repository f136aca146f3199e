package com.lanvino.common.util.http;

/**
 * Kind of response a request delivers; responses are delivered as text.
 */
public enum ERequestType {
	/**
	 * Only value; HttpRequestManager builds a StringRequest whatever the type.
	 */
	String
}
