/*
 * Extends Volley's string request with a mutable header map, a raw byte body with its own content
 * type, a settable priority and a charset-aware parse. When a response or error is delivered, the
 * request first reports the URL of its attached HttpURLConnection to the RedirectHandler, and only
 * if setConnection was called earlier. Both deliver paths then mark the request delivered.
 */
package com.lanvino.common.util.http;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lanvino.common.util.Log;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StringRequest extends com.android.volley.toolbox.StringRequest implements Request {
    
    private static final String TAG = "HttpRequestManager - StringRequest";
    /**
     * Created lazily by getHeaders; addHeader writes into this map, so it must be a mutable map.
     */
    private Map<String, String> headers; //FIXME - move to baseclass or find a better solution
    /**
     * Returned as the request body by getBody; null means the request carries no body.
     */
    private byte[] mBody;
    String mBodyContentType = "text/plain; charset=UTF-8";
    private RedirectHandler mRedirectHandler = null;
    private HttpURLConnection mConnection = null;
    private Priority mRequestPriority = Priority.NORMAL; // default priority.
    
    public StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, RedirectHandler aRedirectHandler) {
        super(method, url, listener, errorListener);
                
        mRedirectHandler = aRedirectHandler;
    }

    /**
     * Replaces a null or empty map with a new HashMap so that callers such as addHeader can always
     * put into the result; a map that already holds headers is kept as is.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (headers == null
                || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<String, String>();
        }
        return headers;
    }

    /**
     * Failures from getHeaders or put are only logged as a warning, so the header is then missing
     * without any error reaching the caller.
     */
    public void addHeader(String aKey, String aValue){
    	try{
    		Map<String, String> headers = getHeaders();
    		headers.put(aKey, aValue);
    	}catch(Exception ex){
    		Log.w(TAG, "", ex);
    	}
    }

    /**
     * Returns the raw bytes given to setBody, sent with the type from getBodyContentType, which
     * defaults to UTF-8 plain text.
     */
    public byte[] getBody() {
    	return mBody;
    }

    public void setBody( byte[] aBody ) {
    	mBody = aBody;
    }

    public void setBodyContentType(String aContentType){
    	mBodyContentType = aContentType;
    }
    public String getBodyContentType() {
    	return mBodyContentType;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        // Example: "text/html; charset=ISO-8859-1" splits into "text/html" and "
        // charset=ISO-8859-1"; the trimmed second part splits into the pair charset and
        // ISO-8859-1, so the base class parses it. The match on "charset" is case-sensitive.
        String content_type = response.headers.get("Content-Type");
        if (content_type != null) {
            // let the base class decode the body only when the response names a charset
            String[] splitArray = content_type.split(";");
            for (int i = 1; i < splitArray.length; i++) {
                String[] pair = splitArray[i].trim().split("=");
                if (pair.length == 2 && pair[0].equals("charset")) {
                    return super.parseNetworkResponse(response);
                }
            }
        }
        // Reached when there is no Content-Type, or none of its parameters is charset. For
        // example, "application/json" alone is decoded with the platform default charset.
        parsed = new String(response.data);
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // Both this and deliverError report the connection's URL before the listener runs, so the
        // RedirectHandler sees it first.
        if(mRedirectHandler != null && mConnection != null)
        	mRedirectHandler.urlUpdated(mConnection.getURL().toString());
        Log.v(TAG, "Received response. Response is empty: "+TextUtils.isEmpty(response));
      	super.deliverResponse(response);
    	// Runs after the listener has been called, and marks the request as delivered.
    	super.markDelivered();
    }

    @Override
	public void deliverError(VolleyError error) {
        if(mRedirectHandler != null && mConnection != null)
        	mRedirectHandler.urlUpdated(mConnection.getURL().toString());
        // Logs whether the server answered at all; the full message and stack are logged only when
        // there was no network response.
        Log.i(TAG, "Received error: networkReponse is null: "+(error.networkResponse == null));
        if(error.networkResponse == null)
    		Log.i(TAG, error.getMessage(), error);
        
		super.deliverError(error);
		super.markDelivered();
	}

    public void setPriority(Priority aRequestPriority){
    	mRequestPriority = aRequestPriority;
    }
    
	/**
	 * Volley's queue reads this to order dispatch; it stays NORMAL unless setPriority was called.
	 */
	@Override
	 public Priority getPriority(){
		return mRequestPriority;
	}
	/**
	 * The connection may stay unset, so the deliver methods check it for null.
	 */
	public void setConnection(HttpURLConnection aConnection) {
		mConnection = aConnection;
	}

}
