/*
 * Collects the settings of one request before HttpRequestManager.newRequest turns them into a
 * volley request. Without setters it describes a GET at UIBackground priority with a string
 * response, no body and no headers.
 */
package com.lanvino.common.util.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes one request for HttpRequestManager: URL, method, priority, headers and body.
 */
public class HttpRequestParams
{
	private String mUrl;
	private EHttpOperationType mMethod = EHttpOperationType.EHttpGet;
	private ERequestPriority mRequestPriority = ERequestPriority.UIBackground;
	private ERequestType mRequestType = ERequestType.String;
	private String mContentType = null;
	private byte[] mBody = null;
	/**
	 * Returned live by getHeaders; any entry here turns off volley caching for the request built
	 * from it.
	 */
	private Map<String, String> mHeaders = new HashMap<String, String>();

	public HttpRequestParams(String aUrl)
	{
		mUrl = aUrl;
	}

	public String getUrl() { return mUrl; }

	public EHttpOperationType getMethod() { return mMethod; }
	public void setMethod(EHttpOperationType aMethod) { mMethod = aMethod; }

	public ERequestPriority getRequestPriority() { return mRequestPriority; }
	public void setRequestPriority(ERequestPriority aPriority) { mRequestPriority = aPriority; }

	public ERequestType getRequestType() { return mRequestType; }
	public void setRequestType(ERequestType aType) { mRequestType = aType; }

	public String getContentType() { return mContentType; }
	public void setContentType(String aContentType) { mContentType = aContentType; }

	public byte[] getBody() { return mBody; }
	public void setBody(byte[] aBody) { mBody = aBody; }

	public Map<String, String> getHeaders() { return mHeaders; }
	/**
	 * A second call with the same key replaces the earlier value, so each header name carries one
	 * value.
	 */
	public void addHeader(String aKey, String aValue) { mHeaders.put(aKey, aValue); }
}
