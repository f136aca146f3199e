// Stand-in for the Facebook SDK 3 Graph API Request: there is no Facebook service here, so an
// executed request completes, on the main thread, with a Response that holds an error and no
// graph object. Only a test may give an answer: once it has signed in (Session.setSignInForTest),
// setAnswerForTest hands the JSON that a request of the session for that graph path gets back
// (for example the friends of "me/friends", from the test's own data).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private static final Map<String, JSONObject> answersForTest = new HashMap<String, JSONObject>();

	private final Session session;
	private final String graphPath;
	private final Callback callback;

	/**
	 * This stub ignores parameters and httpMethod; the Facebook SDK sends both with the request.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	/** The answer to the requests for graphPath of a signed-in session, null for none; for tests only. */
	public static void setAnswerForTest(String graphPath, JSONObject answer) {
		if (answer == null) {
			answersForTest.remove(graphPath);
		} else {
			answersForTest.put(graphPath, answer);
		}
	}

	public void executeAsync() {
		final JSONObject answer = (session != null && session.isOpened()) ? answersForTest.get(graphPath) : null;
		final Response response = answer == null
				? new Response(null, new FacebookException("The Facebook service is not available: " + graphPath))
				: new Response(new GraphObject() {
					@Override
					public JSONObject getInnerJSONObject() {
						return answer;
					}
				}, null);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}
}
