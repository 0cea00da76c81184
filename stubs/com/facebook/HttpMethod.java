// Stand-in for facebook-core's com.facebook.HttpMethod (sign-in stand-in).
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
