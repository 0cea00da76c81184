// Stand-in for facebook-core's com.facebook.FacebookRequestError (sign-in stand-in): why a Graph
// request of the stand-in Facebook failed.
package com.facebook;

public final class FacebookRequestError {
    private final int mErrorCode;
    private final String mErrorType;
    private final String mErrorMessage;

    public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        mErrorCode = errorCode;
        mErrorType = errorType;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorType() {
        return mErrorType;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    /** The stand-in gives no message meant for the user; callers fall back to getErrorMessage(). */
    public String getErrorUserMessage() {
        return null;
    }

    public FacebookException getException() {
        return new FacebookException("(#" + mErrorCode + ") " + mErrorMessage);
    }
}
