// Stand-in for the Facebook SDK 3.x class com.facebook.Response (the answer to a Graph request).
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final GraphObject graphObject;

	Response(GraphObject _graphObject) {
		graphObject = _graphObject;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}
}
