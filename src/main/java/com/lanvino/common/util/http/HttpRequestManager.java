/*
 * Sends string requests through a single volley queue, built once from the first controller's
 * application context. newRequest turns HttpRequestParams into a StringRequest and records it by
 * URL. It then queues the request, and cachedStringRequest looks it up later. A screen reattaches
 * by swapping the listeners inside the returned wrappers, not by sending the request again.
 * ConnectionStack runs on volley's network threads and passes each request the HttpURLConnection
 * it is sent over. Public methods that touch the shared map synchronize on the instance.
 */
package com.lanvino.common.util.http;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.lanvino.common.controller.IController;
import com.lanvino.common.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * One volley request queue for the app's HTTP requests. The latest string request of each URL is
 * kept, with its listeners wrapped so that a screen that goes away can detach from it.
 */
public class HttpRequestManager
{
	private static final String TAG = "HttpRequestManager";
	private static HttpRequestManager sInstance = null;

	/**
	 * A request with the wrappers its responses go through.
	 */
	public static class CachedRequest<T>
	{
		/**
		 * Public so callers can reach the wrappers and swap listeners on a request already in
		 * flight.
		 */
		public Request<T> mRequest;
		public ListenerWrapper<T> mSuccessListener;
		public ErrorListenerWrapper mErrorListener;

		CachedRequest(Request<T> aRequest, ListenerWrapper<T> aSuccessListener, ErrorListenerWrapper aErrorListener)
		{
			mRequest = aRequest;
			mSuccessListener = aSuccessListener;
			mErrorListener = aErrorListener;
		}
	}

	/**
	 * Forwards errors to a listener that can be swapped or cleared; with none set, errors are
	 * dropped.
	 */
	public static class ErrorListenerWrapper implements Response.ErrorListener
	{
		/**
		 * Null by default; setListener(null) detaches a screen without cancelling the request.
		 */
		Response.ErrorListener mListener = null;

		public ErrorListenerWrapper(Response.ErrorListener aListener)
		{
			setListener(aListener);
		}

		public void setListener(Response.ErrorListener aListener)
		{
			mListener = aListener;
		}

		@Override
		public void onErrorResponse(VolleyError error)
		{
			if (mListener != null)
				mListener.onErrorResponse(error);
		}
	}

	/**
	 * Hands each request the connection it is sent over, so it can report the final URL.
	 */
	private static class ConnectionStack extends HurlStack
	{
		/**
		 * Per-thread because volley may run several network threads, each inside its own
		 * performRequest at the same time.
		 */
		private final ThreadLocal<Request<?>> mCurrentRequest = new ThreadLocal<Request<?>>();

		@Override
		public org.apache.http.HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
				throws IOException, AuthFailureError
		{
			// Must be set before super.performRequest, which calls createConnection on this same
			// thread.
			mCurrentRequest.set(request);
			try {
				return super.performRequest(request, additionalHeaders);
			} finally {
				// Removed in finally so a reused thread never hands a later connection to an
				// earlier request, even after an exception.
				mCurrentRequest.remove();
			}
		}

		@Override
		protected HttpURLConnection createConnection(URL url) throws IOException
		{
			HttpURLConnection connection = super.createConnection(url);
			Request<?> request = mCurrentRequest.get();
			// Only the app's own Request subclass receives the connection; other volley requests
			// get it unchanged.
			if (request instanceof com.lanvino.common.util.http.Request)
				((com.lanvino.common.util.http.Request) request).setConnection(connection);
			return connection;
		}
	}

	private final RequestQueue mQueue;
	/**
	 * Keyed by URL: a second request to the same URL replaces the older entry. The older request
	 * stays in the queue and still delivers to its own wrappers.
	 */
	private final Map<String, CachedRequest<String>> mStringRequests = new HashMap<String, CachedRequest<String>>();

	private HttpRequestManager(IController aController)
	{
		// The application context outlives every screen, so the queue does not keep an activity
		// alive.
		mQueue = Volley.newRequestQueue(aController.getContext().getApplicationContext(), new ConnectionStack());
	}

	public static synchronized HttpRequestManager getInstance(IController aController)
	{
		// Later calls return the existing instance and ignore their controller argument.
		if (sInstance == null)
			sInstance = new HttpRequestManager(aController);
		return sInstance;
	}

	public static HttpRequestParams newGetParams(String aUrl, ERequestPriority aPriority)
	{
		HttpRequestParams params = new HttpRequestParams(aUrl);
		params.setMethod(EHttpOperationType.EHttpGet);
		params.setRequestPriority(aPriority);
		return params;
	}

	public synchronized CachedRequest<String> cachedStringRequest(String aUrl)
	{
		return mStringRequests.get(aUrl);
	}

	public synchronized CachedRequest<String> newRequest(HttpRequestParams aParams, Response.Listener<String> aListener,
			Response.ErrorListener aErrorListener, RedirectHandler aRedirectHandler)
	{
		ListenerWrapper<String> successWrapper = new ListenerWrapper<String>(aListener);
		ErrorListenerWrapper errorWrapper = new ErrorListenerWrapper(aErrorListener);
		StringRequest request = new StringRequest(toVolleyMethod(aParams.getMethod()), aParams.getUrl(), successWrapper,
				errorWrapper, aRedirectHandler);
		for (Map.Entry<String, String> header : aParams.getHeaders().entrySet())
			request.addHeader(header.getKey(), header.getValue());
		if (aParams.getBody() != null)
			request.setBody(aParams.getBody());
		if (aParams.getContentType() != null)
			request.setBodyContentType(aParams.getContentType());
		// For example, UIForeground becomes volley's HIGH priority, so it is dispatched before
		// NORMAL and LOW requests.
		request.setPriority(aParams.getRequestPriority().getVolleyPriority());
		// Authenticated and posted content is not served from the cache.
		request.setShouldCache(aParams.getMethod() == EHttpOperationType.EHttpGet && aParams.getHeaders().isEmpty());

		CachedRequest<String> cached = new CachedRequest<String>(request, successWrapper, errorWrapper);
		// Stored before mQueue.add, under the same lock, so cachedStringRequest already finds a
		// request once it is sent.
		mStringRequests.put(aParams.getUrl(), cached);
		Log.d(TAG, "newRequest " + aParams.getMethod() + " " + aParams.getUrl());
		mQueue.add(request);
		return cached;
	}

	/**
	 * Forgets the requests and empties the response cache, e.g. when the user logs out.
	 */
	public synchronized void clearCache()
	{
		// Requests already queued keep running; only the URL map and volley's stored responses are
		// dropped.
		mStringRequests.clear();
		mQueue.getCache().clear();
	}

	private static int toVolleyMethod(EHttpOperationType aType)
	{
		switch (aType) {
		case EHttpPost:
		case EHttpPost4Simplified:
			return Request.Method.POST;
		case EHttpPut:
			return Request.Method.PUT;
		case EHttpHead:
			return Request.Method.HEAD;
		// Every value without its own case, EHttpGet included, is sent as GET.
		default:
			return Request.Method.GET;
		}
	}
}
