// Stand-in for the Parse Android SDK: the error of a server call, with the codes the game-server stand-in answers.
package com.parse;
/**
 * Only these codes are defined here; the SDK's ParseException has many more, such as TIMEOUT and
 * INVALID_JSON.
 */
public class ParseException extends Exception {
    public static final int OTHER_CAUSE = -1;
    public static final int CONNECTION_FAILED = 100;
    public static final int OBJECT_NOT_FOUND = 101;
    public static final int MISSING_OBJECT_ID = 104;
    public static final int INVALID_QUERY = 102;
    public static final int SCRIPT_ERROR = 141;
    public static final int VALIDATION_ERROR = 142;
    public static final int USERNAME_MISSING = 200;
    public static final int PASSWORD_MISSING = 201;
    public static final int USERNAME_TAKEN = 202;
    public static final int EMAIL_TAKEN = 203;
    public static final int EMAIL_MISSING = 204;
    public static final int EMAIL_NOT_FOUND = 205;
    public static final int SESSION_MISSING = 206;
    public static final int INVALID_SESSION_TOKEN = 209;

    private final int mCode;

    public ParseException(int code, String message) {
        super(message);
        mCode = code;
    }

    public ParseException(int code, String message, Throwable cause) {
        super(message, cause);
        mCode = code;
    }

    public ParseException(Throwable cause) {
        super(cause);
        mCode = OTHER_CAUSE;
    }

    public int getCode() {
        return mCode;
    }
}
