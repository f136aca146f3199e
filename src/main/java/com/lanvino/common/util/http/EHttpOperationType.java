package com.lanvino.common.util.http;

/**
 * HTTP methods used by the HTTP helpers; EHttpMakeDir is the WebDAV MKCOL method and
 * EHttpPost4Simplified a chunked POST of a simplified client log.
 */
public enum EHttpOperationType {
	EHttpGet,
	EHttpPost,
	EHttpPut,
	EHttpPost4Simplified,
	EHttpHead,
	/**
	 * HttpRequestManager sends EHttpMakeDir as GET, the default of its method switch.
	 */
	EHttpMakeDir
}
