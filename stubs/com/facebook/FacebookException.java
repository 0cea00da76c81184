// Stand-in for facebook-core's com.facebook.FacebookException (sign-in stand-in).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
