// Stand-in for facebook-core's com.facebook.AccessTokenSource (sign-in stand-in): how a token was got.
package com.facebook;

public enum AccessTokenSource {
    WEB_VIEW
}
