// Stand-in for facebook-core's com.facebook.GraphResponse (sign-in stand-in): the answer of a
// Graph request, a JSON object or an error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final GraphRequest mRequest;
    private final JSONObject mJson;
    private final FacebookRequestError mError;

    GraphResponse(GraphRequest request, JSONObject json, FacebookRequestError error) {
        mRequest = request;
        mJson = json;
        mError = error;
    }

    public GraphRequest getRequest() {
        return mRequest;
    }

    public JSONObject getJSONObject() {
        return mJson;
    }

    public FacebookRequestError getError() {
        return mError;
    }
}
