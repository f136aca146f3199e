// Stand-in for the Facebook SDK 3 Response of a Graph request (see Request).
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

	private final GraphObject graphObject;
	private final FacebookException error;

	public Response(GraphObject graphObject, FacebookException error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public FacebookException getError() {
		return error;
	}

	@Override
	public String toString() {
		return "{Response: graphObject: " + graphObject + ", error: " + error + "}";
	}
}
