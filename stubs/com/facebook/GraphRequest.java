// Stand-in for facebook-core's com.facebook.GraphRequest (sign-in stand-in; the served one needs
// Facebook's server). The stand-in Facebook has one account, the one its sign-in stand-in
// (ParseFacebookUtils) signs in: the "me" request answers, for the current token's user, the
// fields asked for in "fields" (id, and email when the token holds the email permission).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    /** The e-mail address of the stand-in Facebook account. */
    public static final String STANDIN_ACCOUNT_EMAIL = "fan@standin.example";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private Callback mCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this(accessToken, graphPath, parameters, httpMethod, null);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mParameters = parameters != null ? parameters : new Bundle();
        mHttpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        mCallback = callback;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /** Answers on the main thread, as the served request does. */
    public void executeAsync() {
        // Returns nothing, where the SDK returns a GraphRequestAsyncTask, and the reply is built
        // on the calling thread.
        final GraphResponse response = execute();
        if (mCallback != null) {
            final Callback callback = mCallback;
            new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
        }
    }

    private GraphResponse execute() {
        String path = mGraphPath == null ? "" : mGraphPath.replaceAll("^/+", "");
        if (mHttpMethod != HttpMethod.GET || !path.equals("me")) {
            return error(100, "GraphMethodException", "Unsupported " + mHttpMethod.name().toLowerCase()
                    + " request: " + mGraphPath);
        }
        if (mAccessToken == null || mAccessToken.isExpired()) {
            return error(2500, "OAuthException",
                    "An active access token must be used to query information about the current user.");
        }
        String fields = mParameters.getString("fields", "id");
        JSONObject json = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                if (field.equals("id")) {
                    json.put("id", mAccessToken.getUserId());
                } else if (field.equals("email")) {
                    if (mAccessToken.getPermissions().contains("email")) {
                        json.put("email", STANDIN_ACCOUNT_EMAIL);
                    }
                } else if (!field.isEmpty()) {
                    return error(100, "OAuthException", "Tried accessing nonexisting field (" + field + ")");
                }
            }
        } catch (JSONException e) {
            return error(1, "JSONException", e.getMessage());
        }
        return new GraphResponse(this, json, null);
    }

    private GraphResponse error(int code, String type, String message) {
        return new GraphResponse(this, null, new FacebookRequestError(code, type, message));
    }
}
